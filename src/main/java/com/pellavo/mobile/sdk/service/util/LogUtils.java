package com.pellavo.mobile.sdk.service.util;

/**
 * The SDK's debug log. It goes through DeviceInfo.logIfEnabled, so one switch turns every SDK
 * debug message on or off.
 */
public class LogUtils {

    public static void logIfEnabled(String tag, String msg) {
        DeviceInfo.logIfEnabled(tag, msg);
    }
}
