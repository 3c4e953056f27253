package flipboard.toolbox.events;

import rx.Subscriber;

/**
 * A subscriber that ignores every notification; subclasses override the ones they need.
 */
public class EmptySubscriber<T> extends Subscriber<T> {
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
