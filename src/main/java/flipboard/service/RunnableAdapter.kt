/*
 * Wraps a Runnable as an RxJava Action0 that runs it on each call.
 */
package flipboard.service

import rx.functions.Action0

internal class RunnableAdapter(private val runnable: Runnable): Action0 {
    override fun call() = runnable.run()
}
