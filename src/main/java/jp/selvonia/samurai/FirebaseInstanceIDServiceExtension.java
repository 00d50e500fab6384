/*
 * Each new FCM token overwrites the single token entry in the fcm_token preferences, written
 * synchronously with commit, so whatever reads those preferences next finds only the latest token.
 */
package jp.selvonia.samurai;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Keeps the newest FCM token until MainActivity.sendFCMTokenToServer has registered it.
 */
public class FirebaseInstanceIDServiceExtension extends FirebaseMessagingService {

    public static final String PREFERENCES_NAME = "fcm_token";

    public static final String TOKEN_KEY = "token";

    @Override
    public void onNewToken(String token) {
        MainActivity.nxtLog("TWPDNGXWQA onNewToken");
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(TOKEN_KEY, token)
                .commit();
    }
}
