/*
 * Uses the context's default SharedPreferences file. putObject replaces the key's value with
 * Gson's JSON of the object and writes it in the background through apply.
 */
package co.syraria.Tung.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

// Keeps objects in the app's SharedPreferences as JSON.
public class TinyDB {

    private SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void putObject(String key, Object value) {
        preferences.edit().putString(key, new Gson().toJson(value)).apply();
    }
}
