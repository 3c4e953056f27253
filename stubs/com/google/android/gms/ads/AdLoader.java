// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served.
// A loader for native and banner ads: the stand-in network never fills, so every load reports
// AdRequest.ERROR_CODE_NO_FILL to the ad listener, on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.OnPublisherAdViewLoadedListener;
import com.google.android.gms.ads.formats.PublisherAdViewOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final AdListener listener;

    private AdLoader(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    public boolean isLoading() {
        return false;
    }

    public static class Builder {
        private AdListener listener;

        /**
         * This stub ignores the context and ad unit id. The library's builder uses them to make
         * the request.
         */
        public Builder(Context context, String adUnitId) {
        }

        /**
         * This stub drops the native-ad listener, so onUnifiedNativeAdLoaded never runs. The
         * library calls it whenever a native ad loads.
         */
        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            return this;
        }

        public Builder forPublisherAdView(OnPublisherAdViewLoadedListener listener, AdSize... sizes) {
            return this;
        }

        public Builder withPublisherAdViewOptions(PublisherAdViewOptions options) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(listener);
        }
    }
}
