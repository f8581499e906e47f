/*
 * Sets up process-wide state when the app starts. It stores itself and its application context in
 * static fields, gives SparkerSingleton a fresh UserSettings, and constructs a StringXORer whose
 * reference is not kept. MultiDex is installed in attachBaseContext, which runs before onCreate.
 * Two static maps pair each Firebase reference with the listener attached to it.
 */
package co.syraria.Tung;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;

import co.syraria.Tung.Helpers.StringXORer;
import co.syraria.Tung.Models.UserSettings;
import co.syraria.Tung.Services.SparkerSingleton;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {

    private static MyApplication instance;
    private static Context context;

    public static MyApplication get() {
        return instance;
    }
    public SharedPreferences settings;

    // Active listeners
    public static Map<DatabaseReference, ChildEventListener> activeFirebaseChildListeners = new HashMap<DatabaseReference, ChildEventListener>();
    /**
     * Each map is a HashMap keyed by reference, so it holds one listener per reference, and
     * putting a second listener for the same reference replaces the stored one.
     */
    public static Map<DatabaseReference, ValueEventListener> activeFirebaseValueListeners = new HashMap<DatabaseReference, ValueEventListener>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that get() returns this instance to later code; before onCreate runs,
        // both get() and getAppContext() return null.
        instance = this;

        // Initialize user settings
        SparkerSingleton.getInstance().userSettings = new UserSettings();

        // Context
        context = getApplicationContext();

        // String helper
        new StringXORer();
    }
    public static Context getAppContext() {
        return context;
    }

    /**
     * Allows the app context to inject MultiDex support.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Placed in attachBaseContext, which precedes onCreate, so classes in secondary dex files
        // can be loaded before any onCreate code uses them.
        MultiDex.install(this);
    }

}
