package flipboard.gui.search

/**
 * A row that holds a search query.
 */
class SearchQueryRow(val title: String) : SearchListItem(7)
