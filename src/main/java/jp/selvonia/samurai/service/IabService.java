/*
 * Drives Google Play in-app billing (API version 3) for MainActivity and recovers purchases left
 * unconsumed. The caller binds with getServiceConnection; once connected, consumeAllPurchases
 * lists owned in-app items and recoverPurchase handles them one at a time. Each item is reported
 * to the server, consumed when the server accepts it, and the next is started only from the
 * server's callback. After the list empties the first page loads; an expired access token detours
 * through onRefreshToken, which renews the token and restarts the same list. consumePurchase is
 * the direct path for a single purchase.
 */
package jp.selvonia.samurai.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import jp.selvonia.samurai.AccessToken;
import jp.selvonia.samurai.AccessTokenSingleton;
import jp.selvonia.samurai.ErrorActivity;
import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.net.HttpResponder;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GooglePlayアプリ内課金
 */
public final class IabService {

    private static final String TAG = "IabService";

    private final MainActivity activity;

    /**
     * Set when the service connects and set back to null on disconnect; every billing call goes
     * through whatever it holds at that moment.
     */
    private IInAppBillingService mService;

    /**
     * Created once, so getServiceConnection returns the same instance on every call.
     */
    private final ServiceConnection mServiceConn = new IabServiceConnection();

    public IabService(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * InApp Service
     */
    public IInAppBillingService getService() {
        return this.mService;
    }

    /**
     * IabServiceConnection
     */
    public ServiceConnection getServiceConnection() {
        return this.mServiceConn;
    }

    /**
     * 消費完了処理
     */
    public void consumePurchase(String purchaseToken, String orderId, String sku) {
        // Every outcome below, including a RemoteException, reports to this WebView.
        final WebView wv = activity.webView().getWebView();

        try {
            // A response of 0 means the consumption succeeded; any other code is treated as a
            // failure and reported with the order id.
            int response = mService.consumePurchase(3, activity.getPackageName(), purchaseToken);

            LogUtil.d(TAG, "consumePurcase:token=" + purchaseToken + "response=" + response);

            if (response == 0) {
                // 消費完了
                ServerApiUtil.purchaseFinish(activity, wv, sku);

            } else {
                // 消費失敗
                LogUtil.e(TAG, "consumePurchase : " + purchaseToken + " FAILED : response=" + response);
                ServerApiUtil.purchaseError(activity, wv, orderId);
            }

        } catch (RemoteException ex) {
            LogUtil.e(TAG, ex.getClass().getName());
            LogUtil.e(TAG, ex.getMessage());
            ServerApiUtil.purchaseError(activity, wv, orderId);
        }

    }

    /**
     * 消費漏れ回復処理
     */
    public void consumeAllPurchases() {
        LogUtil.d(TAG, "consumeAllPurchases - 消費漏れ回復処理");
        Bundle ownedItems;

        try {
            // A null continuation token asks for the first batch of owned in-app items.
            ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
        } catch (RemoteException ex) {
            LogUtil.e(TAG, ex.getClass().getName());
            LogUtil.e(TAG, ex.getMessage());
            // A remote-call failure still lets the app continue to the first page, while any other
            // exception opens the error screen.
            activity.loadFirstPage();
            return;
        } catch (Exception e) {
            LogUtil.e(TAG, " consumeAllPurchases:" + e.getMessage());
            ErrorActivity.start(activity);
            return;
        }

        // Nonzero means the query failed; recovery is skipped and the first page loads.
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response != 0) {
            LogUtil.e(TAG, "getPurchase 失敗 : RESPONSE_CODE=" + response);
            activity.loadFirstPage();
            return;
        }
        // The three lists are parallel: index i in each describes the same purchase, and
        // purchaseDataList sets the count.
        ArrayList<String> skuList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

        final ArrayList<PurchaseInfo> purchaseList = new ArrayList<PurchaseInfo>();
        for (int i = 0; i < purchaseDataList.size(); ++i) {
            PurchaseInfo info = new PurchaseInfo(skuList.get(i), purchaseDataList.get(i), signatureList.get(i));
            purchaseList.add(info);
        }

        if (purchaseList.isEmpty()) {
            LogUtil.d(TAG, "アプリ内課金：未消費アイテムなし");
        } else {
            LogUtil.d(TAG, "アプリ内課金：未消費アイテムあり: " + purchaseList.size());
        }

        // Called even with an empty list, since recoverPurchase is what loads the first page.
        recoverPurchase(purchaseList);
    }

    /**
     * 未消費アイテムの回復処理
     */
    private void recoverPurchase(final ArrayList<PurchaseInfo> purchaseInfoList) {

        // The list is consumed from its head: each call handles element 0, and the next call
        // happens only inside the server callback after that element is removed, so items are
        // processed strictly in order and one at a time.
        final WebView wv = activity.webView().getWebView();

        // 未処理のアイテムがなければトップページを読み込む
        if (purchaseInfoList.isEmpty()) {
            activity.loadFirstPage();
            return;
        }

        try {
            PurchaseInfo purchaseInfo = purchaseInfoList.get(0);
            LogUtil.d(TAG, String.format("getPurchaseData: %s, getSignature: %s, getSku: %s",
                purchaseInfo.getPuchaseData(), purchaseInfo.getSignature(), purchaseInfo.getSku()));

            final String signature = purchaseInfo.getSignature();
            final String sku = purchaseInfo.getSku();
            String puchaseData = purchaseInfo.getPuchaseData();
            JSONObject jsonObject = new JSONObject(puchaseData);
            final String purchaseToken = jsonObject.getString("purchaseToken");
            // orderId is optional in the purchase data; when it is absent, the error reports below
            // receive null.
            String orderIdTemp = null;
            try {
                orderIdTemp = jsonObject.getString("orderId");
            } catch (JSONException e) {
                LogUtil.w(TAG, String.format("orderId not found in purchaseData[%s]", puchaseData));
            }
            final String orderId = orderIdTemp;

            LogUtil.d(TAG, "未消費アイテム回復処理 : 購入結果通知 : purchaseData=" + puchaseData + ", signature=" + signature);
            // A JSON failure here, such as purchase data without purchaseToken, is logged in the
            // outer catch and ends recovery without loading the first page.
            ServerApiUtil.purchase(activity, puchaseData, signature,
                new HttpResponder() {
                    @Override
                    public void onFinish(String result, boolean maintenance) {
                        // Maintenance stops the chain: the head item is kept and no later item or
                        // first page follows.
                        if (maintenance) {
                            LogUtil.w(TAG, "メンテナンス中");
                            ServerApiUtil.showMaintenance(activity, wv);
                            return;
                        }
                        // Every branch that does not return ends by removing the head item and
                        // recursing, so a failed item is reported once and skipped rather than
                        // retried.
                        try {

                            // String.valueOf turns a null result into the text null, which fails
                            // to parse as an object and lands in the JSONException branch.
                            JSONObject jsonObj = new JSONObject(String.valueOf(result));
                            // エラー判定
                            if (jsonObj.has("error")) {
                                // token切れ
                                if ("expired_token".equals(jsonObj.getString("error"))) {
                                    // Returns before the head is removed, so after the token
                                    // refresh the same item is reported again.
                                    onRefreshToken(purchaseInfoList);
                                    return;
                                } else {
                                    LogUtil.e(TAG, "recoverPurchase : error=" + jsonObj.getString("error"));
                                    ServerApiUtil.purchaseError(activity, wv, orderId);
                                }
                            } else {
                                // result確認
                                if (jsonObj.has("result")) {
                                    // Only an explicit true consumes the item; false and a missing
                                    // result are both reported as purchase errors.
                                    if (jsonObj.getBoolean("result")) {
                                        // Consumption happens only after the server accepted the
                                        // purchase; for a rejected purchase no consume call is
                                        // made.
                                        int response = mService.consumePurchase(3, activity.getPackageName(), purchaseToken);

                                        if (response == 0) {
                                            // 消費完了
                                            ServerApiUtil.purchaseFinish(activity, wv, sku);
                                        } else {
                                            // 消費失敗
                                            LogUtil.e(TAG, "consumePurchase : " + purchaseToken + " FAILED : response=" + response);
                                            ServerApiUtil.purchaseError(activity, wv, orderId);
                                        }
                                    } else {
                                        LogUtil.e(TAG, "recoverPurchase : Android Actress Webサーバへの購入結果通知に失敗:result=" + result);
                                        ServerApiUtil.purchaseError(activity, wv, orderId);
                                    }
                                } else {
                                    LogUtil.e(TAG, "recoverPurchase : no result value : result=" + result);
                                    ServerApiUtil.purchaseError(activity, wv, orderId);
                                }
                            }
                        } catch (JSONException e) {
                            LogUtil.e(TAG, "JSONException:" + e.getMessage());
                            ServerApiUtil.purchaseError(activity, wv, orderId);
                        } catch (RemoteException e) {
                            LogUtil.e(TAG, "RemoteException:" + e.getMessage());
                            ServerApiUtil.purchaseError(activity, wv, orderId);
                        }
                        // 削除
                        purchaseInfoList.remove(0);

                        // 再帰呼び出し
                        recoverPurchase(purchaseInfoList);
                    }
                }
            );

        } catch (JSONException ex) {
            LogUtil.e(TAG, ex.getClass().getName());
            LogUtil.e(TAG, ex.getMessage());
        }
    }

    /**
     * Renews the access token, then restarts recoverPurchase with the unchanged list so its head
     * item is tried again. A plain refresh stores the returned token directly; invalid_grant falls
     * back to a full auth call; any other error, parse failure or token error opens the error
     * screen.
     */
    private void onRefreshToken(final ArrayList<PurchaseInfo> purchaseInfoList) {
        ServerApiUtil.refreshToken(activity, new HttpResponder() {
            @Override
            public void onFinish(String result, boolean maintenance) {
                final WebView wv = activity.webView().getWebView();
                if (maintenance) {
                    LogUtil.w(TAG, "メンテナンス中");
                    ServerApiUtil.showMaintenance(activity, wv);
                    return;
                }
                try {
                    JSONObject jsonObj = new JSONObject(result);

                    if (jsonObj.has("error")) {
                        // grant切れの場合は再認証する
                        if ("invalid_grant".equals(jsonObj.getString("error"))) {
                            ServerApiUtil.auth(activity, new HttpResponder() {
                                @Override
                                public void onFinish(String result, boolean maintenance) {
                                    if (maintenance) {
                                        LogUtil.w(TAG, "メンテナンス中");
                                        ServerApiUtil.showMaintenance(activity, wv);
                                        return;
                                    }
                                    LogUtil.d(TAG, "auth finished");
                                    try {
                                        // The auth response becomes the new token before the
                                        // retry; a failure here opens the error screen instead.
                                        AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
                                        recoverPurchase(purchaseInfoList);

                                    } catch (Exception ex) {
                                        LogUtil.e(TAG, ex.getClass().getName());
                                        LogUtil.e(TAG, ex.getMessage());
                                        ErrorActivity.start(activity);
                                    }
                                }
                            });
                        } else {
                            LogUtil.e(TAG, result);
                            ErrorActivity.start(activity);
                        }
                    } else {
                        AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
                        recoverPurchase(purchaseInfoList);
                    }
                } catch (Exception ex) {
                    LogUtil.e(TAG, ex.getClass().getName());
                    LogUtil.e(TAG, ex.getMessage());
                    ErrorActivity.start(activity);
                }
            }
        });
    }

    /**
     * 課金サービスとの接続
     */
    public final class IabServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d(TAG, "onServiceDisconnected:" + name);
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "onServiceConnected:" + name);
            // Each connection, including a reconnect, converts the binder and immediately runs
            // recovery of unconsumed items.
            mService = IInAppBillingService.Stub.asInterface(service);
            // 未消費アイテムの回復処理
            consumeAllPurchases();
        }
    }

    /**
     * PurchaseInfo
     */
    class PurchaseInfo {
        /**
         * Immutable holder for one owned item: its SKU, the raw purchase JSON and its signature.
         */
        public PurchaseInfo(String sku, String puchaseData, String signature) {
            this.sku = sku;
            this.puchaseData = puchaseData;
            this.signature = signature;
        }

        public String getSku() {
            return sku;
        }

        public String getPuchaseData() {
            return puchaseData;
        }

        public String getSignature() {
            return this.signature;
        }

        private final String sku;
        private final String puchaseData;
        private final String signature;
    }

}
