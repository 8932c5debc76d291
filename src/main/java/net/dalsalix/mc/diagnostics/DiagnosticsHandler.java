package net.dalsalix.mc.diagnostics;

/**
 * Receives reports of unexpected conditions that the SDK handled itself, e.g. to pass them to a
 * crash reporting service.
 */
public interface DiagnosticsHandler
{
    /**
     * exception may be null.
     */
    void logError(String message, Exception exception);

    void logHandledException(String message, Exception exception);
}
