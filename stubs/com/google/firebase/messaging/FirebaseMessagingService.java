/* Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, not
 * served here in a version with this API): a Service whose onMessageReceived the app overrides;
 * a push is delivered by calling it with a RemoteMessage (a test or the start harness does, as
 * the system would). */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
