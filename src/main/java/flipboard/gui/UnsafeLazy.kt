/*
 * Property delegate that runs its initializer on first read and caches the result, null included,
 * behind a sentinel object; no locking guards the first read.
 */
package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class UnsafeLazy<in T, out V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    // Marks a value that has not been computed yet
    private object Uninitialized

    private var cachedValue: Any? = Uninitialized

    override fun getValue(thisRef: T, property: KProperty<*>): V =
            if (cachedValue == Uninitialized) initializer(thisRef, property).also { cachedValue = it }
            else cachedValue as V
}
