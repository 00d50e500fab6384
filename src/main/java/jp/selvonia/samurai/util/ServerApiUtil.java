/*
 * Builds the app's requests to the game server and loads server pages into a WebView. Most calls
 * put form parameters on an HttpTask, often add app version, platform, code and build headers from
 * getExtraHeaders, and pass the task to HttpPostAsyncTask, which reports the result to the given
 * HttpResponder. versionCheck, entryMynetCollaboration and getStaminaValue instead call executeGet
 * and parse the returned JSON in the calling method. Endpoints come from AutoSelectUrl for the
 * given context, and credentials are read from the shared AccessTokenSingleton and UserInfo at
 * call time.
 */
package jp.selvonia.samurai.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvonia.samurai.AccessToken;
import jp.selvonia.samurai.AccessTokenSingleton;
import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.MainWebView;
import jp.selvonia.samurai.R;
import jp.selvonia.samurai.Urls;
import jp.selvonia.samurai.UserInfo;
import jp.selvonia.samurai.net.HttpPostAsyncTask;
import jp.selvonia.samurai.net.HttpResponder;
import jp.selvonia.samurai.net.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerApiUtil {
	private static final String TAG = ServerApiUtil.class.getSimpleName();
	/**
	 * access_token KEY
	 */
	public static final String ACCESS_TOKEN_KEY = "access_token";

	/**
	 * client_id KEY
	 */
	private static final String CLIENT_ID_KEY = "client_id";

	/**
	 * client_secret KEY
	 */
	private static final String CLIENT_SECRET_KEY = "client_secret";

	/**
	 * grant_type KEY
	 */
	private static final String GRANT_TYPE_KEY = "grant_type";

	/**
	 * username KEY
	 */
	private static final String USERNAME_KEY = "username";

	/**
	 * password KEY
	 */
	private static final String PASSWORD_KEY = "password";

	/**
	 * プッシュ通知IDのキー
	 */
	private static final String PUSH_NOTICE_ID_KEY = "pushNoticeScheduleId";
	/**
	 * Form key for the "sg_"-prefixed user id sent by sendPushNoticeId.
	 */
	private static final String USER_ID_KEY = "userId";

	/**
	 * gcm登録IDのキー
	 */
	private static final String REGISTRATION_ID_KEY = "registrationId";

	/**
	 * 購入情報のJSONオブジェクトキー
	 */
	private static final String PURCHASE_DATA_KEY = "purchaseData";

	/**
	 * 購入情報のJSONオブジェクトのハッシュ値キー
	 */
	private static final String DATA_SIGNATURE_KEY = "dataSignature";

	/** サーバーメンテナンス */
	public static final String SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE";

	/**
	 * Private constructor; every member is static.
	 */
	private ServerApiUtil() {
		
	}

	/**
	 * URLにパラメーターを設定する
	 *
	 * @param url
	 *            パラメーターを設定したいURL
	 * @param key
	 *            設定したいパラメーターのKEY
	 * @param value
	 *            設定したいパラメーターのValue
	 * @return パラメーターを設定したURLを返却
	 */
	public static final String appendQueryParameter(String url, String key,
			String value) {
		// Uri.Builder keeps any existing query and percent-encodes the new pair, so a URL ending
		// in ?a=1 with key k and value x y ends in ?a=1&k=x%20y.
		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter(key, value);
		return builder.build().toString();
	}

	/**
	 * URLにアクセストークンを付加する
	 *
	 * @param url
	 *            URL
	 * @return パラメーターを設定したURLを返却
	 */
	public static final String appendAccessToken(String url) {
		AccessToken accessToken = AccessTokenSingleton.getInstance()
				.getAccessToken();
		// Without a held token the URL comes back unchanged and, in debug mode, the caller's stack
		// is logged; callers still send or load that URL without access_token.
		if (accessToken == null) {
			LogUtil.d(TAG, "accessTokenData=null", true);
		} else {
			url = appendQueryParameter(url, ACCESS_TOKEN_KEY,
					accessToken.getAccessToken());

		}

		return url;
	}

	/**
	 * ユーザーを作成する
	 *
	 * @param activity
	 * @param httpResponder
	 */
	public static void createUser(Activity activity, HttpResponder httpResponder) {
    	MainActivity.nxtLog("IKHOQJSAUA ServerApiUtil.createUser START");
  		LogUtil.d(TAG, "createUser");
    	MainActivity.nxtLog("VNXXCCXEYG ServerApiUtil.createUser -");

        // No form parameters are posted here; only the extra headers go with the request, and the
        // server's reply reaches httpResponder.
        String url = AutoSelectUrl.get_CREATE_USER_URI_STRING(activity);
        MainActivity.nxtLog(String.format("JYEFFDRQLG ServerApiUtil.createUser - url=%s", url));

        HttpTask httpTask = HttpTask.newInstance(url);
    	MainActivity.nxtLog("TQNVJESSEW ServerApiUtil.createUser -");
        addExtraHeader(httpTask, activity);
    	MainActivity.nxtLog("ZDVJEETMHW ServerApiUtil.createUser -");

        new HttpPostAsyncTask(httpTask, httpResponder, activity).execute();
    	MainActivity.nxtLog("ISQQUWQZRA ServerApiUtil.createUser END");
    }

	/**
	 * 認証する
	 *
	 * @param context
	 * @param httpResponder
	 */
	public static void auth(Context context, HttpResponder httpResponder) {
    	MainActivity.nxtLog("TKNVXLOUIA ServerApiUtil.auth");
  		LogUtil.d(TAG, "auth");
        // Password grant: user name and password are read from UserInfo when this runs, so they
        // must already be stored, or the server receives whatever UserInfo holds then.
        HttpTask httpTask = HttpTask.newInstance(AutoSelectUrl.get_AUTH_URI_STRING(context))
                .addParam(GRANT_TYPE_KEY, "password")
                .addParam(USERNAME_KEY, UserInfo.getInstance().getUserName())
                .addParam(PASSWORD_KEY, UserInfo.getInstance().getPassword())
                .addParam(CLIENT_ID_KEY, "samurai_app")
                .addParam(CLIENT_SECRET_KEY, "CLIENT_SECRET_PLACEHOLDER")
                ;
        addExtraHeader(httpTask, context);
        new HttpPostAsyncTask(httpTask, httpResponder, context).execute();
	}

	/**
	 * トークンのリフレッシュ
	 *
	 * @param activity
	 * @param httpResponder
	 */
	public static void refreshToken(Activity activity,
			HttpResponder httpResponder) {
    	MainActivity.nxtLog("VIBYMMLYGV ServerApiUtil.refreshToken");
  		LogUtil.d(TAG, "refreshToken");
        // Refresh grant: requires a token to be held already, since getRefreshToken is called on
        // the result of getAccessToken without a check.
        HttpTask httpTask = HttpTask.newInstance(AutoSelectUrl.get_AUTH_URI_STRING(activity))
                .addParam(GRANT_TYPE_KEY, "refresh_token")
                .addParam("refresh_token", AccessTokenSingleton.getInstance().getAccessToken().getRefreshToken())
                .addParam(CLIENT_ID_KEY, "samurai_app")
                .addParam(CLIENT_SECRET_KEY, "CLIENT_SECRET_PLACEHOLDER")
                ;
        addExtraHeader(httpTask, activity);

        new HttpPostAsyncTask(httpTask, httpResponder, activity).execute();
	}

    /**
     * getExtraHeaders takes a ContextWrapper, so the plain Context is wrapped first; each header
     * pair is then copied onto the task.
     */
    private static void addExtraHeader(HttpTask httpTask, Context context) {
       final ContextWrapper contextWrapper = new ContextWrapper(context);
       final Map<String, String> map = getExtraHeaders(contextWrapper);
       for (Map.Entry<String, String> entry : map.entrySet()) {
           httpTask.addHeader(entry.getKey(), entry.getValue());
       }
    }

	/**
	 * 購入処理
	 *
	 * @param activity
	 * @param purchaseData
	 * @param dataSignature
	 * @param httpResponder
	 */
	public static void purchase(Activity activity, String purchaseData,
			String dataSignature, HttpResponder httpResponder) {

		MainActivity.nxtLog("MMWXRUUKBC ServerApiUtil.purchase");
		// The WebView's user agent is sent so this native request carries the same agent as the
		// game pages.
		String uagent = MainWebView.getUserAgent();
		// The access token goes in the query string, while the purchase JSON and its signature go
		// in the POST body; no extra headers are added here.
		String url = appendAccessToken(AutoSelectUrl
				.get_PURCHASE_URI_STRING(activity));
		HttpTask httpTask = HttpTask.newInstance(url).setUserAgent(uagent)
				.addParam(PURCHASE_DATA_KEY, purchaseData)
				.addParam(DATA_SIGNATURE_KEY, dataSignature);
		LogUtil.d(TAG, "purchase: url=" + url);
		LogUtil.d(TAG, "userAgent=" + uagent);
		LogUtil.d(TAG, "purchaseData=" + purchaseData);
		LogUtil.d(TAG, "dataSignature=" + dataSignature);

		new HttpPostAsyncTask(httpTask, httpResponder, activity).execute();
	}

	/**
	 * 購入失敗時に呼び出す
	 *
	 * @param webView
	 */
	public static void purchaseError(Activity activity, WebView webView,
			String orderId) {
		MainActivity.nxtLog("HSJXIGIKYC ServerApiUtil.purchaseError");
		String url = AutoSelectUrl.get_PURCHASE_ERROR_URI_STRING(activity);
		// orderId is optional; it is appended before the token, so with an id the query reads
		// orderId=...&access_token=....
		if (orderId != null) {
			url = appendQueryParameter(url, "orderId", orderId);
		}
		url = appendAccessToken(url);
		// Loaded without the extra headers, unlike purchaseFinish and dataTransferFinish.
		webView.loadUrl(url);
	}

	/**
	 * 購入した商品の反映確認
	 *
	 * @param activity
	 * @param webView
	 */
	public static void purchaseFinish(Activity activity, WebView webView,
			String sku) {
		MainActivity.nxtLog("BCVKQVUAKC ServerApiUtil.purchaseFinish");
		String url = AutoSelectUrl.get_PURCHASE_FINISH_URI_STRING(activity);
		// itemId is always added, then the token, before the page is loaded with the extra
		// headers.
		url = appendQueryParameter(url, "itemId", sku);
		url = appendAccessToken(url);
		LogUtil.d(TAG, "purchaseFinish : sku=" + sku + ", url=" + url);
		webView.loadUrl(url, getExtraHeaders(activity));
	}
	
	/**
	 * サーバーにregistrationId送信
	 *
	 * @param context
	 * @param regId
	 * @param httpResponder
	 */
	public static void registerGCM(Context context, final String regId, HttpResponder httpResponder) {
		MainActivity.nxtLog("NULAHYMBTL ServerApiUtil.registerGCM");
		LogUtil.d(TAG, "registerGCM : regId=" + regId);
		final String userAgent = MainWebView.getUserAgent();
		LogUtil.d(TAG, "registerGCM : url=" + AutoSelectUrl.get_REGISTER_GCM_ID_URI_STRING(context));
		LogUtil.d(TAG, "registerGCM : UserAgent: " + userAgent);
		LogUtil.d(TAG, "registerGCM : POST registrationId="+regId+"&username="+UserInfo.getInstance().getUserName());
		// The request goes out only when both the registration id and the stored user name are
		// non-empty; otherwise nothing is sent and httpResponder is never called. regId must be
		// non-null because equals is called on it.
		if (!regId.equals("") && !UserInfo.getInstance().getUserName().equals("")) {
			HttpTask httpTask = HttpTask.newInstance(AutoSelectUrl.get_REGISTER_GCM_ID_URI_STRING(context))
		        .setUserAgent(userAgent)
		        .addParam(REGISTRATION_ID_KEY, regId)
		        .addParam(USERNAME_KEY, UserInfo.getInstance().getUserName())
		        ;
		    
			new HttpPostAsyncTask(httpTask, httpResponder, context).execute();
		}
	}
	
	/**
	 * プッシュ通知IDをサーバーへ送信（反応）
	 *
	 * @param context
	 * @param reactionNoticeId
	 */
	public static void sendPushNoticeId(Context context, final String reactionNoticeId) {
    	MainActivity.nxtLog("DJDFRGYZOY sendPushNoticeId");
  		LogUtil.d(TAG, "sendPushNoticeId : noticeId=" + reactionNoticeId);
		final String url = AutoSelectUrl.get_REACTION_PUSH_NOTICE_ID_URI_STRING(context);
		final String userAgent = MainWebView.getUserAgent();
		// The server-side user id is the stored user name with an "sg_" prefix, e.g. user name abc
		// gives sg_abc, the same form getStaminaValue uses.
		final String userId = "sg_" + UserInfo.getInstance().getUserName();
  		LogUtil.d(TAG, "sendPushNoticeId : url=" + url);
		LogUtil.d(TAG, "sendPushNoticeId : userAgent: " + userAgent);
		LogUtil.d(TAG, "sendPushNoticeId : userId: " + userId);
		// An empty id skips the request; a null id throws here because equals is called on it.
		if (!reactionNoticeId.equals("")) {
			HttpTask httpTask = HttpTask.newInstance(url)
		        .setUserAgent(userAgent)
		        .addParam(PUSH_NOTICE_ID_KEY, reactionNoticeId)
		        .addParam(USER_ID_KEY, ""+userId)
		        ;
			// The reply is only logged in debug mode; callers get no result.
			new HttpPostAsyncTask(httpTask, new HttpResponder() {
				@Override
				public void onFinish(String response, boolean forceThrow) {
			  		LogUtil.d(TAG, "finish to sendPushNoticeId. result: " + response);
				}
				
			}, context).execute();
		}
	}
	/**
	 * 端末のアプリインストール情報を送る
	 *
	 * @param context
	 * @param groupId
	 * @param collaborationAppId
	 * @param coInstallAppList
	 * @param httpResponder
	 */
    public static void assignGroupId(Context context, final String groupId, final String collaborationAppId, List<String> coInstallAppList, HttpResponder httpResponder) {
    	MainActivity.nxtLog("FDPNCQDDDF ServerApiUtil.assignGroupId");
  		LogUtil.d(TAG, "assignGroupId");
        final String userAgent = MainWebView.getUserAgent();

        // Unlike appendAccessToken callers, this sends the access token as a body parameter, so a
        // token must already be held or getAccessToken() returns null and the chained call throws.
        HttpTask httpTask = HttpTask.newInstance(AutoSelectUrl.get_ASSIGN_GROUP_ID_URI_STRING(context))
            .setUserAgent(userAgent)
            .addParam("appId", "samurai_app")
            .addParam("userId", collaborationAppId)
            .addParam("client_id", "samurai_app")
            .addParam("client_secret", "CLIENT_SECRET_PLACEHOLDER")
            .addParam(ACCESS_TOKEN_KEY, AccessTokenSingleton.getInstance().getAccessToken().getAccessToken())
            ;
        
		// groupId is sent only when non-null and non-empty.
		if (groupId != null && !groupId.isEmpty()) {
			httpTask.addParam("groupId", groupId);
		}
		if (coInstallAppList != null && coInstallAppList.size() > 0) {
			// The installed-app list is sent under an array-style key, and only when it has at
			// least one entry.
			httpTask.addArrayParam("installingApp[]", coInstallAppList);
		}
        addExtraHeader(httpTask, context);
        new HttpPostAsyncTask(httpTask, httpResponder, context).execute();
    }

    /**
	 * デバイスグループIDとuserIDを送る
	 *
	 * @param context
	 * @param groupId
	 * @param collaborationAppId
	 * @param httpResponder
	 */
    public static void assignDeviceGroupId(Context context, final String groupId, final String collaborationAppId, HttpResponder httpResponder) {
        MainActivity.nxtLog("MLHNPIHVDZ ServerApiUtil.assignDeviceGroupId");
        LogUtil.d(TAG, "assignDeviceGroupId");
        final String userAgent = MainWebView.getUserAgent();

        HttpTask httpTask = HttpTask.newInstance(AutoSelectUrl.get_ASSIGN_DEVICE_GROUP_ID_URI_STRING(context))
            .setUserAgent(userAgent)
            .addParam("appId", "samurai_app")
            .addParam("userId", collaborationAppId)
            .addParam("client_id", "samurai_app")
            .addParam("client_secret", "CLIENT_SECRET_PLACEHOLDER")
            .addParam(ACCESS_TOKEN_KEY, AccessTokenSingleton.getInstance().getAccessToken().getAccessToken())
            ;
        
		// The group id is sent under the deviceGroupId key here, again only when non-null and
		// non-empty.
		if (groupId != null && !groupId.isEmpty()) {
			httpTask.addParam("deviceGroupId", groupId);
		}
        addExtraHeader(httpTask, context);
        new HttpPostAsyncTask(httpTask, httpResponder, context).execute();
    }

    /**
     *  collaboration conversion トラッキングするためのAPI
     *
     * @param context
     * @param collaborationAppId
     * @param locations
     * @param targetTitleId
     * @param httpResponder
     */
    public static void collaborationConversion(Context context, final String collaborationAppId, final String locations, final String targetTitleId, HttpResponder httpResponder) {
        MainActivity.nxtLog("XYQTDUZAKW ServerApiUtil.collaborationConversion");
        LogUtil.d(TAG, "collaborationConversion");
        final String userAgent = MainWebView.getUserAgent();

        // Same client credentials and body access token as assignGroupId, with a fixed conversion
        // title in place of the app id.
        HttpTask httpTask = HttpTask.newInstance(AutoSelectUrl.get_COLLABORATION_CONVERSION(context))
            .setUserAgent(userAgent)
            .addParam("conversionTitle", "samurai")
            .addParam("userId", collaborationAppId)
            .addParam("client_id", "samurai_app")
            .addParam("client_secret", "CLIENT_SECRET_PLACEHOLDER")
            .addParam(ACCESS_TOKEN_KEY, AccessTokenSingleton.getInstance().getAccessToken().getAccessToken())
            ;

        // conversionLocations is filled from locations, and only when that is non-empty.
        if (locations != null && !locations.isEmpty() ) {
            httpTask.addParam("conversionLocations", locations);
        }

        addExtraHeader(httpTask, context);
        new HttpPostAsyncTask(httpTask, httpResponder, context).execute();
    }

	/**
	 * バージョンを取得
	 * @param contextWrapper
	 * @return バージョン文字列or空文字列（Exceptionの場合）
	 */
	private static String getVersionName(ContextWrapper contextWrapper) {
		LogUtil.d(TAG, "getVersionName");
		try {
			// Only versionName is read from the PackageInfo; if the package lookup fails, the
			// empty string is returned and becomes the X-APP-VERSION header value.
			PackageInfo packageInfo = contextWrapper.getPackageManager().getPackageInfo(contextWrapper.getPackageName(), PackageManager.GET_ACTIVITIES);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(TAG, "getVersionName : " + e.getMessage());
		}
		return "";
	}
	
	/**
	 * ビルド番号を取得
	 * @param contextWrapper
	 * @return ビルド番号文字列or空文字列（Exceptionの場合）
	 */
	private static String getBuildNumber(ContextWrapper contextWrapper) {
		LogUtil.d(TAG, "getBuildNumber");
		try {
			PackageInfo packageInfo = contextWrapper.getPackageManager().getPackageInfo(contextWrapper.getPackageName(), PackageManager.GET_ACTIVITIES);
			// versionCode is an int and is turned into text, e.g. 42 gives "42"; a failed lookup
			// gives the empty string.
			return Integer.toString(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(TAG, "getBuildNumber : " + e.getMessage());
		}
		return "";
	}

	/**
	 * バージョンチェック
	 * @param contextWrapper
	 * @return バージョンが最新の場合はfalse
	 * 		バージョンアップが必要な場合はtrue
	 * 		サーバーメンテナンス時はSERVICE_UNAVAILABLE
	 */
	public static String versionCheck(ContextWrapper contextWrapper) {
    	MainActivity.nxtLog("YHAPLAHDLQ ServerApiUtil.versionCheck");
		final String userAgent = MainWebView.getUserAgent();

		LogUtil.d("versionCheck", "バージョンチェック開始 [" + AutoSelectUrl.get_VERSION_CHECK_URI_STRING(contextWrapper) + "]");

		String response;
		try {
			// The current version name is sent as a GET parameter and the call waits for the
			// response body.
			response = HttpTask.newInstance(AutoSelectUrl.get_VERSION_CHECK_URI_STRING(contextWrapper))
				.setUserAgent(userAgent)
				.addParam("version", getVersionName(contextWrapper))
				.executeGet();
			// This marker body is checked before JSON parsing, since it is returned as a bare
			// string rather than JSON.
			if (SERVICE_UNAVAILABLE.equals(response)) {
				return SERVICE_UNAVAILABLE;
			}
			
			LogUtil.d("versionCheck", "レスポンス=" + response);
			JSONObject jsonObject = new JSONObject(response);
			if (!jsonObject.has("result")){
				LogUtil.e("versionCheck", "have no result");
				return "false";
			}
			// The meaning is inverted: {"result":true} (up to date) returns "false",
			// {"result":false} returns "true". A missing result, a parse failure or any other
			// exception all return "false", so a failed check never asks for an update.
			return jsonObject.getBoolean("result") ? "false" : "true";
		} catch (JSONException e) {
			LogUtil.e("versionCheck", e.getMessage());
		} catch (Exception e) {
			LogUtil.e("versionCheck", e.getMessage());
		}
		return "false";
	}

	/**
	 * バージョンアップ確認ダイアログを表示
	 * @param activity
	 */
	public static void promptVersionUp(final Activity activity) {
		// The dialog cannot be cancelled and has only the positive button; pressing it opens the
		// store and finishes the activity, so the user cannot return to this screen.
		AlertDialog alertDialog = new AlertDialog.Builder(activity)
				.setMessage(R.string.prompt_version_up_message)
				.setCancelable(false)
				.setPositiveButton(activity.getString(R.string.prompt_version_up_positive),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								openGooglePlay(activity);
								activity.finish();
							}
						})
				.create();
		alertDialog.show();
	}

	/**
	 * mynet collaborationキャンペーンにエントリー
	 * @param contextWrapper
	 * @return エントリーに成功していたらtrue
	 */
	public static Boolean entryMynetCollaboration(ContextWrapper contextWrapper, final long collaboId) {
    	MainActivity.nxtLog("YPSJNLCTWG ServerApiUtil.entryMynetCollaboration");
		String response;
		try {
			response = getMynetCollaborationCampaignCode(contextWrapper, collaboId);
			LogUtil.d("entryMynetCollaboration", "response=" + response);
			// Success means only that the reply JSON has a campaignCode key; its value is not
			// read. A network error, a null reply or invalid JSON all end in the catch and return
			// false.
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.has("campaignCode")) {
				return true;
			} else {
				LogUtil.e("entryMynetCollaboration", "get mynet collaboration campaign code : FAILED");
				return false;
			}
		} catch (Exception e) {
			LogUtil.e("entryMynetCollaboration", e.getMessage());
		}
		return false;
	}

	/**
	 * サーバーからmynet collabo キャンペーンのCVコードを取得
	 * @param contextWrapper
	 * @param collaboId MyNet Collaboration ID
	 * @return サーバーのレスポンス
	 */
	private static String getMynetCollaborationCampaignCode(ContextWrapper contextWrapper, final long collaboId) {
		// サーバーからCVコードを取得
		final String userAgent = MainWebView.getUserAgent();
		// The id is joined with a literal "?", so the base URL must not already carry a query;
		// collaboId 15 gives base + "?mynetCollaboId=15".
		return HttpTask.newInstance(AutoSelectUrl.get_MYNET_COLLABORATION_CAMPAIGN_CODE_URI_STRING(contextWrapper) + "?" + "mynetCollaboId=" + collaboId)
				.setUserAgent(userAgent)
				.executeGet();
	}

	/**
	 * Google Playを開く
	 * アプリを終了などはせず、とりあえずストアを開くだけ
	 * @param activity
	 */
	public static void openGooglePlay(final Activity activity) {
		MainActivity.nxtLog("LEIFKWSDRK ServerApiUtil.openGooglePlay");
		String googlePlayAppUriString = Urls.getGooglePlayAppUriString(activity);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayAppUriString)));
	}

	/**
	 * メンテナンス処理
	 * @param activity
	 * @param webView
	 */
	public static void showMaintenance(final Activity activity, WebView webView) {
		MainActivity.nxtLog("KWIPIMKMSA ServerApiUtil.showMaintenance");
		// With no WebView, an error and, in debug mode, the caller's stack are logged and nothing
		// is loaded.
		if (webView == null) {
			LogUtil.e("showMaintenance", "webView=null");
			LogUtil.d("showMaintenance", "", true);
		} else {
			// Maintenance handling reloads the game top page with the app headers.
			webView.loadUrl(AutoSelectUrl.get_GAME_TOP_PAGE_URL(activity), getExtraHeaders(activity));
		}
	}

	/**
	 * データ引き継ぎの完了をゲーム側へ通知
	 * @param activity
	 * @param webView
	 */
	public static void dataTransferFinish(final Activity activity, final WebView webView) {
		MainActivity.nxtLog("MGRWLMLBMN ServerApiUtil.dataTransferFinish");
		// webView must be non-null; the token-bearing URL is loaded with the app headers.
		String url = appendAccessToken(AutoSelectUrl.get_DATA_TRANSFER_FINISH_URI_STRING(activity));
		LogUtil.d(TAG, "dataTransferFinish, url=" + url);
		webView.loadUrl(url, getExtraHeaders(activity));
	}

	/**
	 * 追加のヘッダーを取得 
	 * @param contextWrapper
	 * @return
	 */
    public static Map<String, String> getExtraHeaders(final ContextWrapper contextWrapper) {
        // A new map is built on each call and the package is looked up twice; versionName 1.2.0
        // and versionCode 42 give X-APP-VERSION 1.2.0 and X-APP-BUILDNUMBER 42, while
        // X-APP-PLATFORM is always Android.
        final Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("X-APP-VERSION", getVersionName(contextWrapper));
        extraHeaders.put("X-APP-PLATFORM", "Android");
        extraHeaders.put("X-APP-CODE", contextWrapper.getString(R.string.app_code));
        extraHeaders.put("X-APP-BUILDNUMBER", getBuildNumber(contextWrapper));
        return extraHeaders;
    }
    
    /**
     * サーバーからスタミナ残量報知の値を取得
     * 
     * @param contextWrapper
     * @return
     *   -1：サーバーエラー
     *   100：通知なし
     *   それ以外：スタミナの値
     */
    public static int getStaminaValue(final ContextWrapper contextWrapper) {
    	MainActivity.nxtLog("EQUSVHKBQT ServerApiUtil.getStaminaValue");
		final String userId = "sg_" + UserInfo.getInstance().getUserName();
		// userId is joined into the URL text without encoding, while version is passed through
		// addParam.
		final String url = AutoSelectUrl.get_STAMINA_NOTICE_URI_STRING(contextWrapper) + "?" + "userId=" + userId;
		
		LogUtil.d("getStamina", "url=" + url);
		String response;
		try {
			final String userAgent = MainWebView.getUserAgent();
			
			response = HttpTask.newInstance(url)
				.setUserAgent(userAgent)
				.addParam("version", getVersionName(contextWrapper))
				.executeGet();
			
			LogUtil.d("getStamina", "response=" + response);
			JSONObject jsonObject = new JSONObject(response);
			// Replies map as follows: no noticeFlag gives -1, noticeFlag false gives 100,
			// noticeFlag true gives the stamina value, so {"noticeFlag":true,"stamina":30} returns
			// 30.
			if (!jsonObject.has("noticeFlag")){
				LogUtil.e("getStamina", "no noticeFlag");
				return -1;
			}
			boolean flg = jsonObject.getBoolean("noticeFlag");
			if (!flg) {
				return 100;
			} else {
				// If noticeFlag is true but stamina is missing or not a number, getInt throws
				// JSONException and the method returns -1.
				return jsonObject.getInt("stamina");
			}
		} catch (JSONException e) {
			LogUtil.e("getStamina", e.getMessage());
		} catch (Exception e) {
			LogUtil.e("getStamina", e.getMessage());
		}
		return -1;
    }
}
