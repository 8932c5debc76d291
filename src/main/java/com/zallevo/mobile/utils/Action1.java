package com.zallevo.mobile.utils;

/**
 * An action with one argument that may throw an exception of type E.
 */
public interface Action1<T, E extends Exception> {
  void invoke(T t) throws E;
}
