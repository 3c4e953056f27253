package flipboard.toolbox.rx

import android.util.Log
import rx.Observable
import rx.functions.Func1

/**
 * Turns a list into a stream of its elements, logging a failure downstream instead of losing it
 * silently.
 */
class ErrorLogger<T> : Func1<List<T>, Observable<T>> {
    override fun call(list: List<T>): Observable<T> = Observable.from(list).doOnError { Log.w("ErrorLogger", it) }
}
