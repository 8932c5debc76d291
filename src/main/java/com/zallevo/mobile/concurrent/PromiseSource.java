package com.zallevo.mobile.concurrent;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.concurrent.AbstractPromise;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.AsyncStackTrace;

/**
 * Producer side of a Promise. Exactly one result can be set: the set methods throw
 * IllegalStateException on a second attempt, while the try methods return false.
 */
public class PromiseSource<T> {

  private final PromiseSourcePromise<T> promise;

  /**
   * Initializes an instance of the PromiseSource&lt;T&gt; class.
   *
   * This constructor will use the current synchronization context for executing callbacks on registered promises.
   */
  public PromiseSource() {
    // If there is no current scheduler, the promise constructor throws.
    this(AsyncSchedulers.current());
  }

  /**
   * Initializes an instance of the PromiseSource&lt;T&gt; class,
   * allowing to specify the scheduler with which callbacks on promises will be invoked.
   */
  public PromiseSource(AsyncScheduler asyncScheduler) {
    this.promise = new PromiseSourcePromise<>(asyncScheduler);
  }

  /**
   * Sets the promise to the asynchronous result result and marks the promise as complete.
   *
   * This operation transitions the promise property to a terminal state and executes callbacks on the promise.
   *
   * @param asyncResult The asynchronous result that was produced asynchronously or by a dependency.
   */
  public void setAsyncResult(AsyncResult<? extends T> asyncResult) {
    setAsyncResult(asyncResult, true);
  }

  /**
   * Sets the promise to an error state with the specified error result.
   *
   * This operation transitions the promise property to a terminal state and executes callbacks on the promise.
   *
   * @param error The error condition that caused the asynchronous promise to fail.
   */
  public void setException(Exception error) {
    setException(error, true);
  }

  /**
   * Sets the promise to the result result and marks the promise as complete.
   *
   * This operation transitions the promise property to a terminal state and executes callbacks on the promise.
   *
   * @param result The value to which the promise is bound.
   */
  public void setResult(T result) {
    setResult(result, true);
  }

  private boolean setAsyncResult(AsyncResult<? extends T> asyncResult, boolean throwExceptionIfCompleted) {

    if (!promise.trySetAsyncResult(asyncResult)) {

      if (throwExceptionIfCompleted)
        throw new IllegalStateException();

      return false;
    }

    return true;
  }

  private boolean setException(Exception error, boolean throwExceptionIfCompleted) {

    // Also take the sync stack trace of the caller of this method into account.
    AsyncResult<T> asyncError;

    // The task state captured when this source was created is installed temporarily, so the
    // error's async trace points at the creator. It is restored in finally even if wrapping
    // throws.
    Async.AsyncTaskStateBackup asyncTaskStateBackup =
        Async.overrideTaskState(this.promise.asyncTaskStateToContinue);

    try {
      asyncError = Async.AsyncResultFromException(error);
    } finally {
      Async.restoreTaskState(asyncTaskStateBackup);
    }

    return setAsyncResult(asyncError, throwExceptionIfCompleted);
  }

  private boolean setResult(T result, boolean throwExceptionIfCompleted) {
    // A null value is allowed. It is still wrapped in a non-null AsyncResult, so the promise
    // counts as completed.
    AsyncResult<T> asyncResult = Async.AsyncResultFromResult(result);
    return setAsyncResult(asyncResult, throwExceptionIfCompleted);
  }

  /**
   * Gets the AsyncStackTrace stack trace that represents the location where the promise was created
   * (i.e. control transfered from a sync caller to the async method, which created this promise).
   *
   * This stack trace is useful to identify the caller that created the promise,
   * but also by the implementation of the promise itself in order to build the
   * complete asynchronous stack trace (see the AsyncStackUtils.getStackDiff method).
   *
   * @return AsyncStackTrace that represents the stack trace of the caller.
   */
  public AsyncStackTrace getCallerStackTrace() {
    return this.promise.asyncTaskStateToContinue.getAsyncStackTrace();
  }

  /**
   * Gets the Promise that is configured through this source.
   *
   * @return
   * The Promise that represents the result associated with this source.
   */
  public Promise<T> getPromise() {
    return this.promise;
  }

  /**
   * Gets the asynchronous result that was set using one of the setAsyncResult,
   * setResult or setException methods.
   */
  public AsyncResult<? extends T> getResult() {
    return this.promise.result;
  }

  /**
   * Gets a value indicating whether the promise has been completed,
   * i.e. a result has been set via any of the methods
   * setAsyncResult, setResult or setException.
   */
  public boolean isCompleted() {
    // Completion means the result field is non-null, which is why trySetAsyncResult rejects a null
    // AsyncResult.
    return this.promise.result != null;
  }

  /**
   * Attempts to transition the associated promise into a completed state by setting it to the specified asynchronous result.
   *
   * @param asyncResult
   * The asynchronous result that was produced asynchronously or by a dependency.
   *
   * @return
   * True if the AsyncResult for this Promise was set successfully;
   * otherwise, false. This method does not throw an exception if
   * setting the result fails because the Promise has already been
   * completed.
   */
  public boolean trySetAsyncResult(AsyncResult<? extends T> asyncResult) {

    return this.promise.trySetAsyncResult(asyncResult);
  }

  /**
   * Attempts to transition the associated promise into a faulted state by setting it to the specified exception.
   *
   * @param error
   * The error condition that caused the asynchronous promise to fail.
   *
   * @return
   * True if the AsyncResult for this PromiseSource was set successfully;
   * otherwise, false. This method does not throw an exception if
   * setting the result fails because the Promise has already been completed.
   */
  public boolean trySetException(Exception error) {
    return setException(error, false);
  }

  /**
   * Attempts to transition the associated promise into a completed state by setting its result to the specified value.
   *
   * @param result
   * The value to which the promise is set.
   *
   * @return
   * True if the promise result for this Promise was set successfully;
   * otherwise, false. This method does not throw an exception if
   * setting the result fails because the Promise has already been completed.
   */
  public boolean trySetResult(T result) {
    return setResult(result, false);
  }

  /**
   * The implementation of Promise&lt;T&gt; that is used as the the Promise&lt;T&gt;
   * property of the PromiseSource&lt;T&gt;
   */
  private static class PromiseSourcePromise<T> extends AbstractPromise<T> {

    private final Object syncObj = new Object();


    private final AsyncScheduler scheduler;


    public PromiseSourcePromise(AsyncScheduler scheduler) {
      if (scheduler == null) {
        throw new RuntimeException("No scheduler provided. Are you calling from the right thread?");
      }
      this.scheduler = scheduler;
    }


    /**
     * The first registered callback.
     * Used for the scenario where exactly one callback is registered, i.e. the most common scenario.
     * Help make this scenario performant.
     */
    private AsyncCallback<? super T> firstCallback = null;


    private List<AsyncCallback<? super T>> moreCallbacks;


    /**
     * Callbacks registered before completion are stored. Callbacks registered afterwards are
     * posted at once. In both cases they go through the scheduler and are never run inline.
     */
    private void registerContinuation(AsyncCallback<? super T> callback) {

      boolean synchronouslyExecuteCallback = false;

      synchronized (syncObj) {

        // The check and the store share the lock with trySetAsyncResult's write. A callback is
        // therefore either stored before the result is set, and scheduled by that call, or it sees
        // the result.
        if (this.result != null) {
          synchronouslyExecuteCallback = true;
        } else if (this.firstCallback == null) {
          this.firstCallback = callback;
        } else {
          if (this.moreCallbacks == null)
            this.moreCallbacks = new ArrayList<>();

          this.moreCallbacks.add(callback);
        }
      }

      // Execute callback outside sync context.
      if (synchronouslyExecuteCallback)
        scheduleCallback(callback);
    }


    private void scheduleCallback(final AsyncCallback<? super T> callback) {
      // The creation task state is restored around the callback, so async traces link back to
      // where the promise was created.
      this.scheduler.post(() -> {
        Async.AsyncTaskStateBackup bak =
            Async.overrideTaskState(asyncTaskStateToContinue);
        try {
          callback.onResult(result);
        } finally {
          Async.restoreTaskState(bak);
        }
      });
    }


    /**
     * Sets the asynchronous result represented by this instance.
     *
     * @param result The result of the computation.
     *
     * @return {@code true}, if the result could be set such that execution of operations
     * can continue. Returns {@code false}, if the result was already set.
     */
    private boolean trySetAsyncResult(AsyncResult<? extends T> result) {

      if (result == null)
        throw new IllegalArgumentException();

      // Avoid deadlocks in case a synchronous continuation on the task result is executed in this call.
      synchronized (syncObj) {
        // The first writer wins; later calls return false without touching callbacks.
        if (this.result != null)
          return false;
        this.result = result;
      }

      // Schedule the callbacks to be run on the scheduler of this promise.
      if (this.firstCallback != null) {
        scheduleCallback(this.firstCallback);
        this.firstCallback = null; // Avoid memory leaks due to reference cycles.
      }

      if (this.moreCallbacks != null) {

        for (AsyncCallback<? super T> callback : this.moreCallbacks) {
          scheduleCallback(callback);
        }

        this.moreCallbacks = null; // Avoid memory leaks.
      }

      return true;
    }


    /**
     * Captured once, when the PromiseSource constructs this promise. Both setException and every
     * callback reuse this state.
     */
    private final Async.AsyncTaskState asyncTaskStateToContinue = Async.captureTaskState(1);


    private AsyncResult<? extends T> result = null;


    @Override
    public AsyncResult<? extends T> getResult() {
      return result;
    }


    @Override
    public void register(AsyncCallback<? super T> callback) {
      // Any number of callbacks may be registered, and each receives the same result.
      registerContinuation(callback);
    }
  }
}
