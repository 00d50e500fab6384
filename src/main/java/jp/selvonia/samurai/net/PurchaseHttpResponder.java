/*
 * Handles the server's reply to a purchase notification and drives the retry chain around it. A
 * 503 shows maintenance, a "result" of true consumes the in-app purchase through IabService, and
 * false or any error other than "expired_token" reports a purchase error for the order. An expired
 * access token triggers a refresh, which falls back to full authentication when the refresh token
 * is rejected. The new token is stored in AccessTokenSingleton and the same purchase data is
 * resent with a fresh responder, so its reply goes through this sequence again. Failures on the
 * refresh path open ErrorActivity instead of the purchase-error flow.
 */
package jp.selvonia.samurai.net;

import android.webkit.WebView;

import jp.selvonia.samurai.AccessToken;
import jp.selvonia.samurai.AccessTokenSingleton;
import jp.selvonia.samurai.ErrorActivity;
import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.service.IabService;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入通知送信レスポンスハンドラ.<br/>
 * <ol>
 *     <li>レスポンスが成功の場合、アプリ内課金を消費状態にする.</li>
 *     <li>レスポンスが期限切れの場合、アクセストークンを更新後、再度購入通知を送信する.</li>
 *     <li>上記以外のエラーのとき、購入エラー処理を行う.</li>
 * </ol>
 */
public final class PurchaseHttpResponder implements HttpResponder {
    /** TAG */
    private static final String TAG = PurchaseHttpResponder.class.getSimpleName();

    /** 実行コンテキスト */
    private final MainActivity activity;

    /** WebView */
    private final WebView webView;

    /** 購入情報 */
    private final String purchaseData;

    /** 購入情報の署名 */
    private final String dataSignature;

    /** in-app billing service */
    private final IabService iabService;

    /** 消費に必要なパラメータ */
    private final String purchaseToken;

    /** SKU */
    private final String sku;

    /** 注文番号 */
    private final String orderId;

    /**
     * コンストラクタ.<br/>
     * @param activity 実行コンテキスト
     * @param purchaseData 購入情報
     * @param dataSignature 購入情報の署名
     * @param purchaseToken 購入トークン
     * @param sku SKU
     * @param orderId 注文番号
     */
    public PurchaseHttpResponder(final MainActivity activity, final String purchaseData, final String dataSignature,
                                 final String purchaseToken, final String sku, final String orderId) {
        this.activity = activity;
        this.purchaseData = purchaseData;
        this.dataSignature = dataSignature;
        // The WebView and billing service are captured from the activity once, at construction,
        // and reused by every branch, including the retry callbacks.
        this.webView = activity.webView().getWebView();
        this.iabService = activity.iabService();
        // purchaseToken, sku and orderId serve consumption and error reporting, while purchaseData
        // and dataSignature are what gets resent to the server.
        this.purchaseToken = purchaseToken;
        this.sku = sku;
        this.orderId = orderId;
    }

    /**
     * @param result サーバのレスポンス
     */
    @Override
    public void onFinish(final String result, final boolean serviceUnavailable) {
        if (serviceUnavailable) {
            /* HTTPレスポンスが503の場合、(対応サーバが)メンテナンス中 */
            LogUtil.w(TAG, "メンテナンス中");
            ServerApiUtil.showMaintenance(activity, webView);
            return;
        }

        LogUtil.d(TAG, "server api purchase : " + result);
        // A body that is not JSON, or no body, reaches the JSONException branch and is handled as
        // a purchase error.
        try {
            JSONObject json = new JSONObject(String.valueOf(result));
            // "error" is checked first, so a reply carrying both "error" and "result" is treated
            // as an error.
            if (json.has("error")) {
                final String error = json.getString("error");
                if ("expired_token".equals(error)) {
                    /* 有効期限切れ */
                    onRefreshToken();
                } else {
                    /* その他のエラー */
                    LogUtil.e(TAG, "onFinish : error=" + json.getString("error"));
                    ServerApiUtil.purchaseError(activity, webView, orderId);
                }
            } else if (json.has("result")) {
                // getBoolean also accepts the strings "true" and "false"; any other value throws
                // JSONException and goes to the purchase-error branch.
                final boolean purchaseResult = json.getBoolean("result");
                if (purchaseResult) {
                    // 購入データ記録に成功した場合、アプリ内課金を消費させる。
                    iabService.consumePurchase(purchaseToken, orderId, sku);
                } else {
                    LogUtil.e(TAG, "Android Samurai Webサーバへの購入結果通知に失敗");
                    ServerApiUtil.purchaseError(activity, webView, orderId);
                }
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
            ServerApiUtil.purchaseError(activity, webView, orderId);
        }
    }

    /**
     * アクセストークン有効期限切れ時のリフレッシュ処理.<br/>
     * 更新したアクセストークンで購入通知の送信をリトライする.<br/>
     */
    private void onRefreshToken() {
        ServerApiUtil.refreshToken(activity, new HttpResponder() {
            @Override
            public void onFinish(String result, boolean serviceUnavailable) {
                if (serviceUnavailable) {
                    /* HTTPレスポンスが503の場合、(対応サーバが)メンテナンス中 */
                    LogUtil.w(TAG, "メンテナンス中");
                    ServerApiUtil.showMaintenance(activity, webView);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // "invalid_grant" means the refresh token was rejected, so only a new auth
                    // call can obtain a token; any other error opens ErrorActivity.
                    if (json.has("error")) {
                        final String error = json.getString("error");
                        /* エラー */
                        if ("invalid_grant".equals(error)) {
                            /* リフレッシュトークンも有効期限切れ */
                            ServerApiUtil.auth(activity, new HttpResponder() {
                                @Override public void onFinish(final String result, boolean serviceUnavailable) {
                                    if (serviceUnavailable) {
                                        /* HTTPレスポンスが503の場合、(対応サーバが)メンテナンス中 */
                                        LogUtil.w(TAG, "メンテナンス中");
                                        ServerApiUtil.showMaintenance(activity, webView);
                                        return;
                                    }
                                    LogUtil.d(TAG, "result=" + result);
                                    try {
                                        // If parsing the auth reply into an AccessToken or storing
                                        // it throws, the catch opens ErrorActivity and the
                                        // purchase is not resent.
                                        AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
                                        // The new responder holds the same values, so its reply is
                                        // handled by this class's onFinish again, including
                                        // another refresh on "expired_token".
                                        ServerApiUtil.purchase(activity, purchaseData, dataSignature,
                                                new PurchaseHttpResponder(activity, purchaseData, dataSignature, purchaseToken, sku, orderId));
                                    } catch (Exception e) {
                                        LogUtil.e(TAG, e.getClass().getName());
                                        LogUtil.e(TAG, e.getMessage());
                                        ErrorActivity.start(activity);
                                    }
                                }
                            });
                        } else {
                            /* その他のエラー */
                            LogUtil.e(TAG, result);
                            ErrorActivity.start(activity);
                        }
                    } else {
                        // A reply without "error" is taken as the new token and stored before the
                        // purchase is resent.
                        AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
                        ServerApiUtil.purchase(activity, purchaseData, dataSignature,
                                new PurchaseHttpResponder(activity, purchaseData, dataSignature, purchaseToken, sku, orderId));
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getClass().getName());
                    LogUtil.e(TAG, e.getMessage());
                    ErrorActivity.start(activity);
                }
            }
        });
    }
}
