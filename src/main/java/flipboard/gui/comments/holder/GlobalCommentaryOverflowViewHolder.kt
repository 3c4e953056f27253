/*
 * Recycler view holder for a "show more" row. bind stores the result item and shows a count, and a
 * tap reports the holder itself to the listener. Because the listener receives the holder, it can
 * read resultItem and reach the public progressBar. If the listener is null, taps do nothing.
 */
package flipboard.gui.comments.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.bindView
import flipboard.model.CommentaryResult

class GlobalCommentaryOverflowViewHolder(private var listener: Listener?,
                                         itemView: View) : RecyclerView.ViewHolder(itemView) {

    var resultItem: CommentaryResult.Item? = null
        private set
    private val remainderDisplay: TextView by bindView(R.id.global_commentary_comment_overflow_count)
    val progressBar: ProgressBar by bindView(R.id.global_commentary_show_more_progress_bar)

    fun bind(resultItem: CommentaryResult.Item, commentCount: Int) {
        this.resultItem = resultItem
        remainderDisplay.text = commentCount.toString()
        // Each bind replaces the click listener. Because the holder is passed rather than the
        // item, the listener sees whichever resultItem was bound last.
        itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                listener?.onShowMoreClicked(this@GlobalCommentaryOverflowViewHolder)
            }
        })
    }

    interface Listener {
        fun onShowMoreClicked(holder: GlobalCommentaryOverflowViewHolder)
    }
}
