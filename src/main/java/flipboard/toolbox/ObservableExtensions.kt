package flipboard.toolbox

import rx.Observable

fun <T> Observable<T>.subscribeOnIo(): Observable<T> = ObservableHelper.subscribeOnIo(this)

fun <T> Observable<T>.observeOnMain(): Observable<T> = ObservableHelper.observeOnMain(this)

/** Runs the subscription on a background (io) thread. */
fun <T> Observable<T>.background(): Observable<T> = ObservableHelper.subscribeOnIo(this)

/** Delivers the results on the main thread. */
fun <T> Observable<T>.mainThread(): Observable<T> = ObservableHelper.observeOnMain(this)

/** Subscribes on a background (io) thread and delivers on the main thread. */
fun <T> Observable<T>.applySchedulers(): Observable<T> = ObservableHelper.applySchedulers(this)

/** True for a collection with at least one element. */
fun <T> Collection<T>?.isNotNullOrEmpty(): Boolean = this != null && this.isNotEmpty()
