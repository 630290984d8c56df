/* Stand-in for com.google.android.gms.wearable.WearableListenerService (Google Play services, not
 * usable here): a Service whose onMessageReceived the app overrides; a test delivers a
 * MessageEvent by calling it on the created service. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
