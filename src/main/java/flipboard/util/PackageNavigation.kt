package flipboard.util

import android.app.Activity
import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.ShareUsageTracker

/*
 * Where the package feed page's taps lead: the magazine author's profile, the magazine's cover,
 * a linked section, sharing or opening the package's page, and back from a page opened by a push.
 */

/** The profile section of the user [userId], where their magazines and likes are. */
private fun profileOf(userId: String) = SectionNavigator.fromId("flipboard/user%2F$userId", "profile", null, "flipboard", null)

/** The magazine count of a profile opens the author's profile, which lists the magazines. */
fun Navigation.openMagazineCount(activity: Activity, section: Section, navFrom: String) {
    section.meta.authorUserId?.let { profileOf(it).navigate(activity, navFrom) }
}

/** The favourites of the user [userId], on their profile. */
fun Navigation.openFavorites(activity: Activity, userId: String?, navFrom: String) {
    userId?.let { profileOf(it).navigate(activity, navFrom) }
}

/** The magazine [magazineId] from its cover, the first page. */
fun Navigation.openMagazineCover(activity: Activity, magazineId: String?, navFrom: String) {
    magazineId?.let { SectionNavigator.forUrl(it).navigate(activity, navFrom, 0) }
}

/** The section [link] leads to, opened from the magazine [magazineId]. */
fun Navigation.openSection(activity: Activity, link: FeedSectionLink?, magazineId: String?) {
    link ?: return
    SectionNavigator.create(link).navigate(activity, "layout") { it.putExtra("referring_section_id", magazineId) }
}

/** Shares the package [section]: its web address, or else its title. */
fun UriUtil.openItemDetail(activity: Activity, section: Section, navFrom: String) {
    val text = section.meta.sourceURL ?: section.title ?: return
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).putExtra("flipboard_nav_from", navFrom)
    activity.startActivity(Intent.createChooser(send, section.title))
}

/** Opens the package [section]'s web page. */
fun UriUtil.openItemInPage(activity: Activity, section: Section, navFrom: String, backgroundAttr: Int) {
    Navigation.openUrl(activity, section.title, section.meta.sourceURL, navFrom)
}

/** Where back leads from a screen opened from outside: the app's start screen. */
fun FlipboardActivity.getBackIntent(navFrom: String): Intent? =
        packageManager.getLaunchIntentForPackage(packageName)?.putExtra("flipboard_nav_from", navFrom)

fun FlipboardActivity.navigateBack(intent: Intent?) {
    if (intent != null) {
        startActivity(intent)
    }
    finish()
}

/** A section usage event of [type] (e.g. "flip_compose") for the section [sectionId]. */
fun ShareUsageTracker.create(sectionId: String, type: String): UsageEvent =
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.type, type)

/** A package page flipped to ([flippedIn]) or away from. */
fun ShareUsageTracker.logFlip(flippedIn: Boolean) {
    UsageEvent.create(if (flippedIn) UsageEvent.EventAction.enter else UsageEvent.EventAction.exit, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, "package_page")
            .submit()
}
