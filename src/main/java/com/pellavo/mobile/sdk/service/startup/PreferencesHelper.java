/*
 * Reads the terminal id from the app's private "preferences" store, caching the store after the
 * first lookup.
 */
package com.pellavo.mobile.sdk.service.startup;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
    private static SharedPreferences cachedPreferences = null;

    private static SharedPreferences loadPreferences(Context context) {
        // Only the first context is used; later calls reuse the cached store whatever context they
        // pass.
        if (null == cachedPreferences) {
            cachedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        }
        return cachedPreferences;
    }

    public static long getTerminalId(Context ctx){
        cachedPreferences = loadPreferences(ctx);
        // The app stores the terminal id as text under "terminal_id" in "preferences".
        try {
            // A missing key yields the default "-1", and text that is not a number also returns
            // -1.
            return Long.parseLong(cachedPreferences.getString("terminal_id", "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
