package com.pellavo.paythunderexpress.design;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of a window, for screens that tint it from their header image. The
 * status bar colour exists from API 21; on older devices nothing changes.
 */
public class StatusBarUtils {

    public static void setStatusBarColor(Window window, int color) {
        if (window == null || Build.VERSION.SDK_INT < 21) {
            return;
        }
        // The window must draw the system bar backgrounds itself, and a translucent status bar
        // would ignore the colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
