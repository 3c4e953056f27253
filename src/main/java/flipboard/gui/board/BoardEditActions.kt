package flipboard.gui.board

import android.support.v4.app.DialogFragment
import android.text.InputType
import android.view.View
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.AlertHelper
import flipboard.gui.EducationSheetDialog
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogListener
import flipboard.gui.dialog.EditTextDialog
import flipboard.gui.dialog.ProgressDialog
import flipboard.gui.section.ItemOverflowMenu
import flipboard.gui.section.SectionBottomSheet
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.StringFormatter as Format
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.SimpleSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.ViewUtil

/**
 * Builds an action sheet with four entries: edit title, edit description, edit sources and delete.
 * Each entry's handler runs only when tapped, so nothing is fetched or changed until the user
 * picks one.
 */
fun showSectionActions(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val actionSheet = ActionSheet.create(flipboardActivity)

    // Both edit entries go through loadAndEditBoard. The boolean chooses the field: true edits the
    // title, and false (the next entry) edits the description.
    actionSheet.addAction(flipboardActivity.getString(R.string.magazine_editing_edit_title)) { loadAndEditBoard(flipboardActivity, section, true, navMethod, navFrom) }
    actionSheet.addAction(flipboardActivity.getString(titleEditDescription)) { loadAndEditBoard(flipboardActivity, section, false, navMethod, navFrom) }
    actionSheet.addAction(flipboardActivity.getString(R.string.action_sheet_edit_sources)) { SectionBottomSheet(flipboardActivity, section, navFrom).show() }
    // The delete entry carries a subtitle built from the section's display title, drawn in the
    // medium gray color so it reads as secondary to the action label.
    actionSheet.addAction(
            flipboardActivity.getString(R.string.action_sheet_delete_section),
            Format.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format), section.displayTitle()),
            subtitleColor = ObservableHelper.getColor(flipboardActivity, R.color.gray_medium)
    ) {
        // The board id comes from the section itself here. Callers of showDeleteSectionDialog may
        // pass a different or null id.
        showDeleteSectionDialog(section, flipboardActivity, section.boardId, navMethod, navFrom)
    }

    actionSheet.show()

    // The sheet-shown event is logged right after show() returns, together with the section's
    // subsections. It does not wait for the user to pick an action.
    BoardNavigator.logSheetShown(navMethod, navFrom, section.sectionInfo().subsections)
}

/**
 * Asks the user to confirm, then deletes the board behind a progress dialog. A favorited section
 * is first removed from favorites, and the board is deleted only after that removal succeeds.
 * onFavoritesChanged gets the new favorites list and defaults to a no-op.
 */
fun showDeleteSectionDialog(section: Section, activity: FlipboardActivity, boardId: String?, navMethod: UsageEvent.MethodEventData, navFrom: String, onFavoritesChanged: (List<Section>) -> Unit = {}) {
    val confirmDialog = ConfirmDialog()
    confirmDialog.setTitle(activity.getString(R.string.delete_section_alert_title))
    confirmDialog.setMessage(Format.format(activity.getString(R.string.delete_section_alert_message_format), section.displayTitle()))
    confirmDialog.setPositiveButton(R.string.delete_button)
    confirmDialog.setNegativeButton(R.string.cancel_button)
    confirmDialog.setCallback(object : DialogListener() {
        override fun onPositive(fragment: DialogFragment) {
            super.onPositive(fragment)

            // The progress dialog is created here, but this method does not always dismiss it.
            // When the section is not favorited, or the removal succeeds, deleteBoard takes over
            // and dismisses it.
            val progressDialog = ProgressDialog()
            progressDialog.setMessage(R.string.loading)
            progressDialog.show(activity, "delete_board_loading")

            // For favorited sections, the favorite removal runs before the delete. If the removal
            // fails, the delete is never attempted: the failure is logged with 0, a toast is shown
            // and the progress dialog is closed.
            if (FavoritesManager.isFavorite(section)) {
                ViewUtil.bindTo(
                        ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(FavoritesManager.removeFavorites(listOf(section), "profile"))),
                        activity
                )
                        .doOnError { _ ->
                            logSectionEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                            showDeleteFailedToast(activity)
                            // Dismissal is guarded because this callback can arrive after the
                            // activity has been destroyed.
                            if (activity.isAlive()) {
                                progressDialog.dismiss()
                            }
                        }
                        .doOnNext { newFavoritesList ->
                            logSectionEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                            // The delete starts only after the removal succeeds and the event is
                            // logged with 1. onFavoritesChanged then runs right away, without
                            // waiting for the delete request to finish.
                            deleteBoard(boardId, activity, section, progressDialog)
                            onFavoritesChanged(newFavoritesList)
                        }
                        .subscribe(EmptySubscriber())
            } else {
                deleteBoard(boardId, activity, section, progressDialog)
            }
        }
    })
    confirmDialog.show(activity, "delete_board")
}

/**
 * Offers to hide a franchise from this section's board. Confirming shows an education sheet, and
 * only its OK action sends the exclusion request. The undo action has no request attached, so
 * choosing it changes nothing on the server.
 */
fun hideFranchise(activity: FlipboardActivity, section: Section, item: FeedItem, featureSectionLink: FeedSectionLink, franchiseTitle: String) {
    val context = activity

    val actionSheet = ActionSheet.create(context)
    // A title is added only when the item has a reason and the built text is non-null and not
    // blank. Otherwise the sheet shows just the hide action.
    if (item.hasReason()) {
        val reasonText = ItemOverflowMenu.buildReasonText(activity, item, section, "franchise_opt_out")
        if (reasonText != null && reasonText.isNotBlank()) {
            actionSheet.addTitle(reasonText)
        }
    }
    actionSheet.addAction(
            Format.format(activity.resources.getString(R.string.hide_franchise_title_format), franchiseTitle)
    ) {
        val title = activity.resources.getString(R.string.franchise_hidden_success_title)
        val subtitle = Format.format(activity.resources.getString(R.string.franchise_hidden_success_subtitle_format), franchiseTitle, section.displayTitle())

        val dialog = EducationSheetDialog.createWithText(activity, title, subtitle)
        dialog.setPrimaryAction(R.string.ok_button) {
            // The board info is fetched fresh on each OK press so the exclusion can be sent with
            // the board's current version.
            val boardInfo = FlipboardManager.instance.flapClient2.client.getBoardInfo(section.boardId)
            val addExclusion = ObservableHelper.subscribeOnIo(boardInfo).flatMap { response ->
                val boardVersion = response.results.firstOrNull()?.version ?: 0
                FlipboardManager.instance.flapClient2.client.updateBoardAddExclusion(
                        section.boardId, featureSectionLink.remoteid, boardVersion
                )
            }
            // The item is hidden locally only after the server accepts the exclusion. On error the
            // item stays visible and an alert is shown instead.
            ObservableHelper.observeOnMain(addExclusion)
                    .doOnNext { _ -> FlipboardManager.instance.currentUser.hideItem(item) }
                    .doOnError { _ -> AlertHelper(activity).showError(activity.getString(R.string.compose_url_shorten_error)) }
                    .subscribe(EmptySubscriber())
        }
        dialog.setSecondaryAction(R.string.undo_button)
        dialog.show()
    }
    actionSheet.show()
}

/**
 * Replaces any open bottom sheet with a topic customization sheet. The sheet peeks at two thirds
 * of the layout height, and its done button tracks the sheet as it slides.
 */
fun showSectionSheet(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSheetDismissedCallback: () -> Unit = {}) {
    // Dismissing first ensures the new sheet view is not stacked on one that is already showing.
    activity.bottomSheetLayout.dismissSheet()

    val contentView = TopicCustomizeSheet(section, activity, activity.bottomSheetLayout, navMethod, navFrom, onSheetDismissedCallback)
    val doneButton = contentView.doneButton

    // The peek height is taken from the layout's current height. For example, a 1500 px layout
    // peeks at 1000 px.
    activity.bottomSheetLayout.setPeekSheetTranslation(2.0f * activity.bottomSheetLayout.height / 3.0f)
    activity.bottomSheetLayout.showWithSheetView(contentView.contentView, object : BaseViewTransformer() {
        // Keeps the done button sitting right above the sheet while it moves
        override fun transformView(progress: Float, minHeight: Float, maxHeight: Float, bottomSheet: BottomSheetLayout, view: View) {
            // Example: when progress is 1000 and the button is 120 px tall, the button's top lands
            // at y = 880, so its bottom edge sits at 1000.
            doneButton.y = progress - doneButton.height
        }
    })

    BoardNavigator.logSheetShown(navMethod, navFrom, section.sectionInfo().subsections)
}

/**
 * Deletes the board on the server and owns the dismissal of the progress dialog passed in. It only
 * dismisses once the request has finished, whether it succeeded or failed.
 */
private fun deleteBoard(boardId: String?, activity: FlipboardActivity, section: Section, progressDialog: ProgressDialog) {
    val deleteBoardObservable = FlipboardManager.instance.flapClient2.client.deleteBoard(boardId)
    ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(deleteBoardObservable))
            .doOnNext { response ->
                if (response.success) {
                    FlipboardManager.instance.currentUser.sectionEvents.post(
                            UserSessionManager.ServiceEvent(UserSessionManager.ServiceEventType.BOARD_REMOVED, FlipboardManager.instance.currentUser, section)
                    )
                } else {
                    showDeleteFailedToast(activity)
                }
            }
            .doOnError { _ -> showDeleteFailedToast(activity) }
            .doOnTerminate { ->
                if (activity.isAlive()) {
                    progressDialog.dismiss()
                }
            }
            .subscribe(SimpleSubscriber<FlipboardBaseResponse>())

}

/**
 * Fetches the board's current info, then opens a text dialog prefilled with the current title or
 * description. The fetched TocSection is kept and passed on, so the later update sends the version
 * that was read here.
 */
fun loadAndEditBoard(flipboardActivity: FlipboardActivity, section: Section, updateTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val progressDialog = ProgressDialog()
    progressDialog.setMessage(R.string.loading)
    progressDialog.show(flipboardActivity, "edit_board")

    val boardInfo = FlipboardManager.instance.flapClient2.client.getBoardInfo(section.boardId)
    ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(boardInfo))
            .doOnNext { response ->
                val boardSection = response.results.first()
                val dialog = EditTextDialog()
                // Title mode caps words, blocks suggestions, limits input to 140 characters with a
                // visible counter, and adds the length validator. Description mode caps sentences
                // and allows up to 8 lines, with no validator.
                if (updateTitle) {
                    dialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS
                            .or(InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                            .or(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS))
                    dialog.setMaxLength(140)
                    dialog.setShowCharacterCount(true)
                    dialog.setText(boardSection.title)
                    dialog.addValidator(BoardTitleValidator(""))
                } else {
                    dialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            .or(InputType.TYPE_TEXT_FLAG_MULTI_LINE))
                    dialog.setMaxLines(8)
                    dialog.setText(boardSection.description)
                }
                setupEditDialog(dialog, flipboardActivity, section, boardSection, updateTitle, navMethod, navFrom)
            }
            .doOnError { _ -> flipboardActivity.alertHelper().showError(flipboardActivity.getString(R.string.edit_magazine_error_message)) }
            .doOnTerminate { ->
                if (flipboardActivity.isAlive()) {
                    progressDialog.dismiss()
                }
            }
            .subscribe(EmptySubscriber())
}

private class BoardTitleValidator(errorMessage: String) : METValidator(errorMessage) {
    /**
     * Accepts 1 to 140 characters: an empty title fails, and the upper limit matches the field's
     * max length of 140.
     */
    override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean = !isEmpty && text.length <= 140
}

/**
 * Does nothing when the activity is no longer alive, since this runs from an asynchronous
 * callback. Touching outside is disabled so an edit is only confirmed or cancelled through the
 * buttons.
 */
private fun setupEditDialog(dialog: EditTextDialog, activity: FlipboardActivity, section: Section, boardSection: TocSection, updateTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    if (activity.isAlive()) {
        dialog.setTitleRes(if (updateTitle) R.string.edit_magazine_title else R.string.magazine_editing_edit_description)
        dialog.setDismissOnTouchOutside(false)
        dialog.setPositiveButton(R.string.ok_button)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setListener(object : DialogListener() {
            override fun onPositive(fragment: DialogFragment) {
                val editText = dialog.editText()
                // If the dialog has no edit text, pressing OK does nothing and the dialog stays
                // open.
                if (editText != null) {
                    // Invalid input keeps the dialog open and shakes the field. A valid edit sends
                    // both fields: the edited one from the text box and the other unchanged from
                    // boardSection.
                    if (editText.validate()) {
                        if (updateTitle) {
                            editTitleAndDescription(activity, section, boardSection, editText.text.toString(), boardSection.description, navMethod, navFrom)
                        } else {
                            editTitleAndDescription(activity, section, boardSection, boardSection.title, editText.text.toString(), navMethod, navFrom)
                        }
                        fragment.dismiss()
                    } else {
                        AndroidUtil.createShakeAnimator(editText).start()
                    }
                }
            }

            override fun onNegative(fragment: DialogFragment) {
                fragment.dismiss()
            }

            override fun onDismiss(fragment: DialogFragment) {
                // The soft keyboard is hidden whenever the dialog goes away, whatever the reason.
                AndroidUtil.hideSoftKeyboard(activity)
            }
        })
        dialog.show(activity, "edit_dialog")
    }
}

/**
 * Sends the new title and description, together with the board version read earlier. On success it
 * logs 1, posts BOARDS_CHANGED, shows a success alert and refreshes the section. On failure it
 * logs 0 and shows an error.
 */
private fun editTitleAndDescription(activity: FlipboardActivity, section: Section, boardSection: TocSection, title: String?, description: String?, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val progressDialog = ProgressDialog()
    progressDialog.setMessage(R.string.editing_magazine_progress_text)
    progressDialog.setListener(object : DialogListener() {
        // Cancelling only dismisses the progress dialog. The update request keeps running, and its
        // success or error handlers still fire.
        override fun onCancel(fragment: DialogFragment) {
            fragment.dismiss()
        }
    })
    progressDialog.show(activity, "edit_board_progress")

    val editCommentary = FlipboardManager.instance.flapClient2.client.updateBoardTitleAndDescription(boardSection.boardId, title, description, boardSection.version)
    ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(editCommentary))
            .doOnNext { _ ->
                logSectionEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
                FlipboardManager.instance.currentUser.sectionEvents.post(
                        UserSessionManager.ServiceEvent(UserSessionManager.ServiceEventType.BOARDS_CHANGED, FlipboardManager.instance.currentUser, section)
                )
                activity.alertHelper().showSuccess(activity.getString(R.string.done_button))
                // The section is refreshed only after the server accepts the edit, so the reloaded
                // feed reflects the new title or description.
                FeedRefresher.refreshSectionWithLimit(section, true)
            }
            .doOnError { _ ->
                logSectionEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
                activity.alertHelper().showError(activity.getString(R.string.edit_magazine_error_message))
            }
            .doOnTerminate { ->
                if (activity.isAlive()) {
                    progressDialog.dismiss()
                }
            }
            .subscribe(EmptySubscriber())
}
