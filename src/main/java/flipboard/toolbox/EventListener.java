package flipboard.toolbox;

/**
 * Receives the events of an {@link EventSource}: the source, the event and an optional argument.
 */
public interface EventListener<T, E, A> {
    void onEvent(T source, E event, A arg);
}
