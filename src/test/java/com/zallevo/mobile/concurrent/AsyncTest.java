/*
 * Exercises the promise library under Robolectric loopers through four cases. They are a
 * continuation chain with a loop, a thrown error, catch and finally; a cancellation token with a
 * timeout; an async queue serving waiters; and a Future view of a promise read from another
 * thread. Time-based cases advance the looper clock with idleFor instead of sleeping, and results
 * are read with await.
 */
package com.zallevo.mobile.concurrent;

import static com.zallevo.mobile.concurrent.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.dalsalix.mc.concurrent.AsyncFuture;
import net.dalsalix.mc.concurrent.AsyncQueue;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.utils.Holder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTest {

  @Test
  public void chainSettlesWithValueAndErrorReachesCatch() throws Exception {
    List<String> steps = new ArrayList<>();
    Holder<Integer> counter = new Holder<>(0);
    // Trace: 2 becomes 20, then the loop runs three times until counter is 3, giving 20 + 3 = 23.
    // The step for 23 throws, so the next step is skipped, catch returns -1 and finally still
    // runs.
    Promise<Integer> chain = Async.first(() -> 2)
        .continueOnUi(v -> v * 10)
        .continueAsyncOnUi(v -> Async.loopAsync(() -> {
          counter.value++;
          return Async.PromiseFromResult(counter.value < 3 ? LoopResult.Continue : LoopResult.Break);
        }).continueOnUi(ignore -> v + counter.value))
        .continueOnUi(v -> {
          if (v == 23) throw new IllegalStateException("boom");
          return v;
        })
        .continueOnUi(v -> {
          steps.add("skipped");
          return v;
        })
        .catchOnUi(ex -> {
          // getSyncSrcException gives the exception thrown inside the step, whose message is
          // checked.
          steps.add("catch:" + ex.getSyncSrcException().getMessage());
          return -1;
        })
        .finallyOnUi(() -> steps.add("finally"));

    assertEquals(Integer.valueOf(-1), await(chain).get());
    assertEquals(List.of("catch:boom", "finally"), steps);
    assertEquals(Integer.valueOf(3), counter.value);
  }

  @Test
  public void withTimeoutCancelsOnceTheLooperIdledPastTheTimeout() {
    CancellationToken token = CancellationTokens.withTimeout(CancellationTokens.None, 1000);
    // 999 ms is just under the 1000 ms timeout, and 2 more ms pass it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
    assertFalse(token.isCancellationRequested());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
    assertTrue(token.isCancellationRequested());
    assertEquals("timeout", token.getMessage());
  }

  @Test
  public void queueHandsItemsToWaitersInOrderAndNullOnTimeout() throws Exception {
    AsyncQueue<String> queue = new AsyncQueue<>();
    // Two waiters are queued before any item, and each enqueue settles the oldest waiter still
    // waiting.
    Promise<Holder<String>> first = queue.dequeueAsync(null, CancellationTokens.None);
    Promise<Holder<String>> second = queue.dequeueAsync(null, CancellationTokens.None);
    queue.enqueue("a");
    queue.enqueue("b");
    assertEquals("a", await(first).get().value);
    assertEquals("b", await(second).get().value);

    // With a 500 ms timeout and 600 ms idled, the dequeue settles with a null holder rather than
    // an error.
    Promise<Holder<String>> timedOut = queue.dequeueAsync(500L, CancellationTokens.None);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertNull(await(timedOut).get());
  }

  @Test
  public void futureGetReturnsThePromisesValueToAWaitingThread() throws Exception {
    HandlerThread thread = new HandlerThread("scheduler");
    thread.start();
    try {
      Holder<AsyncScheduler> scheduler = new Holder<>();
      // AsyncSchedulers.current() is called on the handler thread. The test thread waits on the
      // holder's monitor until the value is set, rechecking after every wait of up to 5 s.
      new Handler(thread.getLooper()).post(() -> {
        synchronized (scheduler) {
          scheduler.value = AsyncSchedulers.current();
          scheduler.notifyAll();
        }
      });
      synchronized (scheduler) {
        while (scheduler.value == null) scheduler.wait(5000);
      }
      Future<String> future = AsyncFuture.runAsFuture(scheduler.value,
          ct -> Async.delayAsync(10).continueOnUi(v -> "done"));
      // Advancing that thread's looper by 20 ms runs the 10 ms delay and its continuation, so get
      // returns well inside its 5 s limit.
      shadowOf(thread.getLooper()).idleFor(Duration.ofMillis(20));
      assertEquals("done", future.get(5, TimeUnit.SECONDS));
    } finally {
      // Quit in finally so the thread ends even when an assertion fails.
      thread.quit();
    }
  }
}
