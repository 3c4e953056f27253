/*
 * Shows topics in a vertical RecyclerView as rows of up to four tag views, with header rows
 * between them. The rows and selection state live in a TopicPickerList created by setupPicker.
 * setupPicker must run before topics are added, because until then addTopics, showSearchResults,
 * clearPicker and resetPicker do nothing and return null. Tapping a tag toggles its TopicInfo
 * through that list, reports the new selection to onSelectedTopicsChangedListener and updates the
 * view's selected state. Each topic bound into a row has its remoteid added to shownTopicsSet.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.bindViews
import flipboard.model.TopicInfo

class TopicPickerCloud : RecyclerView {
    /**
     * Grows as rows are bound, and nothing in this class removes entries, so it also keeps topics
     * that were later scrolled away or cleared.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()
    /**
     * Used to inflate topic rows; it stays 0 until setupPicker runs.
     */
    var topicRowLayoutResId: Int = 0

    var topicPickerList: TopicPickerList? = null
    /**
     * Kept here instead of being installed on the view, so dispatchTouchEvent can show it every
     * event without consuming any.
     */
    private var touchListener: View.OnTouchListener? = null

    interface OnSelectedTopicsChangedListener {
        /**
         * Called when a topic has been toggled.
         *
         * @param topics the selected topics of the picker list
         * @param topic  the topic that was toggled
         * @param added  whether the topic was added to the selected topics, or false if it was removed
         */
        fun onSelectedTopicsChanged(topics: Map<String, TopicInfo>, topic: TopicInfo, added: Boolean)
    }

    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null

    private val topicAdapter = TopicPickerAdapter()

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setUp()
    }

    constructor(context: Context) : super(context) {
        setUp()
    }

    private fun setUp() {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    fun setupPicker(columnCount: Int, rowLayoutResId: Int, rowSpacing: Int) {
        topicRowLayoutResId = rowLayoutResId
        // Each call builds a new TopicPickerList, which drops earlier rows and selections.
        topicPickerList = TopicPickerList(topicAdapter, columnCount, rowLayoutResId, rowSpacing)
        adapter = topicAdapter
    }

    fun addTopics(topics: List<TopicInfo>): Unit? =
            topicPickerList?.addTopics(topics.filter { it.title?.isNotBlank() == true })

    fun showSearchResults(searchResults: List<TopicInfo>): Unit? = topicPickerList?.showSearchResults(searchResults)

    fun clearPicker(): Unit? = topicPickerList?.clear()

    fun resetPicker(): Unit? = topicPickerList?.reset()

    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        touchListener = onTouchListener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener's return value is ignored, so every event still goes through normal
        // dispatch and the tag views still receive clicks.
        touchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    fun refreshAdapter(): Unit? = adapter?.notifyDataSetChanged()

    inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val clickListener = View.OnClickListener { view ->
            topicPickerList?.let { list ->
                val info = view.tag as TopicInfo

                // The tag holds the TopicInfo set in bind. toggleTopic's result becomes the new
                // flag, and the listener is called before the view's selected state changes.
                info.isSelected = list.toggleTopic(info)
                onSelectedTopicsChangedListener?.onSelectedTopicsChanged(list.getSelectedTopics(), info, info.isSelected)
                view.isSelected = info.isSelected
            }
        }

        override fun getItemViewType(position: Int): Int {
            // With no picker list, every position is reported as type 0.
            return topicPickerList?.getRows()?.get(position)?.getViewType() ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // view type 1 marks a header row
            if (viewType == 1) {
                return HeaderRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.board_related_topic_row_header, parent, false))
            } else {
                // One shared click listener serves all topic rows, and the row layout must contain
                // topic_1 through topic_4.
                return TopicRowHolder(LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false), clickListener)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
            topicPickerList?.let { list ->
                when (getItemViewType(pos)) {
                    1 -> {
                        (holder as HeaderRowHolder).headerRowTextView.text = (list.getRows()[pos] as TopicPickerList.HeaderRow).getTitle()
                    }
                    else -> {
                        (holder as TopicRowHolder).bind(list.getRows()[pos] as TopicPickerList.TopicRow)
                    }
                }
            }
        }

        override fun getItemCount(): Int = topicPickerList?.getRows()?.size ?: 0

    }

    inner class TopicRowHolder(itemView: View, onClickListener: View.OnClickListener) : RecyclerView.ViewHolder(itemView) {

        /**
         * Four slots per row, so a TopicRow with more than four topics shows only the first four.
         */
        private val topicTagViews: List<TopicTagView> by bindViews(R.id.topic_1, R.id.topic_2, R.id.topic_3, R.id.topic_4)

        init {
            for (topicTagView in topicTagViews) {
                topicTagView.setOnClickListener(onClickListener)
                topicTagView.isTouchScalingEnabled = true
            }
        }

        fun bind(topicRow: TopicPickerList.TopicRow) {

            val topicList = topicRow.getTopics()

            // Holders are recycled, so each bind resets every slot and hides unused ones with GONE
            // rather than leaving stale topics visible.
            topicTagViews.forEachIndexed { index, topicTagView ->
                if (index < topicList.size) {
                    val topicInfo = topicList[index]
                    shownTopicsSet.add(topicInfo.remoteid)
                    topicTagView.tag = topicInfo
                    topicTagView.setTopicText(topicInfo.title)
                    topicTagView.isSelected = topicInfo.isSelected
                    topicTagView.visibility = View.VISIBLE
                } else {
                    topicTagView.visibility = View.GONE
                }
            }
        }
    }

    inner class HeaderRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Filled from HeaderRow.getTitle in onBindViewHolder.
         */
        val headerRowTextView: FLTextView by bindView(R.id.board_related_topic_row_header)
    }
}
