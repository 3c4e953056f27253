package flipboard.gui.comments

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.comments.holder.GlobalCommentaryOverflowViewHolder
import flipboard.gui.comments.holder.HiddenCommentOverflowViewHolder
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.applySchedulers

/**
 * The rows of a comment list. The first result is the item's own thread: a header, its comments
 * oldest first (those of muted authors behind a "show hidden comments" row) and a reply button.
 * Each further result (a cross post) gets a global header, its comments and, when the server has
 * more than it sent, a "show more" row. Tapping a comment makes it the reply target (quoted above
 * its thread's reply button); tapping a reply button targets the whole thread.
 */
class CommentsAdapter(
        private val commentsView: CommentsView,
        private val context: Context,
        private val section: Section,
        private var item: FeedItem,
        results: List<CommentaryResult.Item>,
        private val commentaryHandler: CommentReplyHelper,
        private var pageKey: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), HiddenCommentOverflowViewHolder.Listener, GlobalCommentaryOverflowViewHolder.Listener {

    /** A single comment of [feedItem]'s thread. */
    class CommentItem(val comment: Commentary, val feedItem: FeedItem) : CommentListItem(CommentItemType.COMMENT)

    private var results: List<CommentaryResult.Item> = results
    private val rows = ArrayList<CommentListItem>()
    private val revealedHidden = HashSet<String>()

    /** The date (seconds) of the newest comment shown; 0 when none. */
    var latestCommentDate: Long = 0
        private set

    init {
        rebuild()
    }

    fun updateItems(item: FeedItem, results: List<CommentaryResult.Item>, pageKey: String?) {
        this.item = item
        this.results = results
        this.pageKey = pageKey
        refresh()
    }

    /** Puts [commentary], as the server now gives it, in place of its thread's (which keeps its item), and rebuilds the rows. */
    fun updateThread(commentary: CommentaryResult.Item) {
        results = results.map { r -> if (r.id == commentary.id) commentary.also { it.item = r.item } else r }
        refresh()
    }

    /** Rebuilds the rows from the items' current commentary. */
    fun refresh() {
        rebuild()
        notifyDataSetChanged()
    }

    /** The number of rows. */
    fun count(): Int = rows.size

    /** The row of [feedItem]'s reply button (the end of its thread), or null when it has none. */
    fun positionOf(feedItem: FeedItem): Int? =
            rows.indexOfFirst { it is ReplyToThreadButtonItem && it.feedItem === feedItem }.takeIf { it >= 0 }

    fun rowAt(position: Int): CommentListItem = rows[position]

    private fun rebuild() {
        rows.clear()
        latestCommentDate = 0
        val user = FlipboardManager.instance.currentUser
        results.forEachIndexed { index, result ->
            val feedItem = if (index == 0) item else result.item ?: return@forEachIndexed
            // The item's own commentary is the freshest copy: it takes new comments in place.
            val commentary = (if (index == 0) feedItem.commentary else result)
            val comments = commentary.commentary.orEmpty().filter { it.isComment }.sortedBy { it.dateCreated }
            comments.forEach { latestCommentDate = Math.max(latestCommentDate, it.dateCreated) }
            if (index == 0) {
                rows += LocalCommentaryHeaderItem(section, feedItem)
                val (hidden, shown) = comments.partition { user != null && user.isAuthorMuted(it.userid) }
                shown.forEach { rows += CommentItem(it, feedItem) }
                if (hidden.isNotEmpty()) {
                    if (feedItem.itemActivityId in revealedHidden) {
                        hidden.forEach { rows += CommentItem(it, feedItem) }
                    } else {
                        rows += HiddenCommentOverflowItem(commentary, hidden)
                    }
                }
            } else {
                rows += GlobalCommentaryItem(result)
                comments.forEach { rows += CommentItem(it, feedItem) }
                val remaining = result.commentCount - comments.size
                if (remaining > 0) rows += ThreadOverflowItem(remaining)
            }
            // the comment picked as the reply target, quoted above its thread's reply button
            commentaryHandler.getComment()?.takeIf { commentaryHandler.getFeedItem() === feedItem }?.let { rows += QuoteItem(it, feedItem) }
            rows += ReplyToThreadButtonItem(feedItem, rows.size, index > 0)
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (CommentItemType.values()[viewType]) {
            CommentItemType.HIDDEN_COMMENT_OVERFLOW ->
                HiddenCommentOverflowViewHolder(this, inflater.inflate(HiddenCommentOverflowViewHolder.layoutId, parent, false))
            CommentItemType.THREAD_OVERFLOW ->
                GlobalCommentaryOverflowViewHolder(this, inflater.inflate(R.layout.commentary_viewholder_show_more, parent, false))
            else -> RowHolder(parent.context)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (holder) {
            is HiddenCommentOverflowViewHolder -> holder.bind(row as HiddenCommentOverflowItem)
            is GlobalCommentaryOverflowViewHolder -> holder.bind((rows.subList(0, position).last { it is GlobalCommentaryItem } as GlobalCommentaryItem).commentaryResultItem, (row as ThreadOverflowItem).overflowCount)
            is RowHolder -> holder.bind(row)
        }
    }

    override fun onShowHiddenClicked(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        hiddenCommentOverflow.resultItem.id?.let { revealedHidden += it }
        item.itemActivityId?.let { revealedHidden += it }
        refresh()
    }

    override fun onShowMoreClicked(holder: GlobalCommentaryOverflowViewHolder) {
        // The thread alone is fetched, now with all its comments, and takes the place of its listed ones.
        val thread = holder.resultItem ?: return
        holder.progressBar.visibility = View.VISIBLE
        FlipboardManager.instance.flapClient2.api.getComments(thread.id).applySchedulers().subscribe({ answer ->
            holder.progressBar.visibility = View.GONE
            answer.items?.firstOrNull()?.let(::updateThread)
        }, { holder.progressBar.visibility = View.GONE })
    }

    /** A header, comment or reply-button row: a title line over a text line. */
    private inner class RowHolder(context: Context) : RecyclerView.ViewHolder(LinearLayout(context)) {
        val titleView = TextView(context)
        val textView = TextView(context)

        init {
            val layout = itemView as LinearLayout
            layout.orientation = LinearLayout.VERTICAL
            layout.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val padding = Math.round(12 * context.resources.displayMetrics.density)
            layout.setPadding(padding, padding / 2, padding, padding / 2)
            titleView.setTypeface(titleView.typeface, Typeface.BOLD)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            layout.addView(titleView)
            layout.addView(textView)
        }

        fun bind(row: CommentListItem) {
            itemView.setOnClickListener(null)
            when (row) {
                is LocalCommentaryHeaderItem -> {
                    titleView.text = context.getString(R.string.comments_header)
                    textView.text = row.item.title
                }
                is GlobalCommentaryItem -> {
                    titleView.text = context.getString(R.string.comments_global_header)
                    textView.text = row.commentaryResultItem.item?.title
                }
                is CommentItem -> {
                    titleView.text = row.comment.authorDisplayName ?: row.comment.authorUsername
                    textView.text = row.comment.text
                    itemView.setOnClickListener { commentaryHandler.setCommentToReply(row.feedItem, row.comment); refresh() }
                }
                is QuoteItem -> {
                    titleView.text = context.getString(R.string.comments_replying_to, row.quote.authorDisplayName ?: row.quote.authorUsername)
                    textView.text = row.quote.text
                }
                is ReplyToThreadButtonItem -> {
                    titleView.text = null
                    textView.text = context.getString(R.string.reply_button)
                    itemView.setOnClickListener { commentaryHandler.setFeedItem(row.feedItem); refresh() }
                }
                else -> {
                    titleView.text = null
                    textView.text = null
                }
            }
            titleView.visibility = if (titleView.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }
}
