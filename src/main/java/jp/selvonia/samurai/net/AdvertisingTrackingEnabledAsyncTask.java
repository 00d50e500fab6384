/*
 * Reads the device's limit-ad-tracking setting off the main thread and stores its negation in the
 * static CollaborationUtil.isAdvertisingTrackingEnabled, where other code reads it after the task
 * completes. The result string only feeds the log in onPostExecute, and on any failure the flag
 * keeps its earlier value.
 */
package jp.selvonia.samurai.net;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.selvonia.samurai.util.CollaborationUtil;
import jp.selvonia.samurai.util.LogUtil;

public class AdvertisingTrackingEnabledAsyncTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = AdvertisingTrackingEnabledAsyncTask.class
			.getSimpleName();

	private final Context context;

	public AdvertisingTrackingEnabledAsyncTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected String doInBackground(Void... arg0) {
		try {
			// getAdvertisingIdInfo blocks and must not run on the main thread, which is why it
			// sits in doInBackground.
			CollaborationUtil.isAdvertisingTrackingEnabled = !AdvertisingIdClient
					.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
			return "can get advertising tracking enabled flag. isAdvertisingTrackingEnabled: "
					+ CollaborationUtil.isAdvertisingTrackingEnabled;
		} catch (Exception e) {
			return "can not get advertising tracking enabled flag.";
		}
	}

	@Override
	protected void onPostExecute(String msg) {
		LogUtil.d(TAG, msg);
	}
}
