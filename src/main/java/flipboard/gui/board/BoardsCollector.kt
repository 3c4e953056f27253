package flipboard.gui.board

import flipboard.model.BoardsResponse
import flipboard.model.TocSection

/**
 * Keeps the boards that have both a board id and a remote id.
 */
internal class BoardsCollector : rx.functions.Action1<BoardsResponse> {
    var result: List<TocSection> = emptyList()

    override fun call(boardResponse: BoardsResponse) {
        filterSections(boardResponse)
    }

    private fun filterSections(boardResponse: BoardsResponse) {
        // Each call replaces result; a board is kept only if both its board id and its remote id
        // are non-empty.
        result = boardResponse.results.filter { tocSection ->
            val boardId = tocSection.getBoardId()
            !((boardId == null || boardId.isEmpty()) || tocSection.getRemoteid().isEmpty())
        }
    }
}
