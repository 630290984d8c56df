/*
 * Collects device and app facts for the SDK: the API key from manifest meta-data, a readable
 * device name, SHA-1 hex digests, a compact local timestamp and conditional logging. hashForSdk
 * reuses CryptoUtils.decrypt with a fixed key string. Failures are logged or swallowed and
 * reported through empty or null strings instead of exceptions.
 */
package com.pellavo.mobile.sdk.service.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceInfo {
    private static DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private static boolean debugEnabled = false;

    public static String getApiKey(Context context) {
        String apikey = "";
        ApplicationInfo ai_app;
        try {
            ai_app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai_app.metaData;
            // Returns "" when the package lookup fails or metaData is null (the
            // NullPointerException is caught), and null when the key is absent.
            apikey = aBundle.getString("com.pellavo.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return apikey;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A model that already begins with the manufacturer is used alone, so "abc" with "abc X1"
        // and "abc" with "X1" both give "Abc X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String sha1Hex(String text){

        StringBuilder sb = new StringBuilder();
        try{
            MessageDigest sha1hash = MessageDigest.getInstance("SHA1");
            byte[] bytes = sha1hash.digest(text.getBytes());

            for (byte aByte : bytes) {
                // Adding 0x100 forces three hex digits, and dropping the first keeps a leading
                // zero, e.g. byte 0x0a gives "10a" then "0a".
                sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
            }
        }catch (NoSuchAlgorithmException e){
            Log.e("Exception"," "+e.getMessage());
        }

        return sb.toString();
    }

    public static String currentTimestamp() {
        String date = "";
        try{
            Date now = new Date();
            // Formats local time as 14 digits, from year through second; any failure leaves the
            // empty string.
            date = timestampFormat.format(now);
        }catch(Exception exp){
        }
        return date;
    }

    public static String hashForSdk(String text) {
        return CryptoUtils.decrypt("SDK_KEY_PLACEHOLDER", text);
    }

    public static void logIfEnabled(String tag, String msg) {
        // Logs at error level only when debugEnabled is true, with "___" standing in for a null
        // tag.
        if (debugEnabled) {
            String actualTag = tag != null ? tag: "___";
            Log.e(actualTag, msg);
        }
    }
}
