/*
 * Puts an LRU memory cache in front of another Persister. Reads check the cache first, then fall
 * back to the wrapped persister and cache any non-null result. Writes update the cache at once and
 * hand the persist step to a background AsyncTask. The pending map, guarded by its own lock, keeps
 * the latest object per key, and remove and clear empty it, so queued writes that are stale do not
 * reach the persister.
 */
package flipboard.toolbox.cache

import android.os.AsyncTask
import android.util.LruCache
import java.lang.reflect.Type

/**
 * A [Persister] decorator that adds memory caching in front of a [persister], and
 * asynchronously delegates to the [persister] for writes.
 */
class CachedPersister(val persister: Persister, capacity: Int = 10) : Persister {
    private val cache: LruCache<String, Any> = LruCache(capacity)
    private val pending = HashMap<String, Any>()

    override fun put(key: String, `object`: Any) {
        cache.put(key, `object`)
        synchronized(pending) { pending[key] = `object` }

        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                synchronized(pending) {
                    // This is an identity check. If a newer put replaced this key, or remove or
                    // clear dropped it, this task writes nothing.
                    if (pending[key] === `object`) {
                        persister.put(key, `object`)
                        pending.remove(key)
                    }
                }
                return null
            }
        }.execute()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> get(key: String, type: Class<T>): T? {
        val value = cache.get(key) ?: persister.get(key, type)
        if (value != null) {
            cache.put(key, value)
        }
        return value as T?
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> get(key: String, type: Type): T? {
        val value = cache.get(key) ?: persister.get(key, type)
        if (value != null) {
            cache.put(key, value)
        }
        return value as T?
    }

    override fun remove(key: String) {
        synchronized(pending) {
            pending.remove(key)
            cache.remove(key)
            persister.remove(key)
        }
    }

    override fun clear() {
        synchronized(pending) {
            pending.clear()
            cache.evictAll()
            persister.clear()
        }
    }

    override fun dump(): Map<String, Any?> = persister.dump()
}
