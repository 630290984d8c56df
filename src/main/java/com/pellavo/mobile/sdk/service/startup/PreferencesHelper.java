package com.pellavo.mobile.sdk.service.startup;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
    private static SharedPreferences cachedPreferences = null;

    private static SharedPreferences loadPreferences(Context context) {
        if (null == cachedPreferences) {
            cachedPreferences = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        }
        return cachedPreferences;
    }

    public static long getTerminalId(Context ctx){
        cachedPreferences = loadPreferences(ctx);
        return cachedPreferences.getLong("idTerminal", -1);
    }
}
