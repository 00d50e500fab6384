/*
 * Handles the reply to an access-token request and picks one of three outcomes. A maintenance flag
 * shows the maintenance screen. A reply that cannot be parsed, or one that carries an "error" key,
 * opens ErrorActivity. Otherwise the raw reply is stored as the access token and the game is
 * launched.
 */
package jp.selvonia.samurai.net;

import jp.selvonia.samurai.AccessToken;
import jp.selvonia.samurai.AccessTokenSingleton;
import jp.selvonia.samurai.ErrorActivity;
import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetAccessTokenHttpResponder implements HttpResponder {
    private static final String TAG = GetAccessTokenHttpResponder.class.getSimpleName();

    private final MainActivity activity;
    
    public GetAccessTokenHttpResponder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinish(String ret, boolean isMaintenance) {
        MainActivity.nxtLog("PWRWNQTUAQ GetAccessTokenHttpResponder.onFinish");
        LogUtil.d(TAG, "onFinish : result="+ret+", isMaintenance="+isMaintenance);
        // isMaintenance is true when the task's result was the "SERVICE_UNAVAILABLE" marker, so
        // ret is not JSON here and is not parsed.
        if (isMaintenance) {
            //メンテナンス
            MainActivity.nxtLog("UJAEXDZOZF !!! isMaintenance !!!");
            LogUtil.w(TAG, "onFinish : メンテナンス中");
            ServerApiUtil.showMaintenance(activity, activity.webView().getWebView());

            return;
        }
        
        try {
            // String.valueOf turns a null result into the text "null", which is not a JSON object,
            // so a null reply ends in the JSONException branch below.
            JSONObject json = new JSONObject(String.valueOf(ret));
            if (json.has("error")) {
                MainActivity.nxtLog("BMXIFSGSVE !!! GetAccessTokenHttpResponder.onFinish error !!!");
                LogUtil.e(TAG, "onFinish : " + ret);
                ErrorActivity.start(activity);
                return;
            }
            try {
                // The whole raw reply string, not the parsed object, is handed to AccessToken; any
                // exception from building or storing it leads to the error screen instead of the
                // launch.
                AccessTokenSingleton.getInstance().setAccessToken(
                    activity, new AccessToken(ret));
            }catch (Exception e) {
                LogUtil.e(TAG, "onFinish : " + e.getMessage());
                ErrorActivity.start(activity);
                return;
            }
            activity.launchGame();
        } catch (JSONException e) {
            LogUtil.e(TAG, "onFinish : " + e.getMessage());
            ErrorActivity.start(activity);
            return;
        }
    }
}
