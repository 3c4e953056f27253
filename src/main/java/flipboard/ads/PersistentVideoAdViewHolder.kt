/*
 * Holds a PersistentVideoAdView created in code. On bind, it hands that view the ad from an
 * AdVastItem, together with the ad manager and section fixed when the holder was created.
 */
package flipboard.ads

import android.view.ViewGroup
import flipboard.gui.PersistentVideoAdView
import flipboard.service.AdManager
import flipboard.service.Section

class PersistentVideoAdViewHolder(
    private val persistentVideoAdView: PersistentVideoAdView,
    private val adManager: AdManager,
    private val section: Section
) : FeedCardViewHolder(persistentVideoAdView) {

    override fun bind(packageItem: PackageItemBase) {
        // Only AdVastItem rows are accepted; any other item makes the cast throw.
        val ad = (packageItem as AdVastItem).adHolder.ad
        persistentVideoAdView.bind(adManager, section, ad)
    }

    companion object {
        fun create(parent: ViewGroup, adManager: AdManager, section: Section): PersistentVideoAdViewHolder {
            val persistentVideoAdView = PersistentVideoAdView(parent.context)
            return PersistentVideoAdViewHolder(persistentVideoAdView, adManager, section)
        }
    }
}
