package com.zallevo.mobile.utils;

/**
 * An action with two arguments that may throw an exception of type E.
 */
public interface Action2<A, B, E extends Exception> {
  void invoke(A a, B b) throws E;
}
