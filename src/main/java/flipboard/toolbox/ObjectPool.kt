package flipboard.toolbox

/**
 * A utility class to manage reusable [objects][T] in a preallocated pool.
 *
 * The pool has no way of knowing when an object is no longer in use, the caller is expected
 * to ensure the object is done being used before adding it back to the pool.
 *
 * The pool keeps a fixed capacity and will drop objects when the limit is reached. No
 * exception will be thrown when adding to a full pool, but objects will be disposed of and
 * left for the garbage collector.
 *
 * It is safe to use [add] concurrently.
 */
class ObjectPool<T : Any>(private val capacity: Int) {
    val items = ArrayList<T>(capacity + 1)
    private var keyed = HashMap<T, ArrayList<Any>>()

    /** A pool that keeps up to [capacity] released objects under each key, for about [keyCount] keys. */
    constructor(keyCount: Int, capacity: Int) : this(capacity) {
        keyed = HashMap(keyCount)
    }

    /** An object released earlier under [key], or null when there is none. */
    @Synchronized
    fun <V> obtain(key: T, type: Class<V>): V? = keyed[key]?.let { if (it.isEmpty()) null else type.cast(it.removeAt(it.size - 1)) }

    /** Keeps [reusable] under [key] for a later [obtain]; dropped when the key already holds [capacity]. */
    @Synchronized
    fun release(key: T, reusable: Any) {
        val list = keyed.getOrPut(key) { ArrayList(capacity) }
        if (list.size < capacity) list.add(reusable)
    }

    @Synchronized
    fun add(reusable: T) {
        items.add(reusable)

        if (items.size > capacity) {
            // Drops the oldest item so at most capacity items stay; with capacity 2, adding a, b,
            // c leaves [b, c]. The extra slot covers the moment before removal.
            items.removeAt(0)
        }
    }
}
