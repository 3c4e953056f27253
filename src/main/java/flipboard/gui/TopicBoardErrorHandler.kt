/*
 * An Rx error callback that logs a failed topical board creation from the home carousel. The
 * throwable is not inspected.
 */
package flipboard.gui

import flipboard.gui.board.BoardSectionActions
import rx.functions.Action1

internal object TopicBoardErrorHandler : Action1<Throwable> {

    override fun call(throwable: Throwable) {
        showTopicBoardError(throwable)
    }

    private fun showTopicBoardError(throwable: Throwable) {
        BoardSectionActions.logBoardCreated("topical_board", 0, "home_carousel")
    }
}
