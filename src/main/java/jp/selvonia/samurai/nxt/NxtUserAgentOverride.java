/*
 * Supplies the user-agent override held in Remote Config, with a built-in fallback, and mirrors
 * the active value into Crashlytics and the log.
 */
package jp.selvonia.samurai.nxt;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Map;

import jp.selvonia.samurai.MainActivity;

public class NxtUserAgentOverride {
    // Firebase Remote Config key and default value
    public static String FIREBASE_KEY = "UserAgentHardcode";
    public static String DEFAULT_VALUE = "NXT Android JQPHAVBUVQ";

    public static void putDefaults(final Map<String, Object> defaults) {
        defaults.put(FIREBASE_KEY, DEFAULT_VALUE);
    }

    /**
     * Precedence is fetched value, then the caller's defaultValue, then DEFAULT_VALUE, skipping
     * empty strings; e.g. an empty fetched value with defaultValue X returns X.
     */
    public static String getUserAgent(final String defaultValue) {
        final String value = FirebaseRemoteConfig.getInstance().getString(FIREBASE_KEY);
        return (("".equals(value) && "".equals(defaultValue)) ? DEFAULT_VALUE :
            (("".equals(value)) ? defaultValue : value));
    }

    public static void checkConfig() {
        final String value = FirebaseRemoteConfig.getInstance().getString(FIREBASE_KEY);
        FirebaseCrashlytics.getInstance().setCustomKey("NxtUserAgentOverride", value);
        MainActivity.nxtLog("ISBUYPQRSK UserAgentHardcode=" + value);
    }
}
