/*
 * Binds the activity's billing connection to the Play Store billing service, and shows the
 * no-Google-account dialog when that binding cannot be made.
 */
package jp.selvonia.samurai.util;

import android.content.Context;
import android.content.Intent;

import jp.selvonia.samurai.MainActivity;

/**
 * GooglePlayアプリ内課金サービスとの接続.
 */
public final class IabUtil {
	private static final String TAG = IabUtil.class.getSimpleName();

	private IabUtil() {
	}

	/**
	 * 課金サービスに接続する. 接続できない場合はGoogleアカウントなしのダイアログを表示する.
	 * 接続後はIabServiceが未消費アイテムを回復し、最初のページを読み込む.
	 *
	 * @param activity
	 */
	public static void bind(MainActivity activity) {
		MainActivity.nxtLog("KZUQPVRDNE IabUtil.bind");
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which bindService requires from Android
		// 5.0 on.
		serviceIntent.setPackage("com.android.vending");
		if (!activity.bindService(serviceIntent, activity.iabService().getServiceConnection(), Context.BIND_AUTO_CREATE)) {
			LogUtil.e(TAG, "bind : billing service not available");
			activity.showDialog(MainActivity.DIALOG_NO_GOOGLE_ACCOUNT);
		}
	}
}
