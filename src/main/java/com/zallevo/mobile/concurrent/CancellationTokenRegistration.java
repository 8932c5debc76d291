package com.zallevo.mobile.concurrent;

/**
 * The registration of a cancellation callback. Closing it removes the callback.
 */
public interface CancellationTokenRegistration extends AutoCloseable {
  @Override
  void close();
}
