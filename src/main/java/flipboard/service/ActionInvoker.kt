package flipboard.service

import rx.functions.Action1

/**
 * Invokes any action you pass it
 */
internal class ActionInvoker : Action1<() -> Unit> {
    /**
     * The action runs on the calling thread, and its exceptions propagate.
     */
    override fun call(action: () -> Unit) {
        invokeAction(action)
    }

    private fun invokeAction(action: () -> Unit) {
        action()
    }
}
