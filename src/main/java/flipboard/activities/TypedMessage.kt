package flipboard.activities

/**
 * What a login was asked for, shown as the account screen's header: [actionType] 0 more topics,
 * 1 read more from [topicName], 2 collect and share, 3 mute a domain; -1 the default texts.
 */
open class TypedMessage(val actionType: Int, val topicName: String?, val extra: Any?)

/** A login with the account screen's default texts. */
class DefaultLoginCallback : TypedMessage(-1, null, null)

/** A login asked for to follow a section: "read more from" the section's title. */
class SectionLoginCallback(title: String?) : TypedMessage(1, title, null)
