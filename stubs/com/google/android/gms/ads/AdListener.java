package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad listener, which is not rebuilt here. a() reports a loaded ad, b() an
 * opened one; both do nothing unless overridden.
 */
public abstract class AdListener {

    public void a() {
    }

    public void b() {
    }
}
