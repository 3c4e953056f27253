/*
 * Writes the given map as JSON to the file on its own named thread once started.
 */
package flipboard.service

import flipboard.json.JsonSerializer
import java.io.File

internal class MapWriterThread(
        private val map: Map<String, Any?>,
        private val file: File,
        name: String): Thread(name) {
    override fun run() {
        JsonSerializer.writeJson(map, file)
    }
}
