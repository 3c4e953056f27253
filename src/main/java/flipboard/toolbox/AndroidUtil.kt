package flipboard.toolbox

import android.content.Context
import android.os.Build
import android.os.Trace
import android.util.Pair

object AndroidUtil {

    /** Puts a named marker into the system trace. */
    @JvmStatic
    fun trace(label: String) {
        Trace.beginSection(label)
        Trace.endSection()
    }

    /** A distance (the screen's height) that moves a view fully off the screen. */
    @JvmStatic
    fun offscreenDistance(): Int = android.content.res.Resources.getSystem().displayMetrics.heightPixels

    /**
     * Whether the app came bundled with the system image (preinstalled, possibly updated since).
     */
    @JvmStatic
    fun isBundleActive(context: Context): Boolean {
        val flags = context.applicationInfo.flags
        return flags and (android.content.pm.ApplicationInfo.FLAG_SYSTEM or android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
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
