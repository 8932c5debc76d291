package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;

/**
 * Signals cancellation to a CancellationToken.
 */
public class CancellationTokenSource {

  /**
   * Initializes a new instance of the CancellationTokenSource class.
   */
  public CancellationTokenSource() {
    this(false);
  }

  /**
   * Initializes a new instance of the CancellationTokenSource class,
   * specifying whether cancellation has already been requested.
   *
   * @param cancellationRequested Whether cancellation has already been requested.
   */
  public CancellationTokenSource(boolean cancellationRequested) {
    cancellationToken = new CancellationTokenSourceToken(cancellationRequested);
  }

  /**
   * The CancellationToken that is enabled by this CancellationTokenSource.
   */
  private final CancellationTokenSourceToken cancellationToken;


  /**
   * Gets the CancellationToken associated with this CancellationTokenSource.
   */
  public CancellationToken getToken() {
    return cancellationToken;
  }


  /**
   * Communicates a request for cancellation.
   */
  public void requestCancellation() {
    requestCancellation(null);
  }

  /**
   * Communicates a request for cancellation.
   *
   * @param message A message that describes the request for cancellation.
   */
  public void requestCancellation(String message) {
    cancellationToken.requestCancellation(message);
  }


  /**
   * An implementation of a CancellationToken that can be used by a CancellationTokenSource.
   */
  private static class CancellationTokenSourceToken implements CancellationToken {

    public CancellationTokenSourceToken(boolean cancellationRequested) {
      this.cancellationRequested = cancellationRequested;
    }


    private final Object syncObject = new Object();


    @Override
    public CancellationTokenRegistration register(Action<? extends RuntimeException> action) {
      return register(action, true);
    }

    /**
     * A null action throws IllegalArgumentException. Registering the same action again while it is
     * still pending throws IllegalStateException, because observers are keyed by action. If
     * cancellation already happened, the action runs synchronously on this thread and a no-op
     * registration is returned.
     */
    @Override
    public CancellationTokenRegistration register(
        final Action<? extends RuntimeException> action, boolean scheduleOnCurrentScheduler) {

      // Validate callbacks.
      if (action == null)
        throw new IllegalArgumentException();

      // Remember the current scheduler if this behavior is requested.
      final AsyncScheduler scheduler = scheduleOnCurrentScheduler ? AsyncSchedulers.current() : null;

      // Register / execute the callback.
      final boolean executeActionImmediately;
      synchronized (syncObject) {

        // The flag is read and the action stored under the same lock that requestCancellation uses
        // to detach the map. A registration therefore either lands in the map that gets notified
        // or sees the flag set; it is never lost.
        executeActionImmediately = cancellationRequested;

        // If the callback needs to be called later (not yet cancelled),
        // add it to the observers map.
        if (!executeActionImmediately) {

          // LinkedHashMap keeps insertion order, so unscheduled callbacks run in registration
          // order.
          if (this.observers == null)
            this.observers = new LinkedHashMap<>(2);
          else if (this.observers.containsKey(action))
            throw new IllegalStateException();

          this.observers.put(action, scheduler);
        }
      }

      // If the callback needs to be called immediately, call it
      // on the current thread and return a dummy registration.
      if (executeActionImmediately) {
        // Runs outside the lock, so the action may register or cancel on this token.
        action.invoke();
        return DummyRegistration;
      }

      // Return a registration to the callback.
      return new CancellationTokenRegistration() {

        @Override
        public void close() {

          // Try to remove the callback from the observers map.
          synchronized (syncObject) {
            // After cancellation the map has already been detached. Closing then cannot stop a
            // callback that is running or has been posted.
            if (cancellationRequested)
              return; // cancelled, nothing to do here.
            Map<Action<? extends RuntimeException>, AsyncScheduler> observers = CancellationTokenSourceToken.this.observers;
            if (observers != null) {
              observers.remove(action);
            }
          }
        }
      };
    }

    private volatile boolean cancellationRequested;


    private Map<Action<? extends RuntimeException>, AsyncScheduler> observers = null;


    private String message;

    /**
     * Requests cancellation.
     */
    private void requestCancellation(String message) {

      // Move data so that it can be manipulated
      // without causing deadlocks.
      Map<Action<? extends RuntimeException>, AsyncScheduler> observers;
      // Only the first request has an effect; later messages are ignored. The observers are
      // detached under the lock and notified after it is released.
      synchronized (syncObject) {

        // Already cancelled? Bail out.
        if (cancellationRequested)
          return;

        this.message = message;
        this.cancellationRequested = true;

        observers = this.observers;
        this.observers = null;
      }

      // Notify the observers.
      if (observers != null) {

        // Execute the callbacks
        for (Map.Entry<Action<? extends RuntimeException>, AsyncScheduler> entry : observers.entrySet()) {

          final AsyncScheduler scheduler = entry.getValue();
          final Action<? extends RuntimeException> action = entry.getKey();

          if (scheduler == null) {
            action.invoke();
          } else {
            // Execute callback on specified async scheduler.
            //noinspection CodeBlock2Expr
            scheduler.post(() -> {
              action.invoke();
            });
          }
        }
      }
    }


    @Override
    public String getMessage() {
      // Throws until cancellation is requested. The message may be null when cancellation was
      // requested without one.
      if (!cancellationRequested) // Volatile, and written after the message; no need to lock here.
        throw new IllegalStateException();

      return message;
    }

    @Override
    public boolean isCancellationRequested() {
      return cancellationRequested; // Volatile, no need to lock.
    }

    @Override
    public void throwIfCancellationRequested() {
      // The exception message is null if no message was given.
      if (isCancellationRequested())
        throw new CancellationException(message);
    }
  }


  /**
   * A CancellationTokenRegistration that does nothing.
   */
  private static final CancellationTokenRegistration DummyRegistration = () -> {};
}
