/*
 * A callback with no argument that may throw an exception of type E.
 */
package com.briritra.tapkeywrapperlib;

public interface Action<E extends Exception> {
    void invoke() throws E;
}
