// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The network had no ad for the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }
}
