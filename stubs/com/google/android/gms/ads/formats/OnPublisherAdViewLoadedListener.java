// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

public interface OnPublisherAdViewLoadedListener {
    void onPublisherAdViewLoaded(PublisherAdView adView);
}
