package flipboard.service

/**
 * Executes an action as a runnable.
 */
internal class ActionRunnable(private val action: () -> Any) : Runnable {
    /**
     * The action's return value is discarded.
     */
    override fun run() {
        action()
    }
}
