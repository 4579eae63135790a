package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad request, which is not rebuilt here. It carries nothing; its builder
 * is AdRequest.a and a() builds it.
 */
public class AdRequest {

    public static class a {
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
