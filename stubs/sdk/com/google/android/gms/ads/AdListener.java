// Stand-in for the Google Mobile Ads SDK's AdListener (not served by any registry); no network.
package com.google.android.gms.ads;

/**
 * Ad lifecycle callbacks. The stand-in ads always load, so only onAdLoaded is ever called.
 */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded() {
    }
}
