// Stand-in for Play services' ConnectionResult status codes.
package com.google.android.gms.common;

/**
 * Status codes returned by GooglePlayServicesUtil.isGooglePlayServicesAvailable.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private ConnectionResult() {
    }
}
