/*
 * Looks up single theme attributes through a one-entry TypedArray, reading index 0 and recycling
 * the array before returning. resolveTheme wraps a context in another theme, so passing the
 * wrapper to these lookups reads that theme's values instead of the context's.
 */
package com.mivorio.dev844351.app1016293;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme, or from a theme given by its style, such as the one that
 * R.attr.toolbar_theme names.
 */
public class ThemeUtils {

    /**
     * The resource that the theme attribute points at, or 0 when the theme leaves it unset.
     */
    public static int getResourceId(Context context, int attr) {
        // The attribute array has one entry, so the value sits at index 0. recycle hands the array
        // back to the framework, so it must not be read afterwards.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    public static Context resolveTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, in which toolbar titles are drawn.
     */
    public static int getTitleColor(Context context) {
        // Goes through getColor, so an unset attribute gives 0, unlike getSubtitleColor, which
        // takes a fallback.
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, in which toolbar subtitles are drawn, or the fallback.
     */
    public static int getSubtitleColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }

    /**
     * The colour of the theme attribute (a colour or the default colour of a colour list); 0 when
     * unset.
     */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
