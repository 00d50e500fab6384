/*
 * Starts a background collaboration entry request when the data map carries both the entry-flag
 * and collaboration-id keys and advertising tracking is enabled.
 */
package jp.selvonia.samurai.util;

import android.app.Activity;

import java.util.Map;

import jp.selvonia.samurai.net.MynetCollaborationEntry;

public class MynetUtil {
	private static final String TAG = MynetUtil.class.getSimpleName();
	
	private static final String entryFlagKey = "mynet_entry_flag";
	
	private static final String collaboIdKey = "mynetCollaboId";
	
	/**
	 * collaborationにエントリ可能かどうかチェックAsyncTaskで送信する
	 */
	public static void asyncEntry(Activity activity, Map<String, String> data) {
		// Only the presence of the flag key is checked; its value is never read.
		if ( data.containsKey(entryFlagKey) && data.containsKey(collaboIdKey) && CollaborationUtil.isAdvertisingTrackingEnabled) {
			try {
				// A non-numeric id makes parseLong throw NumberFormatException, which is caught
				// and logged, so no request is started.
				long collaboId = Long.parseLong(data.get(collaboIdKey));
				new MynetCollaborationEntry(activity, collaboId).execute();
			} catch ( Exception e) {
				LogUtil.e(TAG, e.getClass().getName());
				LogUtil.e(TAG, e.getMessage());
			}
		}
	}
}
