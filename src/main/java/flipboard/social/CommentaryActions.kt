/*
 * Keeps a commentary item's like and share entries in step with one account's own actions, editing
 * the item's list and counters in place. setLike and setShare first ask isLiked or isShared
 * whether the account already has a matching entry. They change nothing when the requested state
 * equals that answer. Adding puts a new entry made from the account at the head of the list and
 * raises the count; removing drops the first matching entry and lowers it. getMetricLabel
 * separately picks a singular or plural profile metric string by type and count.
 */
package flipboard.social

import flipboard.model.CommentaryResult
import flipboard.model.utils.ConversionHelper
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.toolbox.ObservableHelper

object CommentaryAction {

    /**
     * Returns true only when the like state changed; likeCount and, when present, the global
     * likeCount move together by one.
     */
    fun setLike(commentaryItem: CommentaryResult.Item, state: Boolean, account: Account): Boolean {
        val alreadyLiked = isLiked(commentaryItem, account)
        if (state != alreadyLiked) {
            if (!state) {
                // unlike
                var liked = false
                for (commentary in commentaryItem.commentary) {
                    if ("like" == commentary.type && account.matches(commentary.service, commentary.userid)) {
                        liked = true
                        // The loop stops right after the removal, so iteration never continues
                        // over the list it just changed, and at most one entry goes per call.
                        commentaryItem.commentary.remove(commentary)
                        break
                    }
                }
                if (liked) {
                    commentaryItem.likeCount--
                    commentaryItem.global?.likeCount--
                }
                return true
            } else if (!alreadyLiked) {
                // like
                val commentary = ConversionHelper.accountToCommentary("like", null, account)
                commentaryItem.commentary.add(0, commentary)
                commentaryItem.likeCount++
                commentaryItem.global?.likeCount++
                return true
            }
        }
        return false
    }

    /**
     * Same steps as setLike but for "share" entries: only shareCount changes and nothing is
     * returned.
     */
    fun setShare(commentaryItem: CommentaryResult.Item, state: Boolean, account: Account) {
        val alreadyShared = isShared(commentaryItem, account)
        if (state != alreadyShared) {
            if (!state) {
                // unshare
                var shared = false
                for (commentary in commentaryItem.commentary) {
                    if ("share" == commentary.type && account.matches(commentary.service, commentary.userid)) {
                        shared = true
                        commentaryItem.commentary.remove(commentary)
                        break
                    }
                }
                if (shared) {
                    commentaryItem.shareCount--
                }
            } else if (!alreadyShared) {
                // share
                val commentary = ConversionHelper.accountToCommentary("share", null, account)
                commentaryItem.commentary.add(0, commentary)
                commentaryItem.shareCount++
            }
        }
    }

    /**
     * A null account never counts as liking; otherwise the item is liked when any entry of type
     * "like" matches the account's service and user id.
     */
    fun isLiked(commentaryItem: CommentaryResult.Item, account: Account?): Boolean {
        if (account != null) {
            val collection = commentaryItem.commentary.filter {
                ("like" == it.type && account.matches(it.service, it.userid))
            }
            if (ObservableHelper.hasElements(collection)) {
                return true
            }
        }
        return false
    }

    private fun isShared(commentaryItem: CommentaryResult.Item, account: Account?): Boolean {
        if (account != null) {
            val comments = commentaryItem.commentary.filter {
                ("share" == it.type && account.matches(it.service, it.userid))
            }
            if (ObservableHelper.hasElements(comments)) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun getMetricLabel(type: String?, count: Int): String {
        // Zero and every count other than one take the plural string; for example ("favorite", 1)
        // gives the singular likes label and ("favorite", 0) the plural.
        val single = count == 1
        var resid = 0
        when (type) {
            "magazineCount" -> {
                resid = if (single)
                    flipboard.app.R.string.profile_metric_magazines_singular
                else
                    flipboard.app.R.string.profile_metric_magazines_plural
            }
            "favorite" -> {
                resid = if (single)
                    flipboard.app.R.string.profile_metric_likes_singular
                else
                    flipboard.app.R.string.profile_metric_likes_plural
            }
            "articles" -> {
                resid = if (single)
                    flipboard.app.R.string.profile_metric_article_singular
                else
                    flipboard.app.R.string.profile_metric_articles_plural
            }
            "groupCount" -> {
                resid = if (single)
                    flipboard.app.R.string.profile_metric_groups_singular
                else
                    flipboard.app.R.string.profile_metric_groups_plural
            }
        }
        // A null or unlisted type leaves resid at 0, so the label is an empty string and no
        // resource is looked up.
        return if (resid == 0) "" else FlipboardManager.instance.resources2.getString(resid)
    }
}
