/*
 * Provides named loggers that format messages with StringFormatter and write them to the Android
 * log under one shared tag, in chunks of at most 2048 characters. The companion registry caches
 * loggers by name. The names of loggers switched on are kept as keys in the "logs"
 * SharedPreferences and come back as enabled loggers the first time the registry map is touched.
 * Because of this, init(context) must run before setEnabled, getLogger or getLoggerNames, or the
 * lateinit logPrefs throws. Loading the companion also chains a crash handler in front of the
 * existing default handler.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import android.support.v4.util.ArrayMap
import android.util.Log
import flipboard.toolbox.StringFormatter as Format
import flipboard.toolbox.ObservableHelper
import flipboard.usage.FlipboardUsageManager
import rx.Observable
import rx.Subscription
import java.util.Collections

class Logger(val name: String, private var _enabled: Boolean) {

    val enabled: Boolean
        get() = _enabled

    enum class LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    /**
     * Acts only on a real change. An enabled logger is stored as a key under its name and a
     * disabled one is removed, so the preference keys are the set of loggers switched on, which
     * the lazy registry map reads back.
     */
    fun setEnabled(enabled: Boolean) {
        if (_enabled != enabled) {
            _enabled = enabled
            val editor = logPrefs.edit()
            if (enabled) {
                editor.putBoolean(name, true)
            } else {
                editor.remove(name)
            }
            editor.apply()
            // Goes straight to the companion log, so the on/off notice is written even when
            // logging is being turned off.
            log(LogLevel.DEBUG, Format.format("%s: logging %s", name, if (_enabled) "on" else "off"))
        }
    }

    /**
     * Formatting happens only when enabled, so a disabled logger pays no formatting cost. Every
     * name but "main" is prefixed: logger "net" with ("%d items", 3) writes "net: 3 items". Calls
     * are serialized per Logger instance.
     */
    @Synchronized private fun logAtLevel(level: LogLevel, s: String, vararg os: Any?) {
        if (_enabled) {
            var str = Format.format(s, *os)
            if (name != "main") {
                str = Format.format("%s: %s", name, str)
            }
            log(level, str)
        }
    }

    fun debug(format: String, vararg args: Any?) {
        logAtLevel(LogLevel.DEBUG, format, *args)
    }

    fun info(format: String, vararg args: Any?) {
        logAtLevel(LogLevel.INFO, format, *args)
    }

    fun warn(format: String, vararg args: Any?) {
        logAtLevel(LogLevel.WARN, format, *args)
    }

    fun error(format: String, vararg args: Any?) {
        logAtLevel(LogLevel.ERROR, format, *args)
    }

    val isEnabled: Boolean
        get() = _enabled

    fun warning(format: String, vararg args: Any?) = warn(format, *args)

    fun d(format: String, vararg args: Any?) = debug(format, *args)

    fun i(format: String, vararg args: Any?) = info(format, *args)

    fun e(format: String, vararg args: Any?) = error(format, *args)

    fun w(format: String, vararg args: Any?) = warn(format, *args)

    fun d(t: Throwable) = debugThrowable(t)

    /**
     * Throwable overloads pass the throwable as the single argument to a StringFormatter pattern:
     * i and w use "%-e", while d and e use "%-E".
     */
    fun i(t: Throwable) = info("%-e", t)

    fun e(t: Throwable) = errorThrowable(t)

    fun w(t: Throwable) = warnThrowable(t)

    fun debugThrowable(t: Throwable) {
        debug("%-E", t)
    }

    fun warnThrowable(t: Throwable) {
        warn("%-e", t)
    }

    fun errorThrowable(t: Throwable) {
        error("%-E", t)
    }

    companion object LoggerRegistry {
        lateinit var logPrefs: SharedPreferences

        // Loggers that were switched on earlier are restored from the preferences
        private val logs: ArrayMap<String, Logger> by lazy {
            val map = ArrayMap<String, Logger>()
            // Every stored key becomes an enabled logger, whatever value is stored with it. Since
            // this runs lazily, the first access needs logPrefs already set.
            for (name in logPrefs.all.keys) {
                val l = Logger(name, true)
                map.put(l.name, l)
            }
            map
        }

        /**
         * Single Android log tag shared by every Logger instance through log().
         */
        @JvmField val tag: String = StringBuilder().append("flip").append("").toString()

        @JvmField val main = Logger("main", true)

        @JvmField val DEFAULT = main

        val registry: LoggerRegistry
            get() = this

        /**
         * Captured while the companion initializes, before the init block below replaces it, so
         * the crash handler can pass control on to whatever was installed earlier.
         */
        private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

        // Puts a crash handler in front of the previously installed default handler
        init {
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                try {
                    FlipboardUsageManager.reportCrash(thread, e)
                } catch (e2: Throwable) {
                    e2.printStackTrace()
                }

                // Each step has its own try, so a failure while reporting does not skip the flush,
                // and neither failure stops the crash from reaching the earlier handler.
                try {
                    CrashFlush.flush()
                } catch (e2: Throwable) {
                    e2.printStackTrace()
                }

                // If no handler was installed earlier, the crash ends here after reporting and
                // flushing.
                defaultHandler?.uncaughtException(thread, e)
            }
        }

        /**
         * Must run before any registry access that reaches logPrefs; repeated calls just replace
         * the preferences object.
         */
        @JvmStatic @Synchronized fun init(context: Context) {
            logPrefs = context.getSharedPreferences("logs", Context.MODE_PRIVATE)
        }

        @JvmStatic fun attachContext(context: Context) = init(context)

        @JvmStatic fun forName(name: String): Logger = getLogger(name)

        @JvmStatic fun create(name: String): Logger = getLogger(name)

        @JvmStatic fun maskValue(i: Int, str: String?): String = maskSecret(i, str)

        /**
         * Returns the cached logger when one exists, so enabledByDefault only counts on first
         * creation and a later call with another default gets the existing logger unchanged. A new
         * logger is not persisted until setEnabled(true).
         */
        @JvmStatic @JvmOverloads @Synchronized fun getLogger(name: String, enabledByDefault: Boolean = false): Logger {
            var logger: Logger? = logs[name]
            if (logger == null) {
                logger = Logger(name, enabledByDefault)
                logs.put(name, logger)
            }
            return logger
        }

        @JvmStatic @Synchronized fun getLoggerNames(): Collection<String> {
            // Returns a sorted copy, so callers cannot alter the registry through it.
            val names = ArrayList<String>(logs.keys)
            Collections.sort(names)
            return names
        }

        // Keeps only the last i characters, prefixed with asterisks
        @JvmStatic fun maskSecret(i: Int, str: String?): String {
            // Null gives "n/a". maskSecret(4, "abcdefgh") gives "****efgh". A string no longer
            // than i is kept whole behind a single asterisk: maskSecret(4, "abc") gives "*abc".
            if (str == null) {
                return "n/a"
            }
            val substring = if (str.length > i) str.substring(str.length - i, str.length) else str
            return (if (str.length > i) "****" else "*") + substring
        }

        fun subscribeSizeLog(): Subscription {
            val empty = Observable.empty<Any>()
            return ObservableHelper.observe(empty).doOnCompleted { logs.size }.subscribe()
        }

        /**
         * Splits the message so each Log call gets at most 2048 characters. A 5000-character
         * message goes out as 0–2048, 2048–4096 and 4096–5000, three calls. An empty message
         * writes nothing.
         */
        fun log(level: LogLevel, message: String) {
            val messageLength = message.length
            var start = 0
            while (start < messageLength) {
                val end = start + Math.min(messageLength - start, 2048)
                val substring = message.substring(start, end)
                when (level) {
                    Logger.LogLevel.DEBUG -> Log.d(tag, substring)
                    Logger.LogLevel.INFO -> Log.i(tag, substring)
                    Logger.LogLevel.WARN -> Log.w(tag, substring)
                    Logger.LogLevel.ERROR -> Log.e(tag, substring)
                }
                start = end
            }
        }

        /**
         * Same chunking as log(), but formats first, uses the fixed "flipapi" tag and ignores any
         * logger's enabled flag.
         */
        @JvmStatic fun logFormatted(level: LogLevel, format: String, vararg args: Any?) {
            val message = Format.format(format, *args)
            val messageLength = message.length
            var start = 0
            while (start < messageLength) {
                val end = start + Math.min(messageLength - start, 2048)
                val substring = message.substring(start, end)
                when (level) {
                    Logger.LogLevel.DEBUG -> Log.d("flipapi", substring)
                    Logger.LogLevel.INFO -> Log.i("flipapi", substring)
                    Logger.LogLevel.WARN -> Log.w("flipapi", substring)
                    Logger.LogLevel.ERROR -> Log.e("flipapi", substring)
                }
                start = end
            }
        }
    }
}
