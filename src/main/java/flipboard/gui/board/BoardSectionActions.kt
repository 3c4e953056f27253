/*
 * Builds the menus and server calls behind a user's boards and magazines. The owner's edit sheet
 * leads either to a text dialog or to a privacy toggle. Each of these copies the magazine, changes
 * one field and sends the copy through the current user's updateMagazine, then logs the outcome as
 * an edit usage event. Deleting goes through a confirm dialog, a progress dialog and a flapApi
 * call; on success it removes the magazine locally and posts MAGAZINE_REMOVED. Server answers are
 * handed to the UI thread before they touch the activity, and most UI steps first check isAlive,
 * since the activity may be gone by then. Every way of opening a board or magazine ends in
 * openSection, which starts SectionActivity with only the section id.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.text.InputType
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogListener
import flipboard.gui.dialog.EditTextDialog
import flipboard.gui.dialog.ProgressDialog
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import rx.Observable

/** The string the board actions sheet shows for editing the description. */
internal val titleEditDescription = R.string.magazine_editing_edit_description

/** Logs an edit of a board or magazine: what was done ([type]), from where, and whether it worked (1/0). */
fun logSectionEditEvent(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String?, success: Int) {
    UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.method, navMethod)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
}

/**
 * Shown after a failed delete; the isAlive check matters because the server answer may arrive
 * after the activity has closed.
 */
fun showDeleteFailedToast(activity: FlipboardActivity) {
    if (activity.isAlive()) {
        activity.alertHelper().showError(activity.getString(R.string.please_try_again_later))
    }
}

/**
 * The owner's menu for a magazine: edit its title, description and privacy, see its contributors,
 * delete it. Edits go to the server through the user's magazine list.
 */
fun showMagazineEditMenu(activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // Actions appear in the order they are added: title, description, privacy toggle,
    // contributors, then delete last. Nothing is visible until show() at the end.
    val actionSheet = ActionSheet.create(activity)
    actionSheet.addAction(activity.getString(R.string.magazine_editing_edit_title)) {
        editMagazineText(activity, section, magazine, true, navMethod, navFrom)
    }
    actionSheet.addAction(activity.getString(R.string.magazine_editing_edit_description)) {
        editMagazineText(activity, section, magazine, false, navMethod, navFrom)
    }
    // The toggle offers the opposite of the current state. A private magazine gets "make public";
    // any other visibility gets "make private" and is set to privateMagazine.
    val makePrivate = magazine.magazineVisibility != MagazineVisibility.privateMagazine
    actionSheet.addAction(activity.getString(if (makePrivate) R.string.magazine_make_private else R.string.magazine_make_public)) {
        // Changes a copy, so the magazine passed in is not modified here; only the copy goes to
        // saveMagazine.
        val edited = copyOf(magazine)
        edited.magazineVisibility = if (makePrivate) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        saveMagazine(activity, section, edited, navMethod, navFrom)
    }
    actionSheet.addAction(activity.getString(R.string.contributors_header)) {
        BoardNavigator.showContributors(activity, section, navFrom)
    }
    // The delete row names the magazine in a gray subtitle. The confirmation itself is asked
    // later, in deleteMagazine.
    actionSheet.addAction(
            activity.getString(R.string.action_sheet_delete_section),
            StringFormatter.format(activity.getString(R.string.action_sheet_delete_subtitle_format), magazine.title),
            subtitleColor = ObservableHelper.getColor(activity, R.color.gray_medium)
    ) {
        BoardSectionActions.deleteMagazine(activity, section, navMethod, navFrom)
    }
    actionSheet.show()
}

/**
 * Copies twelve fields one by one. Any other field Magazine may have keeps the default of
 * Magazine(), so an edited copy sent to the server carries only these.
 */
private fun copyOf(magazine: Magazine): Magazine {
    val copy = Magazine()
    copy.remoteid = magazine.remoteid
    copy.magazineTarget = magazine.magazineTarget
    copy.magazineVisibility = magazine.magazineVisibility
    copy.title = magazine.title
    copy.description = magazine.description
    copy.magazineCategory = magazine.magazineCategory
    copy.magazineContributorsCanInviteOthers = magazine.magazineContributorsCanInviteOthers
    copy.feedType = magazine.feedType
    copy.service = magazine.service
    copy.imageURL = magazine.imageURL
    copy.image = magazine.image
    copy.author = magazine.author
    return copy
}

/**
 * editTitle picks the mode. A title gets word capitals and a 140-character limit with a counter; a
 * description gets sentence capitals and multiple lines, with no length limit set here.
 */
private fun editMagazineText(activity: FlipboardActivity, section: Section, magazine: Magazine, editTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val dialog = EditTextDialog()
    dialog.setTitleRes(if (editTitle) R.string.edit_magazine_title else R.string.magazine_editing_edit_description)
    // The else branch is the whole `CAP_SENTENCES or MULTI_LINE` expression, so only the
    // description is multi-line.
    dialog.setInputType(if (editTitle) InputType.TYPE_TEXT_FLAG_CAP_WORDS else InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
    if (editTitle) {
        dialog.setMaxLength(140)
        dialog.setShowCharacterCount(true)
    }
    dialog.setText(if (editTitle) magazine.title else magazine.description)
    dialog.setPositiveButton(R.string.ok_button)
    dialog.setNegativeButton(R.string.cancel_button)
    dialog.setListener(object : DialogListener() {
        override fun onPositive(fragment: DialogFragment) {
            // The text is read when OK is pressed and then trimmed. If the edit text or its text
            // is null, the press does nothing.
            val text = dialog.editText()?.text?.toString()?.trim() ?: return
            // A magazine needs a title; an empty one is not sent.
            if (editTitle && text.isEmpty()) {
                return
            }
            val edited = copyOf(magazine)
            // Only one field changes. For example, entering " News " as the title saves "News" and
            // keeps the old description; an empty description is allowed and is sent.
            if (editTitle) edited.title = text else edited.description = text
            saveMagazine(activity, section, edited, navMethod, navFrom)
        }
    })
    dialog.show(activity, "edit_magazine")
}

/**
 * The same path serves title, description and privacy edits, so all three are logged with the type
 * edit_title_description, with success 1 or 0.
 */
private fun saveMagazine(activity: FlipboardActivity, section: Section, edited: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val user = FlipboardManager.instance.currentUser
    user.updateMagazine(edited, object : FlapClient.Callback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            // The callback's thread is not assumed; logging runs on the UI thread even when the
            // activity is gone, and only the toast depends on isAlive.
            FlipboardManager.instance.runOnUiThread {
                logSectionEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
                if (activity.isAlive()) {
                    activity.alertHelper().showSuccess(activity.getString(R.string.magazine_editing_updated_item_toast))
                }
            }
        }

        override fun onError(errorMessage: String?) {
            FlipboardManager.instance.runOnUiThread {
                logSectionEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
                if (activity.isAlive()) {
                    activity.alertHelper().showError(activity.getString(R.string.edit_magazine_error_message))
                }
            }
        }
    })
}

/**
 * What boards and magazines offer from menus and sheets: open them, share them, run a favorites
 * change with a progress dialog, delete a magazine, and the usage events of these.
 */
object BoardSectionActions {

    /**
     * The optional title goes into target_id and stays null unless given.
     */
    fun logBoardCreated(type: String, success: Int, navFrom: String, title: String? = null) {
        UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, success)
                .set(UsageEvent.CommonEventData.target_id, title)
                .submit()
    }

    /**
     * Fully qualified because, inside this object, the plain name would resolve to this member and
     * call itself.
     */
    fun logSectionEditEvent(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String?, success: Int) =
            flipboard.gui.board.logSectionEditEvent(section, type, navMethod, navFrom, success)

    /**
     * Qualified for the same reason, so it reaches the top-level menu builder.
     */
    fun showMagazineEditMenu(activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) =
            flipboard.gui.board.showMagazineEditMenu(activity, section, magazine, navMethod, navFrom)

    /**
     * Invites contributors to the magazine: the server makes an invite link to it (or to [item] in
     * it), then the system share sheet offers it. A failure shows the generic share error.
     */
    fun shareSection(activity: FlipboardActivity, section: Section, item: FeedItem?, navFrom: String) {
        // The emitted value is destructured as a pair, and only its first part, the link, is used.
        FlipboardManager.instance.flapClient2.shortenSection2(activity, section.remoteId, section.image, section.title, true, section.meta.rootTopic)
                .doOnNext { (link, _) ->
                    if (activity.isAlive()) {
                        // Null parts are dropped before joining. For example, no item and a
                        // section titled "Cats" with link L gives "Cats L".
                        val text = listOfNotNull(item?.title ?: section.title, link).joinToString(" ")
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_button)))
                        // The share is logged only when the activity was alive and the chooser was
                        // started.
                        UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.section)
                                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit()
                    }
                }
                .subscribe(EmptySubscriber())
    }

    /**
     * Runs a favorites change ([action]) behind a progress dialog and logs it as an edit of
     * [section]; [showToast] also tells the user it is done.
     */
    fun runWithLoading(action: Observable<*>, activity: FlipboardActivity, section: Section, type: UsageEvent.EventDataType,
                       navMethod: UsageEvent.MethodEventData, navFrom: String, showToast: Boolean) {
        // The dialog is shown before subscribing. doOnTerminate dismisses it on both completion
        // and error.
        val progressDialog = ProgressDialog()
        progressDialog.setMessage(R.string.loading)
        progressDialog.show(activity, "run_with_loading")
        // The action runs on the IO scheduler while its callbacks run on the main thread, so they
        // may touch views. doOnNext fires once per emitted item: an action that completes without
        // emitting logs nothing and shows no toast.
        ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(action))
                .doOnNext { _ ->
                    logSectionEditEvent(section, type, navMethod, navFrom, 1)
                    if (showToast) {
                        activity.alertHelper().showSuccess(activity.getString(R.string.done_button))
                    }
                }
                .doOnError { error ->
                    logSectionEditEvent(section, type, navMethod, navFrom, 0)
                    if (activity.isAlive()) {
                        // A full favorites list gets its own alert, chosen by the section's feed
                        // type; every other error gets the generic message.
                        if (error is MaxFavoritesReachedException) {
                            showFavoritesFullAlert(activity, section.feedType)
                        } else {
                            activity.alertHelper().showError(activity.getString(R.string.something_wrong_error_message))
                        }
                    }
                }
                .doOnTerminate {
                    // dismissAllowingStateLoss is used because the answer may come after the
                    // activity has saved its state.
                    if (activity.isAlive()) {
                        progressDialog.dismissAllowingStateLoss()
                    }
                }
                .subscribe(EmptySubscriber())
    }

    /** Asks, then deletes the magazine of [section] on the server and from the user's magazines. */
    fun deleteMagazine(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val user = FlipboardManager.instance.currentUser
        // The target comes from the section's meta first, then from the user's magazine with the
        // same remote id. If neither has one, the method returns before any dialog is shown.
        val magazineTarget = section.meta.magazineTarget ?: user.findMagazineByRemoteId(section.remoteId)?.magazineTarget ?: return
        val confirmDialog = ConfirmDialog()
        confirmDialog.setTitle(activity.getString(R.string.delete_section_alert_title))
        confirmDialog.setMessage(StringFormatter.format(activity.getString(R.string.delete_section_alert_message_format), section.title))
        confirmDialog.setPositiveButton(R.string.delete_button)
        confirmDialog.setNegativeButton(R.string.cancel_button)
        confirmDialog.setCallback(object : DialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                // The progress dialog exists only after the user confirms; the server call starts
                // right after it is shown.
                val progressDialog = ProgressDialog()
                progressDialog.setMessage(R.string.loading)
                progressDialog.show(activity, "delete_magazine_loading")
                FlipboardManager.instance.flapApi.deleteMagazine(user, magazineTarget, object : FlapClient.Callback<Map<String, Any>> {
                    override fun onSuccess(result: Map<String, Any>) {
                        FlipboardManager.instance.runOnUiThread {
                            // The local removal comes before the MAGAZINE_REMOVED event, so
                            // handlers of that event run after user.removeMagazine.
                            user.removeMagazine(magazineTarget)
                            user.sectionEvents.post(UserSessionManager.ServiceEvent(UserSessionManager.ServiceEventType.MAGAZINE_REMOVED, user, section))
                            logSectionEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                            if (activity.isAlive()) progressDialog.dismissAllowingStateLoss()
                        }
                    }

                    override fun onError(errorMessage: String?) {
                        FlipboardManager.instance.runOnUiThread {
                            logSectionEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                            if (activity.isAlive()) progressDialog.dismissAllowingStateLoss()
                            // showDeleteFailedToast does its own isAlive check, so it is called
                            // unconditionally.
                            showDeleteFailedToast(activity)
                        }
                    }
                })
            }
        })
        confirmDialog.show(activity, "delete_magazine")
    }

    /**
     * The service falls back to "flipboard" when null, and the private flag comes from the
     * magazine's visibility.
     */
    fun openMagazine(magazine: Magazine, context: Context, referringItem: FeedItem?, navFrom: String) {
        val user = FlipboardManager.instance.currentUser
        val section = user.getOrCreateSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service ?: "flipboard",
                magazine.imageURL, magazine.magazineVisibility == MagazineVisibility.privateMagazine)
        // Storing the target on meta lets deleteMagazine later find it without searching the
        // user's magazines.
        section.meta.magazineTarget = magazine.magazineTarget
        openSection(context, section, navFrom)
    }

    /** Opens the user's board [boardRemoteId]; [fromCreate] marks a board just made from a topic. */
    fun openBoard(context: Context, fromCreate: Boolean, navFrom: String, boardRemoteId: String) {
        // A board section has the type "board", no title, the service "flipboard" and is never
        // marked private.
        val section = FlipboardManager.instance.currentUser.getOrCreateSection(boardRemoteId, "board", null, "flipboard", null, false)
        // A board that was just created is always logged as "board_creation", whatever navFrom
        // says.
        openSection(context, section, if (fromCreate) "board_creation" else navFrom)
    }

    /** Opens a magazine just associated with the board of topic [topicRemoteId]. */
    fun openMagazineSection(context: Context, magazineSection: Section, topicRemoteId: String?, navFrom: String) {
        // A root topic already on the section is kept; the topic id is written only when none is
        // set.
        if (topicRemoteId != null && magazineSection.meta.rootTopic == null) {
            magazineSection.meta.rootTopic = topicRemoteId
        }
        openSection(context, magazineSection, navFrom)
    }

    /**
     * Uses the same nav_from value that logMagazineViewUsage reports.
     */
    fun openMagazineView(context: Context, section: Section) = openSection(context, section, "group_magazine_prompt")

    fun logMagazineViewUsage(section: Section) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, "group_magazine_prompt")
                .submit()
    }

    /** The section screen, found by the section id among the user's sections (pending ones too). */
    internal fun openSection(context: Context, section: Section, navFrom: String) {
        val user = FlipboardManager.instance.currentUser
        // A section the user does not know yet is added as pending, so that its id alone is enough
        // to find it.
        if (user.getSectionById(section.remoteId) == null) {
            user.addPendingSection(section)
        }
        // The activity is addressed by its class name string, and it receives only the id and
        // nav_from.
        val intent = Intent().setClassName(context, "flipboard.activities.SectionActivity")
                .putExtra("extra_section_id", section.remoteId)
                .putExtra("extra_nav_from", navFrom)
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity, such as the application context.
        if (context !is android.app.Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
