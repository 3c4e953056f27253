package flipboard.service

import flipboard.util.Logger
import rx.Observable
import java.io.File
import java.io.IOException

/**
 * A config file the server serves under v1/static (services.json, config.json, …). [bytes] holds
 * the saved copy (or the one shipped in the assets) until [observe] brings a fresh one.
 */
class ConfigFile(val name: String) {
    private val file = File(File(FlipboardManager.instance.appContext.filesDir, "config"), name)
    private val etagFile = File(file.path + ".etag")

    @Volatile
    var bytes: ByteArray? = readSaved()
        private set

    private fun readSaved(): ByteArray? {
        if (file.exists()) {
            return file.readBytes()
        }
        return try {
            FlipboardManager.instance.appContext.assets.open(name).use { it.readBytes() }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Asks the server for a newer copy (conditional on the saved ETag). Emits this file once a new
     * copy is saved; emits nothing when the copy is current or the request fails.
     */
    fun observe(): Observable<ConfigFile> {
        val etag = if (etagFile.exists() && file.exists()) etagFile.readText() else null
        return FlipboardManager.instance.flapClient2.fetchStaticFile2(name, null, etag)
                .filter { response -> response.code() == 200 && response.body() != null }
                .map { response ->
                    val content = response.body()!!.bytes()
                    file.parentFile?.mkdirs()
                    file.writeBytes(content)
                    response.headers().get("ETag")?.let { etagFile.writeText(it) }
                    bytes = content
                    this
                }
                .onErrorResumeNext { e ->
                    log.info("no fresh copy of %s: %s", name, e)
                    Observable.empty()
                }
    }

    companion object {
        private val log = Logger.getLogger("config")
    }
}
