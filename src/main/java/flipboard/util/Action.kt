package flipboard.util

/**
 * Something done with one value.
 */
fun interface Action<T> {
    fun call(t: T)
}
