package com.zallevo.mobile.utils;

/**
 * A function with one argument that returns a value of type R and may throw an exception of type E.
 */
public interface Func1<T, R, E extends Exception> {
  R invoke(T t) throws E;
}
