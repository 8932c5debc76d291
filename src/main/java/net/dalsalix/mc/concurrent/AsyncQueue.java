/*
 * Hands items from producers to asynchronous consumers in FIFO order. enqueue either stores an
 * item or passes it straight to the oldest waiting dequeue. dequeueAsync either takes a stored
 * item at once or parks a PromiseSource, which enqueue, a timeout, cancellation or
 * clearAndCancelPending later settles. One lock guards both lists, and parked promises are settled
 * only after it is released. A result is a Holder around the item, or null when nothing was
 * obtained, so a queued null item can still be told apart from no item.
 */
package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.utils.Holder;

public class AsyncQueue<T> {

    private final LinkedList<T> queuedItems = new LinkedList<>();
    private final LinkedList<PromiseSource<Holder<T>>> waitingDequeues = new LinkedList<>();
    /**
     * The item list doubles as the monitor, and every access to either list, including
     * cleanCompletedWaiters, must hold it.
     */
    private final Object syncObj = queuedItems;

    public AsyncQueue() {
    }

    public void enqueue(T item) {
        Holder<T> dequeueHolder = null;
        PromiseSource<Holder<T>> dequeuePromiseSource = null;

        synchronized (syncObj) {
            queuedItems.add(item);

            // Drops already settled waiters from the head so the item is not handed to a dead one;
            // settled waiters further back are caught by the refusal loop below.
            cleanCompletedWaiters();
            if (!waitingDequeues.isEmpty()){
                // a thread is waiting for an item

                // set returned value
                dequeueHolder = new Holder<>(queuedItems.remove());
                dequeuePromiseSource = waitingDequeues.remove();
            }
        }

        // Completed outside the lock so the waiter's continuations never run while syncObj is
        // held. A waiter that settled by timeout or cancellation in the meantime refuses the item,
        // which then goes back to the front of the queue, for the next waiter if there is one.
        while (dequeuePromiseSource != null && !dequeuePromiseSource.trySetResult(dequeueHolder)) {
            dequeuePromiseSource = null;
            synchronized (syncObj) {
                queuedItems.addFirst(dequeueHolder.value);
                cleanCompletedWaiters();
                if (!waitingDequeues.isEmpty()) {
                    dequeueHolder = new Holder<>(queuedItems.remove());
                    dequeuePromiseSource = waitingDequeues.remove();
                }
            }
        }
    }

    public Promise<Holder<T>> dequeueAsync(Long timeoutMillis, CancellationToken cancellationToken) {
        CancellationTokenRegistration ctReg = null;
        PromiseSource<Holder<T>> promiseSource;

        synchronized (syncObj) {
            cleanCompletedWaiters();
            if (!queuedItems.isEmpty()) {
                return Async.PromiseFromResult(new Holder<>(queuedItems.remove()));
            }

            // null means wait without limit, while 0 returns at once with a null result instead of
            // registering a waiter.
            if (timeoutMillis != null && timeoutMillis == 0L) {
                // do not block
                return Async.PromiseFromResult(null);
            }

            promiseSource = new PromiseSource<>();
            waitingDequeues.add(promiseSource);
        }

        if (cancellationToken != null && cancellationToken != CancellationTokens.None) {
            // If an item or the timeout settled the promise first, this has no effect; the stale
            // waiter is later dropped by cleanCompletedWaiters or refuses its item in enqueue.
            ctReg = cancellationToken.register(() -> promiseSource.trySetException(new CancellationException(cancellationToken.getMessage())));
        }

        if (timeoutMillis != null) {
            // The delayed task is not withdrawn if the promise settles earlier; its trySetResult
            // then finds the promise completed and does nothing.
            AsyncSchedulers.current().postDelayed(() -> promiseSource.trySetResult(null), timeoutMillis);
        }

        final CancellationTokenRegistration fCtReg = ctReg;

        return promiseSource.getPromise()
                .finallyOnUi(() -> {
                   // Detaches the cancellation callback from the token once the promise settles by
                   // any route.
                   if (fCtReg != null) fCtReg.close();
                });
    }

    public void clearAndCancelPending() {
        List<PromiseSource<Holder<T>>> waitingDequeues;
        synchronized (syncObj) {
            cleanCompletedWaiters();

            // Drop all queued items
            queuedItems.clear();

            // Waiters are failed only after the lock is released, which keeps their continuations
            // from running while syncObj is held.
            waitingDequeues = new ArrayList<>(this.waitingDequeues.size());
            PromiseSource<Holder<T>> ps;
            while ((ps = this.waitingDequeues.poll()) != null) {
                waitingDequeues.add(ps);
            }
        }

        for (PromiseSource<Holder<T>> ps : waitingDequeues) {
            ps.trySetException(new CancellationException("Pending dequeues have been cancelled."));
        }
    }

    private void cleanCompletedWaiters() {
        for(;;) {
            PromiseSource<Holder<T>> ps = waitingDequeues.peek();
            if (ps != null && ps.isCompleted()) {
                waitingDequeues.remove();
            } else {
                break;
            }
        }
    }
}
