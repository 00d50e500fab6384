/*
 * Handles the server's reply to a user-creation request. During maintenance it shows the
 * maintenance page in the activity's WebView. Otherwise the result is parsed as JSON: a reply
 * without an "error" key supplies entry.id, entry.username and entry.password, which are saved in
 * UserInfo before ServerApiUtil.auth is called with a GetAccessTokenHttpResponder for the next
 * step. A reply with "error", or one that cannot be parsed, opens ErrorActivity, and parse
 * failures are also recorded in Crashlytics.
 */
package jp.selvonia.samurai.net;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import jp.selvonia.samurai.ErrorActivity;
import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.UserInfo;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class CreateUserHttpResponder implements HttpResponder {
	private static final String TAG = CreateUserHttpResponder.class
			.getSimpleName();

	/**
	 * Activity.
	 */
	private final MainActivity activity;

	public CreateUserHttpResponder(MainActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onFinish(String result, boolean isMaintenance) {
		MainActivity.nxtLog(String.format("CQBAZFBFYS CreateUserHttpResponder.onFinish result=%s",result));

		LogUtil.d(TAG, "onFinish : result=" + result + ", isMaintenance="
				+ isMaintenance);
		if (isMaintenance) {
			MainActivity.nxtLog("AXTWYFLLCQ !!! isMaintenance !!!");
			LogUtil.w(TAG, "メンテナンス中");

			ServerApiUtil.showMaintenance(activity, activity.webView()
					.getWebView());

		} else {
			try {
				// A null result becomes the text "null", which is not a JSON object, so it ends in
				// the JSONException branch.
				JSONObject jsonObj = new JSONObject(String.valueOf(result));
				// エラーが無いか確認する
				if (!jsonObj.has("error")) {
					MainActivity.nxtLog("HXRCVHWYGB CreateUserHttpResponder.onFinish -");

					// APIアクセス成功
					LogUtil.d(TAG, "OAuthユーザー作成成功:" + result);
					// getJSONObject, getInt and getString throw JSONException when a key is
					// missing, so a success reply without these fields also reaches the error
					// screen.
					JSONObject entry = jsonObj.getJSONObject("entry");
					int uid = entry.getInt("id");
					String name = entry.getString("username");
					String password = entry.getString("password");
					MainActivity.nxtLog("RONYZWQLDM CreateUserHttpResponder.onFinish -");

					UserInfo.getInstance().set(activity, uid, name, password);
					// アクセストークン取得処理
					MainActivity.nxtLog("FXSRHPUZQZ CreateUserHttpResponder.onFinish -");
					ServerApiUtil.auth(activity,
							new GetAccessTokenHttpResponder(activity));
					MainActivity.nxtLog("YNHTCNBIME CreateUserHttpResponder.onFinish -");

				} else {
					// 「error」要素がある場合（API接続エラーの場合）
					MainActivity.nxtLog("TUBZRRBYZB !!! CreateUserHttpResponder.onFinish error !!!");
					LogUtil.e(TAG, "onFinish : result=" + result);

					// エラー画面へ遷移
					ErrorActivity.start(activity);
				}
			} catch (JSONException jsone) {
				MainActivity.nxtLog("UDVEQSTFCX !!! CreateUserHttpResponder.onFinish error !!!");
				FirebaseCrashlytics.getInstance().recordException(jsone);
				LogUtil.e(TAG, "onFinish : " + jsone.getMessage());
				// エラー画面へ遷移
				ErrorActivity.start(activity);
			}
		}
	}
}
