package flipboard.gui.board

import android.support.v7.widget.RecyclerView
import flipboard.model.TopicInfo

/**
 * The rows a TopicPickerCloud shows: the picker's topics, [columnCount] to a row, or while
 * searching the search results instead. Keeps the selection (by remote id) across both, and tells
 * [adapter] whenever the rows change.
 */
class TopicPickerList(private val adapter: RecyclerView.Adapter<*>,
                      private val columnCount: Int,
                      val rowLayoutResId: Int,
                      val rowSpacing: Int) {

    abstract class Row {
        abstract fun getViewType(): Int
    }

    class HeaderRow(private val title: String) : Row() {
        override fun getViewType() = 1
        fun getTitle() = title
    }

    class TopicRow(private val topics: List<TopicInfo>) : Row() {
        override fun getViewType() = 0
        fun getTopics() = topics
    }

    private val topics = LinkedHashMap<String, TopicInfo>()
    private val selectedTopics = LinkedHashMap<String, TopicInfo>()
    private var searchResults: List<TopicInfo>? = null
    private var rows: List<Row> = emptyList()

    /** Adds topics not shown yet; those marked selected join the selection. */
    fun addTopics(newTopics: List<TopicInfo>) {
        for (topic in newTopics) {
            if (topic.remoteid == null || topics.containsKey(topic.remoteid)) continue
            topics[topic.remoteid] = topic
            if (topic.isSelected) selectedTopics[topic.remoteid] = topic
        }
        update()
    }

    /** Shows [results] in place of the topics, marked as selected where they are. */
    fun showSearchResults(results: List<TopicInfo>) {
        results.forEach { it.isSelected = selectedTopics.containsKey(it.remoteid) }
        searchResults = results
        update()
    }

    /** Ends a search: the picker's topics show again. */
    fun clear() {
        searchResults = null
        update()
    }

    /** Starts a search with no results yet: the picker shows nothing until results come. */
    fun reset() {
        searchResults = emptyList()
        update()
    }

    /**
     * Selects the topic, or unselects it when it was selected; true when it is selected now. A
     * selected search result joins the picker's topics.
     */
    fun toggleTopic(topic: TopicInfo): Boolean {
        val id = topic.remoteid
        val selected = if (selectedTopics.containsKey(id)) {
            selectedTopics.remove(id)
            false
        } else {
            selectedTopics[id] = topics[id] ?: topic.also { topics[id] = it }
            true
        }
        topics[id]?.isSelected = selected
        topic.isSelected = selected
        return selected
    }

    fun getSelectedTopics(): Map<String, TopicInfo> = LinkedHashMap(selectedTopics)

    fun getRows(): List<Row> = rows

    private fun update() {
        val shown = searchResults ?: topics.values.toList()
        rows = shown.chunked(Math.max(1, columnCount)).map { TopicRow(it) }
        adapter.notifyDataSetChanged()
    }
}
