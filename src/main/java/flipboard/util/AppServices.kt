package flipboard.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FlipUIPresenter
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogListener
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.toValidItem
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceReloginHelper
import flipboard.service.UserSessionManager
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.ShareUsageTracker

/**
 * The actions a user takes on an item from its menus and action bars: like, flip, share, open,
 * read later, remove, promote to cover, report.
 */
object AppServices {

    @JvmStatic
    val flipboardManager: FlipboardManager
        get() = FlipboardManager.instance

    /**
     * Likes [itemToLike] when it is not liked yet, else unlikes it. The state shows at once and
     * goes back when the server refuses; when it asks the user to sign in to the item's service
     * again, the relogin screen opens over [activity] (a [FlipboardActivity]).
     */
    @JvmStatic
    fun toggleLike(activity: Activity?, section: Section, item: FeedItem, itemToLike: FeedItem, navFrom: String) {
        val like = !itemToLike.isLiked
        itemToLike.setLiked(like)
        flipboardManager.flapApi.like(flipboardManager.currentUser, like, section, itemToLike, null, object : ServiceReloginHelper() {
            override fun getActivity() = activity as? FlipboardActivity

            override fun onSuccess(result: Map<String, Any>) = Unit

            override fun onError(errorMessage: String?) = flipboardManager.runOnUiThread { itemToLike.setLiked(!like) }

            override fun relogin(service: String?, errorMessage: String?) {
                onError(errorMessage)
                super.relogin(service, errorMessage)
            }
        })
    }

    /** Opens the item as a tap on it in the feed does; an item of no known kind opens nothing. */
    @JvmStatic
    fun openItem(item: FeedItem, section: Section, activity: Activity, navFrom: String, preselected: Boolean) {
        item.toValidItem()?.let { flipboard.gui.section.ItemOpener.openItem(it, section, 0, activity, preselected, null, navFrom) }
    }

    /** Opens the item's page in the browser; an item without a link opens nothing. */
    @JvmStatic
    fun openInBrowser(activity: Activity, item: FeedItem) {
        val url = item.sourceURL ?: return
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Offers the item's link (and title) to the apps that take a text share. */
    @JvmStatic
    fun shareItem(activity: Activity, item: FeedItem, section: Section?, navFrom: String) {
        val url = item.sourceURL ?: return
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        item.title?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
        activity.startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Flips [item] into a magazine or group the user picks from a sheet ([FlipUIPresenter]), with
     * [message] as its caption. [favicon], [attributionImage] and [contentPosition] place the
     * flip's animation, which this sheet does without.
     */
    @JvmStatic
    fun flipItem(activity: FlipboardActivity, favicon: View?, section: Section, item: FeedItem, navFrom: String, message: String?, attributionImage: View?, contentPosition: Int) {
        val sheet = BottomSheetDialog(activity)
        sheet.setContentView(FlipUIPresenter(activity, section.remoteId) { magazine ->
            sheet.dismiss()
            sendFlip(activity, section, item, magazine, message, navFrom) {}
        }.contentView)
        sheet.show()
    }

    /** Flips [item] into [magazine] on the server with [message] as its caption, logs the share and tells the user; [onDone] runs once it is in. */
    @JvmStatic
    fun sendFlip(activity: FlipboardActivity, section: Section?, item: FeedItem, magazine: Magazine, message: String?, navFrom: String, onDone: () -> Unit) {
        flipboardManager.flapClient.api.compose(message ?: "", "flipboard", item.sourceURL, section?.remoteId, listOf(magazine.magazineTarget), null)
                .subscribeOnIo().observeOnMain()
                .subscribe({ result ->
                    if (result.success) {
                        ShareUsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, "flipboard")
                                .set(UsageEvent.CommonEventData.nav_from, navFrom).set(UsageEvent.CommonEventData.target_id, magazine.remoteid).submit()
                        activity.toaster.show(StringFormatter.format(activity.getString(R.string.flipped_into_format), magazine.title))
                        onDone()
                    } else {
                        activity.toaster.showError(result.errormessage ?: activity.getString(R.string.flip_error_generic))
                    }
                }, { activity.toaster.showError(activity.getString(R.string.flip_error_generic)) })
    }

    /** Saves [item] to the user's read-later service (its account, the first the user has). */
    @JvmStatic
    fun readLater(activity: FlipboardActivity, item: FeedItem, section: Section) {
        val user = flipboardManager.user
        val service = user.readLaterService ?: return
        flipboardManager.flapApi.save(user, service.id, section, item, uiCallback(activity) {
            activity.toaster.show(StringFormatter.format(activity.getString(R.string.saved_to_service_format), service.displayName()))
        })
    }

    /** Removes [item] from the user's magazine (or group) [section]; it leaves the feed once the server agrees. */
    @JvmStatic
    fun removeItem(activity: FlipboardActivity, item: FeedItem, section: Section) {
        val target = UriUtil.getItemUri(section, item) ?: return
        flipboardManager.flapApi.removeItemFromMagazine(flipboardManager.user, target, item, uiCallback(activity) {
            section.setItems(section.items.filter { it !== item })
            section.itemEventBus.post(Section.ItemEvent.Updated(false))
        })
    }

    /** Makes [item] the cover of the user's magazine [section]. */
    @JvmStatic
    fun promoteToCover(activity: FlipboardActivity, item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        val target = UriUtil.getItemUri(section, item) ?: return
        flipboardManager.flapApi.promoteToCover(flipboardManager.user, target, item, uiCallback(activity) {
            ShareUsageTracker.createEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section, item, null)
                    .set(UsageEvent.CommonEventData.method, method).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
            activity.toaster.show(activity.getString(R.string.cover_updated_message))
        })
    }

    /** A server callback run on the main thread: [onSuccess], or the error shown as a toast. */
    private fun uiCallback(activity: FlipboardActivity, onSuccess: () -> Unit) = object : FlapClient.Callback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) = flipboardManager.runOnUiThread { onSuccess() }

        override fun onError(errorMessage: String?) = flipboardManager.runOnUiThread {
            activity.toaster.showError(errorMessage ?: activity.getString(R.string.something_wrong_error_message))
        }
    }

    object ReportHelper {
        /**
         * Asks to confirm the report of [item] with [claim] ("offensive", "nsfw", ...); confirmed, it
         * is flagged on the server (content the users made, [isUGC], under the section it was
         * flipped in) and hidden from the user's feeds.
         */
        @JvmStatic
        fun showReportDialog(activity: FlipboardActivity, section: Section, item: FeedItem, claim: String, isUGC: Boolean, onConfirm: View.OnClickListener, onCancel: View.OnClickListener) {
            val dialog = ConfirmDialog()
            dialog.setTitle(R.string.report_inappropriate_title)
            dialog.setMessage(R.string.report_confirm_message)
            dialog.setPositiveButton(R.string.flag_inappropriate)
            dialog.setNegativeButton(R.string.cancel_button)
            dialog.setCallback(object : DialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    val sectionId = if (isUGC) item.sectionIdToReportWhenFlagged ?: section.remoteId else section.remoteId
                    flipboardManager.flapClient.api.flagItem(item.socialId, sectionId, item.sourceURL, claim)
                            .subscribeOnIo().subscribe(EmptySubscriber<FlipboardBaseResponse>())
                    val user = flipboardManager.user
                    user.hideItem(item)
                    user.feedbackEvents.post(UserSessionManager.FeedbackEvent(UserSessionManager.FeedbackReason.FLAGGED_ITEM, item))
                    onConfirm.onClick(null)
                }

                override fun onNegative(dialog: DialogFragment) = onCancel.onClick(null)
            })
            dialog.show(activity, "report")
        }
    }
}
