package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func1;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dalsalix.mc.utils.Holder;

/**
 * Exposes the result of an asynchronous operation as a {@link Future}.
 */
public class AsyncFuture {

    /**
     * Runs the promise produced by the given factory on the given scheduler and
     * returns a {@link Future} that completes with its result.
     */
    public static <T> Future<T> runAsFuture(
            AsyncScheduler asyncScheduler,
            Func1<CancellationToken, Promise<T>, RuntimeException> promiseFactory) {

        // Initially, the sync object is not signalled.
        CountDownLatch syncObject = new CountDownLatch(1);

        // Set exactly once by the completion callback. A non-null value is what isDone() reports,
        // and get() reads it only after the latch opens.
        Holder<AsyncResult<? extends T>> resultHolder = new Holder<>();

        CancellationTokenSource cts = new CancellationTokenSource();

        Future<T> future = new Future<T>() {

            @Override
            public boolean cancel(boolean interrupt) {

                // A completed task can no longer be cancelled.
                if (isDone()) {
                    return false;
                }

                // Request cancellation on the associated cancellation token.
                // This is equivalent to a proper cancellation of a task for the
                // most cases.
                cts.requestCancellation();

                // Only an interrupting cancel opens the latch. Without it, a waiting get() keeps
                // blocking until the promise completes.
                if (interrupt) {
                    // This will cause InterruptedException to be thrown
                    // if accessing get().
                    syncObject.countDown();
                }

                return true;
            }

            @Override
            public boolean isCancelled() {
                return cts.getToken().isCancellationRequested();
            }

            @Override
            public boolean isDone() {
                return resultHolder.value != null;
            }

            @Override
            public T get() throws ExecutionException, InterruptedException {
                try {
                    // A null unit means an unbounded wait, so no TimeoutException can come from
                    // this call.
                    return get(-1, null);
                } catch (TimeoutException e) {
                    throw new RuntimeException(e); // should never happen
                }
            }

            @Override
            public T get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {

                if (unit != null) {
                    if (!syncObject.await(timeout, unit))
                        throw new TimeoutException();
                } else {
                    // Without a unit, wait forever
                    syncObject.await();
                }

                // Checked after the wait, so a cancellation requested before this point fails
                // get() even when a result has arrived.
                if (isCancelled()) {
                    throw new InterruptedException();
                }

                try {
                    // Reaching here without cancellation means the callback opened the latch, so
                    // the value is set.
                    return resultHolder.value.get();
                } catch (AsyncException ae) {
                    throw new ExecutionException(ae);
                }
            }
        };

        // The factory runs on the scheduler and receives the token that cancel() signals.
        Async.switchToScheduler(asyncScheduler, asyncScheduler, () -> promiseFactory.invoke(cts.getToken()))
               .register((result) -> {
                   // A second completion would overwrite a result that waiters may already have
                   // read.
                   if (resultHolder.value != null) {
                       throw new IllegalStateException();
                   }

                   // Stored before the countdown so a thread released by the latch sees the
                   // result.
                   resultHolder.value = result;

                   syncObject.countDown();

               });

        return future;
    }
}
