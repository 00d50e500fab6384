/*
 * Supports cross-promotion with other titles by mapping each title name to the Android package of
 * its app, checking whether that app is installed, and sending conversion requests through
 * ServerApiUtil. conversion is asynchronous, and its responder only logs outcomes and hands
 * nothing back to the caller, so success or failure shows up only in the logs. isInstalling
 * resolves the title through COLLABORATION_INSTALLING_APPS and asks the package manager for a
 * launch intent. The JSON key constants are public so other classes can use them, and
 * isAdvertisingTrackingEnabled is mutable static state that callers set.
 */
package jp.selvonia.samurai.util;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.selvonia.samurai.net.HttpResponder;

import org.json.JSONObject;

//************************************************************************
//* 他作品とのコラボ機能関連
//************************************************************************
public class CollaborationUtil {
    //====================================================================
    // フィールド
    //====================================================================
    private static final String TAG = CollaborationUtil.class.getSimpleName();

    /** @brief 成長報酬付与先のタイトル名 */
    public static final String HOTEL_TITLE_NAME = "hotel2";
    /** @brief 成長報酬付与先のタイトル名 */
    public static final String HIMAWARI_TITLE_NAME = "himawari";
    /** @brief 成長報酬付与先のタイトル名 */
    public static final String POKECOLO_TITLE_NAME = "pokecolo";

    /** @brief 成長報酬付与先のタイトルが対応するAndroidアプリのパッケージ名 */
    public static final Map<String, String> COLLABORATION_INSTALLING_APPS;
    static {
        // The map is filled here and then wrapped read-only, so the three title-to-package entries
        // cannot change at runtime, and an unknown title looks up to null.
        final Map<String, String> map = new HashMap<>();
        map.put(HOTEL_TITLE_NAME, "jp.selvonia.hotel2");
        map.put(HIMAWARI_TITLE_NAME, "jp.selvonia.himawari");
        map.put(POKECOLO_TITLE_NAME, "jp.cocone.pocketcolony");
        COLLABORATION_INSTALLING_APPS = Collections.unmodifiableMap(map);
    }

    /** @brief CVを格納するJSONキー */
    public static final String CONVERSION_LOCATION_PARAMETER_KEY = "conversionLocations";
    /** @brief コラボレーションタイトル名を格納するJSONキー */
    public static final String CONVERSION_TITLE_KEY = "conversionTitle";
    /** @brief 広告トラッキング有効フラグを格納するJSONキー */
    public static final String ADVERTISING_TRACKING_ENABLED_FLAG_KEY = "isAdvertisingTrackingEnabled";
    /** @brief コンバージョン対象とするアプリインストール有無を格納するJSONキー */
    public static final String CONVERSION_TITLE_INSTALLED_FLAG_KEY = "isConversionTitleInstalled";
    /** @brief レスポンスJSONのCVに対するレスポンス結果を格納するキー */
    private static final String CONVERSION_RESULT_KEY = "conversionResult";

    /** @brief 広告トラッキング有効無効フラグ */
    public static boolean isAdvertisingTrackingEnabled = false;

    //====================================================================
    // コンストラクタ
    //====================================================================
    private CollaborationUtil() {}

    //====================================================================
    // 公開メソッド
    //====================================================================
    /**
     * @brief コンバージョンのリクエストを送信する。
     * @param applicationContext 呼び出し元アプリケーションコンテキスト
     * @param collaborationTitle コラボレーションのタイトル名
     * @param locationKey 達成させるコンバージョンのロケーションキー
     * @param advertisingTrackingId 広告トラッキング識別子
     */
    public static void conversion(Context applicationContext, final String collaborationTitle, final String locationKey, final String advertisingTrackingId) {
        // The responder checks in this order: a null result (server error) and busy (maintenance)
        // stop before any parsing. After that, an "error" key, a missing conversionResult or a
        // false conversionResult each log and stop. A true conversionResult ends with no further
        // action.
        ServerApiUtil.collaborationConversion(applicationContext, collaborationTitle, locationKey, advertisingTrackingId, new HttpResponder() {
            @Override
            public void onFinish(String result, boolean busy) {
                if(result == null) {
                    // サーバー側のエラー。
                    return;
                }
                if(busy) {
                    // サーバーがメンテナンス中。
                    LogUtil.w(TAG, "メンテナンス中");
                    return;
                }

                try {
                    JSONObject json = new JSONObject(result);
                    if(json.has("error")) {
                        // サーバーエラーが返された。
                        LogUtil.e(TAG, "Server error has occurred.");
                        return;
                    }
                    if(!json.has(CONVERSION_RESULT_KEY)) {
                        // 成長報酬付与に関するキーが存在しない。
                        LogUtil.e(TAG, "Reward result does not exist.");
                        return;
                    }
                    // getBoolean throws a JSONException when the value is neither a boolean nor a
                    // "true"/"false" string, and the catch below logs it like any parse failure.
                    if(!json.getBoolean(CONVERSION_RESULT_KEY)) {
                        // 成長報酬付与に失敗した。
                        LogUtil.e(TAG, "Failed to reward.");
                        return;
                    }
                }
                catch(Exception e) {
                    // Logging the class name as well as the message keeps the cause visible when
                    // the message itself is null.
                    LogUtil.e(TAG, e.getClass().getName());
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

	//------------------------------------------------------------------------------------------------------------------
	/**
	 * @brief コラボレーション先のアプリがインストールされているかを調べる。
	 * @param collaborationTitle コラボ先のタイトル名
	 * @param context 呼び出し元のコンテキスト
	 * @return インストールされていればtrue
     */
	//------------------------------------------------------------------------------------------------------------------
	public static boolean isInstalling(String collaborationTitle, ContextWrapper context) {
		// A title that is not in the map, including null, gives a null package name and takes the
		// else branch.
		String collaborationPackageName = CollaborationUtil.COLLABORATION_INSTALLING_APPS.get(collaborationTitle);
		if(collaborationPackageName != null) {
			// getLaunchIntentForPackage returns null for a package without a launcher activity, so
			// such an app counts as not installed here.
			return (context.getPackageManager().getLaunchIntentForPackage(collaborationPackageName) != null);
		} else {
			LogUtil.e(TAG, "Collaboration title is not set." +
					           " collaborationTitle: " + collaborationTitle);
			return false;
		}
	}
}
