/*
 * Picks how to open a tapped item by testing its kind in a fixed order; only the first branch that
 * matches runs, and an item of no listed kind is ignored. Web-like items go through openUrl, and
 * section-like items go through SectionNavigator with initialPage. The preselected and view
 * arguments are only handed on to the recursive call.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ImageItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidClickableItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.Section
import flipboard.util.Logger
import flipboard.util.VideoLauncher

/**
 * Opens a tapped feed item: a video in the video player, a story, status, image or audio item at its web page,
 * a section link, section cover or group in its section (at [initialPage]).
 */
object ItemOpener {
    @JvmStatic
    fun openItem(item: ValidItem<FeedItem>, section: Section, initialPage: Int, activity: Activity, preselected: Boolean, view: View?, navFrom: String) {
        val legacyItem = item.legacyItem
        when {
            // A video opens in the player only from a FlipboardActivity. From any other activity,
            // the later branches are tried instead.
            item is VideoItem && activity is FlipboardActivity ->
                VideoLauncher.launchVideoItem(activity, section.sectionId, item.id, legacyItem, null, navFrom, false)
            item is ValidClickableItem -> openUrl(activity, item.sourceUrl, navFrom)
            item is StatusItem -> openUrl(activity, item.sourceUrl, navFrom)
            // The item's own sourceURL wins; the largest image URL is used only when it is
            // missing.
            item is ImageItem -> openUrl(activity, legacyItem.sourceURL ?: item.image.largestAvailableUrl, navFrom)
            item is AudioItem -> openUrl(activity, legacyItem.sourceURL ?: item.mediaUrl, navFrom)
            // Nothing opens when the linked section has no remote id.
            item is SectionLinkItem -> legacyItem.section?.remoteid?.let {
                val link = legacyItem.section
                SectionNavigator.fromId(it, link.feedType, link.title, link.service, link.image).navigate(activity, navFrom, initialPage)
            }
            item is SectionCoverItem -> item.sectionId?.let { SectionNavigator.forUrl(it).navigate(activity, navFrom, initialPage) }
            // A franchise without a section link opens its first item with the same arguments.
            // With no items, nothing happens.
            item is FranchiseItem -> {
                val link = item.sectionLink
                if (link != null) {
                    SectionNavigator.create(link).navigate(activity, navFrom, initialPage)
                } else {
                    item.items.firstOrNull()?.let { openItem(it, section, initialPage, activity, preselected, view, navFrom) }
                }
            }
        }
    }

    private fun openUrl(activity: Activity, url: String?, navFrom: String) {
        // A null URL is ignored without any message.
        url ?: return
        try {
            // The navFrom value travels to the opened screen as an intent extra.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("flipboard_nav_from", navFrom))
        } catch (e: ActivityNotFoundException) {
            // When no installed app can view the URL, the tap is only logged.
            Logger.main.warning("no browser for %s", url)
        }
    }
}
