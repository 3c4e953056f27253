package flipboard.gui

import android.content.Context
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.Section

/**
 * A persistent video ad shown as a feed row (a VAST ad): the floating ad's player, bound to the
 * row's ad without starting on its own.
 */
class PersistentVideoAdView(context: Context) : FloatingAdView(context) {
    fun bind(adManager: AdManager, section: Section, ad: Ad) = loadAd(adManager, section, ad, false)
}
