// Stand-in for Play services' "not available" exception.
package com.google.android.gms.common;

/**
 * Thrown when Play services cannot be used on this device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
