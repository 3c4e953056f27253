package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.SettingsActivity
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Opening links and the targets of short links. */
object Navigation {
    /** A short link's answer can be opened when it succeeded with a URL or a section. */
    @JvmStatic
    fun isValidLengthenResponse(response: LengthenURLResponse?): Boolean =
            response != null && response.success && response.result != null && (response.result.url != null || response.result.sectionid != null)

    /** Opens what a short link stands for: its section in the app, else its URL. */
    @JvmStatic
    fun openLengthenResult(context: Context, result: LengthenURLResponse.Result?, navFrom: String?, intent: Intent?) {
        result ?: return
        val uri = if (result.sectionid != null) Uri.parse("flipboard://showSection/" + Uri.encode(result.sectionid)) else Uri.parse(result.url)
        val open = Intent(Intent.ACTION_VIEW, uri).setPackage(context.packageName).putExtra("flipboard_nav_from", navFrom)
        if (intent != null) {
            open.putExtras(intent)
        }
        if (context !is Activity) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // An invite to contribute is handed to the magazine's screen, which shows it, once that starts loading the magazine
        // (made here a magazine, as its content guide reads it).
        result.invite?.let { invite ->
            val magazine = FlipboardManager.instance.user.getOrCreateSection(result.sectionid, "magazine", result.title, "flipboard", null, false)
            magazine.itemEventBus.events.filter { it is Section.ItemEvent.Loading }.first().subscribe {
                magazine.postSectionChanged(Section.SectionChangedEvent.MagazineInvite(invite))
            }
        }
        try {
            context.startActivity(open)
        } catch (e: ActivityNotFoundException) {
            Logger.main.warning("no screen for %s", uri)
        }
    }

    /** Shows, in a bottom sheet, people the server suggests the user follow. */
    @JvmStatic
    fun openFindFriends(context: Context, userId: String?, navFrom: String) {
        val sheet = android.support.design.widget.BottomSheetDialog(context)
        sheet.setContentView(flipboard.gui.followers.FollowersListView.suggestions(context).view)
        sheet.show()
    }

    /** Opens the feed of the items the user liked. */
    @JvmStatic
    fun openLikes(context: Context, userId: String, navFrom: String) {
        flipboard.gui.section.SectionNavigator.fromId("flipboard/likes%2F" + userId, "likes", null, "flipboard", null).navigate(context, navFrom)
    }

    /** Shows a web page inside the app, under the given title. A null URL opens nothing. */
    @JvmStatic
    fun openWebPage(activity: Activity, title: String?, url: String?, navFrom: String?) {
        url ?: return
        activity.startActivity(flipboard.activities.WebPageActivity.createIntent(activity, title, url, navFrom))
    }

    /** Opens a web page outside the app. */
    @JvmStatic
    fun openUrl(activity: Activity, title: String?, url: String?, navFrom: String?) {
        url ?: return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("flipboard_nav_from", navFrom))
        } catch (e: ActivityNotFoundException) {
            Logger.main.warning("no browser for %s", url)
        }
    }

    /** Opens the settings screen ([page] 0: the settings, 1: those of notifications, which are among them). */
    @JvmStatic
    fun openSettings(context: Context, page: Int) = openSettingsAt(context, page, null)

    /** As [openSettings], at the preference [key] (null: the page's top). */
    @JvmStatic
    fun openSettingsAt(context: Context, page: Int, key: String?) = start(context, createIntent(context, page, key))

    /** The settings screen's intent ([page] and [key] as in [openSettingsAt]). */
    @JvmStatic
    fun createIntent(context: Context, page: Int, key: String?): Intent = Intent(context, SettingsActivity::class.java)

    /** Shows the licences of the libraries the app uses (assets/licenses.html). */
    @JvmStatic
    fun openLicenses(activity: Activity, navFrom: String) =
            openWebPage(activity, activity.getString(flipboard.app.R.string.about_screen_licenses), "file:///android_asset/licenses.html", navFrom)

    /** Opens the profile section of the user [userId]. */
    @JvmStatic
    fun openProfile(activity: Activity, userId: String, navFrom: String) {
        SectionNavigator.forUrl("flipboard/user%2F$userId").navigate(activity, navFrom)
    }

    /** Opens the current user's own profile. */
    @JvmStatic
    fun openProfile(activity: Activity, navFrom: String) = activity.startActivity(Intent(activity, flipboard.activities.ProfileActivity::class.java).putExtra("extra_nav_from", navFrom))

    /**
     * Opens a feed item of [section] as a tap in the feed does (its web page, video or section).
     * [fromNotification], [showAuthor] and [authorName] say how the caller came to the item.
     */
    @JvmStatic
    fun openFeedItem(activity: Activity, section: Section, item: FeedItem, navFrom: String, fromNotification: Boolean, showAuthor: Boolean, authorName: String?) {
        item.toValidItem()?.let { ItemOpener.openItem(it, section, -1, activity, false, null, navFrom) }
    }

    /**
     * The user has no account of [service] for what they asked for: its sign-in screen opens (the
     * app's own log-in when [loginOnly]). [activity] (null: from the app's context) and [section]
     * are where it was asked.
     */
    @JvmStatic
    fun onAccountMissing(activity: Activity?, section: Section?, service: String, loginOnly: Boolean) {
        val context: Context = activity ?: FlipboardManager.instance.appContext
        // AccountLoginActivity is named by class (with the extras of its buildIntent) so this file
        // does not wait for it to build.
        val intent = if (service == "flipboard") {
            Intent().setClassName(context, "flipboard.activities.AccountLoginActivity")
                    .putExtra("extra_is_login_only", loginOnly).putExtra("in_first_launch", false).putExtra("extra_nav_from", "account_missing")
        } else {
            Intent(context, ServiceLoginActivity::class.java).putExtra("service", service)
        }
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** The screen of item [itemId] of section [sectionId]. */
    @JvmStatic
    fun createDetailIntent(context: Context, itemId: String?, sectionId: String?, preselected: Boolean, navFrom: String?): Intent =
            Intent(context, flipboard.activities.DetailActivity::class.java).putExtra("extra_item_id", itemId).putExtra("extra_section_id", sectionId).putExtra("extra_nav_from", navFrom)

    /** Home (the carousel on phones, the table of contents on tablets). */
    @JvmStatic
    fun getHomeIntent(context: Context): Intent = flipboard.activities.LaunchActivity.createIntent(context, "app_link")

    @JvmStatic
    fun openHomeFeed(context: Context, navFrom: String) = start(context, flipboard.activities.LaunchActivity.createIntent(context, navFrom))

    /** Home at its "following" page (the sections the user follows). */
    @JvmStatic
    fun openToc(activity: Activity, navFrom: String) =
            activity.startActivity(flipboard.gui.board.HomeCarouselActivity.buildIntent(activity, navFrom, flipboard.gui.board.HomeCarouselActivity.CarouselTarget.FirstPageTarget()))

    /** Home at its explore page (the content guide). */
    @JvmStatic
    fun openContentGuide(activity: Activity, navFrom: String) = activity.startActivity(flipboard.gui.board.HomeCarouselActivity.buildIntent(activity, navFrom)
            .putExtra("extra_target_page_index", flipboard.gui.BottomNavController.PAGE_INDEX_SEARCH))

    /** Signs in to the service the link [uri] names (its "service" query). */
    @JvmStatic
    fun openAuthorize(context: Context, uri: Uri, navFrom: String) = start(context, Intent(context, ServiceLoginActivity::class.java)
            .putExtra("service", uri.getQueryParameter("service")).putExtra("extra_usage_login_opened_from", navFrom))

    /** The app's sign-up. */
    @JvmStatic
    fun openSignUp(context: Context, navFrom: String) = start(context, flipboard.activities.AccountLoginActivity.buildIntent(context, false, false, navFrom))

    /** The app was opened from a link with nothing to show: the launch counts as coming from [navFrom]. */
    @JvmStatic
    fun continueLaunch(activity: Activity, navFrom: String) = FlipboardManager.instance.recordLaunchSource(navFrom)

    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
