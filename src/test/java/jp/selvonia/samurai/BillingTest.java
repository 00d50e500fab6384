/*
 * Robolectric tests of start-up and in-app billing, driven through the test Device and GameServer.
 * Where billing matters, each test builds a fresh Device and installs a billing Store bound where
 * the Play Store service would be. It then launches the activity and checks the dialogs, the store
 * pages opened, the URLs the WebView loaded and the calls the server received. The purchase tests
 * also expire the server's access tokens at chosen moments, to check that a rejected purchase
 * report is sent again after a token refresh.
 */
package jp.selvonia.samurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Device;
import standin.GameServer;

/** Version check, billing connect, purchase from a page and the recovery chain. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String PKG = "jp.selvonia.samurai";
    private static final String HOST = "https://app-host.example";
    private static final String APP = "application://?func=";

    /** A store that sells while open, and can expire the server's tokens after its next consume. */
    static class Store extends BillingServiceStandIn {
        /**
         * Clearing this makes sell return null, so no purchase can start.
         */
        boolean open = true;
        /**
         * Set this to a server whose tokens should expire once, right after the next consume; it
         * then clears itself, so only one report is rejected.
         */
        GameServer expireAfterConsume;

        Store(Context c) { super(c); }

        @Override protected String sell(String p, String sku, String payload) { return open ? handOut(p, sku, payload) : null; }

        /**
         * Creates an item owned before the test acts, with payload "dp", as if bought earlier and
         * never consumed.
         */
        String own(String sku) { return handOut(PKG, sku, "dp"); }

        @Override public int consumePurchase(int v, String p, String token) {
            int r = super.consumePurchase(v, p, token);
            if (expireAfterConsume != null) {
                expireAfterConsume.expireAccessTokens();
                expireAfterConsume = null;
            }
            return r;
        }

        /**
         * Counts the items still owned, read through API version 3; 0 means every purchase was
         * consumed.
         */
        int owned() { return getPurchases(3, PKG, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size(); }
    }

    private static Store install(Device device) {
        Store store = new Store(device.app);
        // Robolectric binds this Store for the billing bind intent aimed at the Play Store
        // package, so the app's bindService call reaches it.
        shadowOf(device.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(Device.BILLING_BIND)
                .setPackage("com.android.vending"), new ComponentName("com.android.vending", "BillingService"), store);
        return store;
    }

    private static String lastUrl(Device device) { return shadowOf((WebView) device.webView()).getLastLoadedUrl(); }

    private static String token() { return AccessTokenSingleton.getInstance().getAccessToken().getAccessToken(); }

    /** The URLs the WebView loaded, in order, from the device's events. */
    private static List<String> loads(Device device) {
        List<String> out = new ArrayList<>();
        for (String e : device.events()) {
            // Events read "webview loads <url>", so the third space-separated word is the URL.
            if (e.startsWith("webview loads ")) out.add(e.split(" ")[2]);
        }
        return out;
    }

    /** The ACTION_VIEW targets the activity started (the store, Play). */
    private static List<String> viewed(Activity activity) {
        List<String> out = new ArrayList<>();
        ShadowActivity.IntentForResult r;
        // This drains the started-activity queue, so a second call sees only activities started
        // after the first.
        while ((r = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_VIEW.equals(r.intent.getAction())) out.add(r.intent.getDataString());
        }
        return out;
    }

    private static List<String> purchasesSent(GameServer server) {
        List<String> out = new ArrayList<>();
        for (GameServer.Call c : server.calls()) {
            // Each entry is "purchaseData -> response body", one per attempt, so a resent report
            // shows up twice.
            if (c.path().equals("/api/googleplay/purchase")) out.add(c.param("purchaseData") + " -> " + c.body());
        }
        return out;
    }

    /** The page starts a purchase; the store's answer comes back to the activity. */
    private static void buy(Device device, String query) {
        device.navigate(APP + "purchase_start&" + query);
        // The page's purchase_start should have made the activity launch the store's buy intent.
        ShadowActivity.IntentSenderRequest req = shadowOf(device.activity()).getLastIntentSenderRequest();
        assertNotNull("no buy intent, page: " + lastUrl(device), req);
        assertEquals(1001, req.requestCode);
        // The store's answer is the intent saved in its pending intent, fed back as a successful
        // result under request code 1001.
        Intent answer = shadowOf(((RoboIntentSender) req.intentSender).getPendingIntent()).getSavedIntent();
        shadowOf(device.activity()).callOnActivityResult(1001, Activity.RESULT_OK, answer);
        device.settle();
    }

    @Test
    public void versionCheckPromptsUpdateAndShowsMaintenance() throws Exception {
        Device device = new Device();
        // With the server requiring 1.1 the update prompt appears; its positive button opens the
        // app's store page and finishes the activity.
        device.server.setRequiredVersion("1.1");
        device.launch();
        assertEquals(device.activity().getString(R.string.prompt_version_up_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        device.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("https://play.google.com/store/apps/details?id=" + PKG), viewed(device.activity()));
        assertTrue(device.activity().isFinishing());

        File values = File.createTempFile("remote", ".properties");
        try {
            // Remote config switches HTTP requests to the DHC task class for the second launch.
            Files.writeString(values.toPath(), "Nxt_HttpTask_Class=DHC\n");
            System.setProperty(FirebaseRemoteConfig.VALUES_PROPERTY, values.getPath());
            device.server.setRequiredVersion("1.0");
            device.server.setMaintenance(true);
            device.launch();
            // Under maintenance the WebView loads the top page with no access token.
            assertEquals(HOST + "/", lastUrl(device));
        } finally {
            System.clearProperty(FirebaseRemoteConfig.VALUES_PROPERTY);
        }
    }

    @Test
    public void billingConnectRecoversPurchasesElseAsksForGoogleAccount() throws Exception {
        Device device = new Device();
        Store store = install(device);
        String owned = store.own("gem0");
        device.launch();
        // Launch reports the owned gem0 to the server, which accepts it, consumes it, and loads
        // the top page with the access token.
        assertEquals(HOST + "/?access_token=" + token(), lastUrl(device));
        assertEquals(List.of(owned + " -> {\"result\":true}"), purchasesSent(device.server));
        assertEquals(0, store.owned());

        // With the billing service gone the bind fails, and the no-Google-account dialog's
        // positive button opens Google Play and finishes the activity.
        device.removeBilling();
        device.launch();
        assertEquals(device.activity().getString(R.string.no_google_account_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        device.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("https://play.google.com"), viewed(device.activity()));
        assertTrue(device.activity().isFinishing());
    }

    @Test
    public void purchaseFromPage() throws Exception {
        Device device = new Device();
        Store store = install(device);
        device.launch();
        // Cleared so the calls checked below come only from the purchases.
        device.server.clearCalls();
        buy(device, "itemId=gem1&developerPayload=dp1");
        assertEquals(HOST + "/api/googleplay/purchase/finish?itemId=gem1&access_token=" + token(), lastUrl(device));
        assertEquals("dp1", new JSONObject(device.server.purchases().get(0)).getString("developerPayload"));
        assertEquals(0, store.owned());

        // A purchase_start with no developerPayload ends at the error page.
        device.navigate(APP + "purchase_start&itemId=gem1");
        assertEquals(HOST + "/api/googleplay/purchase/error?access_token=" + token(), lastUrl(device));

        String stale = token();
        // The next purchase report is rejected with expired_token, so the app refreshes the token
        // (the second server call, grant_type refresh_token) and resends the same purchaseData,
        // which is then accepted.
        device.server.expireAccessTokens();
        device.server.clearCalls();
        buy(device, "itemId=gem2&developerPayload=dp2");
        List<String> sent = purchasesSent(device.server);
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).endsWith("{\"error\":\"expired_token\"}"));
        assertEquals(sent.get(0).split(" -> ")[0] + " -> {\"result\":true}", sent.get(1));
        assertEquals("refresh_token", device.server.calls().get(1).param("grant_type"));
        assertNotEquals(stale, token());
        assertEquals(HOST + "/api/googleplay/purchase/finish?itemId=gem2&access_token=" + token(), lastUrl(device));
        assertEquals(0, store.owned());

        // With the store refusing to sell, the page goes to the error URL and the server records
        // no third purchase.
        store.open = false;
        device.navigate(APP + "purchase_start&itemId=gem3&developerPayload=dp3");
        assertEquals(HOST + "/api/googleplay/purchase/error?access_token=" + token(), lastUrl(device));
        assertEquals(2, device.server.purchases().size());
    }

    @Test
    public void recoveryChainSendsEachItemAndResendsAfterRefresh() throws Exception {
        Device device = new Device();
        Store store = install(device);
        device.launch();
        // These are owned after the first launch, so only the relaunch below recovers them.
        List<String> owned = List.of(store.own("a"), store.own("b"), store.own("c"));
        // The tokens expire after a is consumed, so b's first report is rejected and then resent
        // with a refreshed token.
        store.expireAfterConsume = device.server;
        String stale = token();
        device.server.clearCalls();
        // Drains the events so that loads sees only the relaunch.
        device.events();
        device.launch();
        List<String> expected = new ArrayList<>();
        expected.add(owned.get(0) + " -> {\"result\":true}");
        expected.add(owned.get(1) + " -> {\"error\":\"expired_token\"}");
        expected.add(owned.get(1) + " -> {\"result\":true}");
        expected.add(owned.get(2) + " -> {\"result\":true}");
        assertEquals(expected, purchasesSent(device.server));
        assertEquals(owned, device.server.purchases());
        assertEquals(0, store.owned());
        String fin = HOST + "/api/googleplay/purchase/finish?itemId=";
        // The finish page for a still carries the token from the first launch and the page for b
        // carries the refreshed one; after c the top page loads instead of a finish page.
        assertEquals(List.of(fin + "a&access_token=" + stale, fin + "b&access_token=" + token(), HOST + "/?access_token=" + token()),
                loads(device));
    }
}
