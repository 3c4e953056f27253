package flipboard.gui

import android.content.Context
import flipboard.app.R
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Names the service an item or share belongs to, for attribution lines and share alerts.
 */
object ShareMessageBuilder {

    /** The message of a failed share: names the service when it has a name. */
    @JvmStatic
    fun build(context: Context, service: ConfigService): String =
            service.name?.takeIf { it.isNotBlank() }?.let { context.getString(R.string.share_error_service_format, it) }
                    ?: context.getString(R.string.share_error_generic)

    /** The display name of the service an item came from; null for none or an unknown service. */
    @JvmStatic
    fun build(context: Context, item: FeedItem?): CharSequence? {
        val serviceId = item?.service ?: return null
        return FlipboardManager.instance.getConfigService(serviceId)?.name
    }
}
