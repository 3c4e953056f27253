/*
 * Gives Kotlin and Java callers the shared ServiceConfig instance.
 */
package flipboard.service

import flipboard.model.ConfigSetting

object ConfigHelper {
    @JvmStatic
    fun getConfig(): ConfigSetting {
        return ServiceConfig.instance
    }
}
