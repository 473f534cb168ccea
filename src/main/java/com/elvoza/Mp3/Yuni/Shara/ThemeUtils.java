/*
 * Resolves theme attributes of a context to resource ids or color values, and wraps a context with
 * a style overlay. resolveAttribute follows references to their final value.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colors of the theme, and of the theme overlays that theme attributes point at.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme does not set it.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // Filled in when the attribute's final value came from a resource, such as a color or
            // style reference.
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the style laid over its theme, as a view with android:theme has it.
     */
    static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    static int getPrimaryColor(Context context) {
        // Returns 0 when the theme does not set colorPrimary, as getAttrColor does.
        return getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The theme's accent color, or the fallback when the theme has none.
     */
    static int getSecondaryColor(Context context, int fallback) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)) {
            // Unlike getAttrColor, a missing attribute here yields the caller's fallback rather
            // than 0.
            return value.data;
        }
        return fallback;
    }

    /**
     * The color a theme attribute resolves to; 0 when the theme does not set it.
     */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The boolean result is ignored; an unresolved attribute leaves data at the fresh
        // TypedValue's 0, which is transparent black.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
