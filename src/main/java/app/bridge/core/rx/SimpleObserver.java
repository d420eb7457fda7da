/*
 * A no-op RxJava Observer: every callback is empty, so a subclass overrides only the events it
 * needs, and any event it doesn't override, including an error, is simply dropped.
 */
package app.bridge.core.rx;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An observer that does nothing unless a subclass overrides what it needs.
 */
public class SimpleObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
