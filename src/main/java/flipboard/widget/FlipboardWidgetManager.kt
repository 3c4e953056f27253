package flipboard.widget

import android.content.Context

/**
 * Keeper of the app's home-screen widgets, made once at start. This build declares no widget
 * provider, so there is nothing to update.
 */
class FlipboardWidgetManager(context: Context) {
    val appContext: Context = context.applicationContext ?: context

    init {
        instance = this
    }

    companion object {
        @JvmStatic
        var instance: FlipboardWidgetManager? = null
            private set
    }
}
