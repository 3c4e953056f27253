// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served.
// A native ad as the network hands it over; the stand-in network never fills, so none is made.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

public abstract class UnifiedNativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getAdvertiser();

    public abstract String getCallToAction();

    public abstract List<NativeAd.Image> getImages();

    public abstract VideoController getVideoController();

    public abstract void destroy();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
