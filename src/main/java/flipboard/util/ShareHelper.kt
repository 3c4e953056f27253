package flipboard.util

import android.os.Handler
import android.os.Looper

/**
 * What the share callbacks share: their log and the main-thread handler that shows their result.
 */
object ShareHelper {
    @JvmStatic
    val logger: Logger = Logger.getLogger("share")

    @JvmStatic
    val handler: Handler = Handler(Looper.getMainLooper())
}
