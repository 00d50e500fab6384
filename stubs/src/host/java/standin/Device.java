/*
 * Stand-in for the phone that runs the app under Robolectric: it plays the device's part and no more.
 * It starts the game server stand-in, mounts external storage, hands the billing stand-in to the
 * billing bind intent, opens a link only when the manifest takes it, answers the storage permission
 * (and, as a phone does, shows the rationale after a refusal), runs MainActivity through its
 * lifecycle, runs background tasks and the main looper, plays the WebView's page loads and its back
 * history by calling the WebViewClient as a WebView would, and prepares the movie. What the app did,
 * its players' sounds and movie included, is kept as lines in events().
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import triaina.webview.WebViewBridge;

public final class Device {
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public final GameServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public final MediaStore media = new MediaStore();
    private final PausedExecutorService background = new PausedExecutorService();
    private final List<String> events = new ArrayList<>();
    /** The assets under assets/music by their offset in the app's package, as a player's source names them. */
    private final Map<Long, String> assets = new HashMap<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private final Map<MediaPlayer, String> playerNames = new HashMap<>();
    private final Map<MediaPlayer, String> playerStates = new HashMap<>();
    private final Map<MediaPlayer, Float> playerVolumes = new HashMap<>();
    private String channel;
    private ActivityController<MainActivity> controller;
    private boolean allowStorage;
    private ShadowActivity.PermissionsRequest permissionRequest;
    private int backs;
    private int seenCalls;
    private String page;
    private String javascript;
    private Dialog dialog;
    private android.widget.Toast toast;
    private int notifications;
    private int registered;
    private int orientation = -1;
    private String movie;
    private int movieState = -1;
    private boolean finished;

    public Device() throws Exception {
        server = GameServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowContentResolver.registerProviderInternal("media", media);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String name : app.getAssets().list("music")) {
            AssetFileDescriptor fd = app.getAssets().openFd("music/" + name);
            assets.put(fd.getStartOffset(), "music/" + name);
            try {
                fd.close();
            } catch (RuntimeException e) {
                // Robolectric fails to release a descriptor on Java 17, as FileTrack.close finds too.
            }
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> assets.getOrDefault(offset, fd + "@" + offset));
        Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn(app));
    }

    /** Takes the Play store off the device, so the billing service cannot be bound. */
    public void removeBilling() {
        shadowOf(app).declareActionUnbindable(BILLING_BIND);
    }

    /**
     * Starts MainActivity as the launcher, a link or a notification would; a link only when the
     * manifest's intent filters take it, else null. The storage permission requests of this start
     * are answered with allowStorage.
     */
    public MainActivity launch(Intent intent, boolean allowStorage) {
        if (intent.getData() != null && app.getPackageManager().queryIntentActivities(
                new Intent(intent).setPackage(app.getPackageName()), PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            events.add("no app of this package opens " + intent.getData());
            return null;
        }
        if (controller != null) {
            controller.pause().stop().destroy();
            settle();
        }
        finished = false;
        backs = 0;
        movieState = -1;
        this.allowStorage = allowStorage;
        intent.setClass(app, MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible();
        settle();
        return activity();
    }

    public MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN), true);
    }

    /**
     * The user's answer to a storage permission request that the app made since the last answer.
     * After a refusal the phone asks the app to show its rationale before the next request.
     */
    private boolean answerPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null || request == permissionRequest) {
            return false;
        }
        permissionRequest = request;
        events.add("permission asked, user " + (allowStorage ? "allows" : "refuses"));
        if (allowStorage) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, !allowStorage);
        activity().onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {allowStorage ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return true;
    }

    public MainActivity activity() {
        return controller.get();
    }

    public ActivityController<MainActivity> controller() {
        return controller;
    }

    public WebViewBridge webView() {
        return activity().getWebViewBridge();
    }

    /** The client the app gave the WebView, as the WebView calls it. */
    public WebViewClient client() {
        return shadowOf((WebView) webView()).getWebViewClient();
    }

    /** The page navigates to url, as a link or script in it would. */
    public void navigate(String url) {
        events.add("page navigates to " + url);
        if (!client().shouldOverrideUrlLoading(webView(), url)) {
            webView().loadUrl(url);
        }
        settle();
    }

    /** The page calls a bridge channel with JSON params. */
    public void bridge(String channel, String json) {
        events.add("page calls " + channel + " " + json);
        this.channel = channel.substring(channel.lastIndexOf('.') + 1);
        ((WebViewBridge.JsInterface) shadowOf((WebView) webView()).getJavascriptInterface(WebViewBridge.INTERFACE_NAME))
                .call(channel, json, "1");
        settle();
        this.channel = null;
    }

    /** Taps a button of the dialog on screen. */
    public void tap(int which) {
        Dialog shown = ShadowDialog.getLatestDialog();
        events.add("user taps " + (which == DialogInterface.BUTTON_POSITIVE ? "positive" : "negative"));
        ((AlertDialog) shown).getButton(which).performClick();
        settle();
    }

    /** Fires the next alarm that the app set. */
    public void fireAlarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        if (alarm == null) {
            events.add("no alarm set");
            return;
        }
        events.add("alarm fires: " + shadowOf(alarm.operation).getSavedIntent());
        try {
            alarm.operation.send();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /**
     * Runs background tasks and the main looper until nothing is left, playing each page load that
     * the app asks of the WebView, and notes what happened.
     */
    public void settle() {
        for (int round = 0; round < 200; round++) {
            boolean busy = background.runAll() > 0;
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            note();
            busy |= controller != null && answerPermission();
            busy |= loadPage();
            busy |= prepareMovie();
            if (!busy) {
                return;
            }
        }
    }

    /**
     * A load that the app asked for since the last one played, or the page that the WebView went
     * back to. The app builds each URL anew, so a second load of the same address is told apart by
     * the string instance. A page that finished loading joins the WebView's back history.
     */
    private boolean loadPage() {
        if (controller == null || webView() == null) {
            return false;
        }
        ShadowWebView webView = shadowOf((WebView) webView());
        String last = webView.getLastLoadedUrl();
        String url;
        boolean back = webView.getGoBackInvocations() > backs;
        if (back) {
            backs = webView.getGoBackInvocations();
            url = webView().getUrl();
            events.add("webview goes back to " + url);
        } else if (last == null || last == page) {
            return false;
        } else {
            url = page = last;
            events.add("webview loads " + url + " " + webView.getLastAdditionalHttpHeaders());
        }
        client().onPageStarted(webView(), url, null);
        shadowOf(Looper.getMainLooper()).idle();
        if (last == webView.getLastLoadedUrl()) {
            if (!back) {
                webView.pushEntryToHistory(url);
            }
            client().onPageFinished(webView(), url);
        }
        return true;
    }

    /** A phone prepares a movie that the app set on its VideoView, and tells the app when it is ready. */
    private boolean prepareMovie() {
        if (controller == null) {
            return false;
        }
        ShadowVideoView video = video();
        if (video.getVideoURIString() == null || video.getVideoURIString() == movie) {
            return false;
        }
        movie = video.getVideoURIString();
        video.getOnPreparedListener().onPrepared(null);
        return true;
    }

    private ShadowVideoView video() {
        return shadowOf((VideoView) activity().findViewById(R.id.videoView1));
    }

    /** What each player now does, in words: the states that a listener hears of. */
    private static String said(ShadowMediaPlayer.State state) {
        switch (state) {
            case STARTED: return "plays";
            case PAUSED: return "pauses";
            case STOPPED: return "stops";
            case END: return "is released";
            default: return null;
        }
    }

    private String asset(DataSource source) {
        for (String name : assets.values()) {
            if (DataSource.toDataSource(name).equals(source)) {
                return name;
            }
        }
        return source == null ? "no source" : "another source";
    }

    /**
     * The app's players: each one's source, state and volume as it changes. A player is named by the
     * bridge channel (bgm, se, voice) through which the page first gave it a source.
     */
    private void notePlayers() {
        for (int i = 0; i < players.size(); i++) {
            MediaPlayer player = players.get(i);
            ShadowMediaPlayer shadow = shadowOf(player);
            if (channel != null && shadow.getDataSource() != null) {
                playerNames.putIfAbsent(player, channel);
            }
            String name = playerNames.getOrDefault(player, "player " + (i + 1));
            String state = said(shadow.getState()) + " " + asset(shadow.getDataSource());
            if (!state.equals(playerStates.put(player, state)) && said(shadow.getState()) != null) {
                events.add(name + " " + state);
            }
            Float volume = playerVolumes.put(player, shadow.getLeftVolume());
            if (volume != null && volume != shadow.getLeftVolume()) {
                events.add(name + " volume " + shadow.getLeftVolume());
            }
        }
        if (controller != null) {
            ShadowVideoView video = video();
            if (video.getVideoURIString() != null && video.getCurrentVideoState() != movieState) {
                movieState = video.getCurrentVideoState();
                String[] states = {"stops", "plays", "is suspended", "pauses", "resumes"};
                events.add("movie " + video.getVideoURIString() + " " + states[movieState]);
            }
        }
    }

    private void note() {
        notePlayers();
        List<GameServer.Call> calls = server.calls();
        for (; seenCalls < calls.size(); seenCalls++) {
            events.add("server " + calls.get(seenCalls));
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                events.add("starts " + started);
            }
        }
        if (controller != null && webView() != null) {
            String js = shadowOf((WebView) webView()).getLastEvaluatedJavascript();
            if (js != null && !js.equals(javascript)) {
                javascript = js;
                events.add("page receives " + js);
            }
        }
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != null && shown != dialog && shown.isShowing()) {
            dialog = shown;
            TextView message = shown.findViewById(android.R.id.message);
            events.add("dialog: " + (message == null ? shown : message.getText()));
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            events.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (; notifications < posted.size(); notifications++) {
            Notification n = posted.get(notifications);
            events.add("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT));
        }
        for (; registered < media.inserted.size(); registered++) {
            events.add("media store registers " + media.inserted.get(registered));
        }
        if (controller != null && activity().getRequestedOrientation() != orientation) {
            orientation = activity().getRequestedOrientation();
            events.add("screen orientation " + orientation);
        }
        if (controller != null && activity().isFinishing() && !finished) {
            finished = true;
            events.add("app finishes");
        }
    }

    /** What happened since the last call, oldest first. */
    public List<String> events() {
        List<String> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    /**
     * The device's media store as a phone keeps it for an app of this target SDK: an insert with the
     * file's path is taken as it is.
     */
    public static final class MediaStore extends ContentProvider {
        public final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
