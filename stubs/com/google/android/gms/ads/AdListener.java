// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served.
// Callbacks of an ad request; the stand-in network never fills, so loads end in onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }
}
