/* Stand-in for Radius Networks' android-ibeacon-service (never published to a registry): what
 * binds to the IBeaconManager; told onIBeaconServiceConnect() once bound. */
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface IBeaconConsumer {
    void onIBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
