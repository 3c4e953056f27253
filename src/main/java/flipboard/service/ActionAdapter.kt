/*
 * Wraps a Kotlin lambda as an RxJava Action0 that runs it on each call.
 */
package flipboard.service

import rx.functions.Action0

internal class ActionAdapter(private val action: () -> Unit) : Action0 {
    override fun call() = action()
}
