/*
 * A function of one argument that returns R and may throw E.
 */
package com.briritra.tapkeywrapperlib;

public interface Func<T, R, E extends Exception> {
    R invoke(T t) throws E;
}
