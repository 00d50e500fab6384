/*
 * Checks how pages steer the app: application: functions, URL routing, page-finish side effects,
 * load errors, auth realms and form resubmission. A Device launches MainActivity under Robolectric
 * and records what the app starts and shows, and a GameServer logs each HTTP call. Each test first
 * calls start, which writes a Remote Config properties file naming the HTTP client class and
 * points the remoteconfig.values system property at it. The helpers read the WebView's last loaded
 * URL, the current token, the app preferences and the server call log. Some tests call
 * WebViewClient callbacks directly so that the error, auth and resubmission paths can be reached.
 */
package jp.selvonia.samurai;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.selvonia.samurai.transfer.TransferCipher;
import jp.selvonia.samurai.transfer.TransferDataBuilder;
import jp.selvonia.samurai.util.CollaborationUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.Device;
import standin.GameServer;

/** What pages drive: application: functions, routing, page finished, load errors, auth realms, resubmission. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * TOP is the host that every in-app page URL in the assertions starts with. FN prefixes the
     * application: URLs that pages use to call app functions, so FN + "movie_play" asks for the
     * movie_play function.
     */
    private static final String TOP = "https://app-host.example/";
    private static final String FN = "application://?func=";
    /**
     * Assigned by start, so each test calls start before using any helper that reads it.
     */
    private Device d;

    @After
    public void clearConfig() {
        // System properties are shared by the whole JVM, so without this the client chosen by one
        // test's start would carry over into later tests.
        System.clearProperty("remoteconfig.values");
    }

    /** A first start with the given HTTP client (Remote Config) and the storage permission allowed. */
    private void start(String httpClass) throws Exception {
        // The temp file holds a single key, so Remote Config gets only the HTTP client choice:
        // HUC, DHC or ACTUAL in these tests.
        Path rc = Files.createTempFile("rc", ".properties");
        Files.writeString(rc, "Nxt_HttpTask_Class=" + httpClass);
        System.setProperty("remoteconfig.values", rc.toString());
        // A new Device is made on every start, and relaunch then launches the activity on it.
        d = new Device();
        relaunch();
    }

    private void relaunch() {
        // The result of events() is discarded here. The tests rely on events() returning only what
        // happened since the previous call, as the size check of 1 in pageFunctionDispatch shows.
        d.launch();
        d.events();
    }

    private String url() {
        // This is the URL last passed to the WebView's loadUrl, as recorded by Robolectric's
        // shadow.
        return shadowOf((WebView) d.webView()).getLastLoadedUrl();
    }

    private static String token() {
        // Reads the singleton's AccessToken object and then its token string. Once the token is
        // removed this throws NullPointerException, so call it only while a token is held.
        return AccessTokenSingleton.getInstance().getAccessToken().getAccessToken();
    }

    private SharedPreferences prefs() {
        // The app preferences file, named after the package, where username, access_token and the
        // other account fields are kept.
        return d.app.getSharedPreferences("jp.selvonia.samurai", 0);
    }

    private static File external(String path) {
        // Resolves paths under external storage, where the app keeps transfer.txt and the
        // jp.selvonia group files.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private boolean errorScreen() {
        // Reads the events through events(), so it answers only for what happened since the
        // previous events() call.
        return d.events().stream().anyMatch(e -> e.startsWith("starts") && e.contains("ErrorActivity"));
    }

    private List<GameServer.Call> calls(String path) {
        // Returns the server calls to one path in the order they were made. last throws
        // IndexOutOfBoundsException when the path was never called.
        return d.server.calls().stream().filter(c -> c.path().equals(path)).toList();
    }

    private GameServer.Call last(String path) {
        List<GameServer.Call> l = calls(path);
        return l.get(l.size() - 1);
    }

    private void auth(String realm) {
        // Calls the client's auth hook with an empty HttpAuthHandler and the given realm, as the
        // WebView would. settle then runs whatever the callback queued before the test checks the
        // results.
        d.client().onReceivedHttpAuthRequest(d.webView(), new HttpAuthHandler() {}, "app-host.example", realm);
        d.settle();
    }

    /** The page opens url; the app hands it to another app. */
    private Uri viewed(String url) {
        // true means the client took the URL away from the WebView. The next started activity must
        // then be an ACTION_VIEW intent, whose data is returned for the caller to compare.
        assertTrue(d.client().shouldOverrideUrlLoading(d.webView(), url));
        Intent i = shadowOf(d.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getData();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request in which only the URL and the main-frame flag vary. These are the two
        // values the error tests need to tell a page failure from a failed subresource.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void dataTransferStoresAccountAuthsAndOpensFinishPage() throws Exception {
        start("HUC");
        // Keep the first account's credentials before the reset replaces that account, so the
        // transfer below can bring it back.
        String user = UserInfo.getInstance().getUserName(), pass = UserInfo.getInstance().getPassword();
        // Resetting, confirming and relaunching creates a new account, as assertNotEquals proves.
        // The transfer below therefore really switches accounts.
        d.navigate(FN + "nxt_reset_device");
        d.tap(BUTTON_POSITIVE);
        relaunch();
        assertNotEquals(user, UserInfo.getInstance().getUserName());

        // The credentials arrive as query parameters. The app saves the username, gets a token
        // with them and loads the finish page with that token.
        d.navigate(FN + "dataTransfer_start&username=" + user + "&password=" + pass);
        assertEquals(user, prefs().getString("username", null));
        GameServer.Call issue = last("/api/token/issue");
        assertEquals(user, issue.param("username"));
        // The token is read from the server's own response body, so the URL check ties the finish
        // page to this exact issue call.
        String t = new JSONObject(issue.body()).getString("access_token");
        assertEquals(TOP + "api/dataTransfer/finish?access_token=" + t, url());
    }

    @Test
    public void dataTransferMissingParameterOrRefusedAuthShowsErrorScreen() throws Exception {
        start("HUC");
        // A missing username is enough to reach the error screen.
        d.navigate(FN + "dataTransfer_start&password=p");
        assertTrue(errorScreen());
        // Relaunch so that the next check runs on a fresh activity.
        relaunch();
        d.navigate(FN + "dataTransfer_start&username=" + UserInfo.getInstance().getUserName() + "&password=wrong");
        // The server answers the wrong password with 400, and that refusal also ends on the error
        // screen.
        assertEquals(400, last("/api/token/issue").status());
        assertTrue(errorScreen());
    }

    @Test
    public void moviePlaysLandscapeUntilSkipAndResetClearsAccount() throws Exception {
        start("HUC");
        MainActivity a = d.activity();
        // Take the skip button before playing, so the click below hits the view that the player
        // shows.
        View skip = a.findViewById(R.id.videoSkipButton);
        d.navigate(FN + "movie_play");
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // The background, the player and the skip button all show while the movie runs.
        for (int id : new int[] {R.id.videoViewBg, R.id.videoView1, R.id.videoSkipButton}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        d.navigate(TOP + "mypage/");
        // Skipping restores portrait, hides the player and loads the top page with the current
        // token, even though mypage was opened during playback.
        skip.performClick();
        d.settle();
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(View.GONE, a.findViewById(R.id.videoView1).getVisibility());
        assertEquals(TOP + "?access_token=" + token(), url());

        // Both files exist after a normal start. The reset must delete them and the .d_metadata
        // file as well.
        File transfer = external("jp.selvonia.samurai/transfer.txt"), group = external("jp.selvonia/.metadata");
        assertTrue(transfer.exists() && group.exists());
        d.navigate(FN + "nxt_reset_device");
        // The dialog is matched through the clear_account resource, not a fixed string.
        assertTrue(d.events().contains("dialog: " + a.getString(R.string.clear_account)));
        d.tap(BUTTON_POSITIVE);
        assertFalse(transfer.exists() || group.exists() || external("jp.selvonia/.d_metadata").exists());
        // username is set to an empty string rather than removed, while access_token is removed
        // outright. After that the activity finishes.
        assertEquals("", prefs().getString("username", null));
        assertNull(prefs().getString("access_token", null));
        assertNull(AccessTokenSingleton.getInstance().getAccessToken());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageFunctionDispatch() throws Exception {
        start("HUC");
        // Clear the log so the assertions see only what this function writes under the
        // FirebaseCrashlytics tag.
        ShadowLog.clear();
        d.navigate(FN + "nxt_force_report");
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("FirebaseCrashlytics");
        // The forced report is logged as a throwable whose message names the function, together
        // with a sendUnsentReports entry.
        assertTrue(log.stream().anyMatch(l -> l.throwable != null && l.throwable.getMessage().contains("nxt_force_report")));
        assertTrue(log.stream().anyMatch(l -> l.msg.equals("sendUnsentReports")));
        // The call adds exactly one event.
        assertEquals(1, d.events().size());
        // the same application: URL again is ignored until a page loads
        ShadowLog.clear();
        d.navigate(FN + "nxt_force_report");
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().noneMatch(l -> l.throwable != null));
        // no func: purchase-error page
        String purchaseError = TOP + "api/googleplay/purchase/error?access_token=" + token();
        d.navigate("application://?x=1");
        assertEquals(purchaseError, url());
        // A page load in between lets the same funcless URL be handled again, and it lands on the
        // same page.
        d.navigate(TOP + "mypage/");
        d.navigate("application://?x=1");
        assertEquals(purchaseError, url());
        // An unknown func name opens the error screen.
        d.navigate(FN + "no_such_func");
        assertTrue(errorScreen());
    }

    @Test
    public void routing() throws Exception {
        start("HUC");
        // mailto URLs and foreign hosts both leave the app through ACTION_VIEW.
        assertEquals(Uri.parse("mailto:a@b.example"), viewed("mailto:a@b.example"));
        assertEquals(Uri.parse("https://outside.example/x"), viewed("https://outside.example/x"));
        // Before the first in-app page, the image view shows over a WebView that is not white.
        // Loading mypage turns the background white and hides the image.
        View image = d.activity().findViewById(R.id.imageView1);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotEquals(Color.WHITE, shadowOf((WebView) d.webView()).getBackgroundColor());
        d.navigate(TOP + "mypage/");
        assertEquals(Color.WHITE, shadowOf((WebView) d.webView()).getBackgroundColor());
        assertEquals(View.INVISIBLE, image.getVisibility());

        // A partner host gets identifier=samurai_app appended after its existing query.
        d.navigate("https://partner-host.example/v?b=1");
        assertEquals("https://partner-host.example/v?b=1&identifier=samurai_app", url());
        // With tracking off, collabo and mynetCollabo pages get the flag as a query pair. It is
        // appended after the existing pairs, or becomes the only pair when there are none.
        CollaborationUtil.isAdvertisingTrackingEnabled = false;
        d.navigate(TOP + "collabo/?c=1");
        assertEquals(TOP + "collabo/?c=1&isAdvertisingTrackingEnabled=false", url());
        d.navigate(TOP + "mynetCollabo/");
        assertEquals(TOP + "mynetCollabo/?isAdvertisingTrackingEnabled=false", url());
        // The collaboration entry API is not loaded as given; the app goes to the top page with
        // the token instead.
        d.navigate(TOP + "api/collaboration/entry?c=1");
        assertEquals(TOP + "?access_token=" + token(), url());
        // a URL that java.net.URI refuses: the error screen
        d.navigate(TOP + "event/?ids=1^2");
        assertTrue(errorScreen());
    }

    @Test
    public void redirectsKeepQueryPairsByTheQueryMapRules() throws Exception {
        start("HUC");
        // only name=value pairs are kept, each value whole and encoded once; a repeated name keeps its last value
        d.navigate("https://partner-host.example/p?a=1&b&c=&d=1=2&a=3&n=%2Fx%3Fy%3D1%26z%3D2");
        assertEquals("https://partner-host.example/p?a=3&c=&d=1%3D2&n=%2Fx%3Fy%3D1%26z%3D2&identifier=samurai_app", url());
        // When identifier is already present the URL is left as it is, with no second identifier
        // added.
        d.navigate("https://partner-host.example/q?identifier=x");
        assertEquals("https://partner-host.example/q?identifier=x", url());
        // a load the WebView starts itself (a redirect) is routed in onPageStarted
        d.webView().loadUrl("https://partner-host.example/r");
        d.settle();
        assertEquals("https://partner-host.example/r?identifier=samurai_app", url());
    }

    @Test
    public void pageFinishedSavesTransferFileAndSendsMynetEntry() throws Exception {
        // Setting the flag to false before start lets the later resume be seen turning it back on.
        CollaborationUtil.isAdvertisingTrackingEnabled = false;
        start("HUC");
        // The transfer file written when the page finishes holds the token only in encoded form.
        // Decoding it with the TRANSFER key gives back both the token and the username.
        String saved = Files.readString(external("jp.selvonia.samurai/transfer.txt").toPath());
        assertFalse(saved.contains(token()));
        TransferDataBuilder data = new TransferDataBuilder();
        data.setEncodeData(saved, TransferCipher.KeyType.TRANSFER);
        assertEquals(token(), data.getData("access_token"));
        assertEquals(UserInfo.getInstance().getUserName(), data.getData("username"));

        // The mynet entry flags on mypage send nothing. The same flags on the top page, checked
        // after the resume, send a GET to entryParam carrying the collabo id.
        d.navigate(TOP + "mypage/?mynet_entry_flag=1&mynetCollaboId=42");
        assertTrue(calls("/mynetCollabo/entryParam").isEmpty());
        // Cycling the activity through pause, stop, restart and resume turns the tracking flag
        // back to true.
        d.controller().pause().stop().restart().resume();
        d.settle();
        assertTrue(CollaborationUtil.isAdvertisingTrackingEnabled);
        d.navigate(TOP + "?mynet_entry_flag=1&mynetCollaboId=42");
        GameServer.Call entry = last("/mynetCollabo/entryParam");
        assertEquals("GET", entry.method());
        assertEquals("42", entry.param("mynetCollaboId"));
    }

    @Test
    public void mainFrameLoadErrorOpensErrorScreenOncePerClient() throws Exception {
        start("HUC");
        String bad = TOP + "mypage/";
        WebResourceResponse response = new WebResourceResponse("text/html", "UTF-8", null);
        // A failed subresource, one not in the main frame, does not open the error screen.
        d.client().onReceivedHttpError(d.webView(), request(TOP + "a.png", false), response);
        d.settle();
        assertFalse(errorScreen());
        // A main-frame failure does open the error screen.
        d.client().onReceivedHttpError(d.webView(), request(bad, true), response);
        d.settle();
        assertTrue(errorScreen());
        // After the failure, the client still takes over loading of the failed URL.
        assertTrue(d.client().shouldOverrideUrlLoading(d.webView(), bad));
        // A second failure through the same client opens no further error screen.
        d.client().onReceivedError(d.webView(), -2, "net::ERR_NAME_NOT_RESOLVED", TOP + "event/");
        d.settle();
        assertFalse(errorScreen());
    }

    @Test
    public void authRealmsRenewTokenAndReload() throws Exception {
        start("DHC");
        String old = token();
        // x carries an encoded =, which lets the check confirm the reload keeps it encoded while
        // access_token is swapped.
        d.navigate(TOP + "mypage/?x=a%3Db&access_token=" + old);
        // expired_token tries the refresh grant first. The new token replaces the old one in place
        // in the reloaded URL.
        auth("expired_token");
        assertEquals("refresh_token", last("/api/token/issue").param("grant_type"));
        assertNotEquals(old, token());
        assertEquals(TOP + "mypage/?x=a%3Db&access_token=" + token(), url());

        // With refresh tokens expired, the refresh call gets 400 and the app falls back to a
        // password grant. The second-to-last and last issue calls show that order.
        d.server.expireRefreshTokens();
        d.navigate(TOP + "event/?y=2");
        auth("expired_token");
        List<GameServer.Call> issues = calls("/api/token/issue");
        assertEquals(400, issues.get(issues.size() - 2).status());
        assertEquals("password", issues.get(issues.size() - 1).param("grant_type"));
        assertEquals(TOP + "event/?y=2&access_token=" + token(), url());

        // invalid_token goes straight to a single password grant with no refresh attempt, and
        // loads the top page rather than reloading mypage.
        d.navigate(TOP + "mypage/");
        int before = calls("/api/token/issue").size();
        auth("invalid_token");
        assertEquals("password", last("/api/token/issue").param("grant_type"));
        assertEquals(before + 1, calls("/api/token/issue").size());
        assertEquals(TOP + "?access_token=" + token(), url());
    }

    @Test
    public void authRealmOtherBranches() throws Exception {
        // ACTUAL defers to Remote Config, which holds ACTUAL itself: HUC
        start("ACTUAL");
        d.navigate(TOP + "mypage/");
        // Clearing the calls after loading means any call seen next is caused by the auth request.
        d.server.clearCalls();
        auth("some_realm");
        // An unrecognised realm makes no server call and leaves the page as it was.
        assertTrue(d.server.calls().isEmpty());
        assertEquals(TOP + "mypage/", url());
        // a refresh that fails otherwise than invalid_grant (HUC reports the 400 as an error)
        d.server.expireRefreshTokens();
        auth("expired_token");
        assertTrue(errorScreen());
        // auth asked on a page that failed to load: no renewal
        relaunch();
        // A load error on the current URL opens the error screen. The invalid_token request that
        // follows then issues no token.
        d.client().onReceivedError(d.webView(), -2, "net::ERR_FAILED", url());
        d.settle();
        assertTrue(errorScreen());
        d.server.clearCalls();
        auth("invalid_token");
        assertTrue(calls("/api/token/issue").isEmpty());
    }

    @Test
    public void formResubmissionAsksAndResendsOnPositive() throws Exception {
        start("HUC");
        // The handler records each message's what value: 0 for the first message passed
        // (dontResend) and 1 for the second (resend).
        List<Integer> sent = new ArrayList<>();
        Handler h = new Handler(Looper.getMainLooper(), m -> sent.add(m.what));
        d.client().onFormResubmission(d.webView(), Message.obtain(h, 0), Message.obtain(h, 1));
        d.settle();
        assertTrue(d.events().contains("dialog: " + d.activity().getString(R.string.form_resubmission_dlg_title)));
        // Positive sends the resend message. A second prompt answered negative sends the other
        // one, so the list grows to 1 and then 0.
        d.tap(BUTTON_POSITIVE);
        assertEquals(List.of(1), sent);
        d.client().onFormResubmission(d.webView(), Message.obtain(h, 0), Message.obtain(h, 1));
        d.settle();
        d.tap(BUTTON_NEGATIVE);
        assertEquals(List.of(1, 0), sent);
    }
}
