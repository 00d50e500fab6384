/*
 * Base of the HTTP client implementations, with factories that pick the concrete class from a
 * Firebase Remote Config string: "DHC" gives HttpTaskDhc and anything else gives HttpTaskHuc.
 * Callers build a request with chained setters, then make one blocking executePost or executeGet
 * call, which returns the response as a String. Remote Config is read on each factory call, so a
 * newly fetched value takes effect for later instances.
 */
package jp.selvonia.samurai.net;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;
import java.util.Map;

import jp.selvonia.samurai.MainActivity;

/**
 * C is the subclass itself, so each setter returns the concrete type and calls can be chained.
 */
public abstract class HttpTask<C extends HttpTask> {
    public static String FIREBASE_KEY = "Nxt_HttpTask_Class";
    public static String DEFAULT_VALUE = "HUC";

    public static HttpTask newInstance(String uriString) {
        return HttpTask.newInstance(uriString, HttpTask.getClazz());
    }

    /**
     * "DHC" selects HttpTaskDhc. "ACTUAL" takes the Remote Config value instead. Every other value,
     * including the default "HUC", selects HttpTaskHuc.
     */
    public static HttpTask newInstance(String uriString, String clazz) {
        if ("ACTUAL".equals(clazz)) {
            clazz = HttpTask.getClazz();
        }

        if ("DHC".equals(clazz)) {
            return new HttpTaskDhc(uriString);
        }

        return new HttpTaskHuc(uriString);
    }

    /**
     * When this map is applied as Remote Config defaults, getClazz returns "HUC" until a fetched
     * value exists, which selects HttpTaskHuc.
     */
    public static void putDefaults(Map<String, Object> defaults) {
        defaults.put(HttpTask.FIREBASE_KEY, HttpTask.DEFAULT_VALUE);
    }

    public static String getClazz() {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        return config.getString(HttpTask.FIREBASE_KEY);
    }

    /**
     * Copies the active choice into a Crashlytics custom key so crash reports show which
     * implementation was configured.
     */
    public static void checkConfig() {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String p = config.getString(FIREBASE_KEY);
        FirebaseCrashlytics.getInstance().setCustomKey(FIREBASE_KEY,p);
        MainActivity.nxtLog(String.format("LLFJARAIAR %s=%s", FIREBASE_KEY, p)); 
    }

    protected HttpTask() {
    }

    public abstract C setUserAgent(String userAgent);
    public abstract C addParam(String key, String value);
    public abstract C addArrayParam(String key, List<String> vals); 
    public abstract C addHeader(String key, String value);
    public abstract String executePost();
    public abstract String executeGet();
}
