/*
 * An Rx action run for each newly created topic board. It posts a SectionAdded favorites event
 * with the board's remote ID, then logs a successful topical board creation from the home
 * carousel.
 */
package flipboard.gui

import flipboard.gui.board.BoardSectionActions
import flipboard.io.FavoritesManager
import flipboard.service.Section
import rx.functions.Action1

internal object TopicBoardCreatedHandler : Action1<Section> {

    override fun call(board: Section) {
        onTopicBoardCreated(board)
    }

    private fun onTopicBoardCreated(board: Section) {
        FavoritesManager.events.post(FavoritesManager.FavoritesEvent.SectionAdded(board.remoteId))
        BoardSectionActions.logBoardCreated("topical_board", 1, "home_carousel", board.title)
    }
}
