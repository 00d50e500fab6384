// Stand-in for Firebase Crashlytics: writes what the app reports to the log instead of uploading it.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Crash reporter stand-in. Every call becomes one log line under the tag "FirebaseCrashlytics".
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    /** The process-wide instance. */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Logs a breadcrumb message. */
    public void log(String message) {
        Log.i(TAG, "log: " + message);
    }

    /** Logs the user id that reports would carry. */
    public void setUserId(String id) {
        Log.i(TAG, "userId=" + id);
    }

    /** Logs a custom key and its value. */
    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    /** Logs a custom key and its value. */
    public void setCustomKey(String key, long value) {
        Log.i(TAG, key + "=" + value);
    }

    /** Logs a non-fatal exception with its stack trace. */
    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }

    /** Logs the request; nothing is queued, so nothing is sent. */
    public void sendUnsentReports() {
        Log.i(TAG, "sendUnsentReports");
    }
}
