package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.utils.Holder;

/**
 * Helper methods for creation and manipulation of cancellation tokens.
 */
@SuppressWarnings("WeakerAccess")
public class CancellationTokens {

  /**
   * A CancellationToken that cannot be cancelled.
   */
  public static final CancellationToken None = new CancellationToken() {

    // Give clients a registration that will do nothing.
    private final CancellationTokenRegistration registration = () -> {};

    // Callbacks are never stored or invoked, because this token never cancels.
    @Override
    public CancellationTokenRegistration register(
        Action<? extends RuntimeException> onCancelRequested) {

      return registration;
    }

    @Override
    public CancellationTokenRegistration register(
        Action<? extends RuntimeException> onCancelRequested,
        boolean scheduleOnCurrentScheduler) {

      return registration;
    }

    @Override
    public String getMessage() {
      // Always throws, because cancellation is never requested on this token.
      throw new IllegalStateException();
    }

    @Override
    public boolean isCancellationRequested() {
      return false;
    }

    @Override
    public void throwIfCancellationRequested() {
    }
  };


  /**
   * A CancellationToken that combines other cancellation tokens
   * into a composite token.
   */
  public static CancellationToken any(final CancellationToken... cancellationTokens) {
    // The composite is cancelled as soon as any input is. With no inputs it never cancels and
    // getMessage throws.
    return new CancellationToken() {
      @Override
      public CancellationTokenRegistration register(
          Action<? extends RuntimeException> onCancelRequested) {

        return register(onCancelRequested, true);
      }

      @Override
      public CancellationTokenRegistration register(
          final Action<? extends RuntimeException> onCancelRequested, boolean scheduleOnCurrentScheduler) {

        // Build a distinct registration handler that takes care
        // of keeping the callback from being executed twice.
        final Holder<Boolean> callbackExecuted = new Holder<>(false);
        // Several inputs can cancel, but the holder flag, flipped under its own lock, lets the
        // callback run at most once.
        final Action<? extends RuntimeException> wrappedOnCancelRequested = () -> {

          synchronized (callbackExecuted) {

            if (callbackExecuted.value)
              return; // Callback already executed, do nothing.

            callbackExecuted.value = true;
          }

          // Invoke callback.
          onCancelRequested.invoke();
        };

        // Register to all cancellation tokens.
        List<CancellationTokenRegistration> registrations = new ArrayList<>(cancellationTokens.length);
        for (CancellationToken ct : cancellationTokens) {
          // An input that is already cancelled may invoke the wrapper during this loop. The
          // remaining inputs are still registered, and the once-only guard suppresses later calls.
          registrations.add(ct.register(wrappedOnCancelRequested, scheduleOnCurrentScheduler));
        }

        // Return a registration object that disposes everything.
        return () -> {
          // Closing releases the registration on every input.
          for (CancellationTokenRegistration ctr : registrations) {
            ctr.close();
          }
        };
      }

      @Override
      public String getMessage() {

        // Returns the message of the first cancelled token in argument order, not of the one that
        // cancelled first.
        for (CancellationToken ct : cancellationTokens) {
          if (ct.isCancellationRequested()) {
            return ct.getMessage();
          }
        }

        throw new IllegalStateException();
      }

      @Override
      public boolean isCancellationRequested() {
        for (CancellationToken ct : cancellationTokens) {
          if (ct.isCancellationRequested())
            return true;
        }

        return false;
      }

      @Override
      public void throwIfCancellationRequested() {
        for (CancellationToken ct : cancellationTokens) {
          // Throws for the first cancelled token in argument order.
          ct.throwIfCancellationRequested();
        }
      }

    };
  }


  /**
   * Creates a cancellation token that is cancelled after a certain amount of time.
   */
  public static CancellationToken fromTimeout(int timeoutInMilliseconds) {

    final CancellationTokenSource cts = new CancellationTokenSource();

    // postDelayed returning false means the current scheduler refused the task, and the token
    // would never time out. The delayed task is not withdrawn if the token is dropped.
    if (!AsyncSchedulers.current().postDelayed(
        () -> cts.requestCancellation("timeout"),
        timeoutInMilliseconds)) {
      throw new RejectedExecutionException();
    }

    return cts.getToken();
  }


  /**
   * Creates a cancellation token that combines the original cancellation token with a timeout token.
   * The returned token is signalled when either one of the combined tokens is cancelled.
   */
  public static CancellationToken withTimeout(CancellationToken cancellationToken, int timeoutInMilliseconds) {

    // Zero is accepted. Only withTimeout rejects negative values; fromTimeout passes them to
    // postDelayed unchecked.
    if (timeoutInMilliseconds < 0)
      throw new IllegalArgumentException();

    return any(cancellationToken, fromTimeout(timeoutInMilliseconds));
  }
}
