/*
 * An Rx flatMap function that, given the user's boards, makes sure a board exists for one topic
 * and links it to a magazine section. An existing board whose root topic matches topicRemoteId is
 * reused. Otherwise a board is created on the server, mapped to its first result, announced,
 * logged and added to favorites on the main thread before being linked. Both paths return the
 * Observable<Int> from updateBoardWithMagazine.
 */
package flipboard.gui

import flipboard.gui.board.BoardSectionActions
import flipboard.gui.section.updateBoardWithMagazine
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.events.EmptySubscriber
import rx.Observable
import rx.functions.Func1

/**
 * Looks up the board for the topic among the user's boards, creating it if it does not exist yet, and adds it to
 * the magazine.
 */
internal class TopicBoardCreator(private val topicRemoteId: String,
                                 private val magazineSection: Section,
                                 private val magazineTitle: String?)
    : Func1<BoardsResponse, Observable<Int>> {

    override fun call(boardsResponse: BoardsResponse): Observable<Int> {
        return findOrCreateBoard(boardsResponse)
    }

    private fun findOrCreateBoard(boardsResponse: BoardsResponse): Observable<Int> {
        // Only the first matching board is used, and a board with a null root topic never matches.
        return boardsResponse.results.firstOrNull {
            it.getRootTopic()?.remoteid == topicRemoteId
        }
                ?.let {
                    // Reusing a board sends no creation request, and no SectionAdded event is
                    // posted.
                    updateBoardWithMagazine(Section(it), magazineSection, topicRemoteId)
                } ?:
                FlipboardManager.instance.flap.client
                        .createBoard(magazineTitle, topicRemoteId, listOf(topicRemoteId))
                        .map(FirstBoardSectionMapper)
                        .observeOnMain()
                        .flatMap { board -> createBoardSection(board) }
                        .doOnError(TopicBoardErrorHandler)
    }

    /**
     * The event is posted and the favorite add is started without waiting for it. The returned
     * stream depends only on updateBoardWithMagazine.
     */
    private fun createBoardSection(board: Section): Observable<Int> {
        FavoritesManager.events.post(FavoritesManager.FavoritesEvent.SectionAdded(board.remoteId))
        BoardSectionActions.logBoardCreated("topical_board", 1, "home_carousel", board.title)
        FavoritesManager.addFavorite2(board, "board_creation").subscribe(EmptySubscriber())
        return updateBoardWithMagazine(board, magazineSection, topicRemoteId)
    }
}
