package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.button.ButtonUrlOpener

/**
 * A web page shown inside the app (terms, privacy policy, copyright and the like), under its
 * title. A link tapped in the page stays in this web view, except shopping links, which
 * ButtonUrlOpener hands to the purchase path.
 */
class WebPageActivity : FlipboardActivity() {
    lateinit var webView: WebView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    ButtonUrlOpener.openWithButton(request.url.toString(), this@WebPageActivity, view, null)

            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                    ButtonUrlOpener.openWithButton(url, this@WebPageActivity, view, null)
        }
        setContentView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    override fun onBackPressed() {
        // Back goes back through the pages seen here before it leaves the screen.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_TITLE = "web_page_title"
        const val EXTRA_URL = "web_page_url"

        fun createIntent(context: Context, title: String?, url: String, navFrom: String?): Intent =
                Intent(context, WebPageActivity::class.java)
                        .putExtra(EXTRA_TITLE, title)
                        .putExtra(EXTRA_URL, url)
                        .putExtra("flipboard_nav_from", navFrom)
    }
}
