/* Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services, not
 * usable here): reports whether the (stand-in) Play services are available. They are, unless a
 * test sets hostStatus to an error code to try the app's failure branch. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    /** Status the host reports; the stand-ins in stubs/ are always present, so SUCCESS. */
    public static volatile int hostStatus = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return hostStatus;
    }

    /** Missing, outdated or disabled services can be fixed by the user; other errors cannot. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services no está disponible (código " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
