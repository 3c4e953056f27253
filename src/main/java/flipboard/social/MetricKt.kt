/*
 * Gives a metric's display name, else a label built from its type and count.
 */
package flipboard.social

import flipboard.model.Metric

val Metric.displayNameOrLabel: String
    get() = displayName ?: CommentaryAction.getMetricLabel(type, raw)
