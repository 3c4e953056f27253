package flipboard.toolbox

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A [ReadWriteProperty] that is initialized only once, when first accessed, but can still be set.
 */
class LazyProperty<T : Any>(private val initializer: () -> T) : ReadWriteProperty<Any, T> {
    lateinit var value: T
    private var initialized: Boolean = false

    @Synchronized
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        // The flag, not lateinit, tracks state, so a set before the first read skips the
        // initializer. Both methods lock, so it runs at most once.
        if (!initialized) {
            setValue(thisRef, property, initializer())
        }

        return value
    }

    @Synchronized
    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
