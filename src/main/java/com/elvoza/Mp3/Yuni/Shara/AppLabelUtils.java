package com.elvoza.Mp3.Yuni.Shara;

import android.content.Context;

/**
 * The application's label, as the manifest gives it.
 */
final class AppLabelUtils {

    private AppLabelUtils() {
    }

    /**
     * The string resource of the application's label, or 0 when the label is plain text.
     */
    static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelResId) {
        if (labelResId != 0) {
            return context.getString(labelResId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
