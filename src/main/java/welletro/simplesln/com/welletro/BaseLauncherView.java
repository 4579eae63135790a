/*
 * Base for the launcher's overlay views: a FrameLayout that keeps the context and ServiceListener
 * for subclasses. It asks the subclass once for its window layout parameters, returns them from
 * getParams, and offers empty onPause, onResume and onDestroy hooks for subclasses to override.
 */
package welletro.simplesln.com.welletro;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import welletro.simplesln.callbacks.ServiceListener;

public abstract class BaseLauncherView extends FrameLayout {
    protected View subView;
    protected Context context;
    private WindowManager.LayoutParams windowParams;
    protected ServiceListener listener;

    public BaseLauncherView(Context context, ServiceListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        // Runs before the subclass constructor body, so getWindowParams must not read subclass
        // fields.
        windowParams = getWindowParams();
    }

    public abstract WindowManager.LayoutParams getWindowParams();

    public View getSubView() {
        return subView;
    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onDestroy() {

    }

    public WindowManager.LayoutParams getParams() {
        return windowParams;
    }

    /**
     * Returns the screen height in dp; e.g. 1920 px at density 3.0 gives 640.
     */
    protected float getDeviceHeight() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = context.getResources().getDisplayMetrics().density;
        return outMetrics.heightPixels / density;
    }
}
