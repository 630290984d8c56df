/*
 * Static helpers that read device and app state for the SDK: a compact timestamp, the API key from
 * the manifest meta-data, the app version code, the first email-shaped account name, the serial,
 * the API level and connectivity. It also offers a SHA-1 hex digest and a checked long-to-int
 * narrowing. The methods share no state except the date formatter, and most of them return a
 * default value on failure instead of throwing.
 */
package com.pellavo.mobile.sdk.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;

import com.pellavo.mobile.sdk.exception.HashException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceInfo {


    private static String className = DeviceInfo.class.getName();
    /**
     * Created once with the default locale when the class loads and shared by every
     * getCurrentTimestamp call; the pattern writes the fields from year down to second with no
     * separators between them.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    /**
     * Método usado para obtener el timestamp generado
     * al momento de ser llamada
     */
    public static String getCurrentTimestamp() {
        // Stays empty if formatting throws, so callers get an empty string instead of an
        // exception.
        String ts = "";
        try {
            Date now = new Date();
            ts = dateFormat.format(now);
        } catch (Exception e) {
        }
        return ts;
    }
    /**
     * Obtiene la llave de la app especificada en el caso de que se
     * haya proveído
     */
    public static String getApiKey(Context context){
        String key = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            // With no meta-data bundle the null bundle throws here and the catch below leaves the
            // key empty; with a bundle that lacks this entry, getString returns null and null is
            // returned.
            key = aBundle.getString("com.pellavo.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return key;
    }
    public static String sha1Hex(String toHash) throws NoSuchAlgorithmException, HashException{
        String hash = "";
        StringBuilder hexString = new StringBuilder();
        try{
            // Any failure from here on, including a null input, is caught below and rethrown as
            // HashException.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            byte[] result = messageDigest.digest(toHash.getBytes());
            for (byte aResult : result) {
                // Adding 0x100 forces three hex digits so the first can be dropped while keeping
                // zero padding: byte 0x0a gives 0x10a, "10a", then "0a"; byte -1 masks to 0xff,
                // gives "1ff", then "ff". The 20-byte digest becomes 40 lowercase hex characters.
                hexString.append(Integer.toString((aResult & 0xff) + 0x100, 16).substring(1));
            }
            hash = hexString.toString();
        }catch(Exception e){
            // Uses a fixed message when the exception has none, so the HashException always
            // carries non-null text.
            String exceptionMsg = (e != null && e.getMessage() != null)?e.getMessage():"CipherException";
            throw new HashException(exceptionMsg);
        }
        return hash;
    }
    public static String getVersionCode(Context context){
        String versionCode;
        try {
            // Any Throwable, including a null context, is logged and reported as "0".
            versionCode = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            String errorMsg = (t != null && t.getMessage() != null) ? t.getMessage() : "Error getting version code!";
            Log.e(className, errorMsg);
            versionCode = "0";
        }
        return versionCode;
    }
    public static String getAccountEmail(Context context){
        String email = "notfound@notfound.com";
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        // Returns the first account, in the order getAccounts gives them, whose name matches the
        // email pattern; with no accounts or no match the default set above is returned.
        if (accounts != null && accounts.length > 0){
            for (Account account : accounts)
                if (emailPattern.matcher(account.name).matches()) {
                    email = account.name;
                    break;
                }
        }
        return email;
    }
    /**
     * Convierte un long a un int sin perder información
     *
     * @param value Value to change
     * @return int value
     */
    public static int toInt(long value) {
        // Example: 2147483647 passes unchanged, while 2147483648 throws instead of wrapping to
        // -2147483648.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }
    /*
     * Se obtiene el número de serie del dispositivo
     */
    public static String getSerial(){
        return Build.SERIAL;
    }
    /*
     * Se obtiene el nivel de API del sistema en el que se ejecuta
     */
    public static String getSdkVersion(){
        // Returned as decimal text, so API level 21 becomes "21".
        return ""+Build.VERSION.SDK_INT;
    }
    /**
     * Verifica el estado del teléfono en relación con su conexión a Internet
     * @param currentAct la vista actual
     * @return si recibe datos por Wi-Fi o GPRS
     */
    public static boolean isNetworkConnected(Context currentAct){
        boolean isNetworkConnected = false;
        ConnectivityManager conMan = (ConnectivityManager) currentAct.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as not connected.
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        if(netInfo != null && netInfo.isConnected())
            isNetworkConnected = true;
        return isNetworkConnected;
    }
}
