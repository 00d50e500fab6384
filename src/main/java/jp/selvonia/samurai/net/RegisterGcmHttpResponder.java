/*
 * Handles the server's reply to push-notification registration and records success in the given
 * SharedPreferences. A 503 shows the maintenance page. Otherwise only a JSON body whose "result"
 * is true sets "register_gcm" to true; a missing or false result, or a body that is not JSON, is
 * logged and leaves the preference unchanged.
 */
package jp.selvonia.samurai.net;

import android.app.Activity;
import android.content.SharedPreferences;
import android.webkit.WebView;

import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCMレスポンスハンドラ.<br/>
 */
public final class RegisterGcmHttpResponder implements HttpResponder {
    /** TAG */
    private static final String TAG = RegisterGcmHttpResponder.class.getSimpleName();
    /** シェアードプリファレンス */
    private final SharedPreferences sharedPreferences;
    /** WebView */
    private final WebView webView;
    /** アクティビティ */
    private final Activity activity;

    /**
     * コンストラクタ.<br/>
     * @param activity アクティビティ
     * @param sharedPreferences シェアードプリファレンス
     * @param webView WebView
     */
    public RegisterGcmHttpResponder(Activity activity, final SharedPreferences sharedPreferences, final WebView webView) {
        this.sharedPreferences = sharedPreferences;
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * @see jp.selvonia.samurai.net.HttpResponder#onFinish(java.lang.String, boolean)
     */
    @Override
    public void onFinish(String result, boolean serviceUnavailable) {
        if (serviceUnavailable) {
            /* HTTPレスポンスが503の場合、(対応サーバが)メンテナンス中 */
            LogUtil.w(TAG, "メンテナンス中");
            ServerApiUtil.showMaintenance(activity, webView);
            return;
        }
        LogUtil.d(TAG, "result=" + result);
        try {
            // String.valueOf turns a null result into "null", which is not a JSON object and so
            // ends in the JSONException branch.
            JSONObject json = new JSONObject(String.valueOf(result));
            if (!json.has("result")) {
                LogUtil.e(TAG, "FAILED no result");
                return;
            }
            boolean registerResult = json.getBoolean("result");
            if (!registerResult) {
                /* result=false */
                LogUtil.e(TAG, "FAILED result=" + result);
                return;
            }
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putBoolean("register_gcm", true);
            // commit writes synchronously on the calling thread, so the flag is saved before
            // onFinish returns.
            ed.commit();
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
        }

    }
}
