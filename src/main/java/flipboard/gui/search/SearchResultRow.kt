package flipboard.gui.search

import flipboard.model.SearchResultItem

/**
 * A row that holds a `SearchResultItem`.
 */
class SearchResultRow(val searchResultItem: SearchResultItem) : SearchListItem(0)
