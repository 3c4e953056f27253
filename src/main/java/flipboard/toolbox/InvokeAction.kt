package flipboard.toolbox

import rx.functions.Action1

/**
 * Wraps a Kotlin function so it can be passed where an Action1 is expected.
 */
internal class InvokeAction<T>(private val function: (T) -> Unit) : Action1<T> {
    override fun call(value: T) = function.invoke(value)
}
