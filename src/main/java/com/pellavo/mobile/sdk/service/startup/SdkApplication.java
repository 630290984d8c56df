/*
 * Application subclass that initialises the SDK's request queue, and through it PellaVoService,
 * when the process starts. It also offers a way to cancel a posted notification by id.
 */
package com.pellavo.mobile.sdk.service.startup;

import android.app.Application;
import android.app.NotificationManager;

import com.pellavo.mobile.sdk.service.request.queue.RequestQueueHolder;

public class SdkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        initSdk();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void initSdk() {
        // Must run before any code calls RequestQueueHolder.getQueue, which throws otherwise.
        RequestQueueHolder.init(this);
    }

    public void cancelNotification (int notificationId) {
        NotificationManager notifManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(notifManager != null){
            notifManager.cancel(notificationId);
        }
    }
}
