package flipboard.toolbox;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a list of {@link EventListener}s and calls each of them with this source, an event and an
 * argument.
 */
public class EventSource<T, E, A> {
    private final CopyOnWriteArrayList<EventListener<T, E, A>> observers = new CopyOnWriteArrayList<>();

    public void addObserver(EventListener<T, E, A> observer) {
        observers.addIfAbsent(observer);
    }

    public void removeObserver(EventListener<T, E, A> observer) {
        observers.remove(observer);
    }

    @SuppressWarnings("unchecked")
    public void notifyObservers(E event, A arg) {
        for (EventListener<T, E, A> observer : observers) {
            observer.onEvent((T) this, event, arg);
        }
    }
}
