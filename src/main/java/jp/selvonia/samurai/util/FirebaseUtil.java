/*
 * Sets up Firebase Remote Config and Analytics for the main activity, registers defaults for every
 * key the app reads, and starts a fetch. initialize must run first, because it assigns the
 * activity, config and analytics fields the other methods use. When the fetch completes and
 * reports that values were activated, checkConfig sends up to two optional Analytics events. It
 * then lets AutoSelectUrl, NxtUserAgentOverride, NxtNetworkCheck and HttpTask react to the new
 * values.
 */
package jp.selvonia.samurai.util;

import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

import jp.selvonia.samurai.MainActivity;
import jp.selvonia.samurai.net.HttpTask;
import jp.selvonia.samurai.nxt.NxtNetworkCheck;
import jp.selvonia.samurai.nxt.NxtUserAgentOverride;

//************************************************************************
//* Firebase Remote Config / Analytics の共通処理
//************************************************************************
public class FirebaseUtil {

	public void initialize(MainActivity act){
		MainActivity.nxtLog( "KKUFBWMFOE FirebaseUtil.initialize" );
		mainActivity = act;

		remoteConfig = FirebaseRemoteConfig.getInstance();
		analytics = FirebaseAnalytics.getInstance(mainActivity);

		// With a 3600-second minimum interval, a fetch within an hour of the previous one is
		// served from cached values instead of the server.
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
			.setMinimumFetchIntervalInSeconds(3600)
			.build();

		remoteConfig.setConfigSettings(configSettings);

		// Both flags default to the string "false", which getBoolean reads as false, so neither
		// Analytics event is sent unless Remote Config sets the flag to true.
		Map<String,Object> defaults = new HashMap<String, Object>();
		defaults.put( RCONFIG_FETCH_LOG, "false" );
		defaults.put( RCONFIG_PREDICTION_SPEND_H, "false" );
		AutoSelectUrl.putDefaults( defaults );
		NxtUserAgentOverride.putDefaults( defaults );
		NxtNetworkCheck.putDefaults( defaults );
		HttpTask.putDefaults( defaults );
		// The defaults are applied asynchronously, and the fetch is started right after without
		// waiting for that task.
		remoteConfig.setDefaultsAsync(defaults);

		fetchConfig();
	}

	private MainActivity mainActivity = null;
	private FirebaseRemoteConfig remoteConfig;
	private FirebaseAnalytics analytics;

	private void fetchConfig() {
		MainActivity.nxtLog( "IMXWMMKUMZ FirebaseUtil.fetchConfig" );
		// Passing the activity ties the listener to its lifecycle, so the callback is removed if
		// the activity stops before the fetch finishes.
		remoteConfig.fetchAndActivate().addOnCompleteListener(
			this.mainActivity,
			new OnCompleteListener<Boolean>() {
				@Override
				public void onComplete(Task<Boolean> task) {
					if(task.isSuccessful()) {
						LogUtil.d(TAG_CONF, "Fetch successful. result=" + task.getResult());
						// getResult is false when the fetched values were already the active ones,
						// and then checkConfig is not run for this fetch.
						if( task.getResult() ) checkConfig();
					} else {
						LogUtil.d(TAG_CONF, "Fetch failed.");
					}
				}
			});
	}

	private void checkConfig() {
		MainActivity.nxtLog( "KGPOYGARJU FirebaseUtil.checkConfig" );
		Boolean isEnable = remoteConfig.getBoolean(RCONFIG_FETCH_LOG);
		LogUtil.d(TAG_CONF, RCONFIG_FETCH_LOG + "=" + isEnable);
		if( isEnable ) {
			Bundle params = new Bundle();
			params.putString("OS", "Android");
			analytics.logEvent(EVENT_RCONFIG_FETCH, params);
		}

		isEnable = remoteConfig.getBoolean( RCONFIG_PREDICTION_SPEND_H );
		LogUtil.d(TAG_CONF, RCONFIG_PREDICTION_SPEND_H + "=" + isEnable);
		if( isEnable ) {
			Bundle params = new Bundle();
			params.putString("OS", "Android");
			analytics.logEvent(EVENT_PREDICTION_SPEND_H, params);
		}

		// These run after every activated fetch, in this order, each reading the values just
		// activated.
		AutoSelectUrl.checkConfig();
		NxtUserAgentOverride.checkConfig();
		NxtNetworkCheck.checkConfig();
		HttpTask.checkConfig();
	}


	private static final String TAG_CONF = "RemoteConfig";

	// remote_config_fetch_log が有効なら remote_config_fetch イベントを送信する
	private static final String RCONFIG_FETCH_LOG = "remote_config_fetch_log";
	private static final String EVENT_RCONFIG_FETCH = "remote_config_fetch";

	// prediction_spend_h_and が有効なら prediction_spend_h イベントを送信する
	private static final String RCONFIG_PREDICTION_SPEND_H = "prediction_spend_h_and";
	private static final String EVENT_PREDICTION_SPEND_H = "prediction_spend_h";

}
