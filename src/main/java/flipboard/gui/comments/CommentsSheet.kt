package flipboard.gui.comments

import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * An item's comments, opened from its overflow menu: the list, which adds newer comments as they
 * arrive, and a reply field. Tapping a comment makes it the reply target; an "@name" typed last in
 * the field lists the people of the thread that match.
 */
object CommentsSheet {
    @JvmStatic
    fun show(activity: FlipboardActivity, section: Section, item: FeedItem) {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val commentsView = LayoutInflater.from(activity).inflate(R.layout.comments_view, content, false) as CommentsView
        val replyField = FLMentionEditText(activity)
        val mentions = TextView(activity)
        val replyHelper = CommentReplyHelper(replyField)
        replyHelper.setFeedItem(item.primaryItem)
        content.addView(commentsView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.resources.displayMetrics.heightPixels / 2))
        content.addView(mentions)
        content.addView(replyField)
        commentsView.bind(section, item, null, replyHelper, true)
        RxTextView.textChanges(replyField).subscribe { text ->
            val word = text.split(' ').last()
            mentions.text = if (word.startsWith("@")) replyHelper.searchComments(activity, word).map { it.title }.toList().toBlocking().single().joinToString("\n") else ""
        }
        BottomSheetDialog(activity).apply { setContentView(content) }.show()
    }
}
