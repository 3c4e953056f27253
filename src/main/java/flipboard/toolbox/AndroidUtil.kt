package flipboard.toolbox

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Build
import android.os.Trace
import android.util.DisplayMetrics
import android.util.Pair
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.io.File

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
     * The platform's HTTP user agent (first) and a device description (second).
     */
    @JvmStatic
    fun getUserAgentInfo(context: Context): Pair<String?, String> {
        val device = Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; " + context.packageName
        return Pair(System.getProperty("http.agent"), device)
    }

    /** The screen's width in pixels. */
    @JvmStatic
    fun width(): Int = displayMetrics.widthPixels

    /** The screen's height in pixels. */
    @JvmStatic
    fun height(): Int = displayMetrics.heightPixels

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int =
            Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics))

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = Math.round(px / context.resources.displayMetrics.density)

    /** How far a view must move to be fully off the screen: the screen's height. */
    @JvmStatic
    fun offscreenDistance(): Int = height()

    /** The height of a full-screen cover: the screen's height. */
    @JvmStatic
    fun getCoverHeight(): Int = height()

    /** How far a bottom sheet opens at first: two thirds of the screen. */
    @JvmStatic
    fun getPeekSheetTranslation(): Float = height() * 2f / 3f

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** A short sideways shake of [view], e.g. to point at a field that needs input. */
    @JvmStatic
    fun createShakeAnimator(view: View): Animator =
            ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f).setDuration(500)

    /** The web URLs in [text], at most [maxCount] of them (0: all). */
    @JvmStatic
    fun getUrlsFromText(text: String, maxCount: Int): List<String> {
        val urls = ArrayList<String>()
        val matcher = Patterns.WEB_URL.matcher(text)
        while (matcher.find() && (maxCount == 0 || urls.size < maxCount)) {
            urls.add(matcher.group())
        }
        return urls
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /**
     * Whether the app runs as part of a partner's app bundle (preinstalled with it); this build
     * ships on its own.
     */
    @JvmStatic
    fun isBundleActive(context: Context): Boolean = false

    /** The size of a file, or of everything in a directory, in bytes. */
    @JvmStatic
    fun sizeOf(file: File): Long = if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()

    /** The nearest parent of [view] that is a [type], or null. */
    @JvmStatic
    fun <T> findParent(view: View, type: Class<T>): T? {
        var parent = view.parent
        while (parent != null) {
            if (type.isInstance(parent)) return type.cast(parent)
            parent = parent.parent
        }
        return null
    }

    /** Whether some of [view] is on the screen. */
    @JvmStatic
    fun isVisible(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(Rect())

    /** A new file [name] in the cache directory [dir], or null when the directory can't be made. */
    @JvmStatic
    fun createCacheFile(context: Context, dir: String, name: String): File? {
        val directory = File(context.cacheDir, dir)
        return if (directory.isDirectory || directory.mkdirs()) File(directory, name) else null
    }
}
