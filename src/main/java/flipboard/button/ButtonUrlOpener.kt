/*
 * Decides whether a link tapped in a web view should go through the purchase-path SDK. If so, it
 * logs a usage event and hands the URL to the SDK asynchronously. Both the remote config switch
 * and the service config's domain configs must allow the URL. The SDK callback later either starts
 * the purchase path or loads the URL back into the original web view.
 */
package flipboard.button

import android.content.Context
import android.webkit.WebView
import com.rallelio.sdk.Button
import com.rallelio.sdk.purchasepath.PurchasePath
import com.rallelio.sdk.purchasepath.PurchasePathListener
import com.rallelio.sdk.purchasepath.PurchasePathRequest
import flipboard.experiments.RemoteConfig
import flipboard.model.FeedItem
import flipboard.service.ServiceConfig
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.ShareUsageTracker
import flipboard.util.CrashReporter
import okhttp3.HttpUrl

object ButtonUrlOpener {

    @JvmStatic
    fun openWithButton(urlString: String, context: Context, originalWebView: WebView, item: FeedItem?): Boolean {
        // A malformed URL makes parse return null, so the comparison with true yields false. When
        // the remote switch is off, the URL is not parsed at all.
        val matchesButtonDomain = RemoteConfig.useButtonSdk && HttpUrl.parse(urlString)?.matchesButtonDomain() == true

        if (matchesButtonDomain) {
            // With a feed item, the event is built through the share tracker with that item;
            // otherwise it is a plain enter event.
            val event = if (item != null) {
                ShareUsageTracker.createEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.enter, null, item, null)
            } else {
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            }
            event.set(UsageEvent.CommonEventData.type, "button")
            event.submit(true)
            Button.purchasePath().fetch(PurchasePathRequest(urlString), object : PurchasePathListener {
                override fun onComplete(path: PurchasePath?, e: Throwable?) {
                    if (path != null) {
                        path.start(context)
                    } else {
                        originalWebView.loadUrl(urlString)
                    }
                    // An error is reported even when a path was returned and started.
                    if (e != null) {
                        CrashReporter.reportException(e, "url: $urlString. Purchase path: $path")
                    }
                }
            })
        }
        // Returned before the fetch completes, so true only means the SDK was asked to handle the
        // URL.
        return matchesButtonDomain
    }

    private fun HttpUrl.matchesButtonDomain(): Boolean {
        val buttonDomainConfigs = ServiceConfig.current().buttonDomainConfigs
        // Hosts without a top private domain, such as IP addresses, are never handed to the SDK.
        val domain = topPrivateDomain() ?: return false
        return buttonDomainConfigs.any { it.shouldOpenWithButton(domain, host(), queryParameterNames()) }
    }
}
