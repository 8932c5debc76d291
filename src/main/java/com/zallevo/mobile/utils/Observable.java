package com.zallevo.mobile.utils;

/**
 * A source of values of type T that observers can subscribe to.
 */
public interface Observable<T> {

  /**
   * Adds an observer, which is invoked with each value until the returned registration is closed.
   */
  ObserverRegistration addObserver(Action1<T, ? extends RuntimeException> observer);
}
