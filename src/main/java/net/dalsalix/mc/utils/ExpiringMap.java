/*
 * Keeps key-value pairs together with the elapsed-realtime time of each put, so an entry stays
 * live for maxAgeMs after its latest put. asMap filters by age on every read. purge, posted on the
 * handler after each put, removes expired entries and notifies observers. values and putTimes
 * change together under the lock on values, while observers are invoked outside that lock.
 */
package net.dalsalix.mc.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zallevo.mobile.utils.Observable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A map whose entries expire a fixed time after they were last put. Observers get a copy of the
 * live entries after each change, including when entries expire.
 */
public class ExpiringMap<K, V> {

    private final long maxAgeMs;
    private final Map<K, V> values = new HashMap<>();
    private final Map<K, Long> putTimes = new HashMap<>();
    private final ObserverSubject<Map<K, V>> changed = new ObserverSubject<>();
    /**
     * Purges run on the looper of the thread that creates the map, or on the main looper if that
     * thread has none.
     */
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

    public ExpiringMap(long maxAgeMs) {
        this.maxAgeMs = maxAgeMs;
    }

    public void put(K key, V value) {
        synchronized (values) {
            values.put(key, value);
            // elapsedRealtime counts from boot and ignores wall clock changes, so setting the
            // clock does not move expiry.
            putTimes.put(key, SystemClock.elapsedRealtime());
        }
        // One purge per put, timed for that entry's expiry; a later put of the same key refreshes
        // its time, so the earlier purge finds it too young and leaves it.
        handler.postDelayed(this::purge, maxAgeMs);
        changed.invoke(asMap());
    }

    public void clear() {
        synchronized (values) {
            values.clear();
            putTimes.clear();
        }
        changed.invoke(asMap());
    }

    /**
     * The entries that have not expired.
     */
    public Map<K, V> asMap() {
        long now = SystemClock.elapsedRealtime();
        Map<K, V> res = new HashMap<>();
        synchronized (values) {
            for (Map.Entry<K, V> entry : values.entrySet()) {
                // This check hides entries past their age even before the posted purge has run,
                // e.g. with maxAgeMs 1000, an entry put at 5000 drops out of reads from 6000 on.
                if (now - putTimes.get(entry.getKey()) < maxAgeMs)
                    res.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(res);
    }

    public Observable<Map<K, V>> getObservable() {
        return changed.getObservable();
    }

    private void purge() {
        long now = SystemClock.elapsedRealtime();
        boolean removed = false;
        synchronized (values) {
            Iterator<Map.Entry<K, Long>> it = putTimes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<K, Long> entry = it.next();
                if (now - entry.getValue() >= maxAgeMs) {
                    values.remove(entry.getKey());
                    it.remove();
                    removed = true;
                }
            }
        }
        // Observers hear of expiry only when an entry was actually removed.
        if (removed)
            changed.invoke(asMap());
    }
}
