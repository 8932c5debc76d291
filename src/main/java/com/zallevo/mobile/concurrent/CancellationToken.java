package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;

/**
 * Signals that an operation was asked to stop.
 */
public interface CancellationToken {

  /**
   * Registers an action that runs when cancellation is requested, on the current scheduler.
   */
  CancellationTokenRegistration register(Action<? extends RuntimeException> onCancelRequested);

  /**
   * Registers an action that runs when cancellation is requested, on the current scheduler or,
   * if scheduleOnCurrentScheduler is false, synchronously in the cancelling call.
   */
  CancellationTokenRegistration register(Action<? extends RuntimeException> onCancelRequested, boolean scheduleOnCurrentScheduler);

  String getMessage();

  boolean isCancellationRequested();

  void throwIfCancellationRequested();
}
