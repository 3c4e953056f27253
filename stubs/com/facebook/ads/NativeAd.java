// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk), which is not served.
// A native ad of one placement. The stand-in network never fills: loadAd reports
// AdError.NO_FILL to the listener on the main thread, and the ad's texts stay empty.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd implements Ad {
    private final String placementId;
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public String getId() {
        return placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(this, AdError.NO_FILL));
        }
    }

    @Override
    public void destroy() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    /** A picture of the ad, by URL and size. */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
