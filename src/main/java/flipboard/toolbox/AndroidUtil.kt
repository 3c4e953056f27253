package flipboard.toolbox

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Trace
import android.util.DisplayMetrics
import android.util.Pair
import android.view.inputmethod.InputMethodManager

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

    /** A translation that takes a view fully off the screen: the screen's height. */
    @JvmStatic
    fun offscreenDistance(): Int = displayMetrics.heightPixels

    /** Converts density-independent pixels to whole pixels. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = Math.round(dp * context.resources.displayMetrics.density)

    /** Hides the soft keyboard of the activity's focused window. */
    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val focus = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(focus.windowToken, 0)
    }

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
