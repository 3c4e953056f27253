/*
 * Drives the group-magazine invite flow, from accepting an invite through later prompts to leaving
 * a magazine. acceptInvite sends logged-out users to the first-launch screen; logged-in users get
 * either an education sheet or a bottom-sheet cover view, depending on whether the section is a
 * group section. Accepting calls acceptContributorInvite, which posts the acceptance, refreshes
 * sections and reports success or failure through a callback. A successful join stores the
 * section's remote id in a JSON prompt list in shared preferences, which showContributorPrompt
 * later reads and clears. The file also lets a contributor remove themselves and links a magazine
 * to a board, logging usage events along the way.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.gui.AlertHelper
import flipboard.gui.EducationSheetDialog
import flipboard.gui.GroupMagazineInviteCoverView
import flipboard.gui.board.BoardSectionActions
import flipboard.gui.board.BoardSheetCallback
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogListener
import flipboard.io.FavoritesManager
import flipboard.json.JsonSerializer
import flipboard.json.TypeToken
import flipboard.model.Invite
import flipboard.service.AppPreferences
import flipboard.service.FeedRefresher
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.isGroupSection
import flipboard.service.isOwnedBy
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.EventListener
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignIn
import flipboard.util.LaunchIntents
import flipboard.util.UriUtil
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

// Static helper functions for Group Magazines

fun acceptInvite(activity: FlipboardActivity, section: Section, invite: Invite) {
    // Does nothing once the activity is no longer alive, so no dialog or intent is started from a
    // finished screen.
    if(!activity.isAlive()) {
        return
    }
    // Logged-out users cannot accept yet, so the first-launch screen is brought to the front with
    // a flag asking it to show the invite dialog, and the current activity is finished.
    if (!FlipboardManager.instance.currentUser.isLoggedIn) {
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
        val intent = LaunchIntents.firstLaunchIntent(activity)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("extra_show_invite_dialog", true)

        activity.startActivity(intent)
        activity.finish()
    } else {
        showAcceptInviteDialog(activity, section, invite)
    }
}

private fun showAcceptInviteDialog(activity: FlipboardActivity, section: Section, invite: Invite) {
    // Group sections get a text education sheet with Accept and Not now buttons; any other section
    // gets the GroupMagazineInviteCoverView in the activity's bottom sheet.
    if(section.isGroupSection) {
        val dialogTitle = activity.getString(R.string.group_magazine_accept_invite_dialog_title)
        val dialogMessage = StringFormatter.format(activity.getString(R.string.group_magazine_accept_invite_dialog_message), invite.authorDisplayName, invite.title)
        val dialog = EducationSheetDialog.createWithText(activity, dialogTitle, dialogMessage, true, false)
        dialog.setPrimaryAction(R.string.accept_button, {
            // With a pending account, the user must finish logging in first, and acceptance runs
            // only from the login success callback.
            if (AccountSignIn.hasPendingAccount()) {
                showAccountRequiredDialog(activity, section, invite) {
                    acceptInviteWithProgress(activity, section, invite, dialog)
                }
            } else {
                acceptInviteWithProgress(activity, section, invite, dialog)
            }
        })
        dialog.setSecondaryAction(R.string.not_now_button)
        dialog.show()
    } else {
        // Captured by both the bind callback and the dismiss listener, so the listener can tell a
        // Not now dismissal from an accepted one.
        var accepted = false;
        //show new group magazine invite view with accept/not now
        val groupMagazineInviteCoverViewSheet = GroupMagazineInviteCoverView(activity)
        groupMagazineInviteCoverViewSheet.bind(section, invite) { isAccepted: Boolean ->
            accepted = isAccepted
            activity.bottomSheetLayout.dismissSheet()
            if (isAccepted) {
                addToPromptList(section.remoteId) // prompt to view magazine
                showJoinSuccessToast(activity)
            }
        }
        val sheetLayout = activity.bottomSheetLayout
        sheetLayout.setPeekSheetTranslation(AndroidUtil.getPeekSheetTranslation())
        sheetLayout.showWithSheet(groupMagazineInviteCoverViewSheet, BoardSheetCallback())
        sheetLayout.addOnSheetDismissedListener(object: OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                if(!accepted) {
                    // Declining relaunches LaunchActivity as a fresh task, clearing the existing
                    // back stack, with a "group_magazine_not_now" source tag.
                    var intent = LaunchActivity.createIntent(sheetLayout.context, "group_magazine_not_now")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    activity.startActivity(intent)
                }
                // Unregisters itself so this one-time handler does not fire on later, unrelated
                // sheet dismissals.
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }
}

/**
 * Asks the user to create an account before accepting, and runs performActionAfterLogin only if
 * login returns RESULT_OK; any other result leaves the invite unaccepted without further action.
 */
fun showAccountRequiredDialog(activity: FlipboardActivity, section: Section, invite: Invite, performActionAfterLogin: () -> Unit) {
    val confirmDialog = ConfirmDialog()
    confirmDialog.setTitle(R.string.accept_invite_flipboard_account_required_alert_title)
    confirmDialog.setMessage(StringFormatter.format(activity.getString(R.string.first_launch_required_to_accept_invite_message), invite.title))
    confirmDialog.setPositiveButton(R.string.fl_account_create_button_title)
    confirmDialog.setNegativeButton(R.string.cancel_button)
    confirmDialog.setCallback(object : DialogListener() {
        override fun onPositive(dialog: DialogFragment) {
            // Starts the login screen for a result with a fixed request code and the "invite"
            // source tag; the lambda receives the result code and data.
            AccountLoginActivity.loginForResult(activity,
                    false,
                    false,
                    "invite",
                    10026,
                    false,
                    { resultCode, data ->
                        if (resultCode == Activity.RESULT_OK) {
                            performActionAfterLogin()
                        }
                    })
        }

        // On cancel, the activity is finished unless the current user owns the section, so
        // non-owners leave the invite screen.
        override fun onNegative(dialog: DialogFragment) {
            // no account user canceled.
            if(!section.isOwnedBy(FlipboardManager.instance.currentUser)) {
                activity.finish()
            }
        }
    })
    confirmDialog.show(activity.supportFragmentManager, "create_for_invite")
}

/**
 * Swaps the primary button text for a progress message; when the accept callback fires, the button
 * animation is run whatever the result, and only a true result schedules the prompt and the toast.
 */
private fun acceptInviteWithProgress(activity: FlipboardActivity, section: Section, invite: Invite, dialog: EducationSheetDialog) {
    dialog.setPrimaryText(activity.getResources().getString(R.string.accepting_contributor_invite))
    acceptContributorInvite(activity, section, invite, { accepted: Boolean ->
        dialog.animatePrimaryButton() // stop progress info
        if (accepted) {
            addToPromptList(section.remoteId) //show prompted section on refresh
            showJoinSuccessToast(activity)
        }
    })
}

/**
 * Waits 1000 ms before showing the success snackbar, picking the tablet wording when isTablet2 is
 * set.
 */
private fun showJoinSuccessToast(activity: FlipboardActivity) {
    FlipboardManager.instance.runDelayed(1000) {
        val messageId = if (FlipboardManager.instance.isTablet2) R.string.group_magazine_join_success_message_tablet else R.string.group_magazine_join_success_message
        UriUtil.showSnackbar(activity.bottomSheetLayout, activity, messageId, 0)
    }
}

/**
 * Shows the prompt snack bar if the section's remote id is in the pending prompt list,
 * then removes it from the list.
 */
fun showContributorPrompt(activity: FlipboardActivity, section: Section) {
    // Runs on each call; when the remote id is found, the snackbar is shown once and the id is
    // removed, so a later visit shows no prompt.
    val prompts = loadPromptList()
    if (prompts.contains(section.remoteId)) {
        UriUtil.showSnackbar(activity.bottomSheetLayout, activity, R.string.group_magazine_prompt_message, R.string.view, View.OnClickListener {
            // view button action
            BoardSectionActions.openMagazineView(activity, section)
            BoardSectionActions.logMagazineViewUsage(section)
        })
        // no matter what, clear out prompt
        prompts.remove(section.remoteId)
        savePromptList(prompts)
    }
}

/**
 * A missing, empty or whitespace-only stored value yields a new empty list. Otherwise the JSON
 * array is parsed into a mutable list, and the non-null assertion holds because null was already
 * ruled out.
 */
private fun loadPromptList(): MutableList<String> {
    val promptsListJson: String? = ObservableHelper.getString(AppPreferences.globalSharedPrefs2, "group_magazine_prompt_list")
    return if (promptsListJson.isNullOrBlank()) {
        mutableListOf()
    } else {
        JsonSerializer.fromJson(promptsListJson!!, TypeToken<MutableList<String>>())
    }
}

/**
 * Overwrites the whole stored list with its JSON form; apply() writes to disk asynchronously.
 */
private fun savePromptList(list: List<String>) {
    val json = JsonSerializer.toJson(list)
    FlipboardManager.instance.sharedPreferences.edit().putString("group_magazine_prompt_list", json).apply()
}

/**
 * Read-modify-write of the stored list; adding an id that is already present stores a second copy.
 */
private fun addToPromptList(remoteId: String) {
    val list = loadPromptList()
    list.add(remoteId)
    savePromptList(list)
}

/**
 * MutableList.remove drops only the first matching entry, so an id added twice needs two removals;
 * removing an absent id just rewrites the same list.
 */
fun removeFromPromptList(remoteId: String) {
    val list = loadPromptList()
    list.remove(remoteId)
    savePromptList(list)
}

/**
 * Makes a network request to accept an invite, and then initiates a refresh
 * on the designated contributor magazine which returns the contributor toc.
 * @param activity FlipboardActivity calling for the UI update
 * @param invite [Invite] which should be is_contributor_invite.
 */
fun acceptContributorInvite(activity: FlipboardActivity, section: Section, invite: Invite, onAccepted: ((Boolean) -> Unit)?) {

    // The usage event is submitted before the network call, so it is logged whether or not the
    // acceptance succeeds.
    UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId) // group magazine id
            .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget) // magazine id
            .submit()
    // The request runs on the IO scheduler, and every callback below runs on the main thread.
    FlipboardManager.instance.flapClient2.api.acceptInviteToContribute(invite.magazineTarget, invite.inviteToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext({ response ->
                if (FlipboardManager.instance.isFirstLaunch) {
                    // Accepting an invite counts as finishing first launch, so the flag is cleared
                    // and the user is saved right away.
                    FlipboardManager.instance.clearFirstLaunch()
                    FlipboardManager.instance.getCurrentUser().save()
                }
                FlipboardManager.instance.currentUser.refreshSections()
                // ensure callback with status
                if (!section.isLoaded) {
                    section.addObserver(object : EventListener<Section, Section.Message, Any> {
                        override fun onEvent(section: Section, msg: Section.Message, arg: Any?) {
                            if (msg.isEndMessage()) {
                                // Removes the observer on the first end message so the callback
                                // fires once, not on every later refresh.
                                section.removeObserver(this)
                                FlipboardManager.instance.whenReady {
                                    onAccepted?.invoke(true)
                                }
                            }
                        }

                    })
                    FeedRefresher.refreshSectionWithLimit(section, true)
                } else {
                    onAccepted?.invoke(true)
                }
            })
            .doOnNext({ response ->
                val results = response.results?.firstOrNull()
                if (results != null && response.created) {
                    val contributorTocSection = Section(results)
                    BoardSectionActions.runWithLoading(FavoritesManager.addFavorite2(contributorTocSection, "toc"), activity, contributorTocSection,
                            UsageEvent.EventDataType.group_magazine_invite_accept, UsageEvent.MethodEventData.group_magazine_invite_accept, "group_magazine_invite_accept",  false)
                }
            })
            .doOnError({ e: Throwable ->
                val dialog = ConfirmDialog()
                dialog.setTitle(R.string.accept_invite_alert_title)
                dialog.setMessage(R.string.accept_invite_alert_message)
                dialog.setPositiveButton(R.string.ok_button)
                dialog.setCallback(object : DialogListener() {
                    override fun onPositive(dialog: DialogFragment) {
                        onAccepted?.invoke(false)
                    }

                    override fun onCancel(dialog: DialogFragment?) {
                        // The failure result reaches onAccepted through the dialog's OK and
                        // cancel callbacks.
                        onAccepted?.invoke(false)
                    }
                })
                dialog.show(activity.getSupportFragmentManager(), "accept_invite")
            })
            .subscribe(EmptySubscriber())

}

/**
 * Ends silently if the magazine, its target, the contributor list or the current user's entry is
 * missing, so the dialog appears only for an actual contributor.
 */
fun confirmRemoveSelfFromContributors(activity: FlipboardActivity, section: Section) {
    // Normalises the id to the "auth/" form used by findMagazineByRemoteId, e.g. "abc" becomes
    // "auth/abc" while "auth/abc" stays unchanged.
    var magazineRid = if (section.remoteId.startsWith("auth/")) section.remoteId else "auth/" + section.remoteId
    val magazine = FlipboardManager.instance.currentUser.findMagazineByRemoteId(magazineRid)?: return
    val magazineTarget = magazine.magazineTarget?: return
    val contributorList = section.meta.contributors?: return
    val userid = FlipboardManager.instance.currentUser.userId
    val self = contributorList.find { it.userid == userid }
    if (self != null) {
        val confirmDialog = ConfirmDialog()
        confirmDialog.setTitle(R.string.action_sheet_remove_self_from_contributors)
        val alertMessageFormat = activity.getString(R.string.remove_self_from_contributors_alert_message_format)
        confirmDialog.setMessage(String.format(alertMessageFormat, section.title))
        confirmDialog.setPositiveButton(R.string.remove_button)
        confirmDialog.setNegativeButton(R.string.cancel_button)
        confirmDialog.setCallback(object : DialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                // Removal is requested only after the user confirms; self.userid is the current
                // user's id found in the contributor list.
                FlipboardManager.instance.flapApi.removeContributor(magazineTarget, self.userid, object : FlapClient.Callback<Map<String, Any>> {
                    override fun onSuccess(result: Map<String, Any>) {
                        FlipboardManager.instance.currentUser.refreshSections()
                        removeFromPromptList(section.remoteId)
                        // A magazine that is still visible is refreshed in place; otherwise the
                        // screen is closed once the manager is ready, but only if the activity is
                        // still alive.
                        if (magazine.isMagazineVisible) {
                            FeedRefresher.refreshSectionWithLimit(section, false)
                        } else {
                            if (activity.isAlive()) {
                                FlipboardManager.instance.whenReady {
                                    activity.finish()
                                }
                            }
                        }
                    }

                    // Failures show a retry-later toast only while the activity is alive; no other
                    // state is changed.
                    override fun onError(message: String?) {
                        if (activity.isAlive()) {
                            AlertHelper.showToast(activity, activity.getString(R.string.please_try_again_later))
                        }
                    }
                })
            }
        })
        confirmDialog.show(activity, "remove_self_from_contributors")
    }
}

/**
 * Adds the magazine to the board, using the table of contents version of the smart magazine.
 * Success is mapped to 1 and any error to 0, so the returned Observable emits a status instead of
 * failing, and the logged usage event records that value as success.
 */
fun updateBoardWithMagazine(smartMagazine: Section, magazineSection: Section, rootTopicId: String): Observable<Int> {
    return ObservableHelper.applySchedulers(FlipboardManager.instance.flapClient2.api.updateBoardAddMagazines(smartMagazine.boardId, listOf(magazineSection.remoteId), smartMagazine.tocSection.version))
            .map { 1 }
            .onErrorReturn { 0 }
            .doOnNext { success ->
                UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
                        .set(UsageEvent.CommonEventData.type, if (magazineSection.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
                        .set(UsageEvent.CommonEventData.magazine_id, magazineSection.remoteId)
                        .set(UsageEvent.CommonEventData.target_id, rootTopicId)
                        .set(UsageEvent.CommonEventData.section_id, smartMagazine.remoteId)
                        .set(UsageEvent.CommonEventData.success, success)
                        .submit()
            }
}
