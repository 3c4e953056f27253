// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served.
// The frame a native ad is shown in; it holds the ad it was given.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private UnifiedNativeAd nativeAd;
    private View mediaView;
    private View callToActionView;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public View getMediaView() {
        return mediaView;
    }

    public void setMediaView(View mediaView) {
        this.mediaView = mediaView;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View callToActionView) {
        this.callToActionView = callToActionView;
    }

    public void destroy() {
    }
}
