package flipboard.toolbox

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLConnection
import java.net.URLEncoder
import java.util.zip.DeflaterOutputStream

object FileUtil {

    /** URL-encodes [value] as UTF-8 (form encoding). */
    @JvmStatic
    fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** [bytes] compressed with deflate (zlib), as sent with `Content-Encoding: deflate`. */
    @JvmStatic
    fun deflate(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        DeflaterOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }

    /** The MIME type of [file] from its name, or null when unknown. */
    @JvmStatic
    fun mimeType(file: File): String? = URLConnection.guessContentTypeFromName(file.name)
}
