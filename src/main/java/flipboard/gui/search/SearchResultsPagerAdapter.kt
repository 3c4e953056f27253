package flipboard.gui.search

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.SearchResultItem

/**
 * The tabs of the search results: top results, then stories, profiles, magazines, topics and
 * social. Each tab keeps its rows in [getTabItems] and shows them in a list with its own
 * [SearchResultsAdapter], made when the tab is first shown and kept from then on.
 */
class SearchResultsPagerAdapter(
        private val activity: FlipboardActivity,
        private val seeMoreSearch: (String, String, Int) -> Unit,
        private val seeMoreNavigate: (String) -> Unit,
        private val seeMoreSocial: (String, Int) -> Unit,
        private val onItemClicked: (Int, SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (String) -> Unit,
        private val reachEndOfList: () -> Unit
) : PagerAdapter() {

    private val categories = listOf("top", "story", "profile", "magazine", "topic", "social")
    private val titles = intArrayOf(R.string.search_tab_top, R.string.search_tab_stories, R.string.search_tab_profiles,
            R.string.magazines, R.string.search_tab_topics, R.string.search_tab_social)
    private val tabItems: MutableList<List<SearchListItem>> = MutableList(categories.size) { emptyList<SearchListItem>() }
    private val tabAdapters = arrayOfNulls<SearchResultsAdapter>(categories.size)

    fun getCategoryAt(position: Int): String? = categories.getOrNull(position)

    /** -1 when no tab shows [category]. */
    fun indexOfCategory(category: String): Int = categories.indexOf(category)

    fun getTabItems(): MutableList<List<SearchListItem>> = tabItems

    /** Null until the tab was first shown. */
    fun getTabAdapter(position: Int): SearchResultsAdapter? = tabAdapters.getOrNull(position)

    override fun getCount(): Int = categories.size

    override fun getPageTitle(position: Int): CharSequence = activity.getString(titles[position])

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val adapter = tabAdapters[position] ?: SearchResultsAdapter(seeMoreSearch, seeMoreNavigate, seeMoreSocial,
                onItemClicked, onSocialMoreItemClicked, reachEndOfList).also {
            it.setItems(tabItems[position])
            tabAdapters[position] = it
        }
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        container.addView(list)
        return list
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        (view as RecyclerView).adapter = null
        container.removeView(view)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
}
