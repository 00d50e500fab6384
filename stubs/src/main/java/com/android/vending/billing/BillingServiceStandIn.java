// Stand-in for the Play store's billing service: it answers unpaid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The billing service as the app sees it once bound. It refuses every buy request (sell returns
 * null), so nothing is ever owned; it has no catalogue. Only a test's subclass that overrides sell
 * can hand out purchases, which are then owned until consumed.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** Owned purchases: purchase token to purchase JSON, in the order handed out. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private int requestCode;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** Decides a buy request: the purchase JSON when sold, null when refused. Refuses here. */
    protected String sell(String packageName, String sku, String developerPayload) {
        return null;
    }

    /** Makes a purchase with a fresh token, keeps it as owned and returns its JSON. */
    protected synchronized String handOut(String packageName, String sku, String developerPayload) {
        JSONObject purchase = new JSONObject();
        String token = UUID.randomUUID().toString();
        try {
            purchase.put("orderId", UUID.randomUUID().toString());
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, purchase);
        return purchase.toString();
    }

    /** No catalogue: an empty DETAILS_LIST. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return bundle;
    }

    /** Asks sell; a refusal answers 3, a sale answers 0 with a PendingIntent that carries the purchase. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        String data = sell(packageName, sku, developerPayload);
        if (data == null) {
            bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return bundle;
        }
        Intent result = new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, ++requestCode, result, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** The owned purchases as three parallel lists; empty when unpaid. */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> datas = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            String data = purchase.toString();
            skus.add(purchase.optString("productId"));
            datas.add(data);
            signatures.add(sign(data));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /** 0 and the purchase is gone when the token is owned, else 8. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    /** The stand-in's signature: Base64 of the data's SHA-256. */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
