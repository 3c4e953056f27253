/*
 * Sends a throwable to Crashlytics after storing the optional message under the "extraInfo" key.
 * CrashReporter and ErrorReporter are static entry points that forward to the same top-level
 * function.
 */
package flipboard.util

import com.crashlytics.android.Crashlytics

fun reportException(throwable: Throwable, message: String? = null) {
    Crashlytics.setString("extraInfo", message)
    Crashlytics.logException(throwable)
}

/**
 * The same report, for callers that name the reporter.
 */
object CrashReporter {
    @JvmStatic
    @JvmOverloads
    fun reportException(throwable: Throwable, message: String? = null) = flipboard.util.reportException(throwable, message)
}

object ErrorReporter {
    @JvmStatic
    fun report(throwable: Throwable, message: String?) = flipboard.util.reportException(throwable, message)
}
