package flipboard.video

/**
 * Told how a video ad's playback goes: its start (with the player's and the device's volume), its
 * impression, each quartile, its end, and a tap that expands it.
 */
interface PlaybackListener {
    fun onStart(volume: Float, deviceVolume: Float)
    fun onImpression()
    fun onFirstQuartile()
    fun onMidpoint()
    fun onThirdQuartile()
    fun onComplete()
    fun onTapToExpand()
}
