/*
 * Routes the WebView's page loads, load errors and HTTP auth challenges for MainActivity.
 * shouldOverrideUrlLoading and onPageStarted run the same checks. A URL that already failed is not
 * loaded again. application: URLs become native actions: a purchase, a data transfer, movie
 * playback, an account-clear dialog or a crash report. mailto: links and outside hosts are handed
 * to other apps. In-app pages on certain hosts or paths are reloaded with an added query
 * parameter. Main-frame load failures store their URL in failingUrl and open ErrorActivity. Auth
 * challenges with the expired_token or invalid_token realm get a new access token and reload with
 * it.
 */
package jp.selvonia.samurai;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvonia.samurai.net.HttpResponder;
import jp.selvonia.samurai.net.VersionCheckAsyncTask;
import jp.selvonia.samurai.transfer.TransferFile;
import jp.selvonia.samurai.util.AutoSelectUrl;
import jp.selvonia.samurai.util.CollaborationUtil;
import jp.selvonia.samurai.util.GroupIdUtil;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.MynetUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

import triaina.webview.exception.SkipDomainCheckRuntimeException;

/**
 * Each instance is bound to one MainActivity, and its fields carry URL state from one WebView
 * callback to the next.
 */
final class MainWebViewClient extends WebViewClient {
	private static final String TAG = MainWebViewClient.class.getSimpleName();

	private static final String EXPIRED_TOKEN = "expired_token";
	private static final String INVALID_TOKEN = "invalid_token";
	private static final String SCHEME_MAILTO = "mailto";
	private static final String SCHEME_APPLICATION = "application";

	/**
	 * Set by the error callbacks to the URL of a failed main-frame load. The page callbacks and
	 * the auth callback check it first and go to the error screen when the URL matches. Nothing
	 * here clears it, so that URL stays blocked for the life of this client.
	 */
	private String failingUrl;
	/**
	 * The latest URL seen by shouldOverrideUrlLoading, onPageStarted or onPageFinished.
	 * replaceUrlWithNewAccessToken falls back to it when it is given a null URL.
	 */
	private String currentUrl;
	/**
	 * The last application: URL passed to onAppFnc. onPageStarted sets it back to null once a
	 * non-application page starts, which ends the window in which a repeat is ignored.
	 */
	private String appUrl;
	/**
	 * Once true, startErrorActivity still reports to Crashlytics but opens no further
	 * ErrorActivity. Nothing resets it.
	 */
	private boolean startErrorActivityDone = false;
	private final MainActivity activity;
	/**
	 * Holds a dontResend Message kept from an earlier positive answer whose resend Message was
	 * null. It is read and written only by the form resubmission dialog.
	 */
	private Message dontResend;

	public MainWebViewClient(MainActivity activity) {
		super();
		this.activity = activity;
	}

	public void destroy() {
		MainActivity.nxtLog("KIVNSSKVKT destroy");
	}

	/**
	 * A URL is in-app only when its host equals one of the three AutoSelectUrl hosts or the one
	 * fixed partner host. Every other URL counts as outside, including one whose host is null.
	 */
	private boolean isOutsideHost(String url) {
		Uri uri = Uri.parse(url);
		String uriHost = uri.getHost();

		return 	( ! AutoSelectUrl.getAppHost().equals(uriHost) ) &&
				( ! AutoSelectUrl.getOtomeApihost().equals(uriHost) ) &&
				( ! AutoSelectUrl.getOtomeViewhost().equals(uriHost) ) &&
				("prod.partner-game.example").equals(uriHost) == false;
	}

	/**
	 * Hands the URL to whatever app handles ACTION_VIEW; this client does not load it.
	 */
	private void openByBrowser(String url) {
		MainActivity.nxtLog("PEOVXNBPEY openByBrowser");
		final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(i);
	}

	/**
	 * Returning true means this client has handled the URL and the WebView does not load it; false
	 * lets the WebView load it as it is. The checks run in order: the failed URL, an application:
	 * call, mailto:, an outside host, then the rewrite cases for in-app pages.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		MainActivity.nxtLog("YVTVMAPXXO shouldOverrideUrlLoading");
		LogUtil.i(TAG, "shouldOverrideUrlLoading : " + url);
		boolean overrideFlag = false;

		final URI uri; 
		if (url != null && failingUrl != null && url.equals(failingUrl)) {
			// 読み込みに失敗したURLは処理しない
			overrideFlag = true;
		}
		else {
			if (url != null) {
				currentUrl = url;
			}
			// newURI opens the error screen and returns null on a syntax error. isAppFnc and
			// isMailTo both treat null as no match, so such a URL falls through to the host check.
			uri = newURI(url);
			if (isAppFnc(uri)) {
				// The last application: URL is kept until a page starts loading, so the same URL
				// arriving again before then is ignored. A different query string counts as a new
				// call.
				if (url.equals(this.appUrl)) {
					LogUtil.w(TAG, "shouldOverrideUrlLoading : dupe called url=" + url);
					overrideFlag = true;
				} else {
					this.appUrl = url;
					onAppFnc(view, uri);
					overrideFlag = true;
				}
			} else if (isMailTo(newURI(url))) {
				onMailTo(url);
				overrideFlag = true;
			} else if (isOutsideHost(url)) {
				openByBrowser(url);
				overrideFlag = true;
			} else {
				final Uri myUri = Uri.parse(url);
				final Map<String, String> queryMap = getQueryMap(myUri.getEncodedQuery());
				// Checking for identifier keeps the rebuilt URL from being rewritten again when it
				// comes back through here. Only the scheme, host and path are copied, and the
				// parameters come out of a HashMap, so their order can change. For example, query
				// b=2&a=1 may load as a=1&b=2&identifier=samurai_app.
				if (isOtomeViewHost(myUri) && !queryMap.containsKey("identifier")) {
					final Uri.Builder uriBuilder = new Uri.Builder();
					uriBuilder.scheme(myUri.getScheme());
					uriBuilder.authority(myUri.getHost());
					uriBuilder.path(myUri.getPath());
					// すでに付加されているqueryParameterはそのまま付加
					for (Map.Entry<String, String> entry : queryMap.entrySet()) {
						uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
					}
					uriBuilder.appendQueryParameter("identifier", "samurai_app");
					final String uriString = uriBuilder.toString();
					view.loadUrl(uriString, ServerApiUtil.getExtraHeaders(activity));
					overrideFlag = true;
				}
				else if (isCollaborationEntryUrl(myUri)) {
					loadCollaborationEntryUrl(view, myUri);
					overrideFlag = true;
				}
				else if (isCollaborationPageUrl(myUri) ||
						isMynetCollaborationPageUrl(myUri)) {
					// コラボページとマイネットコラボページのリクエストにのみisAdvertisingTrackingEnabledパラメータを付与
					loadCollaborationPageUrl(view, myUri, CollaborationUtil.isAdvertisingTrackingEnabled);
					overrideFlag = true;
				}
			}
		}

		return overrideFlag;
	}

	/**
	 * Applies the same routing as shouldOverrideUrlLoading when a load begins, and stops the
	 * current load before switching to another target. Plain in-app pages instead get their
	 * background settings here.
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		MainActivity.nxtLog("YYZHNTOCLE onPageStarted");

		LogUtil.i(TAG, "onPageStarted : " + url);
		// This runs before the application: test, so a failed URL ends at the error screen
		// whatever its scheme.
		if (url != null && failingUrl != null && url.equals(failingUrl)) {
			// 読み込みに失敗したURLはエラー画面へ
			startErrorActivity();
			return;
		}
		final URI uri = newURI(url);
		// For application: URLs the load is stopped, and the callback ends by throwing
		// SkipDomainCheckRuntimeException instead of returning. This happens on both the first
		// call and a repeat.
		if (isAppFnc(uri)) {
			view.stopLoading();
			if (url.equals(appUrl)) {
				LogUtil.w(TAG, "onStart : dupe called url=" + url);
				throw new SkipDomainCheckRuntimeException();
			} else {
				this.appUrl = url;
				onAppFnc(view, uri);
				throw new SkipDomainCheckRuntimeException();
			}
		}
		// Only non-application URLs reach this line. Clearing appUrl here lets the same
		// application: URL be handled again once this page has started.
		this.appUrl = null;
		if (url != null) {
			currentUrl = url;
		}

		if (isOutsideHost(url)) {
			// 外部サイトはブラウザで開く.
			view.stopLoading();
			openByBrowser(url);
		}
		else {
			final Uri uri2 = Uri.parse(url);
			final Map<String, String> queryMap = getQueryMap(uri2.getEncodedQuery());
			if (isOtomeViewHost(uri2) && !queryMap.containsKey("identifier")) {
				// オトメビュー用URLの場合はidentifierがあるかチェック
				// なければソースIDを付加してリダイレクト
				final Uri.Builder uriBuilder = new Uri.Builder();
				uriBuilder.scheme(uri2.getScheme());
				uriBuilder.authority(uri2.getHost());
				uriBuilder.path(uri2.getPath());
				// すでに付加されているqueryParameterはそのまま付加
				for (Map.Entry<String, String> entry : queryMap.entrySet()) {
					uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
				}
				// 共通クエリ「identifier」を付与
				uriBuilder.appendQueryParameter("identifier", "samurai_app");
				final String uriString = uriBuilder.toString();
				// リダイレクト
				view.stopLoading();
				view.loadUrl(uriString, ServerApiUtil.getExtraHeaders(activity));
			}
			else if (isCollaborationEntryUrl(uri2)) {
				loadCollaborationEntryUrl(view, uri2);
			}
			else if (isCollaborationPageUrl(uri2) ||
					isMynetCollaborationPageUrl(uri2)) {
				// コラボページとマイネットコラボページのリクエストにのみisAdvertisingTrackingEnabledパラメータを付与
				loadCollaborationPageUrl(view, uri2, CollaborationUtil.isAdvertisingTrackingEnabled);
			}
			else {
				// Pages other than the game top get a white bridge background and a hidden
				// imageView1. The game top leaves both as they are.
				view.setVisibility(View.VISIBLE);
				view.setFocusable(true);

				// URLからゲームトップかどうかを判定
				boolean isGameTop = isGameTopUrl(url);
				LogUtil.d(TAG, "onPageStarted : isGameTop: " + isGameTop);
				if ( ! isGameTop) {
					// ゲームトップ以外では背景を白にして画像表示を消す
					activity.getWebViewBridge().setBackgroundColor(Color.WHITE);
					final ImageView imageView1 = activity.findViewById(R.id.imageView1);
					imageView1.setVisibility(View.INVISIBLE);
					LogUtil.d(TAG, "set white on webView background.");
				}
			}
		}
	}

	/**
	 * Does not load the entry URL. It sends the WebView back to the first page through
	 * MainActivity.loadFirstPage.
	 */
	private void loadCollaborationEntryUrl(final WebView view, final Uri collaborationUri) {
		MainActivity.nxtLog("FQVFLCVHCE loadCollaborationEntryUrl");
		// クエリMap.
		final Map<String, String> collaborationQueryMap = getQueryMap(collaborationUri.getEncodedQuery());
		LogUtil.d(TAG, "adid can not get in collaboration entry.");
		// トップに戻る.
		activity.loadFirstPage();
    }

	/**
	 * Reloads with isAdvertisingTrackingEnabled set to packValue when the query lacks it. For
	 * example, /collabo/?a=1 with packValue false becomes
	 * /collabo/?a=1&isAdvertisingTrackingEnabled=false. When the parameter is already there it
	 * does nothing, which keeps the reload from repeating.
	 */
	private void loadCollaborationPageUrl(final WebView view, final Uri collaborationUri,
			final boolean packValue) {
		MainActivity.nxtLog("PYHTSUXWNR loadCollaborationPageUrl");
		final Map<String, String> collaborationQueryMap = getQueryMap(collaborationUri.getEncodedQuery());
		// 指定パラメータがクエリ文字列に含まれていなければ、取得したパラメータ値をクエリ文字列として追加
		final boolean isAppend = (!collaborationQueryMap.containsKey("isAdvertisingTrackingEnabled")); 
		if (isAppend) {
			final Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme(collaborationUri.getScheme());
			uriBuilder.authority(collaborationUri.getHost());
			uriBuilder.path(collaborationUri.getPath());
			// すでに付加されているqueryParameterはそのまま付加
			for (Map.Entry<String, String> entry : collaborationQueryMap.entrySet()) {
				uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
			// 共通クエリ「isAdvertisingTrackingEnabled」を付与
			if (isAppend) {
				uriBuilder.appendQueryParameter("isAdvertisingTrackingEnabled", String.valueOf(packValue));
			}
			// リダイレクト
			final String uriString = uriBuilder.toString();
			view.stopLoading();
			view.loadUrl(uriString, ServerApiUtil.getExtraHeaders(activity));
		}
	}

	private boolean isOtomeViewHost(Uri uri) {
		final String host = uri.getHost();
		return AutoSelectUrl.getOtomeViewhost().equals(host);
	}

	/**
	 * The path must match exactly, so /api/collaboration/entry/ with a trailing slash, or the same
	 * path in a different case, is not matched. The page checks below work the same way.
	 */
	private boolean isCollaborationEntryUrl(final Uri uri) {
		final String path = uri.getPath();
		return path.equals("/api/collaboration/entry");
	}

	private boolean isMypageUrl(final Uri uri) {
		final String path = uri.getPath();
		return path.equals("/mypage/");
	}

	private boolean isCollaborationPageUrl(final Uri uri) {
		final String path = uri.getPath();
		return path.equals("/collabo/");
	}

	private boolean isMynetCollaborationPageUrl(final Uri uri) {
		final String path = uri.getPath();
		return path.equals("/mynetCollabo/");
	}

	private boolean isGameTopUrl(String url) {
		final URI uri = newURI(url);
		final String pathOfUrl = uri == null ? null : uri.getPath();
		if (pathOfUrl == null) {
			LogUtil.e(TAG, "Path is null. url=" + url);
			return false;
		}
		// newURI on the configured game top URL; only its path is used.
		final URI gameTopUri = newURI(AutoSelectUrl.get_GAME_TOP_PAGE_URL(activity));
		final String pathOfGameTop = gameTopUri.getPath();

		boolean flag = pathOfUrl.equals(pathOfGameTop);
		LogUtil.d(TAG, "pathOfUrl=" + pathOfUrl + ", pathOfGameTop=" +
				pathOfGameTop + ", flag=" + flag);
		return flag;
	}

	/**
	 * Runs the per-page tasks after a load completes: the alarm, the push scheduler's URL check,
	 * the Mynet entry, saving transfer data and showing the view. A failed URL stops the load and
	 * goes to the error screen first.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		MainActivity.nxtLog("BECTRHFLSZ onPageFinished url=" + url);
		LogUtil.i(TAG, "onPageFinished : url=" + url);
		if (url != null && failingUrl != null && url.equals(failingUrl)) {
			// 読み込みに失敗したURLはエラー画面へ
			view.stopLoading();
			startErrorActivity();
			return;
		}
		activity.nxtIssue2847.setAlarm("onPageFinished", -1L);
		activity.getPushScheduler().checkPageUrl(url);

		final Uri uri = Uri.parse(url);
		if (uri.getQueryParameter("conversionLocations") != null) {
			try {
				final String gaAccount = "sg_" + UserInfo.getInstance().getUserName();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getClass().getName());
				LogUtil.e(TAG, e.getMessage());
			}
		}

		// マイネット基盤のエントリーイベント送信
		Map<String, String>queryMap = getQueryMap(uri.getEncodedQuery());
		// Passes the page's decoded query map to MynetUtil.asyncEntry on every finished page, even
		// when the map is empty.
		MynetUtil.asyncEntry(activity, queryMap);

		// currentUrl is updated only after the entry call, so it still holds the previous page's
		// URL while the calls above run.
		if (url != null) {
			this.currentUrl = url;
		}

		// データ引継ぎ.
		TransferFile tf = TransferFile.getInstance();
		// Transfer data is saved through TransferFile on every finished page, not only after a
		// data transfer.
		tf.saveTransferData(activity);

		view.setVisibility(View.VISIBLE);
		view.setFocusable(true);
	}

	/**
	 * Only main-frame failures record failingUrl and open the error screen. A failed sub-resource
	 * is logged and the page stays.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		MainActivity.nxtLog("BBEFGAVFFT onReceivedError");
		LogUtil.e(TAG, "onReceivedError:"
				+ String.valueOf(error.getErrorCode())
				+  ":"
				+ error.getDescription()
				+ ":"
				+ request.getUrl().toString()
				+ ":"
				+ request.isForMainFrame());
		// メインフレームの読み込み失敗時のみエラー画面へ
		if (request.isForMainFrame()) {
			failingUrl = request.getUrl().toString();
			view.stopLoading();
			startErrorActivity();
		}
	}

	/**
	 * This is the older callback, which has no main-frame flag. Every error it reports records
	 * failingUrl and opens the error screen.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		MainActivity.nxtLog("FYVKXNTNFG onReceivedError");
		LogUtil.e(TAG, "onReceivedError:"
				+ String.valueOf(errorCode)
				+  ":"
				+ description
				+ ":"
				+ failingUrl);
		this.failingUrl = failingUrl;
		view.stopLoading();
		startErrorActivity();
	}

	/**
	 * HTTPエラーで読み込み失敗した場合.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		MainActivity.nxtLog("TNWIDROHUA onReceivedHttpError");
		LogUtil.e(TAG, "onReceivedHttpError:"
				+ request.getUrl().toString()
				+ ":"
				+ request.isForMainFrame());
		// Only main-frame responses count; an HTTP error status on an image or script leaves the
		// page shown.
		if (request.isForMainFrame()) {
			failingUrl = request.getUrl().toString();
			view.stopLoading();
			startErrorActivity();
		}
	}

	/**
	 * Splits the raw query on "&" and the first "=" and then percent-decodes each name and value.
	 * Pairs without "=" are dropped: "a=1&b&c=&d=1=2" gives {a=1, c=, d=1=2}. On a duplicate key,
	 * the last one wins. A null query gives an empty map.
	 */
	private Map<String, String> getQueryMap(String queryString) {
		final Map<String, String> map = new HashMap<String, String>();
		if (queryString == null) {
			return map;
		}
		final String[] params = queryString.split("&");
		for (final String param : params) {
			final String[] arr = param.split("=", 2);
			if (arr.length == 2) {
				map.put(Uri.decode(arr[0]), Uri.decode(arr[1]));
			}
		}
		return map;
	}

	/** URLにあるトークンをゲーム側のトークンで置き換える */
	private String replaceUrlWithNewAccessToken(final String url) {
		MainActivity.nxtLog("JBGNIBYSZA replaceUrlWithNewAccessToken");
		final String useUrl;
		// With no URL given, it uses currentUrl, or the game top URL when currentUrl is also null.
		if (url == null) {
			if (currentUrl != null) {
				useUrl = currentUrl;	// カレントURLもない場合はゲームトップ
			}
			else {
				useUrl = AutoSelectUrl.get_GAME_TOP_PAGE_URL(activity);
			}
		}
		else {
			useUrl = url;
		}
		final Uri uri = Uri.parse(useUrl);
		final Map<String, String> queryMap = getQueryMap(uri.getEncodedQuery());
		// access_tokenをリフレッシュ
		if(queryMap.containsKey("access_token")) {
			queryMap.remove("access_token");
		}
		final Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(uri.getScheme());
		uriBuilder.authority(uri.getHost());
		uriBuilder.path(uri.getPath());
		// すでに付加されているqueryParameterはそのまま付加
		for (Map.Entry<String, String> entry : queryMap.entrySet()) {
			uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		// リフレッシュした、ゲーム側のaccess_tokenを付与する
		uriBuilder.appendQueryParameter("access_token", AccessTokenSingleton.getInstance().getAccessToken().getAccessToken());
		return uriBuilder.toString();
	}

	/**
	 * The realm decides what happens. expired_token first tries a token refresh, and falls back to
	 * a full auth only if the refresh is refused. invalid_token always runs a full auth. Any other
	 * realm is passed to the default WebViewClient handling.
	 */
	@Override
	public void onReceivedHttpAuthRequest(final WebView webView,
			final HttpAuthHandler handler, String host, String realm) {
		MainActivity.nxtLog(String.format("QBQGXGJWRZ onReceivedHttpAuthRequest: host=%s, realm=%s", host, realm));
		LogUtil.i(TAG, "onReceivedHttpAuthRequest : realm=" + realm);
		// The failed-URL check uses the WebView's current URL, not the host that sent the
		// challenge.
		final String url = webView.getUrl();
		MainActivity.nxtLog(String.format("IDZDTQDDNJ onReceivedHttpAuthRequest url=%s", url));
		if (url != null && failingUrl != null && url.equals(failingUrl)) {
			// 読み込みに失敗したURLはエラー画面へ
			MainActivity.nxtLog("HRWAWHFYRR !!! onReceivedHttpAuthRequest ERROR !!!");
			webView.stopLoading();
			startErrorActivity();
			return;
		}

		MainActivity.nxtLog(String.format("ZLZHAXMDNP onReceivedHttpAuthRequest -"));
		// A version check starts alongside the refresh; its result does not affect the token flow
		// here.
		if (EXPIRED_TOKEN.equals(realm)) {
			MainActivity.nxtLog("OQKINXIBGH onReceivedHttpAuthRequest EXPIRED_TOKEN");
			// バージョン判定も同時に行う
			new VersionCheckAsyncTask(activity).execute();

			// 401 token_expired
			ServerApiUtil.refreshToken(activity, new HttpResponder() {

				@Override
				public void onFinish(final String result, final boolean isMaintenance) {
					MainActivity.nxtLog("EOUQTFTHUI onReceivedHttpAuthRequest EXPIRED_TOKEN refreshToken.onFinish");
					// Maintenance is checked before the body is read; in maintenance, result is
					// ignored.
					if (isMaintenance) {
						MainActivity.nxtLog("!!! SZZWAXEVFH メンテナンス中 !!!");
						LogUtil.w(TAG, "メンテナンス中");
						ServerApiUtil.showMaintenance(activity, webView);
					}
					else {
						try {
							final JSONObject json = new JSONObject(result);
							// A body whose error is invalid_grant means the refresh was refused,
							// so a full auth runs and its token is used. Any other error goes to
							// the error screen. A body without an error field is taken as the new
							// token.
							if (json.has("error")) {
								if ("invalid_grant".equals(json.getString("error"))) {
									MainActivity.nxtLog("CWIAHEATHT onReceivedHttpAuthRequest EXPIRED_TOKEN refreshToken.onFinish auth");
									ServerApiUtil.auth(activity, new HttpResponder() {

										@Override
										public void onFinish(final String result2, final boolean isMaintenance2) {
											MainActivity.nxtLog("LBVRCFDDHI onReceivedHttpAuthRequest EXPIRED_TOKEN refreshToken.onFinish auth.onFinish");
											if (isMaintenance2) {
												MainActivity.nxtLog("!!! HMKLHDEMUF メンテナンス中 !!!");
												LogUtil.w(TAG, "メンテナンス中");
												ServerApiUtil.showMaintenance(activity, webView);
											}
											else {
												MainActivity.nxtLog("ZDDOMMQOZA onReceivedHttpAuthRequest EXPIRED_TOKEN refreshToken.onFinish auth.onFinish -");
												try {
													AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result2));
													// The WebView's URL is read when the callback runs.
													// replaceUrlWithNewAccessToken falls back to
													// currentUrl or the game top if it is null.
													final String uriString = replaceUrlWithNewAccessToken(webView.getUrl());
													webView.loadUrl(uriString, ServerApiUtil.getExtraHeaders(activity));
												}
												catch (final Exception e) {
													LogUtil.e(TAG, e.getClass().getName());
													LogUtil.e(TAG, e.getMessage());
													startErrorActivity();
												}
												MainActivity.nxtLog("RRQBHLHUMP onReceivedHttpAuthRequest EXPIRED_TOKEN refreshToken.onFinish auth.onFinish END");
											}
										}
									});
								}
								else {
									MainActivity.nxtLog("TRIMPYXQYO onReceivedHttpAuthRequest EXPIRED_TOKEN - !!! ERROR");
									LogUtil.e(TAG, result);
									startErrorActivity();
								}
							}
							else {
								MainActivity.nxtLog("ZNTDYWEIZM onReceivedHttpAuthRequest EXPIRED_TOKEN -");
								AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
								final String uriString = replaceUrlWithNewAccessToken(webView.getUrl());
								MainActivity.nxtLog("ZNTDYWEIZM onReceivedHttpAuthRequest EXPIRED_TOKEN - loadUrl:" + uriString);
								webView.loadUrl(uriString, ServerApiUtil.getExtraHeaders(activity));
							}
						}
						catch (final Exception e)
						{
							MainActivity.nxtLog("CCDLIAMQYC onReceivedHttpAuthRequest EXPIRED_TOKEN -");
							// Exceptions from JSON parsing, from building the AccessToken or from
							// the reload are reported to Crashlytics and end at the error screen.
							FirebaseCrashlytics.getInstance().recordException(e);
							LogUtil.e(TAG, e.getClass().getName());
							LogUtil.e(TAG, e.getMessage());
							startErrorActivity();
						}
					}

					MainActivity.nxtLog("VQMIHOKGAB onReceivedHttpAuthRequest EXPIRED_TOKEN -");
				}
			});

			MainActivity.nxtLog("EOTRVQWLQW onReceivedHttpAuthRequest EXPIRED_TOKEN -");
		}
		else if (INVALID_TOKEN.equals(realm)) {
			MainActivity.nxtLog("LBFGEWAPCW onReceivedHttpAuthRequest INVALID_TOKEN");
			// The device group id is assigned before auth starts, using the user name held at this
			// moment.
			GroupIdUtil.assignDeviceGroupId(activity, UserInfo.getInstance().getUserName());

			// 401 token_invalid
			MainActivity.nxtLog("PAURYAXGRK onReceivedHttpAuthRequest INVALID_TOKEN.auth");
			ServerApiUtil.auth(activity, new HttpResponder() {

				@Override
				public void onFinish(final String result, final boolean isMaintenance) {
					MainActivity.nxtLog("KLYWGMGWGL onReceivedHttpAuthRequest INVALID_TOKEN auth.onFinish");
					if (isMaintenance) {
						MainActivity.nxtLog("!!! AXWBBUTLZP onReceivedHttpAuthRequest INVALID_TOKEN auth.onFinish - メンテナンス中 !!!");
						LogUtil.w(TAG, "メンテナンス中");
						ServerApiUtil.showMaintenance(activity, webView);
					}
					else {
						MainActivity.nxtLog("SVVKBTSFLU onReceivedHttpAuthRequest INVALID_TOKEN auth.onFinish");
						try {
							AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
							String url;
							// Unlike the expired case, the target is always the game top, not the
							// page that was challenged.
							url = replaceUrlWithNewAccessToken(AutoSelectUrl.get_GAME_TOP_PAGE_URL(activity));
							MainActivity.nxtLog(String.format("BBZPNGBMSK onReceivedHttpAuthRequest INVALID_TOKEN auth.onFinish url=%s", url));
							webView.loadUrl(url, ServerApiUtil.getExtraHeaders(activity));
						}
						catch (final Exception e) {
							MainActivity.nxtLog("FKXHCQWUKL onReceivedHttpAuthRequest INVALID_TOKEN");
							FirebaseCrashlytics.getInstance().recordException(e);
							LogUtil.e(TAG, e.getClass().getName());
							LogUtil.e(TAG, e.getMessage());
							startErrorActivity();
						}
					}
					MainActivity.nxtLog("SQDOZLDPOX onReceivedHttpAuthRequest INVALID_TOKEN");
				}
			});

			MainActivity.nxtLog("ZMHPJLGQAK onReceivedHttpAuthRequest INVALID_TOKEN");
		}
		else {
			super.onReceivedHttpAuthRequest(webView, handler, host, realm);
		}
	}

	/**
	 * Returns null on a syntax error, after logging and opening the error screen, so every caller
	 * must handle null. A relative URL parses without error.
	 */
	@SuppressLint("DefaultLocale")
	private URI newURI(String url) {
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			LogUtil.e(TAG, e.getClass().getName());
			LogUtil.e(TAG, e.getMessage());
			startErrorActivity();
		}
		return uri;
	}

	/**
	 * The scheme comparison is case-sensitive, so Application:... is not treated as an app call.
	 */
	private boolean isAppFnc(URI uri) {
		return uri != null && SCHEME_APPLICATION.equals(uri.getScheme());
	}

	private boolean isMailTo(URI uri) {
		return uri != null && SCHEME_MAILTO.equals(uri.getScheme());
	}

	private void onAppFnc(WebView view, URI uri) {
		MainActivity.nxtLog("QVMNPFHATT onAppFnc");
		LogUtil.d(TAG, "onAppFnc : uri = " + uri);
		List<NameValuePair> parameters = URLEncodedUtils.parse(uri, "UTF-8");
		Map<String, String> request = new HashMap<String, String>();
		for (NameValuePair parameter : parameters) {
			request.put(parameter.getName(), parameter.getValue());
		}

		// A missing func is reported to the page through purchaseError, while an unknown func
		// opens the error screen.
		if ( ! request.containsKey("func")) {
			LogUtil.e(TAG, "onAppFnc : uri=" + uri + ", request=" + request);
			ServerApiUtil.purchaseError(activity, view, null);
		}
		else {
			String func = request.get("func");
			if ("purchase_start".equals(func)) {
				purchaseStart(view, request);
			}
			else if ("dataTransfer_start".equals(func)) {
				dataTransferStart(view, request);
				// The group id is assigned once dataTransferStart returns, however that call
				// ended.
				GroupIdUtil.assignDeviceGroupId(activity, UserInfo.getInstance().getUserName());
			}
			else if (func != null && func.contains("movie_play")) {
				// Matching uses contains, so a func such as x_movie_play also plays a movie.
				// Without movieId it plays op.mp4.
				String movieId = (request.get("movieId") != null ? request.get("movieId") : "op.mp4");
				activity.moviePlay(movieId);
			}
			else if ("nxt_reset_device".equals(func)) {
				MainActivity.nxtLog("VDIVKONRWI nxt_reset_device");
				activity.showDialog(MainActivity.DIALOG_ACCOUNT_CLEAR);
			}
			else if ("nxt_force_report".equals(func)) {
				/* クラッシュレポート送信 nxtLog用 */
				String msg = MainActivity.nxtLog("ZMZCTGYIXP nxt_force_report");
				// The log text returned by nxtLog becomes the message of a Throwable, which is
				// recorded as a non-fatal and sent right away.
				FirebaseCrashlytics.getInstance().recordException(new Throwable(msg));
				FirebaseCrashlytics.getInstance().sendUnsentReports();
			}
			else {
				LogUtil.e(TAG, "onAppFnc : uri=" + uri + ", request=" + request);
				startErrorActivity();
			}
		}
	}

	private void onMailTo(String url) {
		MainActivity.nxtLog("CJRGJPGIHJ onMailTo");
		LogUtil.d(TAG, "onMailTo : " + url);
		// startActivity throws if no app takes ACTION_VIEW for the mailto: URL.
		final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(myIntent);
	}

	/**
	 * POSTデータの再送信を確認する.
	 */
	@Override
	public void onFormResubmission(WebView view, final Message dontResend2, final Message resend2) {
		MainActivity.nxtLog("QLKVWSKOOE onFormResubmission");
		LogUtil.d(TAG, "onFormResubmission");
		LogUtil.d(TAG, "dontResend="+dontResend2);
		LogUtil.d(TAG, "resend="+resend2);
		// The dialog cannot be cancelled, so it closes only through one of its two buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.form_resubmission_dlg_title))
		.setCancelable(false)
		.setPositiveButton(activity.getString(R.string.dlg_btn_text_positive), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The first positive answer resends the form and clears the stored message. If
				// resend2 is null, dontResend2 stays stored, and the next positive answer sends
				// that instead. The negative button sends this dialog's dontResend2.
				if (MainWebViewClient.this.dontResend != null) {
					MainWebViewClient.this.dontResend.sendToTarget();
				}
				else {
					MainWebViewClient.this.dontResend = dontResend2;
					if (resend2 != null) {
						resend2.sendToTarget();
						MainWebViewClient.this.dontResend = null;
					}
				}
			}
		})
		.setNegativeButton(activity.getString(R.string.dlg_btn_text_negative), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dontResend2.sendToTarget();
			}
		})
		.show();
	}


	/**
	 * Both itemId and developerPayload are required; if either is missing, purchaseError reports
	 * to the page. Billing exceptions take the same path.
	 */
	private void purchaseStart(final WebView view, Map<String, String> request) {
		MainActivity.nxtLog("DZXPFZJIFQ purchaseStart");
		if ( ! request.containsKey("itemId")) {
			// エラーハンドリング.
			LogUtil.e(TAG, "purchaseStart : request=" + request.toString());
			ServerApiUtil.purchaseError(activity, view, null);
		}
		else {
			if ( ! request.containsKey("developerPayload")) {
				// エラーハンドリング.
				LogUtil.e(TAG, "purchaseStart : request = " + request.toString());
				ServerApiUtil.purchaseError(activity, view, null);
			}
			else {
				try {
					String itemId = request.get("itemId");
					String developerPayload = request.get("developerPayload");
					purchaseItem(view, itemId, developerPayload);
				} catch (RemoteException e) {
					LogUtil.e(TAG, e.getClass().getName());
					LogUtil.e(TAG, e.getMessage());
					ServerApiUtil.purchaseError(activity, view, null);
				} catch (IntentSender.SendIntentException e) {
					LogUtil.e(TAG, e.getClass().getName());
					LogUtil.e(TAG, e.getMessage());
					ServerApiUtil.purchaseError(activity, view, null);
				}
			}
		}
	}

	/**
	 * Bundleから値を取り出す.
	 * @param bundle Bundle
	 * @return レスポンスコード
	 */
	private int getResponseCodeFromBundle(final Bundle bundle) {
		MainActivity.nxtLog("PGDKFGSRRI getResponseCodeFromBundle");
		// A missing RESPONSE_CODE is treated as 0, the success code that purchaseItem checks for.
		Object code = bundle.get("RESPONSE_CODE");
		if (code == null) {
			LogUtil.d(TAG, "Bundle with null response code, assuming OK (known issue)");

			return 0;
		}
		else if (code instanceof Integer) {
			return ((Integer)code).intValue();
		}
		else if (code instanceof Long) {
			// A Long is narrowed to int, keeping its low 32 bits.
			return (int)((Long)code).longValue();
		}
		else {
			LogUtil.e(TAG, "Unexpected type for bundle response code.");
			LogUtil.e(TAG, code.getClass().getName());
			// purchaseStart catches only RemoteException and SendIntentException, so this
			// exception leaves the purchase flow uncaught.
			throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
		}
	}

	/**
	 * 商品を購入する.
	 * @param view WebView
	 * @param itemId 商品ID
	 * @param developerPayload 独自IDをペイロードに設定するっぽい.
	 * @throws RemoteException RemoteException
	 * @throws IntentSender.SendIntentException SendIntentException
	 */
	public void purchaseItem(final WebView view,
			final String itemId, final String developerPayload) throws RemoteException, IntentSender.SendIntentException {
		MainActivity.nxtLog("TRQZHUDGME purchaseItem");
		LogUtil.d(TAG, "purchasingItem(" + itemId + "," + developerPayload + ") START");

		final IInAppBillingService billingService = activity.iabService().getService();
		// With no bound billing service it returns quietly; the page gets no purchaseError.
		if (billingService == null) {
			LogUtil.e(TAG, "purchasingItem : service=null");
			return;
		}

		// Asks the billing service for a buy intent at API version 3 for an inapp item, passing
		// developerPayload along.
		Bundle buyIntentBundle =
				billingService.getBuyIntent(3, activity.getPackageName(), itemId, "inapp", developerPayload);

		final int response = getResponseCodeFromBundle(buyIntentBundle);
		if (response == 0) {
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The purchase result comes back to the activity's onActivityResult with request code
			// 1001.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					1001, new Intent(), 0, 0, 0);
		}
		else {
			LogUtil.e(TAG, "purchasingItem : BILLING FAILED (" + response + ")");
			ServerApiUtil.purchaseError(activity, view, null);
		}
	}

	/**
	 * Stores the username and password from the page, then authenticates with them. On success the
	 * new token is saved and ServerApiUtil.dataTransferFinish runs. A missing field, an error body
	 * or any exception opens the error screen.
	 */
	private void dataTransferStart(final WebView view, Map<String, String> request) {
		MainActivity.nxtLog("ICYOXBHIIB dataTransferStart");
		LogUtil.d(TAG, "dataTransferStart");
		if ( ! request.containsKey("username")) {
			// エラーハンドリング.
			LogUtil.e(TAG, "dataTransferStart : request=" + request.toString());
			startErrorActivity();
		}
		else {
			if ( ! request.containsKey("password")) {
				// エラーハンドリング.
				LogUtil.e(TAG, "dataTransferStart : request = " + request.toString());
				startErrorActivity();
			}
			else {
				// Credentials are stored with no user id before auth starts, so they stay stored
				// even if auth then fails.
				UserInfo.getInstance().set(activity, UserInfo.NONE, request.get("username"), request.get("password"));
				ServerApiUtil.auth(activity, new HttpResponder() {

					@Override
					public void onFinish(final String result, final boolean isMaintenance) {
						if (isMaintenance) {
							MainActivity.nxtLog("!!! GWJQNWNFAJ メンテナンス中 !!!");
							LogUtil.w(TAG, "メンテナンス中");
							ServerApiUtil.showMaintenance(activity, view);
						}
						else {
							try {
								final JSONObject json = new JSONObject(result);
								if (json.has("error")) {
									LogUtil.e(TAG, result);
									startErrorActivity();
								}
								else {
									// The token is stored before dataTransferFinish runs, so that
									// call sees the new token.
									AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
									ServerApiUtil.dataTransferFinish(activity, view);
								}
							}
							catch (final Exception e) {
								LogUtil.e(TAG, e.getClass().getName());
								LogUtil.e(TAG, e.getMessage());
								startErrorActivity();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Every call records a non-fatal with the nxtLog text and sends pending reports, even after
	 * the error screen has already been opened once.
	 */
	private void startErrorActivity() {
		String addInfo = MainActivity.nxtLog("UXCMFOWJPO startErrorActivity");
		FirebaseCrashlytics.getInstance().recordException(new Throwable(addInfo));
		FirebaseCrashlytics.getInstance().sendUnsentReports();

		if (startErrorActivityDone) {
			return;
		}
		startErrorActivityDone = true;
		ErrorActivity.start(activity);
	}

}
