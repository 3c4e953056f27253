/*
 * An Rx mapper that turns a board creation response into a section for its first result. An empty
 * result list throws inside map and becomes a stream error.
 */
package flipboard.gui

import flipboard.model.BoardsResponse
import flipboard.service.Section
import rx.functions.Func1

internal object TopicBoardSectionMapper : Func1<BoardsResponse, Section> {

    override fun call(boardsResponse: BoardsResponse): Section {
        return toSection(boardsResponse)
    }

    private fun toSection(response: BoardsResponse): Section {
        return Section(response.results.first())
    }
}
