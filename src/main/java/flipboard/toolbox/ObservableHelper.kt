package flipboard.toolbox

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import java.util.Locale
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Scheduling shortcuts for rx streams, and small helpers for preferences, collections and views.
 */
object ObservableHelper {

    @JvmStatic
    fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T> subscribeOnBackground(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T> subscribeOnComputation(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.computation())

    @JvmStatic
    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T> observeOnMainThread(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    @JvmStatic
    fun <T> onMainThread(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    /** Work on the io threads, results on the main thread. */
    @JvmStatic
    fun <T> applySchedulers(observable: Observable<T>): Observable<T> = observeOnMain(subscribeOnIo(observable))

    /** A call whose work runs on the io threads and whose results arrive on the main thread. */
    @JvmStatic
    fun <T> wrap(observable: Observable<T>): Observable<T> = applySchedulers(observable)

    /** A server call: made on the io threads, answered on the main thread. */
    @JvmStatic
    fun <T> apiCall(observable: Observable<T>): Observable<T> = applySchedulers(observable)

    @JvmStatic
    fun <T> create(mode: Emitter.BackpressureMode, emit: (Emitter<T>) -> Unit): Observable<T> =
            Observable.create({ emitter: Emitter<T> -> emit(emitter) }, mode)

    @JvmStatic
    fun hasElements(collection: Collection<*>?): Boolean = collection != null && !collection.isEmpty()

    @JvmStatic
    fun isNotEmpty(map: Map<*, *>?): Boolean = map != null && !map.isEmpty()

    /** The string stored under [key], or null when there is none. */
    @JvmStatic
    fun getStringOrNull(prefs: SharedPreferences, key: String): String? = prefs.getString(key, null)

    @JvmStatic
    fun getString(prefs: SharedPreferences, key: String): String? = getStringOrNull(prefs, key)

    @JvmStatic
    fun readString(prefs: SharedPreferences, key: String): String? = getStringOrNull(prefs, key)

    @JvmStatic
    fun nullIfBlank(s: String?): String? = if (s.isNullOrBlank()) null else s

    @JvmStatic
    fun <T> observe(observable: Observable<T>): Observable<T> = applySchedulers(observable)

    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    @JvmStatic
    fun setText(view: TextView, text: CharSequence?) {
        view.text = text
    }

    /** Shows [text] in [view], or hides the view when the text is empty. */
    @JvmStatic
    fun setTextOrHide(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    @JvmStatic
    fun nullIfEmpty(s: String?): String? = if (s.isNullOrEmpty()) null else s

    @JvmStatic
    fun <T> nullIfEmpty(list: List<T>?): List<T>? = if (list.isNullOrEmpty()) null else list

    /** The text of [text] as a String, or null. */
    @JvmStatic
    fun toText(text: CharSequence?): String? = text?.toString()

    /** The string resource [stringRes], or null for 0 (no resource). */
    @JvmStatic
    fun getOptionalString(context: Context, stringRes: Int): String? = if (stringRes == 0) null else context.getString(stringRes)

    @JvmStatic
    fun getColorDrawable(context: Context, colorRes: Int): ColorDrawable = ColorDrawable(getColor(context, colorRes))

    /** The colour a theme attribute of [context] holds. */
    @JvmStatic
    fun getThemeColor(context: Context, attr: Int): Int = context.resolveColor(attr)

    /** The first of the user's locales. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun primaryLocale(configuration: Configuration): Locale =
            if (Build.VERSION.SDK_INT >= 24) configuration.locales.get(0) else configuration.locale

    /** Where [value] lies between [from] and [to], as 0..1. */
    @JvmStatic
    fun mapToRange(value: Float, from: Float, to: Float): Float = if (to == from) 0f else (value - from) / (to - from)

    @JvmStatic
    fun <T> toObservable(value: T): Observable<T> = Observable.just(value)

    /** Shows [text] in [view], hiding the view when there is none. */
    @JvmStatic
    fun applyText(view: TextView, text: CharSequence?) = setTextOrHide(view, text)

    /** The colour of a colour resource or of a theme attribute. */
    @JvmStatic
    fun resolveColor(context: Context, id: Int): Int = context.resolveColor(id)

    @JvmStatic
    fun resolveAttr(context: Context, attr: Int): Int = context.resolveColor(attr)
}
