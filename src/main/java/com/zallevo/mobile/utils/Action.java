package com.zallevo.mobile.utils;

/**
 * An action without arguments that may throw an exception of type E.
 */
public interface Action<E extends Exception> {
  void invoke() throws E;
}
