// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk), which is not served.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void loadAd();

    void destroy();
}
