package flipboard.util

import android.graphics.Typeface
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.Ad
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableHelper

/** Attribution text with its section links made tappable: a tap opens the linked section. */
object LinkFormatter {
    /**
     * [text] with each of [links] found in it as a link, white on an [inverted] view. A tap opens
     * the section from [navFrom]; on a promoted item ([flintAd]) it also counts as the ad's click.
     */
    @JvmOverloads
    fun format(text: CharSequence?, links: List<FeedSectionLink>?, section: Section, flintAd: Ad?, navFrom: String,
               inverted: Boolean = false, typeface: Typeface? = null): CharSequence {
        val context = FlipboardManager.instance.appContext
        val color = ObservableHelper.getColor(context, if (inverted) R.color.white else R.color.true_black)
        return (text ?: "").applyLinkSpans(links?.mapNotNull { it.toValidSectionLink() }, color, typeface, true) {
            flintAd?.let { ad -> flipboard.service.AdTracker.trackClick(ad.click_value, ad.click_tracking_urls, ad, false) }
            SectionNavigator.create(it).open(context, navFrom)
        }
    }
}
