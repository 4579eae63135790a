/*
 * Small overlay handle that opens the search overlay: any touch on it asks the ServiceListener to
 * show the app search. Its wrap-content window sits at the vertical middle of the left or right
 * screen edge, depending on a saved preference.
 */
package welletro.simplesln.com.welletro;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import welletro.simplesln.callbacks.ServiceListener;
import welletro.simplesln.prefs.AppPreferences;
import welletro.simplesln.com.welletro2.R;

public class HomeLauncherView extends BaseLauncherView {
    public HomeLauncherView(Context context, final ServiceListener listener) {
        super(context, listener);
        LayoutInflater.from(context).inflate(R.layout.layout_launcher, this);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null) {
                    listener.showAppSearch();
                }
                // Returning false leaves the event unconsumed. The listener runs for every touch
                // event, so one gesture can call showAppSearch several times.
                return false;
            }
        });
    }

    @Override
    public WindowManager.LayoutParams getWindowParams() {
        // FLAG_NOT_FOCUSABLE keeps key input going to whatever window lies behind the handle.
        final WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
        // A saved position of "2" puts the handle on the right edge; any other value, including
        // null, puts it on the left.
        if ("2".equals(AppPreferences.getInstance().getLauncherPosition())) {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        } else {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        }

        // With LEFT or RIGHT gravity, x counts from that edge, so -50 shifts the handle 50 pixels
        // toward its edge on either side.
        params.x = -50;
        params.y = 0;
        return params;
    }
}
