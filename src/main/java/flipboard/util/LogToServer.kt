package flipboard.util

/**
 * Sends a handled error with a note to the crash reporter, for failures that lose data.
 */
fun logToServer(throwable: Throwable, message: String) {
    reportException(throwable, message)
}
