/*
 * Builds a vertical RecyclerView that lists saved recent searches under their own header, followed
 * by a fixed block of trending entries built once from the manager's non-empty locale names.
 * suggestedItems holds that fixed block. refreshSuggestions rebuilds the full list by reading the
 * recent searches from shared preferences as a JSON string list, appending suggestedItems, and
 * handing the result to the adapter. It runs once at construction and again whenever the search
 * event bus reports RecentSearchesChanged. The clear link in the recent header calls clearHistory,
 * and tapping a suggestion passes its text and a source tag to searchCallback.
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.json.JsonSerializer
import flipboard.json.TypeToken
import flipboard.model.SuggestedSearchItem
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.toolbox.ObservableHelper
import flipboard.util.ViewUtil

/**
 * Shows recent searches followed by trending searches.
 */
class SuggestedSearchView(
    /** Used to get strings. */
    private val activity: FlipboardActivity,
    private val searchCallback: ((query: String, source: String) -> Unit)?
) {

    private val adapter = SuggestionAdapter()
    val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        adapter = this@SuggestedSearchView.adapter
    }

    /**
     * Fixed trending block, filled only in init; refreshSuggestions uses it as the tail of the
     * adapter list and clearHistory uses it as the whole list.
     */
    private val suggestedItems = mutableListOf<SuggestedSearchItem>()

    init {
        val trendingList = FlipboardManager.instance.localeNames.filter { it.isNotEmpty() }
        // With no non-empty names, no trending header is added either, so the list can end up with
        // no rows at all.
        if (trendingList.isNotEmpty()) {
            suggestedItems.add(
                SuggestedSearchItem(
                    activity.resources.getString(R.string.trending_searches),
                    true,
                    SuggestedSearchItem.TYPE_TRENDING
                )
            )
            suggestedItems.addAll(trendingList.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_TRENDING) })
        }

        // Must run after suggestedItems is filled, because it copies that list into the adapter.
        refreshSuggestions()

        // Only RecentSearchesChanged events trigger a rebuild; other search events are filtered
        // out here.
        ViewUtil.bindTo(SearchHelper.eventBus.flowable, recyclerView)
            .filter { event -> event is SearchHelper.SearchEvent.RecentSearchesChanged }
            .doOnNext { refreshSuggestions() }
            .subscribe()
    }

    private fun refreshSuggestions() {
        val suggestions = mutableListOf<SuggestedSearchItem>()

        val prefs = AppPreferences.globalSharedPrefs
        val recentSearches: String? = ObservableHelper.getString(prefs, "recent_search_suggestions")
        // A null, empty or blank value, such as the empty string clearHistory writes, skips
        // parsing, so only trending rows show; an empty JSON array likewise adds no recent header.
        if (!recentSearches.isNullOrBlank()) {
            val recentSuggestions: List<String> = JsonSerializer.fromJson(recentSearches, object : TypeToken<List<String>>() {})
            if (recentSuggestions.isNotEmpty()) {
                suggestions.add(
                    SuggestedSearchItem(
                        activity.resources.getString(R.string.recent_searches),
                        true,
                        SuggestedSearchItem.TYPE_RECENT
                    )
                )
                suggestions.addAll(recentSuggestions.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_RECENT) })
            }
        }

        suggestions.addAll(suggestedItems)
        adapter.items = suggestions
        adapter.notifyDataSetChanged()
    }

    fun clearHistory() {
        FlipboardManager.instance.sharedPrefs.edit().putString("recent_search_suggestions", "").apply()
        val oldItems = adapter.items
        val startRemovingIndex = 0
        // Recent rows always lead the list, so the index after the last one is also the count to
        // remove. For example, a header plus three recent searches gives last index 3 and a count
        // of 4. With no recent rows, indexOfLast gives -1 and the count is 0.
        val endRemovingIndex = oldItems.indexOfLast { it.type == SuggestedSearchItem.TYPE_RECENT } + 1
        adapter.items = suggestedItems
        // The second argument is a count, which equals the end index only because removal starts
        // at 0.
        adapter.notifyItemRangeRemoved(startRemovingIndex, endRemovingIndex)
        SearchHelper.sendUsageEvent(null, null, "clear_search_history")
    }

    private inner class SuggestionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<SuggestedSearchItem> = listOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                1 -> TextViewHolder(parent)
                else -> HeaderViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                holder.bind(items[position].itemText)
            } else if (holder is TextViewHolder) {
                holder.bind(items[position])
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        // 0 for header rows, 1 for suggestion rows
        override fun getItemViewType(position: Int): Int {
            return if (items[position].isHeaderTitle) {
                0
            } else {
                1
            }
        }

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.search_suggested_header, parent, false)
        ) {
            private val titleView: TextView = itemView.findViewById(R.id.search_suggested_header_title_text)
            private val clearView: TextView = itemView.findViewById(R.id.search_suggested_header_clear_text)

            fun bind(text: String) {
                titleView.text = text
                // The clear link shows only on the header whose text matches the recent-searches
                // string, so the trending header never offers it.
                clearView.visibility = if (text == activity.resources.getString(R.string.recent_searches)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            init {
                clearView.setOnClickListener {
                    clearHistory()
                }
            }
        }

        private inner class TextViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.search_suggested_item, parent, false)
        ) {
            private val textView: TextView = itemView.findViewById(R.id.search_suggested_item_text_view)
            private var searchSource: String? = null

            init {
                itemView.setOnClickListener {
                    // A holder that has never been bound has no source, so it ignores taps.
                    searchSource?.let { source ->
                        searchCallback?.invoke(textView.text.toString(), source)
                    }
                }
            }

            fun bind(suggestedSearchItem: SuggestedSearchItem) {
                textView.text = suggestedSearchItem.itemText
                // Any row that is not recent, trending included, reports trending_search.
                searchSource = if (suggestedSearchItem.type == SuggestedSearchItem.TYPE_RECENT) "recent_search" else "trending_search"
            }
        }
    }
}
