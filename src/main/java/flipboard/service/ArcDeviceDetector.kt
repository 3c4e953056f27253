package flipboard.service

internal class ArcDeviceDetector : () -> Boolean {
    override operator fun invoke() = hasArcDeviceManagement()

    private fun hasArcDeviceManagement(): Boolean {
        // This needs FlipboardManager.instance to be set before the first call.
        val packageManager = FlipboardManager.instance.appContext.packageManager
        return packageManager.hasSystemFeature("org.chromium.arc.device_management")
    }
}
