package flipboard.util

object UriUtil {
    private val log = Logger.getLogger("uri")

    /**
     * Keeps only characters an HTTP header value may hold (printable ASCII and tab).
     */
    @JvmStatic
    fun sanitize(value: String): String = value.filter { it == '\t' || it in ' '..'~' }

    @JvmStatic
    fun sanitizeHeaderValue(value: String): String = sanitize(value)

    @JvmStatic
    fun log(message: String) {
        log.debug("%s", message)
    }
}
