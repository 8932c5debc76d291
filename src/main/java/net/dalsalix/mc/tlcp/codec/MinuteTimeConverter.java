package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.TkDateTime;

public class MinuteTimeConverter {

    public static TkDateTime toDateTime(long minutes) {
        long seconds = 60000L * minutes + 29999L;
        return new TkDateTime(seconds);
    }

    public static long toMinutes(TkDateTime millisSince2000) {
        return (millisSince2000.getMillisSince2000() + 30000L) / 60000L;
    }

}
