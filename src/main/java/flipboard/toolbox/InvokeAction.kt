package flipboard.toolbox

import f.c.b_2

/**
 * Wraps a Kotlin function so it can be passed where a b_2 is expected.
 */
internal class InvokeAction<T>(private val function: (T) -> Unit) : b_2<T> {
    override fun call(value: T) = function.invoke(value)
}
