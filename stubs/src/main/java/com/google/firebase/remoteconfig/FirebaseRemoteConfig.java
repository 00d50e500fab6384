// Stand-in for Firebase Remote Config: defaults from the app, fetched values from a local properties file.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Remote Config stand-in. There is no network: a fetch reads the Java properties file named by the
 * system property "remoteconfig.values" (none by default, so nothing is fetched) and activates it.
 */
public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    /** System property naming the properties file that a fetch reads. */
    public static final String VALUES_PROPERTY = "remoteconfig.values";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private volatile Map<String, String> defaults = new HashMap<String, String>();
    private volatile Map<String, String> active = new HashMap<String, String>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    /** The process-wide instance. */
    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Keeps the settings. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        Log.d(TAG, "settings: " + settings);
    }

    /** Replaces the defaults; values are kept as their strings. Completes at once. */
    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            map.put(e.getKey(), String.valueOf(e.getValue()));
        }
        defaults = map;
        return new Task<Void>(true, null);
    }

    /**
     * Fetches the values of the named file (none when no file is named) and activates them. The
     * result is true when the active values changed, false when nothing new was activated. The task
     * fails when the file cannot be read.
     */
    public Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = new HashMap<String, String>();
        String path = System.getProperty(VALUES_PROPERTY);
        if (path != null) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(path)) {
                props.load(in);
            } catch (IOException e) {
                Log.w(TAG, "fetch failed: " + path, e);
                return new Task<Boolean>(false, null);
            }
            for (String key : props.stringPropertyNames()) {
                fetched.put(key, props.getProperty(key));
            }
        }
        boolean changed = !fetched.equals(active);
        active = fetched;
        return new Task<Boolean>(true, changed);
    }

    /** The activated value, else the default, else "". */
    public String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    /** getString read as a flag: "true", "1", "yes" or "on" (any case) are true. */
    public boolean getBoolean(String key) {
        String value = getString(key).toLowerCase(java.util.Locale.ROOT);
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }
}
