package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the ad network's interstitial (not served here): it never loads, so it never shows.
 */
public class InterstitialAd {

    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }

    /**
     * Nothing was loaded, so there is nothing to release.
     */
    public void destroy() {
    }
}
