package flipboard.toolbox

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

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

    /** Deletes [file], with everything in it when it is a directory. */
    @JvmStatic
    fun deleteDirectory(file: File?) {
        file?.deleteRecursively()
    }

    /** [bytes] as a short text in B, KB, MB or GB. */
    @JvmStatic
    fun formatSize(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB")
        var size = bytes.toDouble()
        var unit = 0
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", size, units[unit])
    }

    /** Closes [closeable], ignoring a failure. */
    @JvmStatic
    fun close(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: IOException) {
        }
    }
}
