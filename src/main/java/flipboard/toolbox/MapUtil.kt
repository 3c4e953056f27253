package flipboard.toolbox

import java.security.MessageDigest

/**
 * Reads typed values from the JSON maps of the server, and small string and list helpers.
 */
object MapUtil {

    @JvmStatic
    fun getBoolean(map: Map<String, Any?>?, key: String, defaultValue: Boolean): Boolean {
        return when (val value = map?.get(key)) {
            is Boolean -> value
            is String -> value.toBoolean()
            else -> defaultValue
        }
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<String, Any?>?, key: String): Map<String, Any?>? = map?.get(key) as? Map<String, Any?>

    @JvmStatic
    fun getString(map: Map<String, Any?>?, key: String, defaultValue: String?): String? = map?.get(key)?.toString() ?: defaultValue

    /** The SHA-1 of [value] in lower-case hex. */
    @JvmStatic
    fun hash(value: String): String =
            MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    @JvmStatic
    fun isEmpty(value: String?): Boolean = value == null || value.isEmpty()

    @JvmStatic
    fun <T> asList(value: T): List<T> = arrayListOf(value)
}
