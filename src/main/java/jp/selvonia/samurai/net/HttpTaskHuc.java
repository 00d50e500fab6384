/*
 * Sends one HTTP request with HttpURLConnection and returns the response body as a string. Callers
 * fill the parameter and header maps through chained setters. They then call executePost, which
 * form-encodes the parameters into the request body, or executeGet, which appends them to the
 * query string. Both paths set headers, read the whole body as UTF-8, copy cookies from the
 * process-wide java.net cookie store into the WebView cookie manager, and disconnect in a finally
 * block. Failures are recorded to Crashlytics: POST turns them into a JSON error string, while GET
 * returns an empty string.
 */
package jp.selvonia.samurai.net;

import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;
import android.webkit.CookieSyncManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.MainWebView;
import jp.selvonia.samurai.util.LogUtil;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP通信用タスク
 */
public class HttpTaskHuc extends HttpTask<HttpTaskHuc> {
    private static final String TAG = HttpTaskHuc.class.getSimpleName();
    private static final String ERROR_KEY = "error";
    private static final String CHAR_SET = "UTF-8";
    /**
     * Base address of the request; GET appends the parameters to it, while POST connects to it
     * unchanged.
     */
    private final String uriString;

    /**
     * Each list value is sent under the same key, so "ids" mapped to ["1","2"] yields ids=1&ids=2;
     * calling addArrayParam again with the same key replaces the whole list.
     */
    private Map<String, List<String>> arrayParams = new HashMap<String, List<String>>();
    /**
     * Single-valued parameters; putting an existing key replaces its value, and HashMap iteration
     * decides the order the parameters appear in.
     */
    private Map<String, String> params = new HashMap<String, String>();
    private Map<String, String> headers = new HashMap<String, String>();
    private String userAgent = null;

    public HttpTaskHuc(String uriString) {
        super();
        this.uriString = uriString;
        // Defaults to the WebView's user agent, and setUserAgent(null) leaves the User-Agent
        // property unset.
        this.userAgent = MainWebView.getUserAgent();
    }

    @Override
    public HttpTaskHuc setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    @Override
    public HttpTaskHuc addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    @Override
    public HttpTaskHuc addArrayParam(String key, List<String> values) {
        arrayParams.put(key, values);
        return this;
    }

    @Override
    public HttpTaskHuc addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    @Override
    public String executePost() {
        MainActivity.nxtLog("BZMHCIADIH HttpTaskHuc.executePost START");
        String ret = _executePost();
        MainActivity.nxtLog("OBKSQNFIRI HttpTaskHuc.executePost END");
        return ret;
    }
    private String _executePost() {
        LogUtil.d(TAG, "executePost");
        String result = null;
        HttpURLConnection con = null;
        try {
            URL url = new URL(uriString);
            // Headers must be set and the body written before the response is read, because
            // request properties can no longer change once the connection is open.
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            setHeader(con);
            dumpPostData(con);
            // For HTTP error status codes getInputStream throws, so those responses reach the
            // catch block and their body is not read.
            result = dumpConnection(con);
            syncCookies();

            MainActivity.nxtLog("HXYMFAEHSS HttpTaskHuc.executePost -");
            LogUtil.d(TAG, "executePost : result=" + result);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            try {
                JSONObject errorObj = new JSONObject();
                errorObj.put(ERROR_KEY, e.getMessage());
                result = errorObj.toString();
            } catch (JSONException je) {
                LogUtil.e(TAG, "executePost : " + e.getMessage());
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

    @Override
    public String executeGet() {
        MainActivity.nxtLog("ZVLADBYMSQ HttpTaskHuc.executeGet START");
        String ret = _executeGet();
        MainActivity.nxtLog("OUMAAXYECU HttpTaskHuc.executeGet END");
        return ret;
    }
    private String _executeGet() {
        String result = "";
        HttpURLConnection con = null;
        try {
            URL url = new URL(getGetUrl());
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(false);
            con.setRequestMethod("GET");
            setHeader(con);
            result = dumpConnection(con);
            syncCookies();

            MainActivity.nxtLog("OYTKPXYJEM HttpTaskHuc.executeGet -");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

    private void setHeader(HttpURLConnection con) {
        // User-Agent is set before the custom headers, so a "User-Agent" entry added with
        // addHeader overwrites it.
        if (userAgent != null) {
            con.setRequestProperty("User-Agent", userAgent);
        }
        for (Entry<String, String> e : headers.entrySet()) {
            con.setRequestProperty(e.getKey(), e.getValue());
        }
    }

    private void dumpPostData(HttpURLConnection con) throws IOException {
        try {
            MainActivity.nxtLog("HDNJYEYKJB HttpTaskHuc.dumpPostData START");
            List<NameValuePair> keyValueList = new ArrayList<NameValuePair>();
            for (Entry<String, String> e : params.entrySet()) {
                keyValueList.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }
            for (Entry<String, List<String>> e : arrayParams.entrySet()) {
                for (String v : e.getValue()) {
                    keyValueList.add(new BasicNameValuePair(e.getKey(), v));
                }
            }
            // Pairs are form-encoded as UTF-8, for example key "q" with value "a b" is written as
            // q=a+b.
            HttpEntity entity = new UrlEncodedFormEntity(keyValueList, CHAR_SET);
            // Opening the output stream connects, and the whole body is written here, before
            // dumpConnection asks for the response.
            entity.writeTo(con.getOutputStream());
            MainActivity.nxtLog("RGSMIOJDRM HttpTaskHuc.dumpPostData END");
        } catch (UnsupportedEncodingException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
            // Wrapped unchecked so the caller's catch block reports it like any other failure.
            throw new RuntimeException(e);
        }
    }

    private String getGetUrl() {
        // Keeps any query already in uriString, so "/api?a=1" with param b=2 becomes
        // "/api?a=1&b=2"; Uri.Builder percent-encodes keys and values.
        Builder b = Uri.parse(uriString).buildUpon();
        for (Entry<String, String> e : params.entrySet()) {
            b.appendQueryParameter(e.getKey(), e.getValue());
        }
        for (Entry<String, List<String>> e : arrayParams.entrySet()) {
            for (String v : e.getValue()) {
                b.appendQueryParameter(e.getKey(), v);
            }
        }
        return b.build().toString();
    }

    private static String dumpConnection(HttpURLConnection conn) throws IOException {
        MainActivity.nxtLog("YZQGPFLAVF HttpTaskHuc.dumpConnection START");
        InputStream is = conn.getInputStream();
        // Decodes as UTF-8 regardless of the charset the server declares.
        InputStreamReader isr = new InputStreamReader(is, CHAR_SET);
        BufferedReader br = new BufferedReader(isr);
        StringBuffer sb = new StringBuffer();
        // Reads in chunks of 65,536 chars until read returns -1 at end of stream, appending only
        // the count actually read each time.
        char[] b = new char[1024 * 64];
        int read;
        while ((read = br.read(b, 0, b.length)) != -1) {
            sb.append(b, 0, read);
        }
        String ret = sb.toString();

        MainActivity.nxtLog(String.format("SHUASHKFRT HttpTaskHuc.dumpConnection END: len(ret)=%d", ret.length()));
        return ret;
    }

    /** 多重初期化時のガード用 */
    static boolean initCookieHandlerDone = false;
    /**
     * CookieManagerをつかってクッキーを保存合わせるように設定
     * setDefaultを呼ぶ前に、既に設定されていないかチェックする
     */
    private static synchronized void initCookieHandler() {
        // The method is synchronized, so two threads cannot both pass this check and install
        // separate handlers.
        if (initCookieHandlerDone) {
            return;
        }
        // Replaces whatever default handler is present; the flag only records that this class has
        // installed its own.
        CookieHandler.setDefault(new CookieManager());
        initCookieHandlerDone = true;
    }

    /**
     * HttpURLConnectionのCookieをwebviewに同期する.
     */
    private static void syncCookies() {
        MainActivity.nxtLog("HKPGNDDKWV HttpTaskHuc.syncCookies START");
        initCookieHandler();
        // The cast relies on the default handler being a java.net.CookieManager, as installed by
        // initCookieHandler just above.
        CookieManager m =(CookieManager) CookieHandler.getDefault();
        CookieStore store = m.getCookieStore();
        List<HttpCookie> cookies = store.getCookies();
        android.webkit.CookieManager webviewManager = android.webkit.CookieManager.getInstance();
        // Only name, value and domain are copied to the WebView; path, expiry and the secure flag
        // are not carried over.
        for (HttpCookie c : cookies) {
            if (c.hasExpired()) {
                continue;
            }
            String cookieString = c.getName() + "=" + c.getValue()
                    + "; domain=" + c.getDomain();
            webviewManager.setCookie(c.getDomain(), cookieString);
            // On API 21 and later cookies are persisted with flush; older versions use
            // CookieSyncManager, whose getInstance requires createInstance to have been called
            // first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                android.webkit.CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        }
        MainActivity.nxtLog("ABDOJOCSZH HttpTaskHuc.syncCookies START");
    }
}
