// Stand-in for Play services' advertising ID client: a device ID made once and kept in preferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stands in for the device's ad-ID service. The ID is a random UUID made on first use and kept in
 * the SharedPreferences file "advertising_id", so it stays the same for the device. Ad tracking is
 * never limited.
 */
public class AdvertisingIdClient {
    private static final String PREFS_NAME = "advertising_id";
    private static final String ID_KEY = "id";

    private AdvertisingIdClient() {
    }

    /** The device's advertising ID info. */
    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(ID_KEY, id).commit();
        }
        return new Info(id, false);
    }

    /** An advertising ID and the user's limit-tracking choice. */
    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
