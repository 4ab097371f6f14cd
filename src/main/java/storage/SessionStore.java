/*
 * String key-value store over SharedPreferences holding the sign-in session (uid, tokens, expiry,
 * API key) and the tracking and push state. Every value is kept as a string and a missing key reads
 * as "". Writes commit synchronously; the methods lock on the store, so a caller holding that lock
 * can read all values with readAll() and write them back with writeAll() as one step.
 */
package storage;

import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStore {
    public final SharedPreferences prefs;

    public SessionStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Returns the stored value, or "" when the key is absent. */
    public synchronized String getString(String key) {
        return prefs.getString(key, "");
    }

    /** Stores every member of values as a string, e.g. {"a":1} stores "1" under a. */
    public synchronized void putAll(JSONObject values) {
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            editor.putString(key, values.optString(key));
        }
        editor.commit();
    }

    /** Stores one value. */
    public synchronized void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /** Reads all stored values into one object. */
    public synchronized JSONObject readAll() {
        JSONObject all = new JSONObject();
        try {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                all.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return all;
    }

    /** Replaces everything stored with the members of values. */
    public synchronized void writeAll(JSONObject values) {
        SharedPreferences.Editor editor = prefs.edit().clear();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            editor.putString(key, values.optString(key));
        }
        editor.commit();
    }
}
