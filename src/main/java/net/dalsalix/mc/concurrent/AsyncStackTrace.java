package net.dalsalix.mc.concurrent;

import java.io.PrintWriter;

/**
 * The synchronous stack at the point where control passed to asynchronous code, linked to the
 * async stack trace that was current at that point.
 */
public class AsyncStackTrace {

    private final StackTraceElement[] capturePointSyncStackTrace;
    private final AsyncStackTrace parent;

    public AsyncStackTrace(StackTraceElement[] capturePointSyncStackTrace, AsyncStackTrace parent) {
        this.capturePointSyncStackTrace = capturePointSyncStackTrace;
        this.parent = parent;
    }

    public StackTraceElement[] getCapturePointSyncStackTrace() {
        return capturePointSyncStackTrace;
    }

    /**
     * Prints each capture point below the previous one, with the frames it does not share with
     * the capture point before it.
     */
    public void printStackTrace(PrintWriter pw) {
        StackTraceElement[] outer = parent == null ? null : parent.capturePointSyncStackTrace;
        pw.println("--- async ---");
        for (StackTraceElement element : AsyncStackUtils.trimAsyncFrames(
                outer == null ? java.util.Arrays.asList(capturePointSyncStackTrace)
                        : AsyncStackUtils.getStackDiff(capturePointSyncStackTrace, outer, 0))) {
            pw.println("  at " + element);
        }
        if (parent != null)
            parent.printStackTrace(pw);
    }
}
