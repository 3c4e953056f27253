package flipboard.service

import flipboard.json.JsonSerializationWrapper
import flipboard.model.BrandSafetyKeys
import rx.Observable

/**
 * What ad requests say about the device's connection, and the brand-safety word lists ads name.
 */
object ConnectionTypeHelper {

    /** "wifi", "cellular", "other" while connected some other way, or "none". */
    @JvmStatic
    fun connectionType(): String {
        val network = FlipboardManager.instance.networkManager2
        return when {
            !network.isConnected -> "none"
            network.isWifi -> "wifi"
            network.isCellular -> "cellular"
            else -> "other"
        }
    }

    /**
     * The brand-safety keys of the list [name], a config file of the server: the saved copy when
     * there is one, else a fresh one; an empty list when the server has none.
     */
    @JvmStatic
    fun fetchBrandSafetyKeys(name: String): Observable<BrandSafetyKeys> {
        val file = FlipboardManager.instance.loadFile(name)
        val saved = file.bytes?.let { Observable.just(it) } ?: file.observe().map { it.bytes }
        return saved.map { JsonSerializationWrapper.fromJson(it, BrandSafetyKeys::class.java) ?: BrandSafetyKeys() }
                .defaultIfEmpty(BrandSafetyKeys())
    }
}
