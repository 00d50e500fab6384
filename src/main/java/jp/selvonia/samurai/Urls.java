/*
 * Collects the path and address constants used for server API calls, game pages and Google Play,
 * in a holder that cannot be instantiated. Most entries are paths beginning with a slash, while
 * the two Google Play entries are absolute https addresses. The single method builds this app's
 * store page address from the running package name.
 */
package jp.selvonia.samurai;

import android.content.Context;

import jp.selvonia.samurai.util.ServerApiUtil;

public class Urls {
    public static final String REGISTER_GCM_ID_URI_STRING = "/api/device/register";

    // マイページへのURL
    public static final String MYPAGE_URI_STRING = "/mypage/";

    public static final String ASSIGN_DEVICE_GROUP_ID_URI_STRING = "/api/deviceGroupId/assign";
    public static final String ASSIGN_GROUP_ID_URI_STRING = "/api/groupId/assign";
    public static final String CREATE_USER_URI_STRING = "/api/user/create";
    public static final String AUTH_URI_STRING = "/api/token/issue";

    public static final String DATA_TRANSFER_FINISH_URI_STRING = "/api/dataTransfer/finish";

    // コラボレーション連動のURL
    public static final String COLLABORATION_CONVERSION_URI_STRING = "/api/collaboration/conversion";
    public static final String COLLABORATION_ENTRY_URI_STRING = "/api/collaboration/entry";
    /**
     * The collaboration entries pair API paths with page paths under /collabo/ and /mynetCollabo/,
     * and the campaign-code path sits under the latter.
     */
    public static final String COLLABORATION_PAGE_URI_STRING = "/collabo/";
    public static final String MYNET_COLLABORATION_PAGE_URI_STRING = "/mynetCollabo/";
    public static final String MYNET_COLLABORATION_CAMPAIGN_CODE_URI_STRING = "/mynetCollabo/entryParam";

    public static final String REACTION_PUSH_NOTICE_ID_URI_STRING = "/push/notice/reaction";
    // スタミナ通知
    public static final String STAMINA_NOTICE_URI_STRING = "/stamina/push/notice/settings";

    public static final String VERSION_CHECK_URI_STRING = "/api/version/check";

    // ゲーム上のトップの画面
    public static final String GAME_TOP_PAGE_URL = "/";
    // ゲーム上のマイページ
    public static final String GAME_MY_PAGE_URL = "/mypage/";

    // Google Play URIの文字列
    public static final String GOOGLE_PLAY_URI_STRING = "https://play.google.com";
    // Google Play Apps URIの文字列
    public static final String GOOGLE_PLAY_APPS_URI_STRING = "https://play.google.com/store/apps/details";
    // 購入 URI の文字列
    public static final String PURCHASE_URI_STRING = "/api/googleplay/purchase";
    // 購入完了 URI の文字列
    public static final String PURCHASE_FINISH_URI_STRING = "/api/googleplay/purchase/finish";
    // 購入エラー URI の文字列
    public static final String PURCHASE_ERROR_URI_STRING = "/api/googleplay/purchase/error";

    /**
     * The private constructor prevents instances; all members are static.
     */
    private Urls() {
    }

    /**
     * Adds the package name as the id query parameter to the store details address through
     * ServerApiUtil.appendQueryParameter, so the result follows the installed package rather than
     * a fixed value.
     */
    public static final String getGooglePlayAppUriString(Context context) {
        return ServerApiUtil.appendQueryParameter(
                GOOGLE_PLAY_APPS_URI_STRING, "id", context.getPackageName());
    }
}
