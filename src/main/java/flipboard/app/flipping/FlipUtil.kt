package flipboard.app.flipping

import flipboard.toolbox.events.BufferedSubject
import rx.Observable

/** Flips of the app's flip views, as they start and end, for views that react to them. */
object FlipUtil {
    enum class Message { FLIP_STARTED, FLIP_FINISHED }

    class FlipEventType(val message: Message)

    private val flips = BufferedSubject<FlipEventType>()

    @JvmStatic
    fun events(): Observable<FlipEventType> = flips.events()

    @JvmStatic
    fun post(message: Message) = flips.post(FlipEventType(message))
}
