/*
 * Holds the service catalog parsed from "services.json", indexed by id and by content domain, plus
 * the read-later list. The file is parsed when the object is first used and again on each update
 * it emits; until a parse succeeds the getters return empty collections.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper
import flipboard.model.ConfigService
import flipboard.model.ConfigServices

object ConfigServiceRegistry {
    private var servicesByIdMap: Map<String, ConfigService>? = null
    private var servicesByDomainMap: Map<String, ConfigService>? = null
    private var readLaterList: List<ConfigService>? = null

    @JvmStatic
    val servicesById: Map<String, ConfigService>
        get() = this.servicesByIdMap ?: emptyMap()

    @JvmStatic
    val servicesByDomain: Map<String, ConfigService>
        get() = this.servicesByDomainMap ?: emptyMap()

    @JvmStatic
    val readLaterServices: List<ConfigService>
        get() = this.readLaterList ?: emptyList()

    init {
        val file = FlipboardManager.instance.loadFile("services.json")

        loadServices(file)
        file.observe().doOnNext { data -> loadServices(data) }.subscribe()
    }

    private fun loadServices(file: ConfigFile) {
        // Missing bytes or a failed parse return early and keep the previous maps.
        val content = file.bytes ?: return
        val configServices = JsonSerializationWrapper.fromJson(content, ConfigServices::class.java) ?: return

        val business = LinkedHashMap<String, ConfigService>()
        val domain = LinkedHashMap<String, ConfigService>()

        configServices.services.forEach { configService ->
            configService.fromServer = true
            business[configService.id] = configService
            configService.contentDomainURLs?.forEach { contentDomainURL ->
                domain[contentDomainURL] = configService
            }
        }

        // Read-later services go into the id map after the regular ones, replacing any with the
        // same id, but are not marked fromServer nor indexed by domain.
        configServices.readLaterServices?.forEach {
            business[it.id] = it
        }
        this.readLaterList = configServices.readLaterServices
        this.servicesByIdMap = business
        this.servicesByDomainMap = domain
    }
}
