/*
 * Builds a single spannable text holding two link labels separated by " · ", then sets it on the
 * TextView. Each label carries its own clickable span that opens its URL.
 */
package flipboard.gui.section

import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.service.ServiceConfig
import flipboard.util.Navigation

/**
 * Shows the terms of use and privacy policy as links; each opens its page with [navFrom] as the
 * place it was opened from.
 */
fun TextView.applyNavFrom(navFrom: String?) {
    val config = ServiceConfig.get()
    val text = SpannableStringBuilder()
    listOf(R.string.about_screen_terms_of_use to config.termsOfUseURLString,
            R.string.about_screen_privacy_policy to config.privacyPolicyURLString).forEach { (label, url) ->
        if (text.isNotEmpty()) text.append(" · ")
        // The start is taken after the separator is appended, so the span covers only the label
        // text.
        val start = text.length
        text.append(context.getString(label))
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                (widget.context as? Activity)?.let { Navigation.openUrl(it, null, url, navFrom) }
            }
        }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    setText(text)
    // Without this movement method, the ClickableSpans would not receive taps.
    movementMethod = LinkMovementMethod.getInstance()
}
