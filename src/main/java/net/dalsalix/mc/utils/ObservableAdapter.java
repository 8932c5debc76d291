package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;
import com.zallevo.mobile.utils.Action1;

/**
 * Maps the values of another observable. A value that maps to a null holder is not passed on.
 */
public class ObservableAdapter<T, R> implements Observable<R> {

    private final Observable<T> inner;
    private final Func1<T, Holder<R>, ? extends RuntimeException> mapping;

    public ObservableAdapter(Observable<T> inner, Func1<T, Holder<R>, ? extends RuntimeException> mapping) {
        this.inner = inner;
        this.mapping = mapping;
    }

    @Override
    public ObserverRegistration addObserver(Action1<R, ? extends RuntimeException> observer) {
        return inner.addObserver(value -> {
            Holder<R> mapped = mapping.invoke(value);
            if (mapped != null)
                observer.invoke(mapped.value);
        });
    }
}
