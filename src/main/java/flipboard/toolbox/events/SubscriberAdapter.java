package flipboard.toolbox.events;

/**
 * An {@link EmptySubscriber} whose subclasses override only the notifications they handle.
 */
public class SubscriberAdapter<T> extends EmptySubscriber<T> {
}
