/*
 * Asks the server in the background whether this app version should be updated, and reacts on the
 * UI thread. The string from versionCheck decides the outcome: "SERVICE_UNAVAILABLE" shows
 * maintenance on the view webView1, "true" prompts an update, and any other value, null included,
 * does nothing.
 */
package jp.selvonia.samurai.net;

import android.app.Activity;
import android.os.AsyncTask;

import jp.selvonia.samurai.R;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

/**
 * バージョンチェックを行う.<br/>
 */
public final class VersionCheckAsyncTask extends AsyncTask<Void, Void, String> {
    /** 実行コンテキスト */
    private final Activity activity;

    public VersionCheckAsyncTask(final Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... param) {
        return ServerApiUtil.versionCheck(activity);
    }

    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        if ("SERVICE_UNAVAILABLE".equals(result)) {
            LogUtil.d("VersionCheck", "メンテナンス中");
            ServerApiUtil.showMaintenance(activity, activity.findViewById(R.id.webView1));
            return;
        }

        if ("true".equals(result)) {
            // バージョンアップを促す.
            ServerApiUtil.promptVersionUp(activity);
        }
    }
}
