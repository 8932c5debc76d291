package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.ObserverRegistration;

/**
 * A source of values whose observers may throw checked exceptions; see AsyncObserverSubject.
 */
public interface AsyncObservable<T> {

    ObserverRegistration addObserver(Action1<T, ? extends Exception> observer);
}
