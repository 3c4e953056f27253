package flipboard.service

/**
 * Returns the disableNetworkingWhenPaused setting of the current config.
 */
internal class DisableNetworkingWhenPaused : () -> Boolean {
    /**
     * The config is read on every call, so the latest config always applies.
     */
    override operator fun invoke(): Boolean = ServiceConfig.getConfig().disableNetworkingWhenPaused
}
