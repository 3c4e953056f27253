package flipboard.gui.search

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.service.Section

/**
 * A row of a search results tab; [viewType] picks the row's view in [SearchResultsAdapter]:
 * 0 topic, 1 magazine, 2 general, 3 "more" that loads more, 4 "more" that switches tab, 5 header,
 * 6 no results, 7 query (typeahead), 8 loading, 9 story, 10 fetching more.
 */
open class SearchListItem(private val viewType: Int) {
    fun viewType(): Int = viewType
}

/** A category's title row; the separator line shows above the groups of the social tab. */
class HeaderResultItem(private val title: String?, private val separatorVisible: Boolean) : SearchListItem(5) {
    fun title(): String = title ?: ""
    fun separatorVisible(): Boolean = separatorVisible
}

/**
 * "See all" / "show N more": loads the next results of [category] (the key [moreResult] the server
 * gave), or for the social tab shows the rest of the subcategory [moreResult].
 */
class MoreResultItem(
        val category: String,
        private val label: String?,
        val moreResult: String,
        private val isSocial: Boolean,
        private val nextSourceKey: String? = null
) : SearchListItem(3) {
    fun query(): String = category
    fun label(): String = label ?: ""
    fun source(): String = moreResult
    fun isSocial(): Boolean = isSocial
    fun nextSourceKey(): String? = nextSourceKey
}

/** "See all" that switches to the tab of [category]. */
class MoreNavigateResultItem(private val category: String, private val label: String?) : SearchListItem(4) {
    fun navigateUrl(): String = category
    fun label(): String = label ?: ""
}

class MagazineResultItem(private val item: SearchResultItem) : SearchListItem(1) {
    fun searchResultItem(): SearchResultItem = item
}

/** A profile, source or other section result. */
class GeneralResultItem(val item: SearchResultItem) : SearchListItem(2) {
    fun searchResultItem(): SearchResultItem = item
}

/** A story of the search section, opened in that section. */
class SearchStoryItem(private val section: Section, private val post: PostItem<FeedItem>) : SearchListItem(9) {
    fun section(): Section = section
    fun post(): PostItem<FeedItem> = post
}

class LoadingResultItem : SearchListItem(8)

class NoResultsItem : SearchListItem(6)

class FetchingMoreResultItem : SearchListItem(10)

/*
 * SearchView names the rows after the adapter's holders that show them (the two "more" rows the
 * other way round: its SearchMoreViewHolder row switches tab, its SearchMoreNavigateViewHolder row
 * loads more).
 */
typealias SearchHeaderViewHolder = HeaderResultItem
typealias SearchMoreViewHolder = MoreNavigateResultItem
typealias SearchMoreNavigateViewHolder = MoreResultItem
typealias SearchMagazineViewHolder = MagazineResultItem
typealias SearchGeneralViewHolder = GeneralResultItem
typealias SectionPostRow = SearchStoryItem
typealias SearchLoadingViewHolder = LoadingResultItem
typealias SearchNoResultsViewHolder = NoResultsItem
typealias SearchLoadingMoreViewHolder = FetchingMoreResultItem
