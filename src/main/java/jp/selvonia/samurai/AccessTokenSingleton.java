/*
 * Keeps one AccessToken in memory for the whole process and mirrors its four fields in the
 * preferences file named after the package. setAccessToken writes memory and preferences together,
 * readFromPref rebuilds the token from those preference keys at start, and remove clears both. The
 * transfer methods go through the same fields: putDataAll copies the in-memory token into a
 * builder, and setDataAll rebuilds a token from a builder and then saves it through
 * setAccessToken.
 */
package jp.selvonia.samurai;

import android.content.Context;
import android.content.SharedPreferences;

import jp.selvonia.samurai.transfer.TransferDataBuilder;
import jp.selvonia.samurai.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton holding the access token. Like UserInfo, its values are mirrored in the
 * package-named preferences file.
 */
public final class AccessTokenSingleton implements AbstractPreference {

    private static final String TAG = "AccessTokenSingleton";

    /**
     * These are the preference keys and also the JSON field names that AccessToken reads, so
     * readFromPref and setDataAll can copy each value straight across.
     */
    private static final String[] KEYS = {
            "token_type", "access_token", "expires_in", "refresh_token"
    };

    private static final AccessTokenSingleton instance = new AccessTokenSingleton();

    /**
     * null until a token is set or read from the preferences.
     */
    private AccessToken accessToken = null;

    private AccessTokenSingleton() {
    }

    public static AccessTokenSingleton getInstance() {
        return instance;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(Context context, AccessToken accessToken) {
        MainActivity.nxtLog("QZJWHKRMNA setAccessToken");
        this.accessToken = accessToken;
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("token_type", accessToken.getTokenType());
        editor.putString("access_token", accessToken.getAccessToken());
        editor.putString("expires_in", accessToken.getExpiresIn());
        editor.putString("refresh_token", accessToken.getRefreshToken());
        editor.commit();
    }

    /**
     * 保存済みのアクセストークンを読み込む.
     * @return 保存されていた場合はtrue
     */
    public boolean readFromPref(Context context) {
        MainActivity.nxtLog("MWTRPDCXQE readFromPref");
        final SharedPreferences prefs = getPreferences(context);
        // The token is cleared first, so every early return below leaves no token rather than the
        // one held before.
        accessToken = null;
        try {
            final JSONObject json = new JSONObject();
            for (String key : KEYS) {
                final String value = prefs.getString(key, "");
                // A key that is absent or stored empty counts as no saved token, so partial data
                // never becomes a token.
                if ("".equals(value)) {
                    LogUtil.w(TAG, "no " + key);
                    return false;
                }
                json.put(key, value);
            }
            accessToken = new AccessToken(json.toString());
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    public void remove(Context context) {
        MainActivity.nxtLog("OXLHEGSNVD remove");
        accessToken = null;
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        for (String key : KEYS) {
            editor.remove(key);
        }
        editor.commit();
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    }

    /**************** for データ引き継ぎ service *******************/

    @Override
    public void putDataAll(TransferDataBuilder builder) {
        // With no token nothing is written, so the transfer data then has none of the four keys.
        if (accessToken == null) {
            return;
        }
        builder.append("token_type", accessToken.getTokenType());
        builder.append("access_token", accessToken.getAccessToken());
        builder.append("expires_in", accessToken.getExpiresIn());
        builder.append("refresh_token", accessToken.getRefreshToken());
    }

    @Override
    public void setDataAll(Context context, TransferDataBuilder data) {
        try {
            final JSONObject json = new JSONObject();
            for (String key : KEYS) {
                json.put(key, data.getData(key));
            }
            // On success the token is both held in memory and written to the preferences.
            setAccessToken(context, new AccessToken(json.toString()));
        } catch (JSONException e) {
            // When the data cannot form a token, the error is only logged and the token held
            // before stays in place.
            LogUtil.e(TAG, e.getMessage());
        }
    }
}
