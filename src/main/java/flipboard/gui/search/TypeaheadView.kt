/*
 * Shows typeahead suggestions in a vertical RecyclerView, driven by TypeaheadResults events from
 * the search event bus, which are observed on the main thread. Each event replaces the whole list:
 * the typed query comes first, then the result titles. Tapping any row sends its text to
 * searchCallback tagged typeahead_search.
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.bindView
import flipboard.gui.toLowerCase
import flipboard.model.SearchResultItem
import flipboard.toolbox.ObservableHelper as ColorUtil
import flipboard.toolbox.ObservableHelper
import flipboard.util.ViewUtil

class TypeaheadView(
    activity: FlipboardActivity,
    private val searchCallback: ((query: String, source: String) -> Unit)?
) {
    private val adapter = TypeaheadAdapter()
    val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        adapter = this@TypeaheadView.adapter
    }

    init {
        // Events other than TypeaheadResults fall through the when and leave the list unchanged.
        ObservableHelper.observeOnMain(ViewUtil.bindTo(SearchHelper.eventBus.flowable, recyclerView)).doOnNext { event ->
            run {
                when (event) {
                    is SearchHelper.SearchEvent.TypeaheadResults -> showResults(event.results, event.query)
                }
                Unit
            }
        }.subscribe()
    }

    private fun showResults(pendingItems: List<SearchResultItem>, query: String) {
        val searchItems: MutableList<SearchQueryRow> = mutableListOf(SearchQueryRow(query))
        // Titles equal to the lowercased query are dropped so the query row is not repeated. For
        // example, for the query Cats a result titled cats is removed, while a result titled Cats
        // stays because the comparison is case-sensitive.
        searchItems += pendingItems.filter { it.title != query.toLowerCase() }.map { SearchQueryRow((it.title)) }
        adapter.items = searchItems
        adapter.notifyDataSetChanged()
    }

    private inner class TypeaheadAdapter : RecyclerView.Adapter<TypeaheadViewHolder>() {

        var items: List<SearchQueryRow> = listOf()

        /**
         * Every row uses the same layout, so viewType is ignored.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TypeaheadViewHolder(parent)

        override fun onBindViewHolder(vh: TypeaheadViewHolder, position: Int) {
            vh.setTitle(items[position].title)
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    private inner class TypeaheadViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.search_auto_suggest, parent, false)
    ) {

        val itemTextView: TextView by bindView(R.id.search_auto_suggest_text)

        val imageView: ImageView by bindView(R.id.search_auto_suggest_icon)

        init {
            // The tint is applied once when the holder is created, not on each bind.
            imageView.setColorFilter(ColorUtil.getColor(itemView.context, R.color.auto_suggest_search_icon))
            itemView.setOnClickListener {
                // Reads the text currently shown, so a tap reports whichever row this holder was
                // last bound to.
                searchCallback?.invoke(itemTextView.text.toString(), "typeahead_search")
            }
        }

        fun setTitle(title: String) {
            itemTextView.text = title
        }
    }

}
