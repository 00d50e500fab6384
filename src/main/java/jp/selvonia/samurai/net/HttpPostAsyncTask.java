/*
 * Runs an HttpTask POST on a background thread and passes the result to an HttpResponder on the
 * main thread; while running, it is registered with MainActivity through refObj and released
 * through unref.
 */
package jp.selvonia.samurai.net;

import android.content.Context;
import android.os.AsyncTask;

import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.util.LogUtil;

public final class HttpPostAsyncTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = HttpPostAsyncTask.class.getSimpleName();

    private final HttpTask task;
    private final HttpResponder httpResponder;
    private final MainActivity mainActivity;
    private final int refId;

    public HttpPostAsyncTask(HttpTask task, HttpResponder httpResponder, Context context) {
        this.task = task;
        this.httpResponder = httpResponder;

        // instanceof is false for null, so a null context and a non-MainActivity context both
        // leave mainActivity null and refId at -1.
        if (context instanceof MainActivity) {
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
        return task.executePost();
    }
    
    @Override
    protected void onPostExecute(String result) {
        // A result equal to "SERVICE_UNAVAILABLE" is reported as maintenance; a null result, as
        // HttpTaskDhc returns when its client cannot be built, is passed on with the flag false.
        this.httpResponder.onFinish(result, "SERVICE_UNAVAILABLE".equals(result));

        if (mainActivity != null) {
            mainActivity.unref(refId);
        }
    }
}
