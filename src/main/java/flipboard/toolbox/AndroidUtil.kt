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

    /** Whether the device has a network connection. */
    @JvmStatic
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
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
