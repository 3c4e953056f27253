package flipboard.service

import android.os.AsyncTask
import flipboard.toolbox.ObservableHelper
import rx.Observable
import rx.Subscription

/**
 * Subscribes to an empty observable from a background thread.
 */
class EmptyComputationTask : AsyncTask<Any, Void, Subscription>() {
    /**
     * The empty observable completes at once; the subscription is returned as the task's result.
     */
    override fun doInBackground(vararg objects: Any): Subscription {
        val emptyObservable = Observable.empty<Any>()
        return ObservableHelper.subscribeOnComputation(emptyObservable).subscribe()
    }
}
