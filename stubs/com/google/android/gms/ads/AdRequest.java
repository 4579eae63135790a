package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad request, which is not rebuilt here. It carries nothing; its Builder
 * builds it.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
