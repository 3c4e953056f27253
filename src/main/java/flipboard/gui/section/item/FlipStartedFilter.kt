/*
 * Rx predicate that lets through only flip events whose message is, by reference, FLIP_STARTED.
 */
package flipboard.gui.section.item

import flipboard.app.flipping.FlipUtil
import rx.functions.Func1

internal object FlipStartedFilter : Func1<FlipUtil.FlipEventType, Boolean> {
    override fun call(t: FlipUtil.FlipEventType): Boolean {
        return t.message === FlipUtil.Message.FLIP_STARTED
    }
}
