package net.dalsalix.mc.utils;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Publishes values to the observers registered through its observable and reports, as a promise,
 * when all of them have run.
 */
public class AsyncObserverSubject<T> {

    private final List<Action1<T, ? extends Exception>> observers = new CopyOnWriteArrayList<>();

    private final AsyncObservable<T> observable = observer -> {
        observers.add(observer);
        return () -> observers.remove(observer);
    };

    public AsyncObservable<T> getObservable() {
        return observable;
    }

    /**
     * Invokes every observer with the value. Every observer runs even if one throws; the promise
     * then fails with the first exception.
     */
    public Promise<Void> invoke(T value) {
        return Async.first(() -> {
            Exception first = null;
            for (Action1<T, ? extends Exception> observer : observers) {
                try {
                    observer.invoke(value);
                } catch (Exception e) {
                    if (first == null) first = e;
                }
            }
            if (first != null) throw first;
            return null;
        });
    }
}
