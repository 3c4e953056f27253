package flipboard.ads

import android.content.Context
import android.view.View
import flipboard.model.Ad
import flipboard.service.AdTracker

/**
 * A viewability session for one ad view and the verification scripts of its vendors. No
 * measurement SDK is part of the app, so the session only keeps its state (started, paused,
 * impression logged, stopped) and logs it.
 */
class VerificationSession private constructor(
        val adView: View,
        val scripts: List<Ad.VendorVerificationScript>,
        val isVideo: Boolean) : ImpressionListener {

    var isStarted = false
        private set
    var isPaused = false
        private set
    var isImpressionLogged = false
        private set

    fun start() {
        if (isStarted) return
        isStarted = true
        AdTracker.log.d("viewability session started for %s vendor(s)", scripts.size)
    }

    fun pause() {
        if (isStarted) isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    fun stop() {
        if (!isStarted) return
        isStarted = false
        AdTracker.log.d("viewability session ended")
    }

    override fun onImpressionLogged() {
        isImpressionLogged = true
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(adView: View, context: Context, scripts: List<Ad.VendorVerificationScript>, isVideo: Boolean = false): VerificationSession {
            return VerificationSession(adView, scripts, isVideo)
        }
    }
}
