/*
 * Converts between minute counts and TkDateTime milliseconds: toMinutes rounds to the nearest
 * minute and toDateTime maps a minute to its middle, so minute 2 becomes 149999 ms and converts
 * back to 2.
 */
package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.TkDateTime;

public class MinuteTimeConverter {

    public static TkDateTime toDateTime(long minutes) {
        long millis = 60000L * minutes + 29999L;
        return new TkDateTime(millis);
    }

    public static long toMinutes(TkDateTime time) {
        return (time.getMillisSince2000() + 30000L) / 60000L;
    }

}
