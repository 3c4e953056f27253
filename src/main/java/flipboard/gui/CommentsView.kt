/*
 * Shows the comment thread of a feed item in a RecyclerView, with an optional preview of the item
 * above it. bind must run first: it stores the section, the primary item and the reply helper,
 * registers this view as the item's commentary observer, picks the config service and then calls
 * updateView. updateView makes the adapter once and calls loadComments, which fetches commentary
 * on an IO thread and hands the result to the adapter on the main thread. When the item's
 * commentary changes, onCommentaryChanged makes a pending scroll happen and refreshes the adapter.
 * The observer is removed again when the view is detached.
 */
package flipboard.gui

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.comments.CommentReplyHelper
import flipboard.gui.comments.CommentsAdapter
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.ViewUtil
import rx.Observable

class CommentsView : LinearLayout, FeedItem.CommentaryChangedObserver {
    private var configService: ConfigService? = null
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private lateinit var commentaryHandler: CommentReplyHelper
    private var commentsAdapter: CommentsAdapter? = null
    /**
     * Set by updateView and read once by onCommentaryChanged, which scrolls and then clears it, so
     * one reply causes at most one scroll.
     */
    private var scrollPending: Boolean = false

    val commentaryRecyclerView: RecyclerView by bindView(R.id.comments_list)

    val loadingIndicator: FLBusyView by bindView(R.id.comments_progress)

    val preview: SocialItemPreview by bindView(R.id.comments_preview)

    /**
     * Assigned in every constructor, with FlipboardManager.instance read only outside edit mode;
     * edit-mode rendering always gets a plain LinearLayoutManager.
     */
    private val layoutManager: LinearLayoutManager

    constructor(context: Context) : super(context) {
        layoutManager = if (!isInEditMode) {
            if (FlipboardManager.instance.isTablet2)
                FixedLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            else
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        } else {
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutManager = if (!isInEditMode) {
            if (FlipboardManager.instance.isTablet2)
                FixedLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            else
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        } else {
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        layoutManager = if (!isInEditMode) {
            if (FlipboardManager.instance.isTablet2)
                FixedLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            else
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        } else {
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Attached here rather than in the constructors because the bound RecyclerView exists only
        // once inflation has finished.
        commentaryRecyclerView.layoutManager = layoutManager
    }

    fun bind(section: Section, item: FeedItem, pageKey: String?, commentaryHandler: CommentReplyHelper, showPreview: Boolean) {
        this.section = section
        // The primary item is the one observed and fetched for, while the preview below is given
        // the item as passed in.
        this.item = item.primaryItem
        this.commentaryHandler = commentaryHandler

        this.item.addObserver(this)

        // Items with social context or Google Reader items use their own service's config; all
        // others use the "flipboard" config, whose newestCommentsFirst decides the sort order
        // later on.
        configService = if (this.item.hasSocialContext() || this.item.isGoogleReaderItem) {
            FlipboardManager.instance.findConfigService(this.item.service)
        } else {
            FlipboardManager.instance.findConfigService("flipboard")
        }

        if (showPreview && !item.isStatus) {
            preview.visibility = View.VISIBLE
            preview.item = item
        } else {
            preview.visibility = View.GONE
        }

        // false, so binding never leaves a scroll pending.
        updateView(false, pageKey)
    }

    fun setPreviewClickListener(listener: OnClickListener) {
        preview.setOnClickListener(listener)

    }

    fun updateView(updateLatestComment: Boolean, pageKey: String?) {
        // The adapter starts with an empty list so the list can show before the fetch returns;
        // later calls reuse it and only load again.
        if (commentaryRecyclerView.adapter == null) {
            commentsAdapter = CommentsAdapter(this, context, section, item, listOf(), commentaryHandler, pageKey)
            commentaryRecyclerView.adapter = commentsAdapter
        }
        scrollPending = updateLatestComment
        loadComments(pageKey)
    }

    fun loadComments(pageKey: String?) {
        // The first entry is always kept and the others only when both item and commentary are
        // non-null, so [a, b with a null item, c] becomes [a, c].
        ObservableHelper.observeOnMainThread(ObservableHelper.subscribeOnIo(FlipboardManager.instance.flapClient2.fetchCommentary(item))
                .map { it.filterIndexed { index, item -> index == 0 || item.item != null && item.commentary != null } })
                .doOnSubscribe { loadingIndicator.visibility = View.VISIBLE }
                .subscribe(object : EmptySubscriber<List<CommentaryResult.Item>>() {
                    override fun onNext(t: List<CommentaryResult.Item>) {
                        loadingIndicator.visibility = View.GONE
                        if (commentsAdapter == null) {
                            commentsAdapter = CommentsAdapter(this@CommentsView, context, section, item, t, commentaryHandler, pageKey)
                        } else {
                            // The usual path once updateView has made the adapter: the adapter's
                            // contents are replaced rather than a new adapter being built.
                            commentsAdapter?.updateItems(item, t, pageKey)
                        }
                        commentaryRecyclerView.adapter = commentsAdapter
                    }

                    // On failure only the spinner is hidden, and the adapter keeps whatever it
                    // showed before.
                    override fun onError(throwable: Throwable) {
                        loadingIndicator.visibility = View.GONE
                    }
                })
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // A change that arrives before any adapter exists is ignored.
        val adapter = commentsAdapter ?: return
        val items = java.util.ArrayList<FeedItem>()
        items.add(item)
        // Comments on cross posts count as well as those on the item itself.
        if (item.crossPosts != null) {
            items.addAll(item.crossPosts!!)
        }
        // Read once, before the query runs; only comments created strictly after this date pass
        // the filter.
        val latestCommentDate = adapter.latestCommentDate

        val newComments = ObservableHelper.subscribeOnIo(Observable.from(items))
                .flatMap { objectItem -> Observable.from(objectItem.commentary.commentary) }
                .filter { it.isComment && it.dateCreated > latestCommentDate }
                .toSortedList { objectCommentary, objectCommentary2 ->
                    val diff = objectCommentary.dateCreated - objectCommentary2.dateCreated
                    // With a missing config service the order is oldest first; for example, diff
                    // 30 gives isNewer 1, and with newestCommentsFirst the result is -1, so the
                    // later comment sorts first.
                    val newestCommentsFirst = configService?.newestCommentsFirst == true
                    val isNewer = if (diff > 0L) 1 else if (diff == 0L) 0 else -1
                    val sortOrder = if (newestCommentsFirst) -1 else 1
                    sortOrder * isNewer
                }

        val newCommentsOnMainThread = ObservableHelper.observeOnMainThread(newComments)
                .doOnNext {
                    if (scrollPending) {
                        // scroll to the replied-to item, or past the last comment
                        val replyToPosition = commentaryHandler.getFeedItem()?.let(adapter::positionOf) ?: adapter.count().coerceAtLeast(0) + 1
                        commentaryRecyclerView.scrollToPosition(replyToPosition)
                        scrollPending = false
                    }
                }
                .doOnCompleted { loadingIndicator.visibility = View.GONE }

        ViewUtil.bindTo(newCommentsOnMainThread, this)
                .subscribe(EmptySubscriber<List<Commentary>>())

        // Runs straight away and does not wait for the sorted list, which is used only to trigger
        // the pending scroll.
        adapter.refresh()
    }

    override fun onDetachedFromWindow() {
        // Pairs with addObserver in bind, so bind must have set item before the view is detached.
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }

    class CommentHolder(val socialCardItem: FeedItem, val comment: CharSequence, val sourceItem: FeedItem?)

    companion object {
        /**
         * One slot shared by all CommentsView instances, exposed to Java as a static.
         */
        @JvmStatic
        var commentCache: CommentHolder? = null
    }
}
