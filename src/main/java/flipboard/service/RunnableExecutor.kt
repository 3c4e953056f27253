package flipboard.service

import rx.functions.Action1

/**
 * Executes any Runnable you pass it
 */
internal class RunnableExecutor : Action1<Runnable> {
    /**
     * The runnable runs on the calling thread, and its exceptions propagate.
     */
    override fun call(runnable: Runnable) {
        executeRunnable(runnable)
    }

    private fun executeRunnable(runnable: Runnable) {
        runnable.run()
    }
}
