/*
 * Hosts an MRAID ad creative in a full-size web view and answers the page's mraid calls with
 * callbacks the host supplies. Callers set the feature list and handlers first, then call
 * loadContent, which puts a script defining window.mraid ahead of the creative. Page calls arrive
 * through a JavaScript bridge and are posted to the main thread. The state moves from loading to
 * default when the page first finishes, from default to expanded on expand, and back to default on
 * close. Links the page follows go to a handler, if one is set, instead of loading in the view.
 */
package flipboard.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Shows an MRAID ad creative (HTML and script) in a web view. The page gets a small `mraid` object
 * whose calls (open, expand, close, playVideo) come back to the handlers set here; tel: and sms:
 * links go to their handlers when those features are supported.
 */
class MraidView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * mraidName is the string the creative passes to mraid.supports, e.g. TEL answers 'tel'.
     */
    enum class NativeFeature(val mraidName: String) { TEL("tel"), SMS("sms"), CALENDAR("calendar"), STORE_PICTURE("storePicture"), INLINE_VIDEO("inlineVideo") }

    val webView: WebView = WebView(context)
    /**
     * Bridge methods run off the main thread, so their work is posted through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private var supportedFeatures: List<NativeFeature> = emptyList()
    private var userAgentFormatter: ((String) -> String)? = null
    private var openBrowser: ((String) -> Unit)? = null
    private var callTel: ((String) -> Unit)? = null
    private var sendSms: ((String) -> Unit)? = null
    private var playVideo: ((String) -> Unit)? = null
    private var loaded: (() -> Unit)? = null
    private var expanded: (() -> Unit)? = null
    private var closed: (() -> Unit)? = null

    /** "loading", "default" (shown in its slot) or "expanded". */
    var state = "loading"
        private set

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (state == "loading") {
                    state = "default"
                    loaded?.invoke()
                }
            }

            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                when {
                    // tel: and sms: links reach their handlers only when that feature was
                    // declared; otherwise, like any other URL, they go to the browser handler.
                    url.startsWith("tel:") && NativeFeature.TEL in supportedFeatures -> callTel?.invoke(url)
                    url.startsWith("sms:") && NativeFeature.SMS in supportedFeatures -> sendSms?.invoke(url)
                    else -> openBrowser?.invoke(url)
                }
                // Always true, so the web view itself never navigates away from the creative; with
                // no handler set the tap is dropped.
                return true
            }
        }
    }

    fun setUserAgentFormatter(formatter: (String) -> String) {
        userAgentFormatter = formatter
    }

    fun setSupportedFeatures(features: List<NativeFeature>) {
        supportedFeatures = features
    }

    fun setMraidNativeFeatureOpenBrowser(handler: (String) -> Unit) { openBrowser = handler }
    fun setMraidNativeFeatureCallTel(handler: (String) -> Unit) { callTel = handler }
    fun setMraidNativeFeatureSendSms(handler: (String) -> Unit) { sendSms = handler }
    fun setMraidNativeFeaturePlayVideo(handler: (String) -> Unit) { playVideo = handler }
    fun setMraidViewLoaded(handler: () -> Unit) { loaded = handler }
    fun setMraidViewExpanded(handler: () -> Unit) { expanded = handler }
    fun setMraidViewClosed(handler: () -> Unit) { closed = handler }

    /**
     * Loads the creative [script] (an HTML fragment). A third-party creative brings its own
     * measurement; nothing else differs.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun loadContent(script: String, thirdParty: Boolean) {
        webView.settings.javaScriptEnabled = true
        // The formatter rewrites the current agent string, and gets an empty string if the
        // settings return null.
        userAgentFormatter?.let { webView.settings.userAgentString = it(webView.settings.userAgentString ?: "") }
        // Registered before the page loads so the injected mraid object can reach mraidBridge.
        webView.addJavascriptInterface(Bridge(), "mraidBridge")
        // For TEL and SMS this yields 'tel','sms', so mraid.supports('sms') is true and
        // supports('calendar') is false.
        val supports = supportedFeatures.joinToString(",") { "'${it.mraidName}'" }
        val mraid = "<script>window.mraid={getVersion:function(){return '2.0'},getState:function(){return mraidBridge.state()}," +
                "supports:function(f){return [$supports].indexOf(f)>=0},addEventListener:function(){},removeEventListener:function(){}," +
                "open:function(u){mraidBridge.open(u)},expand:function(){mraidBridge.expand()},close:function(){mraidBridge.close()}," +
                "playVideo:function(u){mraidBridge.playVideo(u)}};</script>"
        webView.loadDataWithBaseURL(null, "<html><head>$mraid</head><body style=\"margin:0\">$script</body></html>", "text/html", "UTF-8", null)
    }

    /** Back from expanded to the ad's slot. */
    fun close() {
        // Only an expanded ad closes; in the loading or default state the call does nothing and
        // the closed handler isn't run.
        if (state == "expanded") {
            state = "default"
            closed?.invoke()
        }
    }

    /** Folds an expanded ad back, e.g. when its row is recycled. */
    fun collapse() = close()

    private inner class Bridge {
        // Returned straight from the bridge thread, unlike the other calls, which are posted.
        @JavascriptInterface fun state() = state
        @JavascriptInterface fun open(url: String) { main.post { openBrowser?.invoke(url) } }
        @JavascriptInterface fun playVideo(url: String) { main.post { playVideo?.invoke(url) } }
        @JavascriptInterface fun close() { main.post { this@MraidView.close() } }
        @JavascriptInterface fun expand() {
            main.post {
                // Expanding needs the default state: during loading or when already expanded the
                // request is ignored.
                if (state == "default") {
                    state = "expanded"
                    expanded?.invoke()
                }
            }
        }
    }
}
