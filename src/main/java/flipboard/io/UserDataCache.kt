/*
 * Holds the disk-backed persister shared by user data, the key names under which favorites and
 * their version are stored, and a subject for magazine add and change events.
 */
package flipboard.io

import flipboard.json.JsonSerializer
import flipboard.service.FlipboardManager
import flipboard.toolbox.cache.CachedPersister
import flipboard.toolbox.cache.DiskPersister
import flipboard.toolbox.events.BufferedSubject
import java.io.File

/**
 * Utility class to handle user data cache.
 */
object UserDataCache {
    private var cacheName = "user-data-cache"

    private var favoritesKey = "favorites"
    private var versionKey = "version"

    /**
     * Built on first use in a directory under the app's files dir named by cacheName, so the app
     * context must exist by the first getPersister call; mkdir's result is not checked, and
     * entries are serialized as JSON.
     */
    private val userPersister by lazy {
        CachedPersister(DiskPersister(File(FlipboardManager.instance.appContext.filesDir, getCacheName()).apply {
            mkdir()
        }, JsonSerializer()))
    }

    @JvmStatic
    fun getPersister(): CachedPersister {
        return userPersister
    }

    @JvmStatic
    fun getVersionKey() = versionKey

    @JvmStatic
    fun getFavoritesKey() = favoritesKey

    @JvmStatic
    fun getCacheName() = cacheName

    /** Tells that one of the user's magazines was added or changed. */
    @JvmField
    val eventBus = BufferedSubject<Event>()

    sealed class Event(val magazineId: String) {
        class Added(magazineId: String) : Event(magazineId)
        class Changed(magazineId: String) : Event(magazineId)
    }
}
