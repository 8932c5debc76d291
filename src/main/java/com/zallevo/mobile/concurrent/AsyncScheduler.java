package com.zallevo.mobile.concurrent;

/**
 * Runs tasks one after another, e.g. on the thread of an Android Looper.
 */
public interface AsyncScheduler {

  /**
   * Schedules the task. Returns false if the scheduler refused it.
   */
  boolean post(Runnable runnable);

  /**
   * Schedules the task to run after the given delay. Returns false if the scheduler refused it.
   */
  boolean postDelayed(Runnable runnable, long delayMillis);
}
