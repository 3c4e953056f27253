/*
 * Wraps a list of TocSection results, which defaults to empty when none are given.
 */
package flipboard.model

import flipboard.json.BaseModel

class BoardsResponse(val results: List<TocSection> = listOf()) : BaseModel()
