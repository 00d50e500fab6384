/*
 * Runs an HttpTask GET on a background thread and passes the result to an HttpResponder on the
 * main thread, keeping itself registered with MainActivity while the request is in flight.
 */
package jp.selvonia.samurai.net;

import android.content.Context;
import android.os.AsyncTask;

import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.util.LogUtil;

public final class HttpGetAsyncTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = HttpGetAsyncTask.class.getSimpleName();

    private final HttpTask task;
    private final HttpResponder httpResponder;
    private final MainActivity mainActivity;
    private final int refId;
    
    public HttpGetAsyncTask(HttpTask task, HttpResponder httpResponder, Context context) {
        this.task = task;
        this.httpResponder = httpResponder;

        // Only a MainActivity context is registered through refObj; the returned id is kept so
        // onPostExecute releases the same entry, and -1 marks that nothing was registered.
        if (context != null && context instanceof MainActivity) {
            mainActivity = (MainActivity)context;
            refId = mainActivity.refObj(this);
        }else {
            mainActivity = null;
            refId = -1;
        }
    }
    
    @Override
    protected String doInBackground(Void... args0) {
    	LogUtil.d(TAG, "doInBackground");
        return task.executeGet();
    }
    
    @Override
    protected void onPostExecute(String result) {
        // The 503 marker string becomes the maintenance flag; the responder runs before the
        // activity reference is released.
        this.httpResponder.onFinish(result, "SERVICE_UNAVAILABLE".equals(result));

        if (mainActivity != null) {
            mainActivity.unref(refId);
        }
    }
}
