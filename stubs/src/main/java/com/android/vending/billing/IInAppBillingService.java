// Stand-in for the Play store's in-app billing service interface (in-process only).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The billing calls the app makes. Results come back in Bundles keyed as the app reads them.
 */
public interface IInAppBillingService extends IInterface {

    /** RESPONSE_CODE and DETAILS_LIST (JSON strings) for the skus in ITEM_ID_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** RESPONSE_CODE and, when 0, BUY_INTENT (a PendingIntent). */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** RESPONSE_CODE and the parallel lists INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** 0 when the purchase was consumed, otherwise an error code. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** Base for services; the binder is the service itself. */
    abstract class Stub extends Binder implements IInAppBillingService {

        /** The service behind the binder when it lives in this process, else null. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
