// Stand-in for Google Mobile Ads' AdListener (no registry serves the ads SDK): hears that an
// interstitial was closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
