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

    /**
     * The platform's HTTP user agent (first) and a device description (second).
     */
    @JvmStatic
    fun getUserAgentInfo(context: Context): Pair<String?, String> {
        val device = Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; " + context.packageName
        return Pair(System.getProperty("http.agent"), device)
    }
}
