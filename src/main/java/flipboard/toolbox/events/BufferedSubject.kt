package flipboard.toolbox.events

import f.f_2
import f.i.b_2
import f.i.d_2

/**
 * A serialized subject whose event stream buffers on backpressure.
 */
class BufferedSubject<T> {
    private val subject: d_2<T, T> = b_2.q<T>().r()

    fun emit(value: T) {
        subject.a(value)
    }

    fun events(): f_2<T> {
        return subject.i()
    }
}
