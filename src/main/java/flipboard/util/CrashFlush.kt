package flipboard.util

import flipboard.service.FlipboardManager

/**
 * Before the process dies of a crash: writes out what the preference stores still hold in memory
 * (apply() writes them later), so the crash does not lose them.
 */
object CrashFlush {
    @JvmStatic
    fun flush() {
        val manager = FlipboardManager.getInstance() ?: return
        // commit() runs after the writes apply() queued before it, so it returns once all are on disk
        manager.sharedPrefs.edit().commit()
        Logger.logPrefs.edit().commit()
    }
}
