package com.zallevo.mobile.concurrent;

/**
 * The outcome of an asynchronous operation: a value, or the exception it failed with.
 */
public class AsyncResult<T> {

  private final T value;
  private final AsyncException exception;

  AsyncResult(T value, AsyncException exception) {
    this.value = value;
    this.exception = exception;
  }

  /**
   * Returns the value, or throws the exception the operation failed with.
   */
  public T get() throws AsyncException {
    if (exception != null)
      throw exception;
    return value;
  }

  /**
   * The exception the operation failed with, or null if it succeeded.
   */
  public AsyncException getException() {
    return exception;
  }
}
