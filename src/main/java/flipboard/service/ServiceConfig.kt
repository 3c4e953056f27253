package flipboard.service

import flipboard.json.JsonSerializationWrapper
import flipboard.model.ConfigSetting
import flipboard.usage.FlipboardUsageManager

/**
 * The server's app config (config.json), read from its saved copy and replaced when a fresh copy
 * arrives. Until one is there the defaults of [ConfigSetting] apply.
 */
object ServiceConfig {
    private var setting: ConfigSetting? = null

    @JvmStatic
    val instance: ConfigSetting
        get() = setting ?: load()

    @Synchronized
    private fun load(): ConfigSetting {
        setting?.let { return it }
        val file = FlipboardManager.instance.loadFile("config.json")
        val loaded = parse(file) ?: ConfigSetting()
        setting = loaded
        // usage batches cached while the usage host was unknown are sent once the server's copy names it
        file.observe().subscribe({ fresh -> parse(fresh)?.let { setting = it; FlipboardUsageManager.instance.networkBecameAvailable() } }, { })
        return loaded
    }

    private fun parse(file: ConfigFile): ConfigSetting? {
        val bytes = file.bytes ?: return null
        return JsonSerializationWrapper.fromJson(bytes, ConfigSetting::class.java)
    }

    @JvmStatic
    fun getConfig(): ConfigSetting = instance

    @JvmStatic
    fun current(): ConfigSetting = instance

    @JvmStatic
    fun get(): ConfigSetting = instance

    @JvmStatic
    fun getSettings(): ConfigSetting = instance
}
