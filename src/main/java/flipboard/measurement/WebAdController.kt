package flipboard.measurement

import android.webkit.WebView
import flipboard.ads.ImpressionListener
import flipboard.service.AdTracker

/**
 * Viewability measurement of an ad shown in a web view whose creative carries its own measurement
 * script: the app tells the page when the ad was seen, when its impression was logged and when
 * viewing ended, as `flipboardAdEvent` events.
 */
class WebAdController private constructor(private val webView: WebView) : ImpressionListener {

    private fun send(event: String) {
        AdTracker.log.d("web ad event %s", event)
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('flipboardAdEvent',{detail:'$event'}))", null)
    }

    fun notifyImpression() = send("impression")

    override fun onImpressionLogged() = send("impressionLogged")

    fun notifyViewEnded() = send("viewEnded")

    companion object {
        @JvmStatic
        fun create(webView: WebView): WebAdController = WebAdController(webView)
    }
}
