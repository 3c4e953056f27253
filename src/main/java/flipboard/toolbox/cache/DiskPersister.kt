package flipboard.toolbox.cache

import flipboard.json.JsonSerializerAdapter
import java.io.File
import java.lang.reflect.Type
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * A [Persister] that keeps each key as a JSON file in [directory], written through [serializer].
 */
class DiskPersister(private val directory: File, private val serializer: JsonSerializerAdapter) : Persister {

    /** Keys such as section ids hold '/', so each is encoded into one file name. */
    private fun fileFor(key: String) = File(directory, URLEncoder.encode(key, "UTF-8"))

    @Synchronized
    override fun put(key: String, `object`: Any) {
        directory.mkdirs()
        val temp = File(directory, fileFor(key).name + ".tmp")
        temp.outputStream().use { serializer.write(`object`, it) }
        temp.renameTo(fileFor(key))
    }

    override fun <T : Any> get(key: String, type: Class<T>): T? = get(key, type as Type)

    @Synchronized
    override fun <T : Any> get(key: String, type: Type): T? {
        val file = fileFor(key)
        if (!file.exists()) {
            return null
        }
        return try {
            file.inputStream().use { serializer.read<T>(it, type) }
        } catch (e: Exception) {
            // An unreadable entry counts as missing.
            null
        }
    }

    @Synchronized
    override fun remove(key: String) {
        fileFor(key).delete()
    }

    @Synchronized
    override fun clear() {
        directory.listFiles()?.forEach { it.delete() }
    }

    @Synchronized
    override fun dump(): Map<String, Any?> =
            directory.listFiles()?.filter { !it.name.endsWith(".tmp") }?.associate { URLDecoder.decode(it.name, "UTF-8").let { key -> key to get<Any>(key, Any::class.java) } } ?: emptyMap()
}
