/*
 * Recycler view holder for the row that reveals hidden comments. The fixed message is set once in
 * init, while bind updates only the count and the click target. A tap hands the bound
 * HiddenCommentOverflowItem to the listener; if the listener is null, taps do nothing. layoutId
 * exposes the layout resource for this row.
 */
package flipboard.gui.comments.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.bindView
import flipboard.gui.comments.HiddenCommentOverflowItem

class HiddenCommentOverflowViewHolder(private val listener: Listener?,
                                      itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val displayMessageTextView: TextView by bindView(R.id.global_commentary_remainder_display_message)
    private val overflowCountTextView: TextView by bindView(R.id.global_commentary_comment_overflow_count)

    init {
        // Set in the constructor because the message is the same for every hidden-comment row;
        // bind never changes it.
        displayMessageTextView.text = itemView.context.resources.getString(R.string.show_hidden_comments)
    }

    fun bind(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        // The count is the hidden list's size; for example, three hidden comments display "3".
        overflowCountTextView.text = hiddenCommentOverflow.hiddenCommentsList.size.toString()
        // The listener captures this bind's item, so each rebind must replace it, or a recycled
        // row would report the previous item.
        itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                listener?.onShowHiddenClicked(hiddenCommentOverflow)
            }
        })
    }

    companion object {
        val layoutId = R.layout.commentary_viewholder_comment_overflow
    }

    interface Listener {
        fun onShowHiddenClicked(hiddenCommentOverflow: HiddenCommentOverflowItem)
    }
}
