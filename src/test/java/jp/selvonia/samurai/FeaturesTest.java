/*
 * Robolectric tests of the game shell's other features, each starting a fresh test Device with a
 * GameServer behind it. They cover the page bridge channels and the three audio players, the login
 * and stamina reminder alarms and the notifications they post, and saving an image on long press.
 * They also cover the activity lifecycle, remote config overrides of host, user agent, HTTP class
 * and network probes, and utility calls made with no page behind them. Helpers reach into
 * MainActivity by reflection for its music managers and their MediaPlayers, and read the bridge's
 * answers back from the last JavaScript the WebView ran.
 */
package jp.selvonia.samurai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import jp.selvonia.samurai.music.Loop;
import jp.selvonia.samurai.music.MusicManager;
import jp.selvonia.samurai.music.MusicTracks;
import jp.selvonia.samurai.net.HttpTask;
import jp.selvonia.samurai.net.HttpTaskDhc;
import jp.selvonia.samurai.net.HttpTaskHuc;
import jp.selvonia.samurai.net.RegisterGcmHttpResponder;
import jp.selvonia.samurai.nxt.NxtUserAgentOverride;
import jp.selvonia.samurai.transfer.TransferCipher;
import jp.selvonia.samurai.transfer.TransferDataBuilder;
import jp.selvonia.samurai.util.CollaborationUtil;
import jp.selvonia.samurai.util.FirstStartUpUtil;
import jp.selvonia.samurai.util.GroupIdUtil;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
    private static final String HOST = "https://app-host.example";
    private static final String AUDIO = "jp.selvonia.sg.otome.audioplayer.";
    /**
     * The Device of the running test, set by start.
     */
    private Device d;

    private MainActivity start() throws Exception {
        d = new Device();
        return d.launch();
    }

    private GameServer.Call call(String path) {
        // The loop keeps overwriting found, so the most recent call to the path wins; the result
        // is null if there is none.
        GameServer.Call found = null;
        for (GameServer.Call c : d.server.calls()) {
            if (c.path().equals(path)) found = c;
        }
        return found;
    }

    private ShadowWebView web() {
        return shadowOf((WebView) d.webView());
    }

    private JSONObject answer() throws Exception {
        String js = web().getLastEvaluatedJavascript();
        // The bridge's answer is JSON inside a script call, so everything from the first '{' to
        // the last '}' is parsed.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    private MusicManager music(String name) {
        // Field names are "musicManager" followed by Bgm, Se or Voice.
        return ReflectionHelpers.getField(d.activity(), "musicManager" + name);
    }

    private MediaPlayer player(String name) {
        return ReflectionHelpers.getField(music(name), "mediaPlayer");
    }

    private SharedPreferences prefs() {
        return d.app.getSharedPreferences(d.app.getPackageName(), 0);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String type) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(d.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms are told apart by the MIME type of the intent inside their PendingIntent,
            // such as LN_login or LN_stamina.
            if (type.equals(shadowOf(a.operation).getSavedIntent().getType())) return a;
        }
        return null;
    }

    private static void assertAbout(long expected, long actual) {
        // Times are compared within 60 seconds, since the app and the test each read the clock.
        assertEquals(expected, actual, 60_000);
    }

    private static long later(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    @Test
    public void bridgeChannels() throws Exception {
        start();
        JSONObject entry = new JSONObject(call("/api/user/create").body()).getJSONObject("entry");
        // The datatransfer answer repeats the credentials the app sent to /api/user/create.
        d.bridge("jp.selvonia.sg.otome.datatransfer", "{}");
        assertEquals(entry.getString("username"), answer().getString("username"));
        assertEquals(entry.getString("password"), answer().getString("password"));
        d.bridge("jp.selvonia.sg.otome.screensize", "{}");
        // The screen size comes back as strings in dp, 320 by 470 on this device.
        assertEquals("320", answer().getString("width"));
        assertEquals("470", answer().getString("height"));
        d.bridge("jp.selvonia.sg.otome.idfafinder", "{}");
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(d.app).getId(), answer().getString("advertisingId"));

        d.bridge(AUDIO + "bgm", "{\"action\":\"play\",\"audioId\":\"silence.wav\",\"loop\":true}");
        // A name in upper case still plays.
        d.bridge(AUDIO + "se", "{\"action\":\"play\",\"audioId\":\"SILENCE.WAV\"}");
        assertTrue(music("Bgm").isPlaying() && music("Se").isPlaying());
        // A missing file starts no voice, so the BGM is not lowered.
        d.bridge(AUDIO + "voice", "{\"action\":\"play\",\"audioId\":\"missing.wav\"}");
        assertEquals(0.6f, shadowOf(player("Bgm")).getLeftVolume(), 0.001);
        // While voice plays, BGM and SE drop from 0.6 to 0.3; when the voice completes or is
        // stopped, they go back to 0.6.
        d.bridge(AUDIO + "voice", "{\"action\":\"play\",\"audioId\":\"silence.wav\"}");
        assertTrue(music("Voice").isPlaying());
        assertEquals(0.3f, shadowOf(player("Bgm")).getLeftVolume(), 0.001);
        assertEquals(0.3f, shadowOf(player("Se")).getLeftVolume(), 0.001);
        shadowOf(player("Voice")).invokeCompletionListener();
        assertEquals(0.6f, shadowOf(player("Bgm")).getLeftVolume(), 0.001);
        d.bridge(AUDIO + "voice", "{\"action\":\"play\",\"audioId\":\"silence.wav\"}");
        d.bridge(AUDIO + "voice", "{\"action\":\"stop\"}");
        assertFalse(music("Voice").isPlaying());
        assertEquals(0.6f, shadowOf(player("Bgm")).getLeftVolume(), 0.001);
        assertEquals(0.6f, shadowOf(player("Se")).getLeftVolume(), 0.001);
        d.bridge(AUDIO + "bgm", "{\"action\":\"stop\"}");
        assertFalse(music("Bgm").isPlaying());
    }

    @Test
    public void loginReminder() throws Exception {
        start();
        d.navigate(HOST + "/mypage/");
        // No login reminder is set yet, because the tutorial is not complete.
        assertNull(alarm("LN_login"));
        d.navigate(HOST + "/tutorial/route/complete");
        d.navigate(HOST + "/mypage/?after=tutorial");
        // After the tutorial's completion page, the next My Page visit schedules the reminder one
        // day ahead.
        assertAbout(later(Calendar.DATE, 1), alarm("LN_login").triggerAtTime);
        d.navigate(HOST + "/mypage/?same=day");
        // A second visit on the same day keeps the reminder.
        assertNotNull(alarm("LN_login"));
        // Stores an earlier day as the last login date, so the next visit is taken to be on a
        // later day.
        prefs().edit().putString("LN_login_date", "2000_0_1").commit();
        d.navigate(HOST + "/mypage/?later=day");
        // On that later day the reminder alarm is cancelled and the LN_login key is removed.
        assertNull(alarm("LN_login"));
        assertFalse(prefs().contains("LN_login"));
    }

    @Test
    public void staminaReminder() throws Exception {
        start();
        String user = UserInfo.getInstance().getUserName();
        // Stamina is at 70, and at 3 minutes per missing point below 100 (see staminaRules) the
        // alarm lands (100 − 70) × 3 = 90 minutes ahead.
        d.server.setStamina(user, true, 70);
        d.navigate(HOST + "/user/settings/");
        // The settings page makes the app ask the server for the stamina notice settings, with the
        // user id prefixed by "sg_".
        assertEquals("sg_" + user, call("/stamina/push/notice/settings").param("userId"));
        assertAbout(later(Calendar.MINUTE, 90), alarm("LN_stamina").triggerAtTime);
        // Firing the alarm posts a notification titled with the app name and carrying the stamina
        // message.
        d.fireAlarm();
        Notification n = shadowOf(d.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(d.app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(d.app.getString(R.string.ln_stamina_message), n.extras.getString(Notification.EXTRA_TEXT));
        // each posted notification still opens the app after another was tapped
        NotificationSender.sendNotification(d.app, 2, "t", "m", null);
        for (Notification each : shadowOf(d.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            each.contentIntent.send();
            assertEquals(MainActivity.class.getName(), shadowOf(d.app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void staminaRules() throws Exception {
        start();
        String user = UserInfo.getInstance().getUserName();
        d.server.setStamina(user, true, 99);
        d.navigate(HOST + "/minigame/work?step=1");
        // At 99 one point is missing, so the alarm is 3 minutes ahead.
        long at = alarm("LN_stamina").triggerAtTime;
        assertAbout(later(Calendar.MINUTE, 3), at);
        d.server.setMaintenance(true);
        d.navigate(HOST + "/minigame/workLoop?step=2");
        // A check made during maintenance leaves the existing alarm as it was.
        assertEquals(at, alarm("LN_stamina").triggerAtTime);
        d.server.setMaintenance(false);
        d.server.setStamina(user, true, 100);
        d.navigate(HOST + "/event/oshigoto/work?step=3");
        // Full stamina at 100 cancels the alarm.
        assertNull(alarm("LN_stamina"));
    }

    @Test
    public void longPressSavesImage() throws Exception {
        start();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // an image server that sends no Content-Type
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with status 200 and a one-byte body.
        bare.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write(1);
            ex.close();
        });
        bare.start();
        try {
            // Port 0 above lets the system pick a free port, which is read back here.
            longPress("http://127.0.0.1:" + bare.getAddress().getPort() + "/a.png");
        } finally {
            bare.stop(0);
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Both the bare image and the missing image end in the failure dialog, and nothing is
        // saved in Pictures.
        assertEquals(d.app.getString(R.string.image_save_ng_msg), message.getText().toString());
        longPress(HOST + "/img/missing.gif");
        message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(d.app.getString(R.string.image_save_ng_msg), message.getText().toString());
        assertEquals(0, pictures.list().length);

        longPress(HOST + "/img/title.png");
        // The image request carries the WebView's user agent.
        assertEquals(d.webView().getSettings().getUserAgentString(), call("/img/title.png").header("User-Agent"));
        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        // The file is named Samurai_ followed by 14 digits and .png, and holds the same bytes as
        // the app's icon.png drawable.
        assertTrue(saved[0].getName().matches("Samurai_\\d{14}\\.png"));
        assertArrayEquals(Files.readAllBytes(Path.of("src/main/res/drawable/icon.png")), Files.readAllBytes(saved[0].toPath()));
        // The file is also registered in the media store with its path and the image/png type.
        assertEquals(saved[0].getPath(), d.media.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertEquals("image/png", d.media.inserted.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(d.app.getString(R.string.image_save_ok_msg), ShadowToast.getTextOfLatestToast());
    }

    private void longPress(String url) {
        // Makes the WebView report an image under the press point, so the listener takes the
        // image-saving path.
        web().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        // the WebView's own long press (performLongClick does not reach the listener under Robolectric)
        shadowOf(d.webView()).getOnLongClickListener().onLongClick(d.webView());
        // Lets the download and save finish before the caller checks the results.
        d.settle();
    }

    @Test
    public void lifecycle() throws Exception {
        MainActivity a = start();
        d.bridge(AUDIO + "bgm", "{\"action\":\"play\",\"audioId\":\"silence.wav\",\"loop\":true}");
        d.bridge(AUDIO + "se", "{\"action\":\"play\",\"audioId\":\"silence.wav\"}");
        d.bridge(AUDIO + "voice", "{\"action\":\"play\",\"audioId\":\"silence.wav\"}");
        d.navigate(HOST + "/mypage/");
        // With history after visiting My Page, back goes back once in the WebView and the activity
        // stays open.
        a.onBackPressed();
        d.settle();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(a.isFinishing());

        // Pausing and stopping pauses the WebView and the BGM so it can resume, while SE and voice
        // are stopped.
        d.controller().pause().stop();
        d.settle();
        assertTrue(web().wasOnPauseCalled());
        assertTrue(music("Bgm").isPaused() && !music("Bgm").isPlaying());
        assertFalse(music("Se").isPaused() || music("Se").isPlaying());
        assertFalse(music("Voice").isPlaying());
        // Cleared here to show that resume reads the advertising tracking flag again.
        CollaborationUtil.isAdvertisingTrackingEnabled = false;
        d.controller().restart().resume();
        d.settle();
        // Only the BGM comes back; SE stays stopped.
        assertTrue(music("Bgm").isPlaying());
        assertFalse(music("Se").isPlaying());
        assertTrue(CollaborationUtil.isAdvertisingTrackingEnabled);

        // With no WebView history left, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // The players are collected before destroy so their final state can be checked afterwards.
        List<MediaPlayer> players = new ArrayList<>();
        for (String n : new String[] {"Bgm", "Se", "Voice"}) players.add(player(n));
        ServiceConnection billing = a.iabService().getServiceConnection();
        d.controller().pause().stop().destroy();
        // Destroy releases all three players, destroys the WebView and unbinds the billing
        // connection.
        for (MediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        assertTrue(web().wasDestroyCalled());
        assertTrue(shadowOf(d.app).getUnboundServiceConnections().contains(billing));
        // a play after destroy: the new player keeps the volume and loops
        assertTrue(music("Bgm").play(MusicTracks.getTrack(a, "silence.wav"), new Loop(true, 0)));
        assertEquals(0.6f, shadowOf(player("Bgm")).getLeftVolume(), 0.001);
        shadowOf(player("Bgm")).invokeCompletionListener();
        // After completion the BGM is playing again, so the loop setting was kept.
        assertTrue(music("Bgm").isPlaying());
    }

    @Test
    public void remoteConfig() throws Exception {
        // A properties file that the remote config values property points at for the second
        // launch.
        File fetched = File.createTempFile("rcv", ".properties");
        Properties p = new Properties();
        p.setProperty("Nxt_AutoSelectUrl_AppHost", "api.partner-host.example");
        p.setProperty("Nxt_HttpTask_Class", "DHC");
        p.setProperty("UserAgentHardcode", "RcAgent/2");
        // One probe target with two HTTP classes and two methods, so four probes are expected.
        p.setProperty("NxtNetworkCheck", "{\"TARGET_DATA_LIST\":[{\"ID\":\"t\",\"URL\":\"" + HOST
                + "/nxt/probe\",\"CLASS_LIST\":[\"DHC\",\"HUC\"],\"METHOD_LIST\":[\"GET\",\"POST\"]}]}");
        p.setProperty("remote_config_fetch_log", "true");
        p.setProperty("prediction_spend_h_and", "true");
        fetched.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(fetched)) {
            p.store(out, null);
        }
        try {
            start();
            GameServer.Call check = call("/api/version/check");
            // With no fetched values the defaults apply: the app host, the default user agent, the
            // HUC task class and no analytics events.
            assertTrue(check.host().startsWith("app-host.example"));
            assertEquals(NxtUserAgentOverride.DEFAULT_VALUE, check.header("User-Agent"));
            assertTrue(HttpTask.newInstance(HOST) instanceof HttpTaskHuc);
            assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

            System.setProperty("remoteconfig.values", fetched.getPath());
            start();
            check = call("/api/version/check");
            // The fetched values move the version check and the page to the partner host and
            // change the user agent.
            assertTrue(check.host().startsWith("api.partner-host.example"));
            assertEquals("RcAgent/2", check.header("User-Agent"));
            assertTrue(web().getLastLoadedUrl().startsWith("https://api.partner-host.example/?access_token="));
            assertTrue(HttpTask.newInstance(HOST) instanceof HttpTaskDhc);
            String events = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
            // Both flags turn on logging of their analytics events.
            assertTrue(events, events.contains("remote_config_fetch ") && events.contains("prediction_spend_h "));
            List<String> probes = new ArrayList<>();
            // The probes run in the background, so this polls every 50 ms, up to 100 times, until
            // four have arrived.
            for (int i = 0; i < 100 && probes.size() < 4; i++) {
                Thread.sleep(50);
                d.settle();
                probes.clear();
                for (GameServer.Call c : d.server.calls()) {
                    if (c.path().equals("/nxt/probe")) probes.add(c.method() + " " + c.header("User-Agent"));
                }
            }
            // Sorted because the probes finish in no fixed order.
            probes.sort(null);
            assertEquals(List.of("GET RcAgent/2", "GET RcAgent/2", "POST RcAgent/2", "POST RcAgent/2"), probes);
        } finally {
            System.clearProperty("remoteconfig.values");
        }
    }

    @Test
    public void callsWithoutCaller() throws Exception {
        MainActivity a = start();
        // The access token the server issued at launch, which the conversion call must carry.
        String token = new JSONObject(call("/api/token/issue").body()).getString("access_token");
        CollaborationUtil.conversion(a, CollaborationUtil.HOTEL_TITLE_NAME, "loc1", "ad1");
        d.settle();
        GameServer.Call conversion = call("/api/collaboration/conversion");
        assertEquals("POST", conversion.method());
        assertEquals(token, conversion.param("access_token"));
        assertEquals("samurai", conversion.param("conversionTitle"));
        assertEquals("loc1", conversion.param("conversionLocations"));
        // The server answers the conversion POST with conversionResult true.
        assertEquals("{\"conversionResult\":true}", conversion.body());

        // The collaboration title counts as installed only once a launcher activity for its
        // package resolves; an unknown title name does not.
        assertFalse(CollaborationUtil.isInstalling(CollaborationUtil.HOTEL_TITLE_NAME, a));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("jp.selvonia.hotel2");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "jp.selvonia.hotel2";
        info.activityInfo.name = "Main";
        shadowOf(d.app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        assertTrue(CollaborationUtil.isInstalling(CollaborationUtil.HOTEL_TITLE_NAME, a));
        assertFalse(CollaborationUtil.isInstalling("unknown", a));

        assertTrue(FirstStartUpUtil.saveAlreadyStartUpFlag(true));
        // The first start-up flag is written to an encoded file on external storage, readable with
        // the ALREADY_START_UP key type.
        assertEquals("true", decode(new File(Environment.getExternalStorageDirectory(), "network.omo.samurai/asu.txt"),
                TransferCipher.KeyType.ALREADY_START_UP).getData("alreadyStartUp"));

        assertTrue(GroupIdUtil.saveGroupId(a, GroupIdUtil.GROUP_ID_KEY, "gTest"));
        assertTrue(GroupIdUtil.saveGroupId(a, GroupIdUtil.DEVICE_GROUP_ID_KEY, "dTest"));
        assertEquals("gTest", GroupIdUtil.fetchGroupId());
        assertEquals("dTest", GroupIdUtil.fetchDeviceGroupId());
        // Deleting removes both the group id and the device group id.
        GroupIdUtil.deleteGroupId();
        assertNull(GroupIdUtil.fetchGroupId());
        assertNull(GroupIdUtil.fetchDeviceGroupId());

        // A true result from the GCM registration sets register_gcm in the package preferences.
        new RegisterGcmHttpResponder(a, prefs(), a.webView().getWebView()).onFinish("{\"result\":true}", false);
        assertTrue(prefs().getBoolean("register_gcm", false));
        d.launch();
        File transfer = new File(Environment.getExternalStorageDirectory(), d.app.getPackageName() + "/transfer.txt");
        // The relaunch writes the transfer file, where register_gcm reads back as true.
        assertEquals("true", decode(transfer, TransferCipher.KeyType.TRANSFER).getData("register_gcm"));
    }

    private static TransferDataBuilder decode(File file, TransferCipher.KeyType type) throws Exception {
        // Decodes the file's whole text with the given key type into a builder whose values
        // getData reads.
        TransferDataBuilder b = new TransferDataBuilder();
        b.setEncodeData(Files.readString(file.toPath()), type);
        return b;
    }
}
