package flipboard.toolbox

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Trace
import android.util.DisplayMetrics
import android.util.Pair

object AndroidUtil {

    /** The screen's metrics. */
    @JvmStatic
    val displayMetrics: DisplayMetrics get() = Resources.getSystem().displayMetrics

    /** Puts a named marker into the system trace. */
    @JvmStatic
    fun trace(label: String) {
        Trace.beginSection(label)
        Trace.endSection()
    }

    /**
     * The platform's HTTP user agent (first) and a device description (second).
     */
    @JvmStatic
    fun getUserAgentInfo(context: Context): Pair<String?, String> {
        val device = Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; " + context.packageName
        return Pair(System.getProperty("http.agent"), device)
    }
}
