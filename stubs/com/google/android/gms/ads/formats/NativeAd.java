// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {
    /** One picture of a native ad. */
    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();

        public abstract double getScale();
    }
}
