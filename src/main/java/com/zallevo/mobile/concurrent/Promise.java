package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

/**
 * The result of an asynchronous operation, to be continued with further steps. Each step runs on
 * the scheduler of the promise it continues, and gives a new promise for its own result. A failed
 * step passes its exception, wrapped in an AsyncException, to the next catch step.
 */
public interface Promise<T> {

  /**
   * Continues with a function of the value; a failure skips it.
   */
  <R> Promise<R> continueOnUi(Func1<? super T, ? extends R, ? extends Exception> func);

  /**
   * Continues with an asynchronous function of the value; a failure skips it.
   */
  <R> Promise<R> continueAsyncOnUi(Func1<? super T, ? extends Promise<R>, ? extends Exception> func);

  /**
   * Continues with an asynchronous function of the result, whether it is a value or a failure.
   */
  <R> Promise<R> continueAsyncOnUiWithAsyncResult(Func1<AsyncResult<? extends T>, ? extends Promise<R>, ? extends Exception> func);

  /**
   * Handles a failure with a function that gives a replacement value; a value passes through.
   */
  <R extends T> Promise<R> catchOnUi(Func1<? super AsyncException, ? extends R, ? extends Exception> func);

  /**
   * Handles a failure with an asynchronous function that gives a replacement value; a value
   * passes through.
   */
  <R extends T> Promise<R> catchAsyncOnUi(Func1<? super AsyncException, ? extends Promise<R>, ? extends Exception> func);

  /**
   * Runs the action after a value or a failure, then passes the result on; if the action throws,
   * that exception is passed on instead.
   */
  Promise<T> finallyOnUi(Action<? extends Exception> action);

  /**
   * Runs the asynchronous function after a value or a failure and waits for it, then passes the
   * result on; if the function fails, that failure is passed on instead.
   */
  Promise<T> finallyAsyncOnUi(Func<? extends Promise<?>, ? extends Exception> func);

  /**
   * Continues with null as the value.
   */
  Promise<Void> asVoid();

  /**
   * Continues with the given value.
   */
  <R> Promise<R> asConst(R value);

  /**
   * Ends the chain: a failure that nobody handled is logged.
   */
  void conclude();

  /**
   * Registers a callback for the result. It runs on the promise's scheduler.
   */
  void register(AsyncCallback<? super T> callback);
}
