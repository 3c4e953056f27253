/*
 * Wraps a serialized PublishSubject so several threads may emit. Each events() call returns a new
 * backpressure-buffered view, and subscribers see only values emitted after subscribing.
 */
package flipboard.toolbox.events

import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

/**
 * A serialized subject whose event stream buffers on backpressure.
 */
class BufferedSubject<T> {
    private val subject: SerializedSubject<T, T> = PublishSubject.create<T>().toSerialized()

    fun emit(value: T) {
        subject.onNext(value)
    }

    fun post(value: T) = emit(value)

    val events: Observable<T> get() = events()

    fun events(): Observable<T> {
        return subject.onBackpressureBuffer()
    }
}
