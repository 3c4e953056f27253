package flipboard.gui.comments

import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.json.JsonSerializer
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.events.SimpleSubscriber
import flipboard.util.AppServices

/**
 * An item's comments, opened from its overflow menu: the item's preview (a tap opens it), the
 * list, which adds newer comments as they arrive, and a reply field with its send button. Tapping
 * a comment makes it the reply target; an "@name" typed last in the field lists the people of the
 * thread that match. A sent reply shows in the list with its thread as the server answers it; an
 * empty one is not sent.
 */
object CommentsSheet {
    @JvmStatic
    fun show(activity: FlipboardActivity, section: Section, item: FeedItem) {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val commentsView = LayoutInflater.from(activity).inflate(R.layout.comments_view, content, false) as CommentsView
        val replyField = FLMentionEditText(activity).apply { setHint(R.string.comments_reply_hint) }
        val mentions = TextView(activity)
        val send = Button(activity).apply { setText(R.string.comments_send_button) }
        val replyHelper = CommentReplyHelper(replyField)
        replyHelper.setFeedItem(item.primaryItem)
        content.addView(commentsView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.resources.displayMetrics.heightPixels / 2))
        content.addView(mentions)
        content.addView(CommentBoxDecorationView(activity), ViewGroup.LayoutParams.MATCH_PARENT, activity.resources.getDimensionPixelSize(R.dimen.item_space))
        content.addView(LinearLayout(activity).apply {
            addView(replyField, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(send)
        })
        commentsView.bind(section, item, null, replyHelper, true)
        commentsView.setPreviewClickListener { AppServices.openItem(item, section, activity, "comments", false) }
        RxTextView.textChanges(replyField).subscribe { text ->
            send.isEnabled = text.isNotBlank()
            val word = text.split(' ').last()
            mentions.text = if (word.startsWith("@")) replyHelper.searchComments(activity, word).map { it.title }.toList().toBlocking().single().joinToString("\n") else ""
        }
        send.setOnClickListener {
            val target = replyHelper.getFeedItem() ?: return@setOnClickListener
            val text = replyField.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            FlipboardManager.instance.flapClient2.api.comment(target.socialId, text, null, replyHelper.getComment()?.id).applySchedulers()
                    .subscribe(object : SimpleSubscriber<FlapObjectResult<Map<String, Any>>>() {
                        override fun onNext(result: FlapObjectResult<Map<String, Any>>) {
                            if (!result.success) return
                            replyField.setText("")
                            replyHelper.setFeedItem(target)
                            val commentary = JsonSerializer.fromJson(JsonSerializer.toJson(result.result), CommentaryResult.Item::class.java)
                            target.setNewCommentary(commentary)
                            (commentsView.commentaryRecyclerView.adapter as CommentsAdapter).updateThread(commentary)
                        }
                    })
        }
        BottomSheetDialog(activity).apply { setContentView(content) }.show()
    }
}
