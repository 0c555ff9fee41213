// Stand-in for Google Mobile Ads' AdRequest (no registry serves the ads SDK): an ad request that
// carries nothing, built by its Builder.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
