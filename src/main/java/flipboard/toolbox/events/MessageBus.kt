package flipboard.toolbox.events

import rx.functions.Func1
import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

/**
 * A very simple message bus backed by Rx event streams. It can emit arbitrary [messages][Message]
 * of arbitrary [message types][M].
 *
 * You can limit the events you get by message type, or get the entire stream of messages to
 * further filter by contents.
 *
 * [MessageBus.Message] is an abstract type so you must subclass it to pass along your own data.
 */
class MessageBus<T : MessageBus.Message<M>, M : Enum<*>> {
    private val subject: SerializedSubject<T, T> = PublishSubject.create<T>().toSerialized()

    val events: Observable<T>
        get() = subject.onBackpressureBuffer()

    fun post(message: T) {
        subject.onNext(message)
    }

    fun eventsFor(vararg messages: M): Observable<T> {
        return events.filter(MessageFilter<T, M>(messages))
    }

    private class MessageFilter<T : Message<M>, M : Enum<*>>(private val messages: Array<out M>) : Func1<Any?, Boolean> {
        /**
         * The cast holds because values reach this stream only through post, which accepts only T.
         */
        @Suppress("UNCHECKED_CAST")
        override fun call(message: Any?) = matches(message as T)

        /**
         * Only the enum value is compared; if eventsFor gets no types, nothing matches.
         */
        fun matches(message: T) = messages.contains(message.message)
    }

    abstract class Message<out M : Enum<*>>(val message: M)
}
