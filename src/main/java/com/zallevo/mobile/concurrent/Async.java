package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.AsyncStackTrace;

/**
 * Entry points and combinators of asynchronous code. Promises created here continue on the
 * scheduler of the calling thread.
 */
public class Async {

  /**
   * Runs the blocking work of executeAsync.
   */
  private static final Executor backgroundExecutor = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "async-background");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * The async stack trace that is current on a thread, and whether new ones are captured.
   */
  public static class AsyncTaskState {

    private final AsyncStackTrace asyncStackTrace;
    private final boolean asyncStackTraceEnabled;

    AsyncTaskState(AsyncStackTrace asyncStackTrace, boolean asyncStackTraceEnabled) {
      this.asyncStackTrace = asyncStackTrace;
      this.asyncStackTraceEnabled = asyncStackTraceEnabled;
    }

    public AsyncStackTrace getAsyncStackTrace() {
      return asyncStackTrace;
    }
  }

  /**
   * The task state that an override replaced, to be restored.
   */
  public static class AsyncTaskStateBackup {

    private final AsyncTaskState state;

    AsyncTaskStateBackup(AsyncTaskState state) {
      this.state = state;
    }
  }

  private static final ThreadLocal<AsyncTaskState> currentTaskState = new ThreadLocal<AsyncTaskState>() {
    @Override
    protected AsyncTaskState initialValue() {
      return new AsyncTaskState(null, true);
    }
  };

  /**
   * Captures the caller's stack, skipping skipFrames frames above this call, linked to the
   * current async stack trace. While capturing is disabled, the current state is returned.
   */
  public static AsyncTaskState captureTaskState(int skipFrames) {
    AsyncTaskState current = currentTaskState.get();
    if (!current.asyncStackTraceEnabled)
      return current;
    StackTraceElement[] stack = new Throwable().getStackTrace();
    int skip = Math.min(stack.length, skipFrames + 1);
    return new AsyncTaskState(
        new AsyncStackTrace(Arrays.copyOfRange(stack, skip, stack.length), current.asyncStackTrace), true);
  }

  public static AsyncTaskStateBackup overrideTaskState(AsyncTaskState state) {
    AsyncTaskStateBackup backup = new AsyncTaskStateBackup(currentTaskState.get());
    currentTaskState.set(state);
    return backup;
  }

  public static void restoreTaskState(AsyncTaskStateBackup backup) {
    currentTaskState.set(backup.state);
  }

  /**
   * A failed result. An AsyncException is kept as it is; any other exception is wrapped together
   * with the current async stack trace.
   */
  public static <T> AsyncResult<T> AsyncResultFromException(Exception exception) {
    if (exception instanceof AsyncException)
      return new AsyncResult<>(null, (AsyncException) exception);
    return new AsyncResult<>(null, new AsyncException(exception, currentTaskState.get().asyncStackTrace));
  }

  public static <T> AsyncResult<T> AsyncResultFromResult(T result) {
    return new AsyncResult<>(result, null);
  }

  public static <T> Promise<T> PromiseFromResult(T result) {
    PromiseSource<T> source = new PromiseSource<>();
    source.setResult(result);
    return source.getPromise();
  }

  public static <T> Promise<T> PromiseFromException(Exception exception) {
    PromiseSource<T> source = new PromiseSource<>();
    source.setException(exception);
    return source.getPromise();
  }

  public static <T> Promise<T> PromiseFromAsyncResult(AsyncResult<? extends T> result) {
    PromiseSource<T> source = new PromiseSource<>();
    source.setAsyncResult(result);
    return source.getPromise();
  }

  /**
   * A completed promise to start a chain with.
   */
  public static Promise<Void> first() {
    return PromiseFromResult(null);
  }

  /**
   * Runs the function now and gives its value, or its exception, as a promise.
   */
  public static <T> Promise<T> first(Func<T, ? extends Exception> func) {
    try {
      return PromiseFromResult(func.invoke());
    } catch (Exception e) {
      return PromiseFromException(e);
    }
  }

  /**
   * Runs the action now and gives its completion, or its exception, as a promise.
   */
  public static Promise<Void> first(Action<? extends Exception> action) {
    return first(() -> {
      action.invoke();
      return null;
    });
  }

  /**
   * Runs the asynchronous function now; an exception it throws becomes the promise's failure.
   */
  public static <T> Promise<T> firstAsync(Func<? extends Promise<T>, ? extends Exception> func) {
    try {
      return func.invoke();
    } catch (Exception e) {
      return PromiseFromException(e);
    }
  }

  /**
   * A completed promise whose continuations capture async stack traces only if enabled is true,
   * e.g. to keep long loops cheap.
   */
  public static Promise<Void> firstWithAsyncStackTraceEnabled(boolean enabled) {
    AsyncTaskState current = currentTaskState.get();
    AsyncTaskStateBackup backup = overrideTaskState(new AsyncTaskState(current.asyncStackTrace, enabled));
    try {
      return first();
    } finally {
      restoreTaskState(backup);
    }
  }

  /**
   * Runs the body again and again until it gives LoopResult.Break or fails.
   */
  public static Promise<Void> loopAsync(Func<? extends Promise<LoopResult>, ? extends Exception> body) {
    return firstAsync(body).continueAsyncOnUi(
        loopResult -> loopResult == LoopResult.Break ? first() : loopAsync(body));
  }

  /**
   * A promise that completes after the delay, measured on the current scheduler.
   */
  public static Promise<Void> delayAsync(long delayMillis) {
    return delayAsync(delayMillis, CancellationTokens.None);
  }

  /**
   * A promise that completes after the delay, or fails with a CancellationException when the
   * token is cancelled first.
   */
  public static Promise<Void> delayAsync(long delayMillis, CancellationToken cancellationToken) {
    PromiseSource<Void> source = new PromiseSource<>();
    CancellationTokenRegistration registration = cancellationToken.register(
        () -> source.trySetException(new CancellationException(cancellationToken.getMessage())));
    AsyncSchedulers.current().postDelayed(() -> source.trySetResult(null), delayMillis);
    return source.getPromise().finallyOnUi(registration::close);
  }

  /**
   * Waits for all promises and gives their values in order; fails with the first failure in order.
   */
  @SafeVarargs
  public static <T> Promise<List<T>> whenAll(Promise<? extends T>... promises) {
    Promise<List<T>> res = PromiseFromResult(new ArrayList<>());
    // The promises already run; the chain only collects their results in order.
    for (Promise<? extends T> promise : promises) {
      res = res.continueAsyncOnUi(list -> promise.continueOnUi(value -> {
        list.add(value);
        return list;
      }));
    }
    return res;
  }

  /**
   * Runs the function on a background thread; its result continues on the current scheduler.
   */
  public static <T> Promise<T> executeAsync(Func<T, ? extends Exception> func) {
    PromiseSource<T> source = new PromiseSource<>();
    backgroundExecutor.execute(() -> {
      try {
        source.setResult(func.invoke());
      } catch (Exception e) {
        source.setException(e);
      }
    });
    return source.getPromise();
  }

  /**
   * Runs the asynchronous function on the target scheduler; its result continues on the return
   * scheduler.
   */
  public static <T> Promise<T> switchToScheduler(
      AsyncScheduler targetScheduler,
      AsyncScheduler returnScheduler,
      Func<? extends Promise<T>, ? extends Exception> func) {

    PromiseSource<T> source = new PromiseSource<>(returnScheduler);
    if (!targetScheduler.post(() -> firstAsync(func).register(source::setAsyncResult)))
      source.setException(new java.util.concurrent.RejectedExecutionException());
    return source.getPromise();
  }
}
