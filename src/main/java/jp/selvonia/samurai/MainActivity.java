/*
 * Hosts a game page in a WebView and answers its bridge calls with native audio, video,
 * screen-size, stored-credential and advertising-ID features. onCreate checks the storage
 * permission, then goes to awakeApp either directly or through onRequestPermissionsResult.
 * awakeApp reads the deep link and runs startApp, which builds the WebView bridge, the three sound
 * managers and the video views. startApp then picks a login path: a stored token launches the game
 * at once, stored user info sends an auth request, and otherwise a new user is created. launchGame
 * and loadFirstPage are public entry points for the steps after a token exists. Purchase results
 * come back through onActivityResult, and nearly every step is traced with nxtLog.
 */
package jp.selvonia.samurai;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.selvonia.samurai.movie.MovieManager;
import jp.selvonia.samurai.music.Loop;
import jp.selvonia.samurai.music.MusicManager;
import jp.selvonia.samurai.music.MusicTracks;
import jp.selvonia.samurai.net.AdvertisingTrackingEnabledAsyncTask;
import jp.selvonia.samurai.net.CreateUserHttpResponder;
import jp.selvonia.samurai.net.GetAccessTokenHttpResponder;
import jp.selvonia.samurai.net.HttpResponder;
import jp.selvonia.samurai.net.PurchaseHttpResponder;
import jp.selvonia.samurai.net.VersionCheckAsyncTask;
import jp.selvonia.samurai.nxt.NxtIssue2847;
import jp.selvonia.samurai.nxt.NxtNetworkCheck;
import jp.selvonia.samurai.service.IabService;
import jp.selvonia.samurai.transfer.TransferFile;
import jp.selvonia.samurai.util.AutoSelectUrl;
import jp.selvonia.samurai.util.FirebaseUtil;
import jp.selvonia.samurai.util.GroupIdUtil;
import jp.selvonia.samurai.util.IabUtil;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;
import jp.selvonia.samurai.util.StorageUtil;
import jp.selvonia.samurai.view.triaina.params.MusicPlayParams;
import jp.selvonia.samurai.view.triaina.result.DataTransferResult;
import jp.selvonia.samurai.view.triaina.result.IdfaFinderResult;
import jp.selvonia.samurai.view.triaina.result.ScreenSizeResult;

import org.json.JSONException;
import org.json.JSONObject;

import triaina.webview.AbstractWebViewBridgeActivity;
import triaina.webview.Callback;
import triaina.webview.WebViewBridge;
import triaina.webview.annotation.Bridge;
import triaina.webview.annotation.Domain;
import triaina.webview.annotation.Layout;
import triaina.webview.annotation.WebViewBridgeResouce;

/**
 * メインアクティビティ.
 *
 */
@Domain({
        "jp",
        "com"
})
@Layout(R.layout.activity_main)
@WebViewBridgeResouce(R.id.webView1)
public final class MainActivity extends AbstractWebViewBridgeActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	
	private final static String TAG = "MainActivity";
	
	// Dialog id read by onCreateDialog; its positive button opens a store page through an
	// ACTION_VIEW intent and then finishes the activity.
	public static final int DIALOG_NO_GOOGLE_ACCOUNT = 1;
	/** Android端末に保存されているユーザー情報・アクセストークンを削除するか確認するダイアログ */
	public static final int DIALOG_ACCOUNT_CLEAR = 2;
	
	// Created with the activity but only bound to the bridge by init in startApp; onResume,
	// onPause and onDestroy call it without a null check.
	private final MainWebView webView = new MainWebView();
	// Gets this activity; onDestroy unbinds its service connection when one exists, and
	// sendPaymentToTracker queries SKU details through its getService().
	private final IabService iabService = new IabService(this);
	// firebase.
	private FirebaseUtil firebaseUtil = new FirebaseUtil();
	
	// Only set up by pushScheduler.init in startApp; the getter hands out the same instance before
	// and after that.
	private final NotificationScheduler pushScheduler = new NotificationScheduler();
	
	// BGM, SE and voice each get their own MusicManager in startApp. They stay null until then, so
	// the bridge handlers and onStop null-check them.
	private MusicManager musicManagerBgm;
	private MusicManager musicManagerSe;
	private MusicManager musicManagerVoice;
	
	// ボイス再生時のみフラグをtrueにしてBGMとSE音量ダウン
	private boolean musicVolumeDown = false;
	
	// The movie manager and the three views below are looked up in startApp; moviePlay and
	// onFinishMovie use them without null checks.
	private MovieManager movieManager;
	private ImageView videoBg = null;
	private VideoView video = null;
	private Button videoSkipButton = null;
	
	// Holds the openPath query value from the launch URI. For openPath=shop, loadFirstPage opens
	// the app URL followed by "/shop".
	private String firstOpenUrl = null;
	// Holds the whole launch URI whenever it is hierarchical, even if it has no openPath
	// parameter.
	private Uri deeplinkUrl = null;
	
	// Each startup step calls setAlarm on this with its own step name and a duration in
	// milliseconds, 10000 in most steps and 15000 in requestPermissions.
	public NxtIssue2847 nxtIssue2847 = new NxtIssue2847();
	public NxtNetworkCheck nxtNetworkCheck = new NxtNetworkCheck();
	
	// オブジェクト参照管理
	private HashMap<Integer, Object> objMap = new HashMap<>();
	// Ids start at 1 and only ever count up, so an id given up by unref is not handed out again.
	int nextRefId = 1;
	// Synchronized with unref on the activity's monitor, so reading, storing and bumping the id
	// happen as one step. The first call returns 1 and the second returns 2; registering the same
	// object twice gives it two ids, and both keep it reachable.
	public synchronized int refObj(Object obj) {
		int refId = nextRefId;
		objMap.put(refId, obj);
		++nextRefId;
		return refId;
	}
	
	// Removing an id that was never given out, or was already removed, changes nothing.
	public synchronized void unref(int refId) {
		objMap.remove(refId);
	}

	
	/**
	 * WEBビューを返す.
	 * 
	 * @return WEBビュー
	 */
	public MainWebView webView() {
		return webView;
	}
	
	/**
	 * アプリ内課金サービスを返す.
	 * 
	 * @return アプリ内課金サービス
	 */
	public IabService iabService() {
		return iabService;
	}

	/**
	 * プッシュ通知スケジューラーを返す.
	 *
	 * @return プッシュ通知スケジューラー
	 */
	public NotificationScheduler getPushScheduler() {
		return pushScheduler;
	}
	
	/**
	 * ゲームを起動する.
	 * アクセストークンの取得が完了した段階で呼ばれる.
	 */
	public void launchGame()
	{
		// Runs the steps that come after an access token exists: version check, billing bind, FCM
		// token upload and group-id bookkeeping. startApp calls it directly when a saved token or
		// saved transfer data is found.
		MainActivity.nxtLog("GDKUKHHCYH launchGame");
		nxtIssue2847.setAlarm("launchGame", 10000L);
		
		// Runs as an AsyncTask, so this method goes on without waiting for the version check
		// result.
		new VersionCheckAsyncTask(this).execute();
		
		// GooglePlay初期化
		IabUtil.bind(this);

		// FCMのトークンをサーバーへ送信します
		sendFCMTokenToServer();
		
		// 導入済みのアプリを判別.
		List<String> installedAppList = checkOtherInstallingApps();
		
		// ユーザー名取得.
		String userName = UserInfo.getInstance().getUserName();

		// The device group id is assigned for the user name before the group id is fetched and
		// saved for that user below.
		GroupIdUtil.assignDeviceGroupId(this, userName);
		
		// グループID保存.
		try {
			// If fetchGroupId throws the storage-permission exception, assignGroupId and
			// setSaveFlag(true) are both skipped and the error is only logged.
			String groupId = GroupIdUtil.fetchGroupId();
			// ユーザー毎にグループIDを保存.
			GroupIdUtil.assignGroupId(this, groupId, installedAppList, userName);
			// The save flag is set only after the group id has been stored for the user.
			TransferFile.getInstance().setSaveFlag(true);
		} catch (StorageUtil.StoragePermissionDeniedException e1) {
			LogUtil.e(TAG, e1.getClass().getName());
			LogUtil.e(TAG, e1.getMessage());
		}
	}

	/**
	 * 最初のページを読み込む.
	 */
	public void loadFirstPage()
	{
		// Builds the start URL from the deep-link path if there is one, otherwise from the game
		// top page, then loads it with the access token and extra headers.
		MainActivity.nxtLog("IJZBLJGDVS loadFirstPage");
		nxtIssue2847.setAlarm("loadFirstPage", 10000L);

		String topPageUrl = null;
		// firstOpenUrl is filled in by checkOpenUrl, which awakeApp runs before startApp.
		if (firstOpenUrl != null) {
			topPageUrl = AutoSelectUrl.getAppUrl(this) + "/" + firstOpenUrl;
		} else {
			topPageUrl = AutoSelectUrl.get_GAME_TOP_PAGE_URL(this);
		}
		WebView webView = this.webView.getWebView();
		//URLにアクセストークンを付加
		MainActivity.nxtLog("OQBFGXPYSJ loadFirstPage url=" + topPageUrl);
		LogUtil.d(TAG, "loadFirstPage url=" + topPageUrl);
		// The token is added to the URL itself and the extra headers go with the same request, so
		// the server gets both on the first page load.
		webView.loadUrl(ServerApiUtil.appendAccessToken(topPageUrl), ServerApiUtil.getExtraHeaders(this));
	}


	/* (非 Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		LogUtil.d(TAG, "onBackPressed");
		MainActivity.nxtLog("VBTERWEIJU onBackPressed");
		
		// goBack returns false when the page has no history to go back to; then the back key
		// closes the activity.
		if (!webView.goBack()) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		MainActivity.nxtLog("CSZZLAXYUJ onCreate");

		MainActivity.nxtLog("VFZSUBGEIW firebaseUtil");
		// Firebase is set up before the other startup work; nxtLog has already been called once
		// above.
		firebaseUtil.initialize(this);

		// Sets the first alarm of the startup chain; awakeApp, startApp, launchGame and
		// loadFirstPage each set their own.
		nxtIssue2847.setAlarm("onCreate", 10000L);
		
		// WebView管理用のCookieを作成します。
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
			// Only needed below Lollipop; from API 21 the WebView cookie store syncs on its own
			// and CookieSyncManager is deprecated.
			CookieSyncManager.createInstance(this);
		}

		// 環境に応じてログ出力方法を変更する
		LogUtil.getInstance().init(AutoSelectUrl.isDebuggable(this));

		// LogUtil is set up on the line above, so from here on debug output follows the debuggable
		// setting.
		LogUtil.d(TAG, "onCreate");
		
		// 権限判断処理
		int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without write-storage access, startup waits for the permission result, and awakeApp runs
		// from onRequestPermissionsResult; with access it runs at once. Both paths start the app
		// through awakeApp.
		if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			awakeApp();
		}
	}
	
	private void awakeApp() {
		// Shared startup after the permission is granted: an optional account-clear prompt,
		// deep-link parsing, the login flow, then the push-notice id upload.
		MainActivity.nxtLog("DRHRNBVYTJ awakeApp");
		nxtIssue2847.setAlarm("awakeApp", 10000L);

		// In debuggable builds, the clear-account prompt is offered if any stored user info, token
		// or transfer data exists. The || stops at the first true check, and showDialog does not
		// block, so startApp still runs behind the dialog.
		if (AutoSelectUrl.isDebuggable(this)
				&& (UserInfo.getInstance().getFromPref(this) 
						|| AccessTokenSingleton.getInstance().readFromPref(this) 
						|| TransferFile.getInstance().isExistTransferData(this))) {
					showDialog(DIALOG_ACCOUNT_CLEAR);
		}

		AutoSelectUrl.isDebuggable(this);
		
		// Runs before startApp so firstOpenUrl and deeplinkUrl are set before any later
		// loadFirstPage call.
		checkOpenUrl();
		
		startApp();
		
		// プッシュ通知IDをサーバーへ送る
		this.sendPushNoticeId();
	}

	private void checkOpenUrl() {
		// Reads the launch intent's data URI. Only hierarchical URIs are parsed, since
		// getQueryParameter throws UnsupportedOperationException on opaque ones such as mailto:.
		MainActivity.nxtLog("GCTIWJWBAC checkOpenUrl");
		
		Intent intent = getIntent();
		Uri data = intent.getData();
		
		if (data != null && data.isHierarchical()) {
			LogUtil.d("checkOpenUrl", "query " + data.getQuery());
			String openPath = data.getQueryParameter("openPath");
			// With no openPath, firstOpenUrl stays null and the top page is used, but the URI is
			// still kept in deeplinkUrl.
			if(openPath != null ) {
				firstOpenUrl = openPath;
				LogUtil.d("checkOpenUrl", "firstOpenUrl=" + firstOpenUrl);
			}
			deeplinkUrl = data;
			LogUtil.d("checkOpenUrl", "deeplinkUrl=" + deeplinkUrl);
			
		}
	}

	// The direct request and the rationale dialog's OK button both use this code, and
	// onRequestPermissionsResult acts only on it.
	private final static int REQUEST_PERMISSION = 1;
	
	/**
	 * 必要な権限をリクエストする
	 */
	private void requestPermissions(String... permissions) {
		// Asks for the given permissions, first showing an explanation if the system says any of
		// them needs one.
		MainActivity.nxtLog("MPBYRDKFGN requestPermissions");
		nxtIssue2847.setAlarm("requestPermissions", 15000L);

           boolean provide_rational = false;
        for(String permission : permissions) {
                // One permission that needs a rationale is enough to show the dialog for the whole
                // set.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    provide_rational = true;
                    break;
                }
           }

        if (provide_rational) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            LogUtil.w(TAG,
                    "Displaying permission rationale to provide additional context.");
            // The dialog cannot be cancelled, so the only way out is OK, which issues the real
            // request through ConfirmPermissionsOnClickListener.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("本遊戲需要存取儲存空間的權限才能運作。\n另外，即使開放權限後也不會導致資料修改或洩漏，使用者可以放心。")
                    .setPositiveButton(android.R.string.ok, new ConfirmPermissionsOnClickListener().setPermissions(permissions))
                    .create()
                    .show();
        } else {
            // Permissions have not been granted yet. Request them directly.
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
        }
    }
	
	// Carries the permission array into the dialog's OK handler so the same set is requested after
	// the rationale is shown.
	private class ConfirmPermissionsOnClickListener implements DialogInterface.OnClickListener {

		private String[] permissions;

		/**
		 * パミションをセット
		 * @param permissions
		 * @return
		 */
		public DialogInterface.OnClickListener setPermissions(String[] permissions) {
			// Returns this so it can be chained straight into setPositiveButton; permissions is
			// null until this is called.
			this.permissions = permissions;
			return this;
		}

		public ConfirmPermissionsOnClickListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Reports back with REQUEST_PERMISSION, so the result reaches the same branch as a
			// direct request.
			ActivityCompat.requestPermissions(
					MainActivity.this,
					permissions,
					REQUEST_PERMISSION);
		}
		
	}

	/**
	 * プッシュIDをサーバーに送る
	 */
	private boolean sendPushNoticeId()
	{
		// Returns true only when the launch intent's extras hold pushNoticeScheduleId, after
		// passing that id to ServerApiUtil.sendPushNoticeId.
		MainActivity.nxtLog("JZQWYTGGZL sendPushNoticeId");
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			LogUtil.d(TAG, extras.toString());
			String scheduleId = extras.getString("pushNoticeScheduleId");
			// Extras without the schedule id, such as a launch that did not come from a
			// notification, send nothing.
			if(scheduleId == null) {
				return false;
			}
			ServerApiUtil.sendPushNoticeId(this, scheduleId);
			return true;
		}
		return false;
	}

	private void sendFCMTokenToServer() {
		MainActivity.nxtLog("OTLVKMTYTY sendFCMTokenToServer");
		// The stored FCM token is read with a default of "", so a missing key ends in the
		// empty-token return below.
		final SharedPreferences preferences = getSharedPreferences(
				FirebaseInstanceIDServiceExtension.PREFERENCES_NAME, Context.MODE_PRIVATE);
		String token = preferences.getString(FirebaseInstanceIDServiceExtension.TOKEN_KEY, "");
		if (token == null || token.isEmpty()) {
			LogUtil.d(TAG, "FCM token is null or empty.");
			return;
		}
		// The token is removed from preferences only after the server answers with result true. A
		// failed request, a false result or a missing result keeps it, so the next launchGame
		// sends it again.
		ServerApiUtil.registerGCM(this, token, new HttpResponder() {
			
			@Override
			public void onFinish(final String response, boolean failure) {
				if (failure) {
					MainActivity.nxtLog("!!! FDTXKWTINC メンテナンス中 !!!");
					LogUtil.w(TAG, "メンテナンス中");
				}
				else {
					try {
						// A null response becomes the text "null", which JSONObject rejects with a
						// JSONException; that is caught and logged below.
						JSONObject jsonObject = new JSONObject(String.valueOf(response));

						if (jsonObject.has("result")) {
							if (jsonObject.getBoolean("result")) {
								SharedPreferences.Editor editor = preferences.edit();
								editor.remove(FirebaseInstanceIDServiceExtension.TOKEN_KEY);
								// commit writes synchronously, so the token is gone from storage
								// before this callback returns.
								editor.commit();
							}
						}

					} catch (JSONException e) {
						LogUtil.e(TAG, e.getClass().getName());
						LogUtil.e(TAG, e.getMessage());
					}
				}
			}
		});
	}
		
	/**
	 * 他のアプリのインストール状況を調べる.
	 * 
	 * <p>
	 * 現在は常に空のリストを返す.
	 * </p>
	 * 
	 * @return 導入済みのアプリのリスト
	 */
	private List<String> checkOtherInstallingApps() {
		MainActivity.nxtLog("EBCGQYRWIK checkOtherInstallingApps");
		// assignGroupId in launchGame therefore always gets an empty list.
		return new ArrayList<String>();
	}
	
	/**
	 * アプリケーションの起動処理.
	 */
	private void startApp()
	{
		// Sets up the views, the bridge and the managers, then chooses one login path by checking
		// stored credentials in a fixed order.
		MainActivity.nxtLog("UPCQBXZZBF startApp");
		nxtIssue2847.setAlarm("startApp", 10000L);

		// デバイスの状態出力
		MainActivity.nxtLog("EYXMEUJHXJ showDeviceConfigurationInfo");
		showDeviceConfigurationInfo();

		MainActivity.nxtLog("FVYVFXKDMQ getWebViewBridge");
		// The bridge comes from the base activity; the bridge handlers below send their results
		// through this WebView.
		webView.init(this, getWebViewBridge());

		MainActivity.nxtLog("SKHTBEUREJ NxtNetworkCheck.start");
		nxtNetworkCheck.start(this);

		// 音源ファイルの取得.
		MainActivity.nxtLog("OXTTFYZFDT music");
		musicManagerBgm = new MusicManager(MainActivity.this);
		musicManagerSe = new MusicManager(MainActivity.this);
		musicManagerVoice = new MusicManager(MainActivity.this);
		// Has to come after the voice manager is created, because the listener it installs uses
		// musicManagerVoice.
		setupMusicListener();

		// 動画ファイルの取得
		MainActivity.nxtLog("OXTTFYZFDT video");
		videoBg = findViewById(R.id.videoViewBg);
		video = findViewById(R.id.videoView1);
		videoSkipButton = findViewById(R.id.videoSkipButton);
		// Only the foreground VideoView goes to the manager; the background image and skip button
		// are shown and hidden by moviePlay and onFinishMovie.
		movieManager = new MovieManager(video);

		MainActivity.nxtLog("EAXDWBKEVV pushScheduler");
		pushScheduler.init(this);
		
		// ユーザー情報が端末内にあるか調べる.
		MainActivity.nxtLog("QOAVDFVZEZ existUserInfo");
		// The check order is: token in settings, token in storage, user info in settings, user
		// info in storage, and finally a new user. Only the first two call launchGame here; the
		// others go through a server request whose responder gets this activity.
		boolean existUserInfo = UserInfo.getInstance().getFromPref(this);
		
		// ゲーム起動.
		MainActivity.nxtLog("LLZPMJJQSA startApp > launchGame");
		// AccessTokenSingleton.readFromPref()で保存済みのアクセストークンを取得
		if (AccessTokenSingleton.getInstance().readFromPref(this)) {
			// 端末（設定）に保存されたアクセストークンがありゲームを開始
			MainActivity.nxtLog("VRDRFWDWBX AccessTokenSingleton OK");
			LogUtil.d(TAG,
					"端末（設定）に保存されていたアクセストークンを読み込み");
			// A token saved in preferences lets the game start without a server round trip.
			launchGame();
		} else if (TransferFile.getInstance().loadTransferData(this)) {
			// 端末（ストレージ）に保存されたアクセストークンがありゲームを開始
			MainActivity.nxtLog("FKNZBUKUQB TransferFile OK");
			LogUtil.d(TAG,
					"端末（ストレージ）に保存されていたアクセストークンを読み込み");
			// Falls back to the transfer file in storage when preferences have no token.
			launchGame();
		} else if (existUserInfo) {
			MainActivity.nxtLog("YFFOBEOWUM existUserInfo GetAccessTokenHttpResponder");
			// 端末（設定）に保存されていたユーザ情報を使って
			// GetAccessTokenHttpResponderを生成しAPIサーバーからアクセストークンを取得する
			LogUtil.d(TAG,
					"端末（設定）に保存されていたユーザ情報:username="
							+ UserInfo.getInstance().getUserName());
			// There is a user name but no token, so this authenticates with the stored user info
			// to get a new token.
			ServerApiUtil.auth(this, new GetAccessTokenHttpResponder(this));
		} else if (TransferFile.getInstance().loadTransferData(this,
				UserInfo.getInstance())) {
			// 保存されていたユーザ情報を使って認証処理
			MainActivity.nxtLog("TFLRBGUVRN TransferFile GetAccessTokenHttpResponder");
			LogUtil.d(TAG,
					"端末（ストレージ）に保存されていたユーザ情報:username="
							+ UserInfo.getInstance().getUserName());
			// Fills UserInfo from the storage transfer file and then authenticates the same way as
			// the branch above.
			ServerApiUtil.auth(this, new GetAccessTokenHttpResponder(this));
		} else {
			// 未ログイン（初回起動）なのでユーザーを作成
			MainActivity.nxtLog("TFTNKXDUUL new user");
			LogUtil.d(TAG, "ユーザー作成");
			// No stored credentials anywhere, so this is treated as a first launch and a user is
			// created on the server.
			ServerApiUtil.createUser(this, new CreateUserHttpResponder(this));
		}
		
		MainActivity.nxtLog("SUUEPWZDCS startApp > launchGame DONE");
	}
	
	/**
	 * デバイスの状態を出力する
	 */
	private void showDeviceConfigurationInfo()
	{
		MainActivity.nxtLog("LLZPMJJQSA showDeviceConfigurationInfo");
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower
		// 16, so 0x20000 is 2.0; a 3.0 device reports 0x30000 and gives true.
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
		LogUtil.d(TAG, String.format("reqGlEsVersion: %s, supportsEs2: %s", configurationInfo.reqGlEsVersion, supportsEs2));
	}
	
	/** 
	 * @see androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		MainActivity.nxtLog("UINLSQGDSU onRequestPermissionsResult");
        // Results for any other request code go to the base class at the end.
        if (requestCode == REQUEST_PERMISSION) {
        	nxtIssue2847.setAlarm("onRequestPermissionsResult", 10000L);

            // Received permission result for storage permission.
            if (grantResults.length == 0) {
            	// An empty result array means the request was interrupted before the user
            	// answered. Like a denial, it shows a dialog whose only button closes the app.
            	MainActivity.nxtLog("UAFAHCWMQX grantResults.length == 0");
            	// 権限なしは起動不可能
            	new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("請更改手機的權限設定")
                .setMessage("本遊戲需要存取儲存空間的權限才能運作。\n請確認手機的應用程式權限設定。")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
                return;
            } else {
                Log.i(TAG, "Received response for permission request.");

                // Check if all required permissions have been granted
                boolean perm = true;
                // Every requested permission must be granted; one denial sends the flow to the
                // closing dialog below.
                for (int grantRes : grantResults) {
                	if(grantRes != PackageManager.PERMISSION_GRANTED) {
                		perm = false;
                		break;
                	}
                }
                if (perm) {
                    // Permissions have been granted. Start the app.
                    Log.i(TAG, "Permissions has now been granted.");
                    // This is the deferred start that onCreate skipped while waiting for the
                    // permission.
                    awakeApp();
                } else {
                    Log.i(TAG, "Permission was NOT granted.");
                    new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("請更改手機的權限設定")
                    .setMessage("本遊戲需要存取儲存空間的權限才能運作。\n請確認手機的應用程式權限設定。")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create()
                    .show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}
	
	@Override
	protected void onDestroy() 
	{
		// Releases the billing connection, WebView and audio before the base teardown.
		LogUtil.d(TAG, "onDestroy");
		MainActivity.nxtLog("RGREAZIBHW onDestroy");
	
		// Unbinding is tried only when a connection exists. Any exception, such as an unbind of a
		// service that was never bound, is logged and does not stop the rest of teardown.
		if (iabService.getServiceConnection() != null) {
			try { 
				unbindService(iabService.getServiceConnection());
			} catch (Exception e) {
				LogUtil.e(TAG, e.getClass().getName());
				LogUtil.e(TAG, e.getMessage());
			}
			LogUtil.d(TAG, "onDestroy:unbindService");
		}

		webView.destroy();
		if (musicManagerBgm != null) {
			musicManagerBgm.destroy();
		}
		if (musicManagerSe != null) {
			musicManagerSe.destroy();
		}
		if (musicManagerVoice != null) {
			musicManagerVoice.destroy();
		}
		// Clears the voice-ducking flag if it is still set.
		returnMusicVolume();

		super.onDestroy();
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LogUtil.d(TAG, "onStart");
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// BGM is paused so onRestart can resume it. SE and voice are stopped outright, and
		// stopping voice here restores BGM and SE volume directly.
		super.onStop();

		LogUtil.d(TAG, "onStop");
		
		if (musicManagerBgm != null && musicManagerBgm.isPlaying()) {
			musicManagerBgm.pause();
		}
		if (musicManagerSe != null && musicManagerSe.isPlaying()) {
			musicManagerSe.stop();
		}
		if (musicManagerVoice != null && musicManagerVoice.isPlaying()) {
			musicManagerVoice.stop();
			returnMusicVolume();
		}
		
	}
	
	@Override
	protected void onRestart() {
		
		// Runs as an AsyncTask before super.onRestart, so it does not hold up the restart.
		new AdvertisingTrackingEnabledAsyncTask(this).execute();
		
		super.onRestart();
		MainActivity.nxtLog("LMHCCJVELX onRestart");
		LogUtil.d(TAG, "onRestart");
		
		// Resumes only the BGM that onStop paused; SE and voice were stopped and stay silent.
		if (musicManagerBgm != null && musicManagerBgm.isPaused()) {
			musicManagerBgm.resume();
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		MainActivity.nxtLog("JEEZDFZLQB onResume");
		LogUtil.d(TAG, "onResume");

		//WebViewの動作再開
		webView.onResume();
		// pauseTimers and resumeTimers act on JavaScript timers for every WebView in the process,
		// not only this one.
		webView.resumeTimers();
		webView.setFocus(this);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		MainActivity.nxtLog("QNOTRCEKUO onPause");
		LogUtil.d(TAG, "onPause");

		//WebViewの動作一時停止
		webView.onPause();
		// Goes with resumeTimers in onResume, so page timers do not run while the activity is in
		// the background.
		webView.pauseTimers();
	}
	
	/**
	 * 結果を受け取る.
	 * @param requestCode リクエストコード
	 * @param resultCode 結果コード
	 * @param data データ
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		MainActivity.nxtLog("JOPCOXPCSR onActivityResult");
		// Purchase results are recognized by request code 1001 alone; other codes and a null data
		// intent are ignored here.
		if (data != null && requestCode == 1001) {
			onPurchaseResult(resultCode, data);
		}
	}

	// Takes the purchase JSON and its signature from the result intent and goes to the success
	// path only for RESULT_OK.
	private void onPurchaseResult(int resultCode, Intent data) {
		MainActivity.nxtLog("ZSTHERLXIT onPurchaseResult");
		String dataPruchase = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		LogUtil.d(TAG, "onActivityResult:"
						+ "responseCode=" + data.getIntExtra("RESPONSE_CODE", 0)
						+ ", dataSignature=" + dataSignature);
		if (resultCode == Activity.RESULT_OK) {
			onPurchaseResultOk(dataPruchase, dataSignature);
		} else {
			// Any result other than RESULT_OK, including a cancel, is reported as a purchase
			// error, with purchase data that may be null.
			onPurchaseResultError(dataPruchase);
		}
	}
	
	// Reports the error with the orderId when the purchase JSON can be read, and with null
	// otherwise.
	private void onPurchaseResultError(String dataPruchase) {
		MainActivity.nxtLog("TLYAABLIKY onPurchaseResultError");
		try {
			if (dataPruchase != null) {
				JSONObject jsonPurchaseInfo = new JSONObject(dataPruchase);
				// getString throws if orderId is missing; the catch below then reports the error
				// with null.
				String orderId = jsonPurchaseInfo.getString("orderId");
				ServerApiUtil.purchaseError(this, webView.getWebView(), orderId);
			} else {
				ServerApiUtil.purchaseError(this, webView.getWebView(), null);
			}
		} catch (JSONException e) {
			LogUtil.e(TAG, e.getClass().getName());
			LogUtil.e(TAG, e.getMessage());
			ServerApiUtil.purchaseError(this, webView.getWebView(), null);
		}
	}
	
	// productId and purchaseToken are required, and a missing one ends in purchaseError with null.
	// orderId is optional and stays null if it is absent.
	private void onPurchaseResultOk(String dataPruchase, String dataSignature) {
		MainActivity.nxtLog("MANJFEKCWB onPurchaseResultOk");
		try {
			// 引数でJSON形式で購入情報を受け取ります。そこから購入したプロダクトコード、注文番号、トークンを取得
			JSONObject jsonPurchaseInfo = new JSONObject(dataPruchase);
			String productId = jsonPurchaseInfo.getString("productId"); 
			String token = jsonPurchaseInfo.getString("purchaseToken"); 
			LogUtil.d(TAG, "onActivityResult:" + productId + ":Google play内 購入処理成功");
			String orderId = null;
			try {
				orderId = jsonPurchaseInfo.getString("orderId");
			} catch (JSONException e) {
				LogUtil.w(TAG, String.format("orderId not found in purchaseData[%s]", dataPruchase));
			}
			
			// Runs before the server call. If it throws JSONException or RemoteException,
			// ServerApiUtil.purchase is skipped and a purchase error is sent instead.
			sendPaymentToTracker(productId, orderId);
			// The responder gets the raw data, signature, token, productId and orderId so it can
			// finish the purchase after the server replies.
			ServerApiUtil.purchase(this, dataPruchase, dataSignature, new PurchaseHttpResponder(this, dataPruchase, dataSignature, token, productId, orderId));
			
		} catch (JSONException e) {
			LogUtil.e(TAG, "onPurchaseResultOk : JSONException");
			ServerApiUtil.purchaseError(this, webView.getWebView(), null);
		} catch (RemoteException e) {
			LogUtil.e(TAG, "onPurchaseResultOk : RemoteException");
			ServerApiUtil.purchaseError(this, webView.getWebView(), null);
		}
	}
	
	private void sendPaymentToTracker(final String productId, String orderId) throws RemoteException, JSONException, NumberFormatException
	{
		// Looks up the purchased SKU's price through the billing service and logs it with the
		// order and product ids.
		MainActivity.nxtLog("IYDDXINFVQ sendPaymentToTracker");
		// SKUの詳細情報を取得
		Bundle skuDetails;
		try {
			// Queries with API version 3 for in-app items. Any failure to reach the service,
			// including a null service, just logs and returns without throwing.
			skuDetails = iabService.getService().getSkuDetails(3, getPackageName(), "inapp", makeQuerySkus(productId));
		} catch (Exception e) {
			LogUtil.e(TAG," sendPaymentToTracker:"+e.getMessage());
			return;
		}
		int response = skuDetails.getInt("RESPONSE_CODE");
		// A response code of 0 means the billing service answered successfully; for any other code
		// nothing is logged.
		if (response == 0) {
			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			
			for (String thisResponse : responseList) {
				JSONObject object = new JSONObject(thisResponse);
				String sku = object.getString("productId");
				String priceString = object.getString("price");
				// 数字と小数点以外を除去
				priceString = priceString.replaceAll("[^0-9\\.]", "");
				
				LogUtil.d(TAG, "priceString=" + priceString);
				
				// Several details may come back; only the entry whose productId matches is parsed
				// as a price.
				if (sku.equals(productId)) {
					// Float.valueOf throws NumberFormatException if stripping left an empty
					// string; the method's throws clause declares it.
					float price = Float.valueOf(priceString);

					LogUtil.d(TAG, "orderId=" + orderId);
					LogUtil.d(TAG, "productIdentifier=" + productId);
					LogUtil.d(TAG, "price=" + price);
				}
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		MainActivity.nxtLog("VXKRVTBTIU onConfigurationChanged");
		LogUtil.d(TAG, "onConfigurationChanged called!!!");
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * IABの引数を作成.
	 * @param sku
	 * @return
	 */
	private Bundle makeQuerySkus(String sku) {
		// Wraps the single SKU in the ITEM_ID_LIST bundle key that getSkuDetails reads.
		MainActivity.nxtLog("CCDNRHJZXA makeQuerySkus");
		Bundle query = new Bundle();
		ArrayList<String> skus = new ArrayList<String>();
		skus.add(sku);
		query.putStringArrayList("ITEM_ID_LIST", skus);
		return query;
	}

	
	/**
	 * Triainaユーザ情報を返す.
	 * 
	 * @param _callback コールバック
	 */
	@Bridge("jp.selvonia.sg.otome.datatransfer")
	public void triainaDataTransfer(final Callback<DataTransferResult> _callback) {
		// Bridge handler that returns the stored user name and password to the page at once
		// through the callback.
		MainActivity.nxtLog("WXRBNXEBAL triainaDataTransfer");
		
		Log.d("Triaina", "jp.selvonia.sg.otome.datatransfer");

		DataTransferResult result = new DataTransferResult(
				UserInfo.getInstance().getUserName(),
				UserInfo.getInstance().getPassword()
				);
		// The page's WebView is also the bridge, so the cast lets the callback send its result
		// back through it.
		_callback.succeed((WebViewBridge) webView.getWebView(), result);
	}
	
	/**
	 * 指定されたオーディオプレイヤーで再生/停止.
	 * 
	 * @param _mm    オーディオプレイヤー.
	 * @param _param パラメータ
	 * @return 再生の場合は再生結果、停止の場合はfalseを返す.
	 */
	private boolean triainaMusicPlayer(MusicManager _mm, MusicPlayParams _param) {
		// Returns the play result for "play" and false for "stop". The action is compared against
		// literals, so a null or unknown action does nothing and returns false.
		MainActivity.nxtLog("AJEXSNDBZE triainaMusicPlayer");
		
		if ("stop".equals(_param.getAction())) {
			
			// 停止
			_mm.stop();
			
		}
		// The track is resolved from the audio id, and the loop setting is wrapped in a Loop with
		// a second argument of 0.
		if ("play".equals(_param.getAction())) {

			// 再生
			return _mm.play(
					MusicTracks.getTrack(MainActivity.this, _param.getAudioId()),
					new Loop(_param.getLoop(), 0));
		}
		return false;
	}
	
	/**
	 * オーディオプレイヤー（BGM用）.
	 * 
	 * @param _param パラメータ
	 */
	@Bridge("jp.selvonia.sg.otome.audioplayer.bgm")
	public void triainaMusicPlayerBgm(MusicPlayParams _param) {
		
		// Calls before startApp has created the manager are ignored.
		MainActivity.nxtLog("CDOIHPKSTR triainaMusicPlayerBgm");
		Log.d("Triaina", "jp.selvonia.sg.otome.audioplayer.bgm");

		if (musicManagerBgm != null) {
			triainaMusicPlayer(musicManagerBgm, _param);
		}
	}

	/**
	 * オーディオプレイヤー（SE用）.
	 * 
	 * @param _param パラメータ
	 */
	@Bridge("jp.selvonia.sg.otome.audioplayer.se")
	public void triainaMusicPlayerSe(MusicPlayParams _param) {
		// Calls before startApp has created the manager are ignored.
		MainActivity.nxtLog("WVNALBJVQL triainaMusicPlayerSe");
		Log.d("Triaina", "jp.selvonia.sg.otome.audioplayer.se");
		
		if (musicManagerSe != null) {
			triainaMusicPlayer(musicManagerSe, _param);
		}
	}

	/**
	 * オーディオプレイヤー（ボイス用）.
	 * 
	 * @param _param パラメータ
	 */
	@Bridge("jp.selvonia.sg.otome.audioplayer.voice")
	public void triainaMusicPlayerVoice(MusicPlayParams _param) {
		// Besides playing or stopping the voice, this lowers or restores BGM and SE volume.
		MainActivity.nxtLog("ICRJWVDZDG triainaMusicPlayerVoice");
		Log.d("Triaina", "jp.selvonia.sg.otome.audioplayer.voice");

		if (musicManagerVoice != null) {
			// Only a successful play lowers BGM and SE and sets the flag; a play that fails leaves
			// the volumes as they are.
			if (triainaMusicPlayer(musicManagerVoice, _param)) {
				// ボイス再生時はBGMとSEを音量ダウン
				musicManagerBgm.setVolume(MusicManager.VOLUME_DOWN_ON_VOICE_PLAY);
				musicManagerSe.setVolume(MusicManager.VOLUME_DOWN_ON_VOICE_PLAY);
				musicVolumeDown = true;
			} else if ("stop".equals(_param.getAction())) {
				// A stop restores the volumes at once instead of waiting for a completion event.
				returnMusicVolume();
			}
		}
	}

	/**
	 * ボイス再生完了リスナーを設定.
	 */
	private void setupMusicListener()
	{
		// When a voice clip ends, it either plays again for its next loop or restores BGM and SE
		// volume.
		MainActivity.nxtLog("GKHPNXRMJT setupMusicListener");
		musicManagerVoice.setCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// ループ指定がある場合は、再度ループ再生する
				if (!musicManagerVoice.playLoop()) {
					// ループ再生が不要であれば、BGMとSEを音量を元に戻す
					returnMusicVolume();
				}
			}
		});
	}

	/**
	 * BGMとSEの音量を元に戻す.
	 */
	private void returnMusicVolume() {
		// Restores BGM and SE to the default volume only while the flag is set, so repeated calls
		// after the first do nothing.
		MainActivity.nxtLog("LOOPEBYJFY returnMusicVolume");
		if (musicVolumeDown) {
			// BGMとSEの音量を元に戻す
			musicManagerBgm.setVolume(MusicManager.VOLUME_DEFAULT);
			musicManagerSe.setVolume(MusicManager.VOLUME_DEFAULT);
			musicVolumeDown = false;
		}
	}

	public void moviePlay(final String fileName)
	{
		// Plays a bundled raw video full screen in landscape. Completion, the skip button and
		// errors each end in onFinishMovie.
		MainActivity.nxtLog("AEOYHKXAQO moviePlay");
		LogUtil.d(TAG, "stop movie!!!!");
		// Held in a final local so the listeners below all act on the manager that started this
		// playback.
		final MovieManager mm = movieManager;
		mm.stop();
		
		// 動画のリソース指定
		String[] file = fileName.split("\\.");
		// Uses the part before the first dot as the raw resource name: "opening.mp4" gives
		// "opening". getIdentifier returns 0 when no such resource exists, which makes a URI
		// ending in /0.
		int rscId = getResources().getIdentifier(file[0], "raw", getPackageName());
		Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + rscId);

		// onFinishMovie switches back to portrait, so each play/finish pair flips the orientation
		// twice.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		LogUtil.d(TAG, "setRequestedOrientation!!!  SCREEN_ORIENTATION_LANDSCAPE");
		// Replaced on every call, so the skip button always finishes the current file name.
		videoSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 再生終了。終了イベント発生
                mm.pause();
                onFinishMovie(fileName);
            }
        });
		// The background image, video and skip button are shown together and hidden together in
		// onFinishMovie.
		videoBg.setVisibility(View.VISIBLE);
		video.setVisibility(View.VISIBLE);
		videoSkipButton.setVisibility(View.VISIBLE);
		
		LogUtil.d(TAG, "start to play movie!!!!");
		mm.play(uri,
				new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// 再生終了。終了イベント発生
						if (mp != null && mp.isPlaying()) {
							// Playback is paused only if the player still reports playing.
							mp.pause();
						}
						onFinishMovie(fileName);
					}
				}, 
				new MediaPlayer.OnErrorListener() {
		            @Override
		            public boolean onError(MediaPlayer mp, int what, int extra) {
		            	if (mp == null) {
		            		LogUtil.e(TAG, "MediaPlayer is null.");
		            	}else{
		            		if(mp.isPlaying()){
		            			mp.pause();
		            		}
		            	}
		            	// Logs a message for the two known what codes; other values fall through
		            	// silently.
		            	switch(what) {
		        		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
		        			LogUtil.e(TAG,"Unspecified media player error.");
		        			break;
		        		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
		        			LogUtil.e(TAG,"Media server died.");
		        			break;
		        		}
		            	// The extra code gives a finer cause; unknown values log nothing.
		            	switch(extra) {
		        		case MediaPlayer.MEDIA_ERROR_SYSTEM:
		        			LogUtil.e(TAG,"Low-Level system error.");
		        			break;
		        		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
		        			LogUtil.e(TAG,"Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.");
		        			break;
		        		case MediaPlayer.MEDIA_ERROR_MALFORMED:
		        			LogUtil.e(TAG,"Bitstream is not conforming to the related coding standard or file spec.");
		        			break;
		        		case MediaPlayer.MEDIA_ERROR_IO:
		        			LogUtil.e(TAG,"File or network related operation errors.");
		        			break;
		        		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
		        			LogUtil.e(TAG,"Some operation takes too long to complete");
		        			break;
		        		}
		            	onFinishMovie(fileName);
		                // Returning true marks the error as handled, so MediaPlayer does not also
		                // call the completion listener and onFinishMovie runs once.
		                return true;
		            }
		        });
	}
	
	private void onFinishMovie(String fileName)
	{
		// Hides the video layer, returns to portrait and reloads the game top page with the access
		// token. A deep-link path is not reused here.
		MainActivity.nxtLog("ZOFAJQZEIW onFinishMovie");
		videoSkipButton.setVisibility(View.GONE);
		video.setVisibility(View.GONE);
		videoBg.setVisibility(View.GONE);
		
		// 縦画面に変更
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		LogUtil.d(TAG, "setRequestedOrientation!!!  SCREEN_ORIENTATION_PORTRAIT");
		WebView webView = this.webView.getWebView();

		webView.loadUrl(ServerApiUtil.appendAccessToken(AutoSelectUrl.get_GAME_TOP_PAGE_URL(MainActivity.this)), ServerApiUtil.getExtraHeaders(MainActivity.this));
	}
	
	/**
	 * Triainaスクリーンサイズを返す.
	 * 
	 * @param _callback コールバック
	 */
	@Bridge("jp.selvonia.sg.otome.screensize")
	public void triainaScreenSize(Callback<ScreenSizeResult> _callback) {
		// Bridge handler that reports the display size divided by the scaled density, as
		// whole-number strings.
		MainActivity.nxtLog("ZFCIRLHEFU triainaScreenSize");
			
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();

		// ディスプレイサイズを取得する
		display.getSize(size);
		
		// ピクセルをDPに変換
		int width = (int) (size.x / metrics.scaledDensity);
		// scaledDensity includes the user's font scale, and the cast drops the fraction. For
		// example, 1080 px at 3.0 gives 360, and at 2.75 gives 392.
		int height = (int) (size.y / metrics.scaledDensity);
		LogUtil.d("Triaina", String.format("ScreenSize. Width: %s/%s, Height: %s/%s", width, size.x, height, size.y));
		ScreenSizeResult result = new ScreenSizeResult(Integer.toString(width), Integer.toString(height));
		_callback.succeed((WebViewBridge) webView.getWebView(), result);
	}
	
	/**
	 * Triaina広告IDを返す.
	 * 
	 * @param _callback コールバック
	 */
	@Bridge("jp.selvonia.sg.otome.idfafinder")
	public void triainaIdfaFinder(final Callback<IdfaFinderResult> _callback) {
		// Bridge handler that looks up the advertising id off the main thread and answers only
		// when one can be returned.
		MainActivity.nxtLog("UDINIMRNUI triainaIdfaFinder");

		Log.d("Triaina", "jp.selvonia.sg.otome.idfafinder");
		
		// GooglePlayServiceが利用可能かをチェックする.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// GooglePlayServiceの利用が可能な場合.
		if (resultCode == ConnectionResult.SUCCESS) {

			// Captured for the background task, which needs a Context for getAdvertisingIdInfo.
			final MainActivity context = MainActivity.this;
			// getAdvertisingIdInfo blocks and must not run on the main thread, so it runs in
			// doInBackground and the result comes back in onPostExecute.
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					AdvertisingIdClient.Info adInfo = null;
					try {
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

						// check if user has opted out of tracking
						if (adInfo.isLimitAdTrackingEnabled()) {
							// When the user has limited ad tracking, no id is returned.
							return null;
						}

						return adInfo.getId();

					} catch (IOException e) {
						// Each failure below logs its class and message and returns null, which
						// the page sees as no answer.
						LogUtil.e(TAG, e.getClass().getName());
						LogUtil.e(TAG, e.getMessage());
						return null;
					} catch (IllegalStateException e) {
						LogUtil.e(TAG, e.getClass().getName());
						LogUtil.e(TAG, e.getMessage());
						return null;
					} catch (GooglePlayServicesRepairableException e) {
						LogUtil.e(TAG, e.getClass().getName());
						LogUtil.e(TAG, e.getMessage());
						return null;
					} catch (NoClassDefFoundError e) {
						LogUtil.e(TAG, e.getClass().getName());
						LogUtil.e(TAG, e.getMessage());
						return null;
					} catch (GooglePlayServicesNotAvailableException e) {
						LogUtil.e(TAG, e.getClass().getName());
						LogUtil.e(TAG, e.getMessage());
						return null;
					} catch (NullPointerException e) {
						LogUtil.e(TAG, e.getClass().getName());
						LogUtil.e(TAG, e.getMessage());
						return null;
					}
				}

				@Override
				protected void onPostExecute(String advertisingId) {
					// The callback is called only with an id; on null, whether from an opt-out or
					// a failure, the page gets no response.
					if (advertisingId != null) {
						IdfaFinderResult result = new IdfaFinderResult(advertisingId);
						_callback.succeed((WebViewBridge) webView.getWebView(), result);
					}
				}

			}.execute();
		}
		// GooglePlayServiceの利用が可能じゃない場合
		else {

			// GooglePlayServiceのリカバリーが可能な場合
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

				// A fixable Play Services problem shows the system's error dialog; cancelling it
				// closes the app.
				LogUtil.i(TAG, String.format("user can handle this error. resultCode[%s]", resultCode));
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// キャンセル時はアプリを終了する
						finish();
					}
				}).show();
			}
			// GooglePlayServiceが使用不可の場合
			else {
				// An unfixable Play Services problem only shows a toast; the app keeps running and
				// the callback is not answered.
				LogUtil.e(TAG, String.format("user cannot handle this error. resultCode[%s]", resultCode));
				Toast.makeText(this, "Google Play Services is not available.", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds the dialogs for the showDialog ids; unknown ids return null.
		MainActivity.nxtLog("MLETTKQZKI onCreateDialog");
		AlertDialog.Builder builder;
		
		switch (id) {
		case DIALOG_NO_GOOGLE_ACCOUNT:
			return new AlertDialog.Builder(this).setMessage(getString(R.string.no_google_account_message))
					.setPositiveButton(getString(R.string.dlg_btn_text_positive), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String url = "https://play.google.com";
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							// The activity finishes right after opening the page, so the app
							// closes.
							startActivity(intent);
							finish();
						}
					})
					.create();
			
		// "Yes" deletes the transfer file, group id, user info and access token, then closes the
		// app, so the next launch takes the new-user path in startApp.
		case DIALOG_ACCOUNT_CLEAR:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getText(R.string.clear_account))
				//はい
				.setPositiveButton(getResources().getText(R.string.dlg_btn_text_positive), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ユーザー情報を削除
						TransferFile.getInstance().delete(MainActivity.this
								.getApplicationContext());
						// グループIDを削除
						GroupIdUtil.deleteGroupId();
						
						// ユーザー情報をリセット
						UserInfo.getInstance().set(MainActivity.this
								.getApplicationContext(), UserInfo.NONE, "", "");
						
						// アクセストークンを削除
						AccessTokenSingleton.getInstance().remove(
								MainActivity.this.getApplicationContext());
						
						// アプリケーション終了
						finish();
					}
				})
				//いいえ
				.setNegativeButton(getResources().getText(R.string.dlg_btn_text_negative), new DialogInterface.OnClickListener() {
					// "No" and cancel both leave all stored data untouched, and startup goes on
					// behind the dialog.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 何もしない
						return;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// 何もしない
						return;
					}
				});
			// ダイアログ生成
			return builder.create();
		default:
			return null;
		}
	}

	/**
	 * ログを出力し、Crashlyticsにも送る
	 * 
	 * @param message ログメッセージ
	 */
	public static String nxtLog(String message) {
		// Prefixes the message with the user id, user name and current time in milliseconds, for
		// example "(12,name,123): onCreate", and sends the same text to the info log and
		// Crashlytics.
		String logMessage = String.format("(%d,%s,%d): %s"
				, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserName(), System.currentTimeMillis(), message );
		LogUtil.i(TAG, logMessage);
		
		// FirebaseCrashlytics use.
		FirebaseCrashlytics.getInstance().log(logMessage);

		// Returns the formatted text so callers can reuse it; the calls in this activity ignore
		// it.
		return logMessage;
	}
}
