package flipboard.toolbox

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.annotation.AttrRes
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.Spanned
import android.util.TypedValue
import rx.Observable
import rx.schedulers.Schedulers

fun <T> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())

/** The colour of a colour resource. */
fun Context.colorOf(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

/**
 * The colour [id] stands for: a theme attribute is resolved in this context's theme, a colour
 * resource is read as it is.
 */
fun Context.resolveColor(id: Int): Int {
    if (resources.getResourceTypeName(id) == "attr") {
        val value = TypedValue()
        theme.resolveAttribute(id, value, true)
        return if (value.resourceId != 0) colorOf(value.resourceId) else value.data
    }
    return colorOf(id)
}

@JvmName("resolveColorOf")
fun resolveColor(context: Context, id: Int): Int = context.resolveColor(id)

/** The boolean a theme attribute holds, or [defaultValue]. */
fun resolveBoolean(context: Context, @AttrRes attr: Int, defaultValue: Boolean): Boolean {
    val value = TypedValue()
    return if (context.theme.resolveAttribute(attr, value, true)) value.data != 0 else defaultValue
}

fun drawable(context: Context, @DrawableRes drawableRes: Int): Drawable? = ContextCompat.getDrawable(context, drawableRes)

fun clamp(value: Float, min: Float, max: Float): Float = Math.max(min, Math.min(max, value))

@Suppress("DEPRECATION")
fun String.fromHtml(): Spanned = Html.fromHtml(this)

fun containsIgnoreCase(text: String?, search: String, ignoreCase: Boolean): Boolean = text?.contains(search, ignoreCase) ?: false

fun Collection<*>?.isNotNullOrEmpty(): Boolean = this != null && !isEmpty()

/** The trimmed string, or null when nothing is left. */
fun String.trimToNull(): String? = trim().takeIf { it.isNotEmpty() }

/** The string extra [key], or null. */
fun Intent.observe(key: String): String? = getStringExtra(key)

/** The int extra [key], or [defaultValue]. */
fun Intent.observe(key: String, defaultValue: Int): Int = getIntExtra(key, defaultValue)
