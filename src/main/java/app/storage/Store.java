/*
 * Keyed values of type T grouped by id, plus a hook that AppStorage calls after upgrading stored
 * data.
 */
package app.storage;

import java.util.List;
import java.util.Set;

public interface Store<T>
{
    T get(String id, String key);
    void put(String id, String key, T object);

    List<T> getAll2(String id);

    void remove(String id, String key);

    void clear(String id);

    Set<String> getKeys(String id);

    void onMigrate(int from);
}
