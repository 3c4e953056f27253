package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.support.v4.app.Fragment
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.jakewharton.rxbinding.view.RxView
import flipboard.activities.FlipboardActivity
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Helpers for views: the activity a view lives in, the keyboard, and tying a subscription to the
 * life of a view, an activity or a fragment.
 */
object ViewUtil {

    /**
     * The activity whose window holds the view, looked up through the context wrappers.
     */
    @JvmStatic
    fun getActivity(view: View): FlipboardActivity {
        var context: Context? = view.context
        while (context !is FlipboardActivity && context is ContextWrapper) {
            context = context.baseContext
        }
        return context as FlipboardActivity
    }

    /**
     * Mirrors the source until the view is detached from its window. The detach listener is set on
     * the main thread, whatever thread subscribes.
     */
    @JvmStatic
    fun <T> bindTo(observable: Observable<T>, view: View): Observable<T> {
        return observable.takeUntil(RxView.detaches(view).subscribeOn(AndroidSchedulers.mainThread()))
    }

    /**
     * Mirrors the source until the activity is destroyed.
     */
    @JvmStatic
    fun <T> bindTo(observable: Observable<T>, activity: FlipboardActivity): Observable<T> {
        return observable.compose(activity.lifecycleProvider.bindTransformer<T>())
    }

    @JvmStatic
    fun showKeyboard(activity: Activity, view: View, flags: Int) {
        view.requestFocus()
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, flags)
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Where the view is on the screen.
     */
    @JvmStatic
    fun screenRect(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
}

fun <T> Observable<T>.bindTo(view: View): Observable<T> = ViewUtil.bindTo(this, view)

fun <T> Observable<T>.bindTo(activity: FlipboardActivity): Observable<T> = ViewUtil.bindTo(this, activity)

/**
 * Mirrors the source while the fragment's activity lives.
 */
fun <T> Observable<T>.bindTo(fragment: Fragment): Observable<T> = ViewUtil.bindTo(this, fragment.activity as FlipboardActivity)
