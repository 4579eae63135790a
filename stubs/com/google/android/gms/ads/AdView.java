package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Google's banner view, which is not rebuilt here: no ad network is reached. loadAd
 * shows a plain "Ad" banner and reports it loaded; a click on it reports it opened. A destroyed
 * banner is emptied and reports nothing more.
 */
public class AdView extends FrameLayout {
    private AdListener adListener;
    private boolean paused;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null && !paused) {
                    adListener.onAdOpened();
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Unlike Google's AdView, this requests nothing from the network: it shows a fixed "Ad" label
     * and calls onAdLoaded at once.
     */
    public void loadAd(AdRequest request) {
        TextView banner = new TextView(getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.parseColor("#FFE082"));
        banner.setTextColor(Color.BLACK);
        removeAllViews();
        addView(banner);
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void resume() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void destroy() {
        removeAllViews();
        adListener = null;
    }
}
