/*
 * Keeps JSON-serialized values unencrypted in Android SharedPreferences, one file per id named
 * after the store name and the URI-encoded id. Entry keys are stored exactly as given. AppStorage
 * uses it for the config store and to read older unencrypted files during upgrades.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.rest.GsonUtils;

public class PrefsStore<T> implements Store<T>
{
    private static String CHARSET_NAME = "UTF-8";

    private final String namePrefix;
    private final Context context;
    private final Class<T> type;

    public PrefsStore(Context context, String namePrefix, Class<T> type)
    {
        this.namePrefix = namePrefix;
        this.context = context;
        this.type = type;
    }

    /**
     * For example, store "user" with id "a b" gives the file name "user-a%20b".
     */
    private String prefsName(String id)
    {
        return namePrefix + "-" + Uri.encode(id);
    }

    private SharedPreferences prefs(String id)
    {
        return context.getSharedPreferences(prefsName(id), Context.MODE_PRIVATE);
    }


    private T parseValue(Gson gson, String json)
    {
        if(json == null)
        {
            return null;
        }
        else
        {
            return gson.fromJson(json, type);
        }
    }

    @Override
    public T get(String id, String key)
    {
        Gson gson = GsonUtils.getInstance();
        String json = prefs(id).getString(key, null);
        if(json == null)
        {
            return null;
        }
        else
        {
            return parseValue(gson, json);
        }
    }

    @Override
    public void remove(String id, String key)
    {
        SharedPreferences prefs = prefs(id);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    @Override
    public Set<String> getKeys(String id)
    {
        // Copies the key set because the collection from SharedPreferences.getAll must not be
        // modified, and moveEntries removes entries while iterating the result.
        return new HashSet<>(prefs(id).getAll().keySet());
    }

    @Override
    public List<T> getAll2(String id)
    {
        Gson gson = GsonUtils.getInstance();

        Map<String, ?> all = prefs(id).getAll();
        List<T> result = new ArrayList<>(all.size());
        for(Map.Entry<String, ?> e : all.entrySet())
        {
            // Each value is cast to String, as put stores them; the order is unspecified.
            T entry = parseValue(gson, (String)e.getValue());
            result.add(entry);
        }

        return result;
    }

    @Override
    public void put(String id, String key, T object)
    {
        Gson gson = GsonUtils.getInstance();
        String json = gson.toJson(object);

        SharedPreferences prefs = prefs(id);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, json);
        editor.commit();
    }

    @Override
    public void clear(String id)
    {
        // Empties the whole file for this id.
        SharedPreferences prefs = prefs(id);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public void onMigrate(int from)
    {

    }
}
