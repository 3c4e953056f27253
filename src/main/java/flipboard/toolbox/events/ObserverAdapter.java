package flipboard.toolbox.events;

import rx.Observer;

/**
 * An rx {@link Observer} that ignores every notification; subclasses override the ones they need.
 */
public class ObserverAdapter<T> implements Observer<T> {
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
    }
}
