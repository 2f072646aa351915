/*
 * Looks up display values: the theme accent colour through ThemeUtils and the application label
 * through the package manager.
 */
package com.mivorio.dev844351.app1016293;

import android.content.Context;

/**
 * Values of the app that screens show.
 */
public class ResourceHelper {

    /**
     * The accent colour of the context's theme.
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name, for a screen of the given accent colour. All screens share the one name.
     */
    public static String getAppName(Context context, int accentColor) {
        // The label is loaded from the application info on every call and is not cached here.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
