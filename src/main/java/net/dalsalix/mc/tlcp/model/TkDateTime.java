package net.dalsalix.mc.tlcp.model;

/**
 * A point in time as milliseconds since 2000-01-01T00:00:00Z, as the lock protocol carries it.
 */
public class TkDateTime
{
    private final long millisSince2000;

    public TkDateTime(long millisSince2000)
    {
        this.millisSince2000 = millisSince2000;
    }

    public long getMillisSince2000()
    {
        return millisSince2000;
    }
}
