// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served.
// A banner view: the stand-in network never fills, so loadAd reports
// AdRequest.ERROR_CODE_NO_FILL to the ad listener and the view stays empty.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
    private String adUnitId;
    private AdSize[] adSizes = new AdSize[0];
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... sizes) {
        adSizes = sizes;
    }

    public AdSize[] getAdSizes() {
        return adSizes;
    }

    public AdSize getAdSize() {
        return adSizes.length > 0 ? adSizes[0] : null;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        if (adListener != null) {
            post(() -> adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
