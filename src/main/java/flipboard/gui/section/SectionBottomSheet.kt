/*
 * Loads the board behind the section from the server on an IO thread, then, on the main thread,
 * lists the board's sources in an action sheet. Each source in the sheet has a remove action. That
 * action sends a removal request carrying the board's id and version. Each outcome is logged as a
 * source edit event, with 1 for success or 0 for failure, and shown to the user. A success also
 * refreshes the section, and a failed load shows a try-again message.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.logSectionEditEvent
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.refreshSectionWithLimit
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

/**
 * The sources of a board, loaded from the server, in a sheet: a tap on one removes it from the
 * board (topics are added from the personalise sheet).
 */
class SectionBottomSheet(private val activity: FlipboardActivity, private val section: Section, private val navFrom: String) {

    fun show() {
        // The request runs on an IO thread but is observed on the main thread, because showSources
        // and the error alert both touch views.
        ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(FlipboardManager.instance.flapClient2.fetchBoardInfo(section)))
                .doOnNext { response ->
                    val board = response.results.firstOrNull()
                    // Only the first result is used. An empty result, or an activity that is no
                    // longer alive, ends silently with no sheet and no error.
                    if (board != null && activity.isAlive()) {
                        showSources(board)
                    }
                }
                .doOnError { _ -> activity.alertHelper().showError(activity.getString(R.string.please_try_again_later)) }
                .subscribe(EmptySubscriber())
    }

    private fun showSources(board: TocSection) {
        val sheet = ActionSheet.create(activity)
        sheet.addTitle(R.string.action_sheet_edit_sources)
        for (source in board.subsections.orEmpty()) {
            // A source with no title is labelled by its remoteid. Each action captures its own
            // board and source for the removal.
            sheet.addAction(source.title ?: source.remoteid, activity.getString(R.string.remove_button)) { removeSource(board, source) }
        }
        sheet.show()
    }

    private fun removeSource(board: TocSection, source: TopicInfo) {
        // The version sent is the one fetched when the sheet was built, so a sheet left open sends
        // that version.
        val remove = FlipboardManager.instance.flapClient2.client.updateBoardRemoveSection(board.boardId, source.remoteid, board.version)
        ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(remove))
                .doOnNext { _ ->
                    logSectionEditEvent(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 1)
                    activity.alertHelper().showSuccess(activity.getString(R.string.magazine_editing_updated_item_toast))
                    // The section is refreshed only after a successful removal, so it reloads
                    // without the removed source.
                    refreshSectionWithLimit(section, false)
                }
                .doOnError { _ ->
                    logSectionEditEvent(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 0)
                    activity.alertHelper().showError(activity.getString(R.string.please_try_again_later))
                }
                .subscribe(EmptySubscriber())
    }
}
