// Stand-in for Google Mobile Ads' UnifiedNativeAd (com.google.android.gms:play-services-ads),
// which is not served. A native ad that the ad network never fills here.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
}
