// Stand-in for Facebook Audience Network's NativeAd (com.facebook.android:audience-network-sdk),
// which is not served. A native ad that the network never fills here.
package com.facebook.ads;

public class NativeAd {
}
