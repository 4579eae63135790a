/*
 * Provides a keypad view that turns each button press into a digit string plus a running press
 * count for one listener. The count goes up by one for every key press, goes down by one for each
 * back tap, and goes back to 0 on a long-press of back or a call to resetPressCount. The count
 * only changes while a listener is set.
 */
package welletro.simplesln.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import welletro.simplesln.com.welletro2.R;

public class SearchPad extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

    private final LayoutInflater inflater;
    private OnPadKeyPressedListener padListener;
    /**
     * Number of keys entered since the last clear; it is never below 0 because back only
     * decrements when the count is positive.
     */
    private int pressCount = 0;

    public SearchPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        initButtons();
    }

    public void setOnPadKeyPressedListener(OnPadKeyPressedListener listener) {
        padListener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                if (padListener != null) {
                    padListener.onClear();
                    // The count is reset only inside the listener check; with no listener it keeps
                    // its value.
                    pressCount = 0;
                }
                break;
        }
        return false;
    }

    private void initButtons() {
        // The layout is inflated straight into this FrameLayout, and each button id is wired to
        // this view as its listener.
        View v = inflater.inflate(R.layout.layout_searchpad, this);
        v.findViewById(R.id.one).setOnClickListener(this);
        v.findViewById(R.id.two).setOnClickListener(this);
        v.findViewById(R.id.three).setOnClickListener(this);
        v.findViewById(R.id.four).setOnClickListener(this);
        v.findViewById(R.id.five).setOnClickListener(this);
        v.findViewById(R.id.six).setOnClickListener(this);
        v.findViewById(R.id.seven).setOnClickListener(this);
        v.findViewById(R.id.eight).setOnClickListener(this);
        v.findViewById(R.id.nine).setOnClickListener(this);
        // Back is the only button with a long-press handler, which clears all input; a short tap
        // on it deletes one key.
        v.findViewById(R.id.back).setOnLongClickListener(this);
        v.findViewById(R.id.back).setOnClickListener(this);
        v.findViewById(R.id.zero).setOnClickListener(this);
        v.findViewById(R.id.star).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.one:
                if (padListener != null)
                    padListener.onKeyPressed("1", ++pressCount);
                break;
            case R.id.two:
                if (padListener != null)
                    padListener.onKeyPressed("2", ++pressCount);
                break;
            case R.id.three:
                if (padListener != null)
                    padListener.onKeyPressed("3", ++pressCount);
                break;
            case R.id.four:
                if (padListener != null)
                    padListener.onKeyPressed("4", ++pressCount);
                break;
            case R.id.five:
                if (padListener != null)
                    padListener.onKeyPressed("5", ++pressCount);
                break;
            case R.id.six:
                if (padListener != null)
                    padListener.onKeyPressed("6", ++pressCount);
                break;
            case R.id.seven:
                if (padListener != null)
                    padListener.onKeyPressed("7", ++pressCount);
                break;
            case R.id.eight:
                if (padListener != null)
                    padListener.onKeyPressed("8", ++pressCount);
                break;
            case R.id.nine:
                if (padListener != null)
                    padListener.onKeyPressed("9", ++pressCount);
                break;
            case R.id.star:
                // The star button sends "#" rather than "*".
                if (padListener != null)
                    padListener.onKeyPressed("#", ++pressCount);
                break;
            case R.id.zero:
                if (padListener != null)
                    padListener.onKeyPressed("0", ++pressCount);
                break;
            case R.id.back:
                // The count goes down before it is passed on; after three key presses a tap on
                // back sends onDelete(2).
                if (padListener != null && pressCount > 0)
                    padListener.onDelete(--pressCount);
                break;
        }
    }

    /**
     * Lets the owner set the count back to 0 when it clears its input some other way, so later
     * presses start again from 1.
     */
    public void resetPressCount() {
        pressCount = 0;
    }

    public interface OnPadKeyPressedListener {
        void onKeyPressed(String key, int pressCount);
        void onClear();
        void onDelete(int count);
    }
}
