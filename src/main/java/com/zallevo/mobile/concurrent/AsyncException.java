package com.zallevo.mobile.concurrent;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import net.dalsalix.mc.concurrent.AsyncStackTrace;
import net.dalsalix.mc.concurrent.AsyncStackUtils;

/**
 * Wraps an exception thrown in asynchronous code together with the async stack trace of its catch
 * point. Printing writes the whole cause chain on one header line, then the frames of each cause,
 * innermost first.
 */
public class AsyncException extends Exception {

  private static final long serialVersionUID = 1L;

  private final AsyncStackTrace catchPoint;

  /**
   * Prints the stack trace to the specified stream.
   */
  @Override
  public void printStackTrace(PrintStream s) {
    // Autoflush is off, so the flush in finally is what pushes the output to the stream, even if
    // printing throws.
    PrintWriter pw = new PrintWriter(s, false);
    try {
      printException(pw);
    } finally {
      pw.flush();
    }
  }

  /**
   * Prints the stack trace to the specified print writer.
   */
  @Override
  public void printStackTrace(PrintWriter pw) {
    printException(pw);
  }

  /**
   * Creates a new AsyncException wrapping a real exception that was thrown while executing asynchronous code.
   *
   * @param cause        The real cause for the exception.
   * @param catchPoint   The stack trace of the async operation.
   */
  public AsyncException(Exception cause, AsyncStackTrace catchPoint) {
    super(cause);
    this.catchPoint = catchPoint;
  }

  private void printAsyncStackTrace(PrintWriter pw) {
    this.catchPoint.printStackTrace(pw);
  }

  private void printException(PrintWriter pw) {
    printExceptionHeader(pw);
    printExceptionBody(pw);
  }

  private void printExceptionBody(PrintWriter pw) {
    if (this.catchPoint == null) {
      printInnerExceptionBodys(pw, null, this);
    } else {

      // For nested AsyncExceptions only the innermost one prints frames and its async trace, so a
      // chain of wrappers does not print one trace per layer.
      if (this.getCause() instanceof AsyncException) {
        ((AsyncException) this.getCause()).printExceptionBody(pw);
        return;
      }

      StackTraceElement[] outerStackTrace = this.catchPoint.getCapturePointSyncStackTrace();
      printInnerExceptionBodys(pw, outerStackTrace, this.getCause());
      printAsyncStackTrace(pw);
    }
  }

  private void printExceptionHeader(PrintWriter pw) {
    Throwable curEx = this;
    while (true) {
      pw.print(curEx.getClass().getName() + ": ");

      // Stops at the end of the chain or at a cause that refers to itself. Only the deepest
      // message is printed, e.g. "AsyncException: java.io.IOException: x".
      if (curEx.getCause() == null || curEx.getCause() == curEx) {
        pw.println(curEx.getMessage());
        return;
      }

      curEx = curEx.getCause();
    }
  }

  private void printInnerExceptionBodys(PrintWriter pw, StackTraceElement[] outerStackTrace, Throwable exception) {
    if (exception == null) {
      return;
    }

    Throwable innerException = exception;

    // Recursing first prints the innermost cause first. Each cause is compared against the trace
    // of the exception wrapping it, and each level ends with "---".
    if (innerException.getCause() != innerException) {
      printInnerExceptionBodys(pw, innerException.getStackTrace(), innerException.getCause());
    }

    List<StackTraceElement> stackTraceElements;

    if (outerStackTrace == null) {
      stackTraceElements = Arrays.asList(innerException.getStackTrace());
    } else {
      stackTraceElements = AsyncStackUtils.getStackDiff(innerException.getStackTrace(), outerStackTrace, 0);
    }

    // A null diff prints no frames, only the separator.
    if (stackTraceElements != null) {
      // Trim our own stack frames as they do not provide any benefit.
      stackTraceElements = AsyncStackUtils.trimAsyncFrames(stackTraceElements);

      for (StackTraceElement stackTraceElement : stackTraceElements) {
        if (stackTraceElement != null)
          pw.println("  at " + stackTraceElement.toString());
      }
    }

    pw.println("---");
  }

  /**
   * Tries to get the exception at the source of the asynchronous exception.
   *
   * This exception can be used to trigger specific exception handlers based on the exception class.
   *
   * @return The first cause in the chain that is not an AsyncException, or null if there is none.
   */
  public Exception getSyncSrcException() {

    // The constructor only accepts an Exception cause. The result is null when the innermost
    // AsyncException has no cause.
    Exception inner = this;

    do {
      inner = (Exception) inner.getCause();
    }
    while (inner instanceof AsyncException);

    return inner;
  }
}
