package flipboard.gui.notifications

/**
 * The kinds of notification the server names in a notification item's `notificationType`.
 */
object Notifications {
    enum class NotificationType(val typeName: String) {
        TYPE_FOLLOW("follow"),
        TYPE_SHARED_WITH("sharedwith")
    }
}
