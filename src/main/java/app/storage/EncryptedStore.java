/*
 * Stores JSON-serialized values in Android SharedPreferences, one preference file per id, with the
 * file name, each entry name and each value encrypted with AES-128-CBC. get, put and remove
 * encrypt the caller's key to find the stored entry name. getKeys and getAll2 go the other way,
 * decrypting every stored name. Every plaintext starts with a prefix of store name, id and, for
 * values, the entry key, which decryption checks before returning the rest.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dalsalix.mc.rest.GsonUtils;

/**
 * A store that encrypts entry names and values with AES keys derived
 * from the store name and a secret.
 */
public class EncryptedStore<T> implements Store<T>
{
    private static String CHARSET_NAME = "UTF-8";

    /**
     * Held URI-encoded, so a ";" in the store name cannot be confused with the separators in the
     * plaintext prefixes.
     */
    private final String namePrefix;
    private final Context context;
    private final Class<T> type;

    private final SecretKey nameKey;
    private final SecretKey valueKey;

    /**
     * Decodes URL-safe Base64, decrypts and strips the expected prefix. Any failure, including a
     * prefix that does not match, is rethrown as a RuntimeException.
     */
    private String decryptWith(SecretKey key, String expectedPrefix, String base64Data)
    {
        try
        {
            Cipher decipher = createCipher(key, Cipher.DECRYPT_MODE);
            byte[] cipherValue   = Base64.decode(base64Data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            byte[] clearValue = decipher.doFinal(cipherValue);
            String clearText = new String(clearValue, CHARSET_NAME);

            if(!clearText.startsWith(expectedPrefix))
            {
                throw new RuntimeException();
            }
            return clearText.substring(expectedPrefix.length());
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns unpadded, unwrapped URL-safe Base64, so the result has no "/", "+", "=" or line
     * break and can serve as a preference key.
     */
    private String encryptWith(SecretKey key, String prefix, String clearText)
    {
        try
        {
            Cipher cipher = createCipher(key, Cipher.ENCRYPT_MODE);
            byte[] clearValue = (prefix + clearText).getBytes(CHARSET_NAME);
            byte[] cipherValue = cipher.doFinal(clearValue);
            return Base64.encodeToString(cipherValue, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The 32-byte SHA-256 hash is split: bytes 0 to 15 become the name key and bytes 16 to 31 the
     * value key. The seed is the raw store name, not the encoded form held in namePrefix.
     */
    private SecretKey[] deriveKeys(String seed, String secret)
    {
        try
        {
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            sha256Digest.update(("pwd"+ seed + secret).getBytes(CHARSET_NAME));
            byte[] hash = sha256Digest.digest();
            SecretKey nameKey1 = new SecretKeySpec(hash, 0, 16, "AES");
            SecretKey valueKey1 = new SecretKeySpec(hash, 16, 16, "AES");
            return new SecretKey[]{nameKey1, valueKey1};
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Names are bound to store name and id, so the same key under another id encrypts to a
     * different name.
     */
    private String decryptName(String id, String encryptedKey)
    {
        String namePrefix = this.namePrefix + ";" + Uri.encode(id) + ";";
        return decryptWith(nameKey, namePrefix, encryptedKey);
    }

    private String encryptName(String id, String key)
    {
        String namePrefix = this.namePrefix + ";" + Uri.encode(id) + ";";
        return encryptWith(nameKey, namePrefix, key);
    }

    private T parseEntry(Gson gson, String id, String userKey, String encryptedData)
    {
        String json = decryptValue(id, userKey, encryptedData);
        if(json == null)
        {
            return null;
        }
        else
        {
            return gson.fromJson(json, type);
        }
    }

    /**
     * The value prefix includes the entry key, so a ciphertext copied under another name fails the
     * prefix check on read.
     */
    private String encryptValue(String id, String userKey, String data)
    {
        String prefix = entryPrefix(id, userKey);
        return encryptWith(valueKey, prefix, data);
    }

    private String decryptValue(String id, String userKey, String encryptedData)
    {
        try
        {
            String prefix = entryPrefix(id, userKey);
            return decryptWith(valueKey, prefix, encryptedData);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * A missing entry returns null without decrypting anything.
     */
    @Override
    public T get(String id, String userKey)
    {
        Gson gson = GsonUtils.getInstance();
        String encryptedKey = encryptName(id, userKey);
        String encryptedData = prefs(id).getString(encryptedKey, null);
        if(encryptedData == null)
        {
            return null;
        }
        else
        {
            return parseEntry(gson, id, userKey, encryptedData);
        }
    }

    @Override
    public void remove(String id, String userKey)
    {
        String encryptedKey = encryptName(id, userKey);
        SharedPreferences prefs = prefs(id);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(encryptedKey);
        editor.commit();
    }

    /**
     * Decrypts every name in the id's file; one that fails the prefix check throws. Returns a new
     * set that callers may modify.
     */
    @Override
    public Set<String> getKeys(String id)
    {
        SharedPreferences prefs = prefs(id);
        Set<String> keys = prefs.getAll().keySet();
        Set<String> result = new HashSet<>();
        for(String encryptedKey : keys)
        {
            String userKey = decryptName(id, encryptedKey);
            result.add(userKey);
        }
        return result;
    }

    /**
     * Order follows the unordered map from getAll. Values are cast to String, which is how put
     * writes them.
     */
    @Override
    public List<T> getAll2(String id)
    {
        Gson gson = GsonUtils.getInstance();

        SharedPreferences prefs = prefs(id);
        Map<String, ?> values = prefs.getAll();
        List<T> result = new ArrayList<>(values.size());
        for(Map.Entry<String, ?> e : values.entrySet())
        {
            String encryptedKey = e.getKey();
            String userKey = decryptName(id, encryptedKey);
            T entry = parseEntry(gson, id, userKey, (String)e.getValue());
            result.add(entry);
        }

        return result;
    }

    private Cipher createCipher(SecretKey key, int mode)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A fixed zero IV keeps encryption deterministic so encrypted names can be looked up.
            cipher.init(mode, key, new IvParameterSpec(new byte[16]));
            return cipher;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gson writes a null object as "null", which get reads back as null.
     */
    @Override
    public void put(String id, String userKey, T object)
    {
        Gson gson = GsonUtils.getInstance();
        String json = gson.toJson(object);
        String value = encryptValue(id, userKey, json);

        String encryptedKey = encryptName(id, userKey);
        SharedPreferences prefs = prefs(id);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(encryptedKey, value);
        editor.commit();
    }

    /**
     * Clears only this id's file; other ids keep theirs.
     */
    @Override
    public void clear(String id)
    {
        SharedPreferences prefs = prefs(id);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public void onMigrate(int from)
    {

    }

    public EncryptedStore(Context context, String namePrefix, Class<T> type, String secret)
    {
        if(secret == null)
        {
            throw new IllegalArgumentException();
        }
        this.namePrefix = Uri.encode(namePrefix);
        this.context = context;
        this.type = type;
        SecretKey[] keys = deriveKeys(namePrefix, secret);
        nameKey = keys[0];
        valueKey = keys[1];
    }

    /**
     * For example, store "keyE", id "m1" and key "L1" give the prefix "keyE;m1;L1;".
     */
    private String entryPrefix(String id, String userKey)
    {
        return namePrefix + ";" + Uri.encode(id) + ";" + userKey + ";";
    }

    /**
     * The id is encrypted under the bare store name with no ";" separator, then prefixed with
     * "data_".
     */
    private String prefsName(String id)
    {
        String encryptedIdentifier = encryptWith(nameKey, namePrefix, id);
        return "data_" + Uri.encode(encryptedIdentifier);
    }

    private SharedPreferences prefs(String id)
    {
        return context.getSharedPreferences(prefsName(id), Context.MODE_PRIVATE);
    }
}
