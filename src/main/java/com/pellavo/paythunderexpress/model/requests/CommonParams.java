/*
 * Gathers the fields describing the device, the app and, when one can be found, the last known
 * location, as the common part of a request. Field initializers fix the OS type to "ANDROID" and
 * take the SDK level, the default locale language and the device name from AppUtils when the
 * object is created. The constructor then adds the package name and version code from the Context
 * and tries to read a cached location. Any failure there is swallowed, and both coordinates are
 * left null.
 */
package com.pellavo.paythunderexpress.model.requests;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.pellavo.paythunderexpress.util.AppUtils;

import java.util.Locale;

public class CommonParams {

    /**
     * Operating system type
     */
    private String OSType = "ANDROID";

    /**
     * Operating system version
     */
    private String OSVersion = Build.VERSION.SDK_INT + "";

    /**
     * Default language in the device
     */
    private String lang = Locale.getDefault().getLanguage();

    /**
     * Device identifier.
     */
    private String DeviceId = AppUtils.getDeviceName();

    /**
     * This application's package name
     */
    private String AppPackage;

    /**
     * This application's version code (internal version).
     */
    private String AppVersion;

    //Device location (if user does have care to reveal it!)

    /**
     * User's longitude.
     */
    private String UserLong;

    /**
     * User's latitude.
     */
    private String UserLat;

    public CommonParams(final Context context) {

        // Package name of the Context passed in, read once at construction.
        this.AppPackage = context.getPackageName();
        // The version code is turned into a String by concatenating it with "", e.g. 42 becomes
        // "42".
        this.AppVersion = AppUtils.getAppVersionCode( context ) + "";

        // The whole location lookup is inside this try so that a missing location permission,
        // which makes getLastKnownLocation throw a SecurityException, or any other Throwable,
        // still lets the object be built, with UserLong and UserLat left null.
        try{
            LocationManager locationManager =
                    (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            // The GPS provider's cached fix is tried first; only when it has none is the network
            // provider used.
            Location lastLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(lastLoc == null){
                lastLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // If neither provider has a cached fix, both coordinates stay null. Otherwise the
            // doubles become strings, e.g. -3.7038 becomes "-3.7038".
            if( lastLoc != null ){
                this.UserLong = lastLoc.getLongitude() + "";
                this.UserLat = lastLoc.getLatitude() + "";
            }
        }
        catch(Throwable thx)
        {
            //Bueno, decided not to capture the location....
        }

    }


    // GETTERS/SETTERS METHODS

    public String getOSType() {
        return OSType;
    }

    public void setOSType(String OSType) {
        this.OSType = OSType;
    }

    public String getOSVersion() {
        return OSVersion;
    }

    public void setOSVersion(String OSVersion) {
        this.OSVersion = OSVersion;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public String getAppPackage() {
        return AppPackage;
    }

    public void setAppPackage(String appPackage) {
        AppPackage = appPackage;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }

    public String getUserLong() {
        return UserLong;
    }

    public void setUserLong(String userLong) {
        UserLong = userLong;
    }

    public String getUserLat() {
        return UserLat;
    }

    public void setUserLat(String userLat) {
        UserLat = userLat;
    }
}
