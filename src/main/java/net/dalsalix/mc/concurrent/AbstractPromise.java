/*
 * Every operator is built on the private then. It registers a callback on this promise, runs a
 * step on the settled result, and makes a new promise follow whatever promise the step returns.
 * Subclasses supply register and getResult. The continue operators hand the step the value, the
 * catch operators hand it the exception, and the finally operators run regardless and then replay
 * the original result.
 */
package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncCallback;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

import net.dalsalix.mc.utils.Log;

/**
 * Implements the operators of Promise on top of register.
 */
public abstract class AbstractPromise<T> implements Promise<T> {

    /**
     * The log tag used by conclude.
     */
    private static final String TAG = AbstractPromise.class.getSimpleName();

    public abstract AsyncResult<? extends T> getResult();

    @Override
    public abstract void register(AsyncCallback<? super T> callback);

    /**
     * Runs the step for each result and settles the returned promise with what the step gives.
     */
    private <R> Promise<R> then(Func1<AsyncResult<? extends T>, ? extends Promise<R>, ? extends Exception> step) {
        PromiseSource<R> source = new PromiseSource<>();
        register(result -> {
            Promise<R> next;
            try {
                // Anything the step throws, including from result.get(), fails the returned
                // promise instead of escaping the callback. For example, a func that throws in
                // continueOnUi yields a failed promise.
                next = step.invoke(result);
            } catch (Exception e) {
                source.setException(e);
                return;
            }
            // A step must return a promise; returning null would leave the result nowhere to come
            // from, so it fails the chain with NullPointerException.
            if (next == null) {
                source.setException(new NullPointerException("A continuation returned no promise."));
                return;
            }
            // The chained promise's value or exception is copied into source as is.
            next.register(source::setAsyncResult);
        });
        return source.getPromise();
    }

    @Override
    public <R> Promise<R> continueOnUi(Func1<? super T, ? extends R, ? extends Exception> func) {
        // The synchronous result of func is wrapped in an already settled promise, so then can
        // treat both continue forms the same way.
        return then(result -> Async.PromiseFromResult(func.invoke(result.get())));
    }

    @Override
    public <R> Promise<R> continueAsyncOnUi(Func1<? super T, ? extends Promise<R>, ? extends Exception> func) {
        return then(result -> func.invoke(result.get()));
    }

    @Override
    public <R> Promise<R> continueAsyncOnUiWithAsyncResult(Func1<AsyncResult<? extends T>, ? extends Promise<R>, ? extends Exception> func) {
        return then(func::invoke);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R extends T> Promise<R> catchOnUi(Func1<? super AsyncException, ? extends R, ? extends Exception> func) {
        // A successful value passes through unchanged. The cast is unchecked because R is only
        // known to extend T.
        return then(result -> result.getException() == null
                ? Async.PromiseFromResult((R) result.get())
                : Async.PromiseFromResult(func.invoke(result.getException())));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R extends T> Promise<R> catchAsyncOnUi(Func1<? super AsyncException, ? extends Promise<R>, ? extends Exception> func) {
        // On failure, the returned promise follows whatever promise func gives, whether it
        // succeeds or fails.
        return then(result -> result.getException() == null
                ? Async.PromiseFromResult((R) result.get())
                : func.invoke(result.getException()));
    }

    @Override
    public Promise<T> finallyOnUi(Action<? extends Exception> action) {
        return then(result -> {
            // The action runs on both success and failure. If it throws, that exception replaces
            // the original result.
            action.invoke();
            return Async.PromiseFromAsyncResult(result);
        });
    }

    @Override
    public Promise<T> finallyAsyncOnUi(Func<? extends Promise<?>, ? extends Exception> func) {
        // The original result is replayed only after the promise from func settles.
        return then(result -> func.invoke().continueAsyncOnUi(ignore -> Async.PromiseFromAsyncResult(result)));
    }

    @Override
    public Promise<Void> asVoid() {
        // Maps any value to null.
        return continueOnUi(ignore -> null);
    }

    @Override
    public <R> Promise<R> asConst(R value) {
        return continueOnUi(ignore -> value);
    }

    @Override
    public void conclude() {
        // conclude is terminal: it returns nothing, ignores a successful value and only logs a
        // failure.
        register(result -> {
            if (result.getException() != null)
                Log.e(TAG, "Unhandled exception in async operation", result.getException());
        });
    }
}
