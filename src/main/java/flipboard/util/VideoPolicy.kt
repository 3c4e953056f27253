package flipboard.util

import flipboard.service.FlipboardManager

/**
 * When videos in the feed may start by themselves: only off metered (mobile) networks.
 */
object VideoPolicy {
    @JvmStatic
    fun canAutoPlay(): Boolean = !FlipboardManager.instance.networkManager2.isMetered
}
