package net.dalsalix.mc.utils;

/**
 * A mutable box for one value, e.g. to pass values out of lambdas.
 */
public class Holder<T> {

    public T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
