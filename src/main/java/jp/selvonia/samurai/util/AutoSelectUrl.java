package jp.selvonia.samurai.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Map;

import jp.selvonia.samurai.MainActivity;

public class AutoSelectUrl {

	/**
	 * Reads the FLAG_DEBUGGABLE bit of the installed package's ApplicationInfo, and the masked
	 * compare is true only when that bit is set. Any exception, such as a failed package lookup,
	 * is logged and yields false.
	 */
	public static boolean isDebuggable(Context context)  {
		boolean d = false;
		try {
			PackageManager pm = context.getPackageManager();
			String pkgName = context.getPackageName();
			ApplicationInfo ai = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			d = ((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
		}
		catch (Exception e) {
			LogUtil.e("Debuggable Error: ", e.getMessage());
		}
		return d;
	}

	/**
	 * Fallback host, which getFbAppHost returns until a fetched value is activated once
	 * putDefaults has registered it. Both fields are public and non-final, so reassigning them
	 * before putDefaults changes what gets registered.
	 */
	public static String DEFAULT_VALUE = "app-host.example";
	public static String FIREBASE_KEY  = "Nxt_AutoSelectUrl_AppHost";
	public static void putDefaults( Map<String,Object> rc ) {
		rc.put( FIREBASE_KEY, DEFAULT_VALUE );
	}
	/**
	 * Reads the live Remote Config value on every call, so the result changes as soon as a new
	 * fetch is activated.
	 */
	public static String getFbAppHost() {
		FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
		return rc.getString( FIREBASE_KEY );
	}
	/**
	 * Only records the current value for crash reports and the log; it does not change which host
	 * the getters use.
	 */
	public static void checkConfig() {
		FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
		String v = rc.getString( FIREBASE_KEY );

		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setCustomKey(FIREBASE_KEY, v);
		MainActivity.nxtLog(String.format( "WPQIVPLEEX %s=%s", FIREBASE_KEY, v ));
	}

	public static String getAppHost() {
		// Firebase の設定値だけで実装
		return getFbAppHost();
	}
	public static String getOtomeApihost() { return "api.partner-host.example"; }
	public static String getOtomeViewhost() {
		return "partner-host.example";
	}

	public static String getAppUrl(Context context) { return "https://" + getAppHost(); }

	public static String getOtomeApiUrl(Context context) { return "https://" + getOtomeApihost(); }

	public static String get_AUTH_URI_STRING(Context context) { return getAppUrl(context) + "/api/token/issue"; }
	public static String get_GAME_TOP_PAGE_URL(Context context) { return getAppUrl(context) + "/"; }
	public static String get_GAME_MY_PAGE_URL(Context context) { return getAppUrl(context) + "/mypage/"; }
	public static String get_CREATE_USER_URI_STRING(Context context) { return getAppUrl(context) + "/api/user/create"; }
	public static String get_PURCHASE_URI_STRING(Context context) { return getAppUrl(context) + "/api/googleplay/purchase"; }
	public static String get_PURCHASE_FINISH_URI_STRING(Context context) { return getAppUrl(context) + "/api/googleplay/purchase/finish"; }
	public static String get_PURCHASE_ERROR_URI_STRING(Context context) { return getAppUrl(context) + "/api/googleplay/purchase/error"; }
	public static String get_REGISTER_GCM_ID_URI_STRING(Context context) { return getAppUrl(context) + "/api/device/register"; }
	public static String get_REACTION_PUSH_NOTICE_ID_URI_STRING(Context context) { return getAppUrl(context) + "/push/notice/reaction"; }
	public static String get_VERSION_CHECK_URI_STRING(Context context) { return getAppUrl(context) + "/api/version/check"; }
	/**
	 * This endpoint and the two others built from getOtomeApiUrl go to the fixed partner API host,
	 * not the configurable app host.
	 */
	public static String get_ASSIGN_GROUP_ID_URI_STRING(Context context) { return getOtomeApiUrl(context) + "/api/groupId/assign"; }
	public static String get_ASSIGN_DEVICE_GROUP_ID_URI_STRING(Context context) { return getOtomeApiUrl(context) + "/api/deviceGroupId/assign"; }
	public static String get_DATA_TRANSFER_FINISH_URI_STRING(Context context) { return getAppUrl(context) + "/api/dataTransfer/finish"; }
	public static String get_STAMINA_NOTICE_URI_STRING(Context context) { return getAppUrl(context) + "/stamina/push/notice/settings"; }
	public static String get_COLLABORATION_CONVERSION(Context context) { return  getOtomeApiUrl(context) + "/api/collaboration/conversion"; }
	public static String get_MYNET_COLLABORATION_CAMPAIGN_CODE_URI_STRING(Context context) { return getAppUrl(context) + "/mynetCollabo/entryParam"; }
}
