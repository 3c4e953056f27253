package flipboard.toolbox.cache

import java.lang.reflect.Type

/**
 * A key-value store of objects.
 */
interface Persister {
    fun put(key: String, `object`: Any)

    fun <T : Any> get(key: String, type: Class<T>): T?

    fun <T : Any> get(key: String, type: Type): T?

    fun remove(key: String)

    fun clear()

    /** Every stored key with its value. */
    fun dump(): Map<String, Any?>
}
