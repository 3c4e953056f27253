package flipboard.util

import android.os.SystemClock

/**
 * Follows one view's active (on screen) state for ad and video tracking: the first time the view
 * becomes active its listener reports the impression, and each time it stops being active after
 * having been active, the listener reports how long (ms) it was on screen.
 */
class VisibilityHelper(private val listener: VisibilityListener) {
    private var activeSince = -1L
    private var impressionReported = false

    fun setActive(active: Boolean) {
        if (active) {
            if (activeSince >= 0) return
            activeSince = SystemClock.elapsedRealtime()
            if (!impressionReported) {
                impressionReported = true
                listener.reportImpression()
            }
        } else if (activeSince >= 0) {
            val onScreen = SystemClock.elapsedRealtime() - activeSince
            activeSince = -1L
            listener.reportPlayback(onScreen)
        }
    }

    interface VisibilityListener {
        fun reportImpression()
        fun reportPlayback(l: Long)
    }
}
