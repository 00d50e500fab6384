/*
 * Turns an Apache HTTP response into the String returned by HttpClient.execute. Bodies of 200,
 * 201, 400 and 401 are returned as text, and 503 becomes the "SERVICE_UNAVAILABLE" marker that the
 * async tasks read as maintenance. Any other status is recorded to Crashlytics and thrown. A null
 * response is also recorded and yields null.
 */
package jp.selvonia.samurai.net;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.util.LogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public final class HttpPostResponseHandler implements ResponseHandler<String> {
    private static final String TAG = HttpPostResponseHandler.class.getSimpleName();

    private static final String CHAR_SET = "UTF-8";

    @Override
    public String handleResponse(HttpResponse response)
            throws ClientProtocolException, IOException {
        MainActivity.nxtLog("WPESYNSUUI handleResponse");
        LogUtil.d(TAG, "handleResponse");
        if (response == null) {
            String msg =MainActivity.nxtLog(String.format("TXGGDDYZZB handleResponse - !!! response==null")); 
            // sendUnsentReports pushes the recorded throwable out right away instead of leaving it
            // queued.
            FirebaseCrashlytics.getInstance().recordException(new Throwable(msg));
            FirebaseCrashlytics.getInstance().sendUnsentReports();
            LogUtil.e(TAG, "handleResponse : response=null");
            return null;
        }
        StatusLine status = response.getStatusLine();
        MainActivity.nxtLog(String.format("YMRZQYDDMR handleResponse - status=%s",status.toString()));
        switch(status.getStatusCode()) {
        case HttpStatus.SC_OK:
        case HttpStatus.SC_CREATED: // 201
        // 400 and 401 bodies come back as normal results so callers can read the server's error
        // JSON; GetAccessTokenHttpResponder, for example, checks it for an "error" key.
        case HttpStatus.SC_BAD_REQUEST: // 400エラーのJSON返す系はこれにする
        case HttpStatus.SC_UNAUTHORIZED: // 401
            LogUtil.d(TAG, "status="+status.toString());
            // EntityUtils.toString reads the whole entity; UTF-8 is used only when the response's
            // Content-Type names no charset.
            String ret = EntityUtils.toString(response.getEntity(), CHAR_SET);
            MainActivity.nxtLog(String.format("SFDODFOZEE handleResponse - ret.length()=%d",ret.length()));
            return ret;
        case HttpStatus.SC_SERVICE_UNAVAILABLE:
            //503
            LogUtil.w(TAG, "status="+status.toString());
            return "SERVICE_UNAVAILABLE";
        default:
            String msg =MainActivity.nxtLog(String.format("ZDUTHWGRZQ handleResponse - !!! status=%s",status.toString())); 
            FirebaseCrashlytics.getInstance().recordException(new Throwable(msg));
            FirebaseCrashlytics.getInstance().sendUnsentReports();
            LogUtil.e(TAG, "status="+status.toString());
            // The RuntimeException propagates out of execute; HttpTaskDhc's POST path catches it
            // and turns its message into an {"error": ...} JSON result.
            throw new RuntimeException(status.getStatusCode()+" : "+status.toString());
        }
    }
}
