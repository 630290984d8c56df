/* Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (firebase-iid <= 17.x, not served
 * here): a Service whose onTokenRefresh the app overrides. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
