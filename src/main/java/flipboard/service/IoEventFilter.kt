/*
 * An RxJava predicate that passes only IoUpdateEvent instances; null and other events give false.
 */
package flipboard.service

import flipboard.io.IoEvent
import flipboard.io.IoUpdateEvent
import rx.functions.Func1

internal class IoEventFilter : Func1<IoEvent, Boolean> {
    override fun call(evt: IoEvent?): Boolean = evt is IoUpdateEvent
}
