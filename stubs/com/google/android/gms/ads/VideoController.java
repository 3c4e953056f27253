// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served.
// The stand-in's ads carry no video.
package com.google.android.gms.ads;

public class VideoController {
    public boolean hasVideoContent() {
        return false;
    }

    public void play() {
    }

    public void pause() {
    }
}
