package flipboard.json

import java.io.Closeable

object JsonStreamUtil {
    /** Reads the rest of [iterator] into a list and closes it. */
    @JvmStatic
    fun <T> toList(iterator: Iterator<T>): List<T> {
        try {
            return iterator.asSequence().toList()
        } finally {
            (iterator as? Closeable)?.close()
        }
    }
}
