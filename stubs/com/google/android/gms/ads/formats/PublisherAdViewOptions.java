// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served.
package com.google.android.gms.ads.formats;

public final class PublisherAdViewOptions {
    private PublisherAdViewOptions() {
    }

    public static final class Builder {
        public PublisherAdViewOptions build() {
            return new PublisherAdViewOptions();
        }
    }
}
