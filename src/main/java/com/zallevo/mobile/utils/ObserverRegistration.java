package com.zallevo.mobile.utils;

/**
 * The registration of an observer. Closing it removes the observer.
 */
public interface ObserverRegistration {
  void close();
}
