// Stand-in for Firebase Cloud Messaging's service base class.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base for the app's messaging service. Subclasses override onNewToken to keep the push token.
 */
public class FirebaseMessagingService extends Service {

    /** Called with a new push token. Does nothing here. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
