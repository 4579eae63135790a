package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad listener, which is not rebuilt here. onAdLoaded() reports a loaded ad,
 * onAdOpened() an opened one; both do nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
