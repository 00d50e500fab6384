/*
 * Implements HttpTask on the Apache DefaultHttpClient. Parameters, array parameters and headers
 * are collected in maps; executePost sends them as a UTF-8 form body and executeGet sends them as
 * query parameters. Each execute call builds a fresh client, applies the user agent, runs the
 * request, copies the client's unexpired cookies into the WebView CookieManager and shuts the
 * client down. Failures become a return value rather than an exception: POST yields null or an
 * {"error": message} JSON string, and GET yields an empty string.
 */
package jp.selvonia.samurai.net;

import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.MainWebView;
import jp.selvonia.samurai.util.LogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTaskDhc extends HttpTask<HttpTaskDhc> {
    private static final String TAG = HttpTaskDhc.class.getSimpleName();

    private static final String CHAR_SET = "UTF-8";
    private static final String ERROR_KEY = "error"; 

    private final String uriString;
    
    /**
     * These are HashMaps, so parameters go out in no fixed order; adding the same key twice keeps
     * only the last value or list.
     */
    private Map<String, List<String>> arrayParams = new HashMap<>();
    private Map<String, String> params = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    private String userAgent = null;

    public HttpTaskDhc(String uriString) {
        this.uriString = uriString;
        // The WebView's user agent is the default, so requests carry the same agent as the WebView
        // unless setUserAgent replaces it; a null value leaves DefaultHttpClient's own agent in
        // place.
        this.userAgent = MainWebView.getUserAgent();
    }

	@Override
    public HttpTaskDhc setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    @Override
    public HttpTaskDhc addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    @Override
    public HttpTaskDhc addArrayParam(String key, List<String> vals) {
        arrayParams.put(key, vals);
        return this;
    }

    @Override
    public HttpTaskDhc addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    @Override
    public String executePost() {
        MainActivity.nxtLog("IGCRUIEZFQ HttpTaskDhc.executePost START");
        String result = _executePost();
        MainActivity.nxtLog("WOMNMQGTLD HttpTaskDhc.executePost END");
        return result;
    }
    private String _executePost() {
        LogUtil.d(TAG, "executePost");
        String result = null;
        DefaultHttpClient httpClient = null;
        try {
            // If client creation fails, null is returned without sending anything;
            // HttpPostAsyncTask then hands null to its responder.
            httpClient = createDefaultHttpClient();
        }catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            LogUtil.e(TAG, "executePost : " + e.getMessage());
            return result;
        }
        try {
            MainActivity.nxtLog("JTUKGIRKWY HttpTaskDhc.executePost -");
            if (this.userAgent != null) {
                // "http.useragent" is the Apache client parameter that sets the User-Agent header
                // on every request from this client.
                httpClient.getParams().setParameter("http.useragent", this.userAgent);
            }
            MainActivity.nxtLog("XGYJUDBYCT HttpTaskDhc.executePost -");

            // HttpPostResponseHandler returns the body for 200, 201, 400 and 401 and the marker
            // for 503; any other status throws, which lands in the catch below.
            result = httpClient.execute(newHttpPost(), new HttpPostResponseHandler());
            MainActivity.nxtLog("ZGFVSRQRKQ HttpTaskDhc.executePost -");

            CookieStore store = httpClient.getCookieStore();
            // Expired cookies are dropped first so they are not copied into the WebView.
            store.clearExpired(new Date());
            List<Cookie> cookies = store.getCookies();
            CookieManager cm = CookieManager.getInstance();
            for(Cookie cookie : cookies) {
                // Only name, value and domain are copied, while path, expiry and secure flag are
                // not; a cookie named sid with value abc on domain d becomes "sid=abc; domain=d",
                // set for the URL d.
                String cookieStr =
                    cookie.getName() + "=" + cookie.getValue() + "; " + 
                    "domain=" + cookie.getDomain();
                cm.setCookie(cookie.getDomain(), cookieStr);

                // CookieManager.flush persists cookies on API 21 and above, and older versions use
                // CookieSyncManager.sync, whose getInstance throws unless createInstance was
                // called earlier in the process; this runs once per cookie.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().flush();
                } else {
                    CookieSyncManager.getInstance().sync();
                }
            }
            MainActivity.nxtLog("TLUKGCKPTS HttpTaskDhc.executePost -");

            LogUtil.d(TAG, "executePost : result=" + result);
        }catch(Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
                // Any failure in the request or the cookie copy becomes {"error": message},
                // replacing a body already received; when the exception message is null,
                // JSONObject.put drops the key and the result is "{}", with no "error" key.
                result = new JSONObject().put(ERROR_KEY, e.getMessage()).toString();
            }catch(JSONException jsonExp) {
                LogUtil.e(TAG, "executePost : " + e.getMessage());
            }
        }
        finally{
            // The client is created per call and never reused, so its connection manager is shut
            // down on every path after creation.
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    @Override
    public String executeGet() {
        MainActivity.nxtLog("ZBUPPDJJBJ HttpTaskDhc.executeGet START");
        String result = _executeGet();
        MainActivity.nxtLog("UBRBRDEBFQ HttpTaskDhc.executeGet END");
        return result; 
    }
    private String _executeGet() {
        // GET starts from "" so every failure path returns an empty string, never null.
        String result = "";
        DefaultHttpClient httpClient = null;
        try {
            httpClient = createDefaultHttpClient();
        }catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            LogUtil.e(TAG, "executeGet : " + e.getMessage());
            return result;
        }
        try {
            MainActivity.nxtLog("MNMWREHQBV HttpTaskDhc.executeGet -");
            if (this.userAgent != null) {
                httpClient.getParams().setParameter("http.useragent", this.userAgent);
            }
            // Unlike HttpPostResponseHandler, this handler returns a body only for 200: 503 gives
            // the maintenance marker, and every other status, 400 and 401 included, is recorded
            // and gives "".
            result = httpClient.execute(newHttpGet(), new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {
                    MainActivity.nxtLog(String.format("COCLEIMXQI handleResponse - status=%s",
                        response.getStatusLine().toString()));

                    int status = response.getStatusLine().getStatusCode();
                    if (status == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                        return "SERVICE_UNAVAILABLE";
                    }
                    if (status == HttpStatus.SC_OK) {
                        return EntityUtils.toString(response.getEntity(), CHAR_SET);
                    }

                    String msg =MainActivity.nxtLog(String.format("TVOCKTTHRX handleResponse - !!! status=%s",
                        response.getStatusLine().toString())); 
                    FirebaseCrashlytics.getInstance().recordException(new Throwable(msg));
                    LogUtil.e(TAG, "executeGet: http response status code = " + status);
                    return "";
                }
            });
            MainActivity.nxtLog("LPOZWEDBWB HttpTaskDhc.executeGet -");

            // Copies cookies into the WebView exactly as the POST path does.
            CookieStore store = httpClient.getCookieStore();
            store.clearExpired(new Date());
            List<Cookie> cookies = store.getCookies();

            CookieManager cm = CookieManager.getInstance();
            for(Cookie cookie : cookies) {
                String cookieStr =
                    cookie.getName() + "=" + cookie.getValue() + "; " +
                    "domain=" + cookie.getDomain();
                cm.setCookie(cookie.getDomain(), cookieStr);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().flush();
                } else {
                    CookieSyncManager.getInstance().sync();
                }
            }
            MainActivity.nxtLog("CDENAQMJVO HttpTaskDhc.executeGet -");
        }catch(Exception e) {
                // The exception is only recorded, so result stays "" if the request failed, or
                // stays the body if only the cookie copy failed.
                FirebaseCrashlytics.getInstance().recordException(e);
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
        }
        finally{
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    private HttpPost newHttpPost() {
        MainActivity.nxtLog("EKMNKTWARH newHttpPost START");
        HttpPost post = new HttpPost(this.uriString);
        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();

            for(Map.Entry<String, String> e : this.params.entrySet()) {
                pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }

            // Each element of an array parameter becomes its own pair under the same key;
            // addArrayParam("ids", [1, 2]) encodes as ids=1&ids=2.
            for(Map.Entry<String, List<String>> e : this.arrayParams.entrySet()) {
                for(String val : e.getValue()) {
                    pairs.add(new BasicNameValuePair(e.getKey(), val));
                }
            }
            post.setEntity(new UrlEncodedFormEntity(pairs, CHAR_SET));

            for(Map.Entry<String, String> e : this.headers.entrySet()) {
                // setHeader replaces any header of the same name already on the request.
                post.setHeader(e.getKey(), e.getValue());
            }
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
        }
        MainActivity.nxtLog("KXQMHMHVMW newHttpPost END");
        return post;
    }

    private HttpGet newHttpGet() {
        // Parameters are appended to any query already in uriString, and Uri.Builder
        // percent-encodes keys and values.
        Uri.Builder builder = Uri.parse(this.uriString).buildUpon();
        for(Map.Entry<String, String> e : this.params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }

        for(Map.Entry<String, List<String>> e : this.arrayParams.entrySet()) {
            for(String val : e.getValue()) {
                builder.appendQueryParameter(e.getKey(), val);
            }
        }
        final HttpGet get = new HttpGet(builder.build().toString());

        for(Map.Entry<String, String> e : this.headers.entrySet()) {
            get.setHeader(e.getKey(), e.getValue());
        }
        return get;
    }

    private DefaultHttpClient createDefaultHttpClient() 
        throws Exception
    {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // On API 19 and below, a TLSSocketFactory becomes the process-wide default for every
        // HttpsURLConnection created afterwards, and "https" on port 443 is registered for this
        // client with Apache's SSLSocketFactory.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            SchemeRegistry sr = httpClient.getConnectionManager().getSchemeRegistry();
            Scheme s = new Scheme("https", sf, 443);
            sr.register(s);
        }

        return httpClient;
    }
}
