/*
 * Handles an OutOfMemoryError by shutting down ImageManager and then reporting the error through
 * CrashReporter, without rethrowing it.
 */
package flipboard.service

import flipboard.util.CrashReporter
import flipboard.util.ImageManager
import rx.functions.Action1

internal class OutOfMemoryHandler : Action1<OutOfMemoryError> {
    override fun call(oom: OutOfMemoryError) {
        handleOutOfMemory(oom)
    }

    private fun handleOutOfMemory(oom: OutOfMemoryError) {
        ImageManager.shutdown()
        CrashReporter.reportException(oom, "Trying to avoid crash")
    }
}
