/*
 * Deflates a request body and sends the compressed bytes, built once on first use so the declared
 * length always matches what is written.
 */
package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Buffer
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

/**
 * Sends the wrapped body deflated, for requests marked "Content-Encoding: deflate".
 */
class RequestBodyWrapper(private val body: RequestBody) : RequestBody() {
    private val deflated: ByteArray by lazy {
        val plain = Buffer()
        body.writeTo(plain)
        val out = Buffer()
        val deflater = Deflater()
        try {
            DeflaterOutputStream(out.outputStream(), deflater).use { it.write(plain.readByteArray()) }
        } finally {
            // Closing the stream finishes the compressed data but does not end a supplied
            // deflater, so its native memory is freed here.
            deflater.end()
        }
        // Read only after the stream is closed, so the final deflate block is in out.
        out.readByteArray()
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = deflated.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        sink.write(deflated)
    }
}
