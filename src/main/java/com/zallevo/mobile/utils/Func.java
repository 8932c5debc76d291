package com.zallevo.mobile.utils;

/**
 * A function without arguments that returns a value of type R and may throw an exception of type E.
 */
public interface Func<R, E extends Exception> {
  R invoke() throws E;
}
