package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Publishes values to the observers registered through its observable.
 */
public class ObserverSubject<T> {

    private static final String TAG = ObserverSubject.class.getSimpleName();

    private final List<Action1<T, ? extends RuntimeException>> observers = new CopyOnWriteArrayList<>();

    private final Observable<T> observable = observer -> {
        observers.add(observer);
        return () -> observers.remove(observer);
    };

    public Observable<T> getObservable() {
        return observable;
    }

    /**
     * Invokes every observer with the value. An observer that throws is logged and does not keep
     * the others from being invoked.
     */
    public void invoke(T value) {
        for (Action1<T, ? extends RuntimeException> observer : observers) {
            try {
                observer.invoke(value);
            } catch (RuntimeException e) {
                Log.e(TAG, "Observer failed", e);
            }
        }
    }
}
