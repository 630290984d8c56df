package com.pellavo.paythunderexpress.util;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Puts a font of the app's assets in place of one of the system's default typefaces, so every
 * view that uses it draws with the app's font.
 */
public class FontLoader {

    /**
     * @param staticTypefaceFieldName the Typeface constant to replace: "DEFAULT", "SANS_SERIF", ...
     * @param fontAssetName           the font's path in the assets, e.g. "fonts/Roboto-Regular.ttf"
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, font);
        } catch (Exception e) {
            AppUtils.logMessage("FontLoader", "Fuente no aplicada: " + e.getMessage());
        }
    }
}
