/*
 * Builds four equal-width text buttons and keeps their labels and colours in step with the bound
 * item. setItem picks the section and item and redraws at once. The bar listens for commentary
 * changes only while it is both bound and attached to a window: setItem, onAttachedToWindow and
 * onDetachedFromWindow together make sure exactly the current item is observed, and only during
 * attachment. Every change of item, colour mode or commentary ends in update, which rewrites all
 * four buttons.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.AppServices

/**
 * The row of actions under an item: like (with the like count), comment (with the comment count),
 * flip and share. Like works by itself; the host wires the others through [getActionView]. The
 * counts follow the item's commentary while the bar is attached.
 */
class ItemActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), FeedItem.CommentaryChangedObserver {

    /**
     * Property initialisers run in declaration order before the init block, so these four calls
     * set the buttons' left-to-right order: like, comment, flip, share.
     */
    private val likeView = addAction(R.string.item_action_like)
    private val commentView = addAction(R.string.item_action_comment)
    private val flipView = addAction(R.string.item_action_flip)
    private val shareView = addAction(R.string.item_action_share)

    /**
     * These stay null until setItem is called, and until then a tap on like does nothing.
     */
    private var section: Section? = null
    private var item: FeedItem? = null
    private var inverted = false

    init {
        orientation = HORIZONTAL
        likeView.setOnClickListener {
            val item = item ?: return@setOnClickListener
            val section = section ?: return@setOnClickListener
            AppServices.toggleLike(null, section, item, item.itemForFlipboardLike, "item_action_bar")
        }
    }

    /**
     * A width of 0 with weight 1 gives each button an equal share of the bar. The padding is 8 dp
     * turned into pixels: at density 2.0 it is 16 px.
     */
    private fun addAction(labelRes: Int): TextView {
        val view = TextView(context)
        view.gravity = Gravity.CENTER
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        view.contentDescription = context.getString(labelRes)
        view.tag = labelRes
        val padding = Math.round(8 * resources.displayMetrics.density)
        view.setPadding(padding, padding, padding, padding)
        addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        return view
    }

    fun setItem(section: Section, item: FeedItem) {
        // The bar stops observing the previous item first, so a change to that item can no longer
        // redraw a bar that now shows another one.
        this.item?.removeObserver(this)
        this.section = section
        this.item = item
        // When the bar is detached, it does not observe yet; onAttachedToWindow adds the observer
        // later.
        if (isAttachedToWindow) item.addObserver(this)
        update()
    }

    /** Light text for dark backgrounds. */
    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        update()
    }

    /** The view of an action: [ACTION_LIKE], [ACTION_COMMENT], [ACTION_FLIP] or [ACTION_SHARE]. */
    fun getActionView(id: Int): View? = when (id) {
        ACTION_LIKE -> likeView
        ACTION_COMMENT -> commentView
        ACTION_FLIP -> flipView
        ACTION_SHARE -> shareView
        else -> null
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // The redraw is posted to the view's message queue instead of running inside the observer
        // callback.
        post { update() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        item?.addObserver(this)
    }

    override fun onDetachedFromWindow() {
        // Removing the observer on detach stops the item from holding on to a bar that is no
        // longer on screen.
        item?.removeObserver(this)
        super.onDetachedFromWindow()
    }

    private fun update() {
        val item = item
        // The like and comment counts and the liked state come from itemForFlipboardLike's
        // commentary, not from the bound item. Missing commentary counts as 0.
        val likeItem = item?.itemForFlipboardLike
        val commentary = likeItem?.commentary
        val color = ContextCompat.getColor(context, if (inverted) R.color.white else R.color.black)
        val likedColor = ContextCompat.getColor(context, R.color.brand_red)
        likeView.text = label(R.string.item_action_like, commentary?.likeCount ?: 0)
        likeView.setTextColor(if (likeItem?.isLiked == true) likedColor else color)
        commentView.text = label(R.string.item_action_comment, commentary?.commentCount ?: 0)
        commentView.setTextColor(color)
        flipView.text = context.getString(R.string.item_action_flip)
        flipView.setTextColor(color)
        shareView.text = context.getString(R.string.item_action_share)
        shareView.setTextColor(color)
    }

    /**
     * A count of 0 or less shows only the label. A count of 1234 shows the label followed by
     * "1.2K".
     */
    private fun label(labelRes: Int, count: Int): String {
        val label = context.getString(labelRes)
        return if (count > 0) "$label ${MetricFormatter.formatCount(count)}" else label
    }

    /**
     * These ids are the keys getActionView accepts. Any other value gets null.
     */
    companion object {
        const val ACTION_LIKE = 0
        const val ACTION_COMMENT = 1
        const val ACTION_FLIP = 2
        const val ACTION_SHARE = 3
    }
}
