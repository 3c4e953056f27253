package flipboard.json

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter

/**
 * Kotlin-facing JSON helpers over the same Gson as [JsonSerializer]: nullable reads, file reads and
 * writes, and streams of JSON values (a server stream or a cache file of concatenated objects).
 */
object JsonSerializationWrapper {

    /** Reads a stream of concatenated JSON values one at a time. */
    class JsonStream<T>(input: InputStream, private val type: Class<T>) : Iterator<T>, Closeable {
        private val reader = JsonReader(InputStreamReader(input, Charsets.UTF_8)).apply { isLenient = true }

        override fun hasNext(): Boolean = reader.peek() != JsonToken.END_DOCUMENT

        override fun next(): T = gson().fromJson(reader, type)

        override fun close() = reader.close()
    }

    @JvmStatic
    fun gson(): Gson = JsonSerializer.getGson()

    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = json?.let { gson().fromJson(it, type) }

    @JvmStatic
    fun <T> fromJson(json: ByteArray?, type: Class<T>): T? = json?.let { fromJson(String(it, Charsets.UTF_8), type) }

    @JvmStatic
    fun <T> fromJson(json: String?, token: TypeToken<T>): T? = json?.let { gson().fromJson<T>(it, token.type) }

    @JvmStatic
    fun toJson(value: Any?): String = gson().toJson(value)

    @JvmStatic
    fun toJson(value: Any?, out: OutputStream) {
        val writer = OutputStreamWriter(out, Charsets.UTF_8)
        gson().toJson(value, writer)
        writer.flush()
    }

    @JvmStatic
    fun <T> parseStream(input: InputStream, type: Class<T>): JsonStream<T> = JsonStream(input, type)

    @JvmStatic
    fun <T> read(input: InputStream, type: Class<T>): T? = gson().fromJson(InputStreamReader(input, Charsets.UTF_8), type)

    @JvmStatic
    fun <T> read(file: File, type: Class<T>): T? = file.inputStream().use { read(it, type) }

    @JvmStatic
    fun write(value: Any?, file: File) = file.outputStream().use { toJson(value, it) }
}
