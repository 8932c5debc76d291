package net.dalsalix.mc.concurrent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers to combine synchronous stack traces into asynchronous ones.
 */
public class AsyncStackUtils {

    /**
     * Returns the frames of the inner stack trace that are not part of the outer one, i.e. the
     * inner frames above the frames both share at their bottom. skipFrames frames are dropped
     * from the top.
     */
    public static List<StackTraceElement> getStackDiff(StackTraceElement[] inner, StackTraceElement[] outer, int skipFrames) {
        int i = inner.length - 1;
        int o = outer.length - 1;
        while (i >= 0 && o >= 0 && inner[i].equals(outer[o])) {
            i--;
            o--;
        }
        if (skipFrames > i + 1)
            return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(inner).subList(skipFrames, i + 1));
    }

    /**
     * Drops the frames of the async framework itself and of the Android message loop.
     */
    public static List<StackTraceElement> trimAsyncFrames(List<StackTraceElement> frames) {
        List<StackTraceElement> res = new ArrayList<>(frames.size());
        for (StackTraceElement frame : frames) {
            String cls = frame.getClassName();
            if (cls.startsWith("com.zallevo.mobile.concurrent.Async")
                    || cls.startsWith("com.zallevo.mobile.concurrent.PromiseSource")
                    || cls.startsWith("net.dalsalix.mc.concurrent.AbstractPromise")
                    || cls.startsWith("android.os."))
                continue;
            res.add(frame);
        }
        return res;
    }
}
