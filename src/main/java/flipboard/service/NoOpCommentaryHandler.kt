/*
 * A commentary-result handler that discards every result it receives, so invoking it has no
 * effect.
 */
package flipboard.service

import flipboard.model.CommentaryResult

/**
 * Ignores any commentary if invoked
 */
internal class NoOpCommentaryHandler: (CommentaryResult) -> Unit{
    override operator fun invoke(commentaryResult: CommentaryResult) {
        ignoreResult(commentaryResult)
    }

    private fun ignoreResult(commentaryResult: CommentaryResult) {
        // Nothing
    }
}
