/*
 * A single object groups these helpers. logSheetShown submits a display event. showContributors
 * fetches the contributors and builds a tappable action sheet: the owner's taps lead to a removal
 * confirmation and a server call, and other taps open a profile. openCreateMagazine starts the
 * creation screen for a result. Results from the server are shown only while the activity is still
 * alive.
 */
package flipboard.gui.board

import android.app.Activity
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.community.MembersSheet
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogListener
import flipboard.model.Commentary
import flipboard.model.TopicInfo
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.isGroupSection
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

/**
 * Where the board and magazine menus lead: the contributors of a magazine, the create-magazine
 * screen, and the usage event of an edit sheet being shown.
 */
object BoardNavigator {

    /** The request code of the create-magazine screen; its result carries the new magazine. */
    const val REQUEST_CREATE_MAGAZINE = 1338

    /**
     * A null subsection list is reported as zero items.
     */
    fun logSheetShown(navMethod: UsageEvent.MethodEventData, navFrom: String, subsections: List<TopicInfo>?) {
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.method, navMethod)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.number_items, subsections?.size ?: 0)
                .submit()
    }

    /**
     * Lists the contributors of the magazine of [section], loaded from the server. A tap opens the
     * contributor's profile; the magazine's owner is asked instead whether to remove them. A
     * community group's people show in its members and experts tabs ([MembersSheet]).
     */
    fun showContributors(activity: Activity?, section: Section, navFrom: String) {
        // Any other activity, or null, makes this do nothing.
        val flipboardActivity = activity as? FlipboardActivity ?: return
        if (section.isGroupSection) {
            MembersSheet.show(flipboardActivity, section)
            return
        }
        val contributors = FlipboardManager.instance.flapClient2.client.magazineContributors(section.remoteId)
        // The request runs on the io scheduler and its result comes back on the main thread, where
        // the sheet or alert is built.
        ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(contributors))
                .doOnNext { response ->
                    if (flipboardActivity.isAlive()) {
                        // A missing contributor list gives a sheet with only its title.
                        showContributorSheet(flipboardActivity, section, response.contributors.orEmpty(), navFrom)
                    }
                }
                .doOnError { _ ->
                    if (flipboardActivity.isAlive()) {
                        flipboardActivity.alertHelper().showError(flipboardActivity.getString(R.string.please_try_again_later))
                    }
                }
                .subscribe(EmptySubscriber())
    }

    private fun showContributorSheet(activity: FlipboardActivity, section: Section, contributors: List<Commentary>, navFrom: String) {
        val user = FlipboardManager.instance.currentUser
        // The target comes from the section's metadata, or else from the user's magazine with the
        // same remote id. When neither has one, the user is not treated as owner.
        val magazineTarget = section.meta.magazineTarget ?: user.findMagazineByRemoteId(section.remoteId)?.magazineTarget
        // The user is the owner when their magazine for that target names the current user as its
        // author.
        val ownMagazine = magazineTarget != null && user.findMagazine(magazineTarget)?.author?.userid == user.uid
        val sheet = ActionSheet.create(activity)
        sheet.addTitle(R.string.contributors_header)
        for (contributor in contributors) {
            // The label falls back from display name to username to user id, then to an empty
            // string.
            sheet.addTextItem(contributor.authorDisplayName ?: contributor.authorUsername ?: contributor.userid.orEmpty()) {
                // When the owner taps anyone else, they are asked to remove that person. The owner
                // tapping themselves, or any tap by a non-owner, opens a profile. The !! holds
                // because ownMagazine is true only when there is a target.
                if (ownMagazine && contributor.userid != user.uid) {
                    confirmRemoveContributor(activity, section, magazineTarget!!, contributor)
                } else {
                    // A contributor without an author section link makes the tap do nothing.
                    contributor.findAuthorSectionLink()?.let {
                        openProfile(activity, user.getOrCreateSection(it), navFrom)
                    }
                }
            }
        }
        sheet.show()
    }

    private fun confirmRemoveContributor(activity: FlipboardActivity, section: Section, magazineTarget: String, contributor: Commentary) {
        val dialog = ConfirmDialog()
        dialog.setTitle(activity.getString(R.string.remove_button))
        // The message names the contributor's display name and the magazine's title.
        dialog.setMessage(StringFormatter.format(activity.getString(R.string.remove_contributor_alert_message_format), contributor.authorDisplayName, section.title))
        dialog.setPositiveButton(R.string.remove_button)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setCallback(object : DialogListener() {
            override fun onPositive(fragment: DialogFragment) {
                FlipboardManager.instance.flapApi.removeContributor(magazineTarget, contributor.userid, object : FlapClient.Callback<Map<String, Any>> {
                    override fun onSuccess(result: Map<String, Any>) {
                        // Both outcomes move to the UI thread and check the activity before
                        // alerting, since it may have closed while the request ran.
                        FlipboardManager.instance.runOnUiThread {
                            if (activity.isAlive()) {
                                activity.alertHelper().showSuccess(activity.getString(R.string.done_button))
                            }
                        }
                    }

                    override fun onError(errorMessage: String?) {
                        FlipboardManager.instance.runOnUiThread {
                            if (activity.isAlive()) {
                                activity.alertHelper().showError(activity.getString(R.string.please_try_again_later))
                            }
                        }
                    }
                })
            }
        })
        dialog.show(activity, "remove_contributor")
    }

    /**
     * Profiles open through the same section opening as the rest of the board menus.
     */
    private fun openProfile(activity: FlipboardActivity, profile: Section, navFrom: String) =
            BoardSectionActions.openSection(activity, profile, navFrom)

    /** Opens the create-magazine screen; [addToHome] asks for the new magazine on the home carousel too. */
    fun openCreateMagazine(activity: FlipboardActivity, addToHome: Boolean, navFrom: String) {
        // The request code lets the activity tell this screen's result apart from its other
        // results.
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.Magazine, addToHome, navFrom, REQUEST_CREATE_MAGAZINE, null)
    }
}
