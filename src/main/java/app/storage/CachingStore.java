/*
 * Puts an LRU cache of single entries in front of another Store. get is served from the cache when
 * possible, while put and remove write through to the delegate; list and key queries always go to
 * the delegate.
 */
package app.storage;

import android.net.Uri;
import android.util.LruCache;

import java.util.List;
import java.util.Set;

import net.dalsalix.mc.utils.Holder;

public class CachingStore<T> implements Store<T>
{
    private final Store<T> delegate;
    /**
     * Holder lets a missing entry (null) be cached too, since LruCache rejects null values.
     */
    private final LruCache<String, Holder<T>> cache;

    public CachingStore(Store<T> delegate, int maxElements)
    {
        this.delegate = delegate;
        cache = new LruCache<>(maxElements);
    }

    private String cacheKey(String id, String key)
    {
        // The id is URI-encoded so a ";" inside it cannot shift the split: id "a;b" with key "c"
        // gives "a%3Bb;c", while id "a" with key "b;c" gives "a;b;c".
        return Uri.encode(id) + ";" + key;
    }

    @Override
    public T get(String id, String key)
    {
        String cacheKey = cacheKey(id, key);
        Holder<T> cached = cache.get(cacheKey);
		if(cached != null)
		{
			return cached.value;
		}
        T value = delegate.get(id, key);
        cache.put(cacheKey, new Holder<>(value));
        return value;
    }

    @Override
    public void put(String id, String key, T object)
    {
        String cacheKey = cacheKey(id, key);
        delegate.put(id, key, object);
        cache.put(cacheKey, new Holder<>(object));
    }

    @Override
    public List<T> getAll2(String id)
    {
        return delegate.getAll2(id);
    }

    @Override
    public void remove(String id, String key)
    {
        String cacheKey = cacheKey(id, key);
        cache.remove(cacheKey);
        delegate.remove(id, key);
    }

    @Override
    public void clear(String id)
    {
        // Cache keys are not grouped by id, so clearing one id drops every cached entry.
        cache.evictAll();
        delegate.clear(id);
    }

    @Override
    public Set<String> getKeys(String id)
    {
        return delegate.getKeys(id);
    }

    @Override
    public void onMigrate(int from)
    {
        cache.evictAll();
        delegate.onMigrate(from);
    }
}
