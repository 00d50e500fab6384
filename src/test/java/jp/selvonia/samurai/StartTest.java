/*
 * Checks what the app does when it starts: creating or restoring an account and token, asking for
 * the storage permission, registering the push token and group ids, and loading the top page.
 * setUp builds one Device per test and keeps the app preferences, named after the package, so
 * tests can inspect or clear saved account fields between launches. Within a test, each launch
 * runs against the same Device. The server call log, preferences, external-storage files and
 * singletons carry from one launch to the next unless a test clears them.
 */
package jp.selvonia.samurai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.selvonia.samurai.net.GetAccessTokenHttpResponder;
import jp.selvonia.samurai.transfer.TransferFile;
import jp.selvonia.samurai.util.GroupIdUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Device;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * TOP already ends in ?access_token=, so TOP + token() is the exact top-page URL that a
     * finished start loads.
     */
    private static final String TOP = "https://app-host.example/?access_token=";
    private Device device;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        prefs = device.app.getSharedPreferences(device.app.getPackageName(), Context.MODE_PRIVATE);
    }

    private List<GameServer.Call> calls(String path) {
        return device.server.calls().stream().filter(c -> c.path().equals(path)).collect(Collectors.toList());
    }

    private GameServer.Call last(String path) {
        List<GameServer.Call> l = calls(path);
        // The message includes the full event list, which shows what happened instead when a call
        // is missing.
        assertFalse(path + " not called: " + device.events(), l.isEmpty());
        return l.get(l.size() - 1);
    }

    private String url() {
        return shadowOf((WebView) device.webView()).getLastLoadedUrl();
    }

    private static String token() {
        return AccessTokenSingleton.getInstance().getAccessToken().getAccessToken();
    }

    private static String dialogText() {
        // Reads the message view of the most recent dialog Robolectric recorded.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void newToken(String t) {
        // Builds and creates the push service and hands it a new token, as the platform would. The
        // service stores the token until a launch registers it.
        Robolectric.buildService(FirebaseInstanceIDServiceExtension.class).create().get().onNewToken(t);
    }

    @Test
    public void firstStartCreatesAccountAndLoadsTop() throws Exception {
        // The token is set before the first launch, so device registration during start has a
        // value to send.
        newToken("fcm-first");
        MainActivity a = device.launch();
        // The first launch asks for external-storage write permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The password grant must use exactly the username and password that the create call
        // returned.
        JSONObject entry = new JSONObject(last("/api/user/create").body()).getJSONObject("entry");
        String user = entry.getString("username");
        GameServer.Call issue = last("/api/token/issue");
        assertEquals("password", issue.param("grant_type"));
        assertEquals(user, issue.param("username"));
        assertEquals(entry.getString("password"), issue.param("password"));
        String t = new JSONObject(issue.body()).getString("access_token");
        assertEquals(user, prefs.getString("username", null));
        assertEquals(t, prefs.getString("access_token", null));
        // The version check sends 1.0, the same value carried in the X-APP-VERSION header.
        assertEquals("1.0", last("/api/version/check").param("version"));
        assertEquals(1, shadowOf(device.app).getBoundServiceConnections().size());
        assertEquals("fcm-first", last("/api/device/register").param("registrationId"));
        // deviceGroupId is assigned by username, and groupId by access token.
        assertEquals(user, last("/api/deviceGroupId/assign").param("userId"));
        assertEquals(t, last("/api/groupId/assign").param("access_token"));
        assertEquals(TOP + t, url());
        // The headers sent with the top-page load identify the app version, platform, app code and
        // build number.
        Map<String, String> h = shadowOf((WebView) device.webView()).getLastAdditionalHttpHeaders();
        assertEquals("1.0", h.get("X-APP-VERSION"));
        assertEquals("Android", h.get("X-APP-PLATFORM"));
        assertEquals("samurai", h.get("X-APP-CODE"));
        assertEquals("1", h.get("X-APP-BUILDNUMBER"));
        // an auth call that got no response (the DHC client could not be made): the error screen
        device.events();
        new GetAccessTokenHttpResponder(a).onFinish(null, false);
        device.settle();
        assertTrue(device.events().stream().anyMatch(e -> e.startsWith("starts") && e.contains("ErrorActivity")));
    }

    @Test
    public void refusedPermissionEndsAppAndRationaleAsksAgain() {
        // With false, the start stops at a dialog and makes no server call; the dialog's positive
        // button finishes the activity.
        MainActivity a = device.launch(new Intent(Intent.ACTION_MAIN), false);
        assertTrue(dialogText().contains("請確認手機的應用程式權限設定"));
        assertTrue(device.server.calls().isEmpty());
        device.tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // With true, no permission is requested at first and a rationale dialog appears. Only its
        // positive button requests the permission, after which the start completes to the top
        // page.
        a = device.launch(new Intent(Intent.ACTION_MAIN), true);
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertTrue(dialogText().contains("即使開放權限後也不會導致資料修改或洩漏"));
        device.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(TOP + token(), url());
    }

    @Test
    public void returningStartsUseSavedTokenAccountOrTransferFile() {
        // On the second launch the saved token is reused, so neither account creation nor token
        // issue is called.
        device.launch();
        String user = UserInfo.getInstance().getUserName(), t1 = token();
        device.server.clearCalls();
        device.launch();
        assertTrue(calls("/api/user/create").isEmpty());
        assertTrue(calls("/api/token/issue").isEmpty());
        assertEquals(TOP + t1, url());

        // With both the token and the transfer file gone, the saved account authenticates again
        // and gets a different token.
        AccessTokenSingleton.getInstance().remove(device.app);
        TransferFile.getInstance().delete(device.app);
        device.launch();
        assertTrue(calls("/api/user/create").isEmpty());
        assertEquals(user, last("/api/token/issue").param("username"));
        String t2 = token();
        assertNotEquals(t1, t2);
        assertEquals(TOP + t2, url());

        // With preferences cleared, the transfer file written when the previous top page finished
        // restores the username and token without any call. The launch also writes them back to
        // preferences.
        prefs.edit().clear().commit();
        device.server.clearCalls();
        device.launch();
        assertTrue(calls("/api/user/create").isEmpty());
        assertTrue(calls("/api/token/issue").isEmpty());
        assertEquals(TOP + t2, url());
        assertEquals(user, prefs.getString("username", null));
        assertEquals(t2, prefs.getString("access_token", null));
    }

    @Test
    public void linkWithOpenPathOpensThatPage() {
        // openPath becomes a path on the app host, with the token appended as the query.
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-host.example/?openPath=event/top")), true);
        assertEquals("https://app-host.example/event/top?access_token=" + token(), url());
    }

    @Test
    public void pushNoticeLaunchPostsReaction() {
        device.launch();
        // The second launch carries a push schedule id. The reaction sent to the server carries
        // that id and the username with an sg_ prefix, and the server answers result true.
        device.launch(new Intent(Intent.ACTION_MAIN).putExtra("pushNoticeScheduleId", "77"), true);
        GameServer.Call r = last("/push/notice/reaction");
        assertEquals("77", r.param("pushNoticeScheduleId"));
        assertEquals("sg_" + UserInfo.getInstance().getUserName(), r.param("userId"));
        assertEquals("{\"result\":true}", r.body());
    }

    @Test
    public void fcmTokenStoredThenRegisteredAndDropped() {
        device.launch();
        SharedPreferences fcm = device.app.getSharedPreferences(FirebaseInstanceIDServiceExtension.PREFERENCES_NAME, 0);
        // A new token is only stored at first. The next launch registers it with the username and
        // then deletes it from the FCM preferences.
        newToken("fcm-2");
        assertEquals("fcm-2", fcm.getString(FirebaseInstanceIDServiceExtension.TOKEN_KEY, null));
        device.launch();
        GameServer.Call r = last("/api/device/register");
        assertEquals("fcm-2", r.param("registrationId"));
        assertEquals(UserInfo.getInstance().getUserName(), r.param("username"));
        assertFalse(fcm.contains(FirebaseInstanceIDServiceExtension.TOKEN_KEY));

        newToken("fcm-3");
        // After the reset the server refuses registration with result false, and the token stays
        // stored for a later launch.
        device.server.reset();
        device.launch();
        assertEquals("{\"result\":false}", last("/api/device/register").body());
        assertEquals("fcm-3", fcm.getString(FirebaseInstanceIDServiceExtension.TOKEN_KEY, null));
    }

    @Test
    public void groupIdsAssignedSavedEncryptedAndSentBack() throws Exception {
        device.launch();
        // The ids are read from the server's response bodies, and GroupIdUtil must return the same
        // values.
        String d = new JSONObject(last("/api/deviceGroupId/assign").body()).getString("deviceGroupId");
        String g = new JSONObject(last("/api/groupId/assign").body()).getString("groupId");
        assertEquals(d, GroupIdUtil.fetchDeviceGroupId());
        assertEquals(g, GroupIdUtil.fetchGroupId());
        File f = new File(Environment.getExternalStorageDirectory(), "jp.selvonia/.metadata");
        // The metadata file must not hold the group id as plain text.
        assertFalse(Files.readString(f.toPath()).contains(g));
        device.server.clearCalls();
        // On the next launch the saved ids are sent back to both assign calls as parameters.
        device.launch();
        assertEquals(d, last("/api/deviceGroupId/assign").param("deviceGroupId"));
        assertEquals(g, last("/api/groupId/assign").param("groupId"));
    }

    @Test
    public void restoreFromPreferencesHandlesMissingValues() throws Exception {
        Context c = device.app;
        UserInfo u = UserInfo.getInstance();
        // Calling set with UserInfo.NONE updates the name and password but leaves the stored
        // user_id of 5 in place. With user_id removed, restoring still succeeds with NONE. A
        // missing password or a missing username makes it fail.
        u.set(c, 5, "a", "pw");
        u.set(c, UserInfo.NONE, "b", "pw2");
        assertEquals(5, prefs.getInt("user_id", 0));
        prefs.edit().remove("user_id").commit();
        assertTrue(u.getFromPref(c));
        assertEquals(UserInfo.NONE, u.getUserId());
        assertEquals("b", u.getUserName());
        prefs.edit().remove("password").commit();
        assertFalse(u.getFromPref(c));
        prefs.edit().putString("password", "x").remove("username").commit();
        assertFalse(u.getFromPref(c));

        // readFromPref needs expires_in along with the other fields. Without it, the call returns
        // false and the held token becomes null.
        AccessTokenSingleton s = AccessTokenSingleton.getInstance();
        s.setAccessToken(c, new AccessToken(
                "{\"access_token\":\"A\",\"token_type\":\"bearer\",\"expires_in\":\"60\",\"refresh_token\":\"R\"}"));
        assertTrue(s.readFromPref(c));
        assertEquals("R", s.getAccessToken().getRefreshToken());
        assertEquals("60", s.getAccessToken().getExpiresIn());
        prefs.edit().remove("expires_in").commit();
        assertFalse(s.readFromPref(c));
        assertNull(s.getAccessToken());
    }

    @Test
    public void startBranchOrder() throws Exception {
        device.launch();
        String user = UserInfo.getInstance().getUserName(), t1 = token();
        // saved account without token, transfer file with token: the file wins, no auth
        AccessTokenSingleton.getInstance().remove(device.app);
        device.server.clearCalls();
        device.launch();
        assertTrue(calls("/api/token/issue").isEmpty());
        assertEquals(TOP + t1, url());
        // saved token beats the transfer file
        AccessTokenSingleton.getInstance().setAccessToken(device.app, new AccessToken(
                "{\"access_token\":\"P\",\"token_type\":\"bearer\",\"expires_in\":\"60\",\"refresh_token\":\"R\"}"));
        device.launch();
        assertEquals(TOP + "P", url());
        // transfer file with the account only; saved account beats it
        AccessTokenSingleton.getInstance().remove(device.app);
        // The token was removed before saving, so the file holds only the account. The different
        // account set afterwards lets the issue call show which source wins.
        TransferFile.getInstance().setSaveFlag(true);
        assertTrue(TransferFile.getInstance().saveTransferData(device.app));
        UserInfo.getInstance().set(device.app, 9, "other", "x");
        device.launch();
        assertEquals("other", last("/api/token/issue").param("username"));
        // no saved account: the account comes from the file, then auth
        prefs.edit().clear().commit();
        device.server.clearCalls();
        device.launch();
        assertTrue(calls("/api/user/create").isEmpty());
        assertEquals(user, last("/api/token/issue").param("username"));
        assertEquals(TOP + token(), url());
        assertNotEquals(t1, token());
    }
}
