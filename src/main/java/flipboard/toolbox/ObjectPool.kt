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
