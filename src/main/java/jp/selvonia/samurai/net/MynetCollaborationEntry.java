/*
 * Sends a collaboration entry for one ID to the server off the UI thread through
 * ServerApiUtil.entryMynetCollaboration, then logs whether it succeeded once back on the UI
 * thread. Nothing else happens on failure.
 */
package jp.selvonia.samurai.net;

import android.app.Activity;
import android.os.AsyncTask;

import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

/**
 * マイネットコラボエントリーをサーバに送信する.<br/>
 * @see ServerApiUtil#entryMynetCollaboration
 */
public final class MynetCollaborationEntry extends AsyncTask<Void, Void, Boolean> {
    /** TAG */
    private static final String TAG = MynetCollaborationEntry.class.getSimpleName();

    /** 実行コンテキスト */
    private final Activity activity;

    /** マイネットコラボID */
    private final long mynetCollaboId;

    /**
     * コンストラクタ.<br/>
     * @param activity 実行コンテキスト
     * @param mynetCollaboId マイネットコラボID
     */
    public MynetCollaborationEntry(final Activity activity, final long mynetCollaboId) {
        this.activity = activity;
        this.mynetCollaboId = mynetCollaboId;
    }

    @Override
    protected Boolean doInBackground(final Void... args) {
        // Runs on a background thread so the network call does not block the UI, and its Boolean
        // is handed to onPostExecute.
        return ServerApiUtil.entryMynetCollaboration(activity, mynetCollaboId);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);

        if (result) {
            LogUtil.d(TAG, "mynet collaboration entry SUCCESS.");
        } else {
            LogUtil.e(TAG, "mynet collaboration entry FAILED.");
        }
    }
}
