/*
 * An Rx error callback that prints the stack trace of any throwable it receives and does nothing
 * else.
 */
package flipboard.gui

import rx.functions.Action1

internal object ErrorPrinter : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        printError(throwable)
    }

    private fun printError(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
