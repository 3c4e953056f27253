package flipboard.service

import flipboard.util.Logger

/**
 * Logs each message using [logger].
 */
internal class DebugLogAction(private val logger: Logger) : (String) -> Unit {
    /**
     * Each message is passed through unchanged at debug level.
     */
    override fun invoke(s: String) {
        logger.debug(s)
    }
}
