/*
 * Reacts to Firebase instance-ID token changes. It saves the new token and the app's version code
 * in the private "preferences" file, then starts MyRegistrationIntentService, which reports the
 * current token to the server.
 */
package com.pellavo.paythunderexpress.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pellavo.paythunderexpress.util.AppUtils;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppUtils.logMessage("___PellaVo___","Refreshed token: " + refreshedToken);

        // Guardo el token refrescado
        SharedPreferences pref = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("versionapp", getAppVersionCode(this));
        editor.putString("registration_id", refreshedToken);
        // commit writes synchronously, so the saved token is in place before the registration
        // service starts.
        editor.commit();

        try{
            // If the service cannot be started, the failure is only logged and the token stays
            // saved.
            startService( new Intent(this, MyRegistrationIntentService.class) );
        }catch(Throwable t){
            AppUtils.logMessage("##### [onTokenRefresh]", "No fue posible iniciar el servicio: MyRegistrationIntentService. " + t.getMessage());
        }
    }

    /**
     * Returns this app's version code. The app's own package is always installed, so the
     * NameNotFoundException branch only wraps an impossible lookup failure.
     */
    private int getAppVersionCode(Context c) {
        try {
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
