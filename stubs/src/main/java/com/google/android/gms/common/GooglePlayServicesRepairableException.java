// Stand-in for Play services' "repairable" exception.
package com.google.android.gms.common;

/**
 * Thrown when Play services are unusable but the user can fix that.
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
