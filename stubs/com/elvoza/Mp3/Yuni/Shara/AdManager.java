package com.elvoza.Mp3.Yuni.Shara;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad service, which is not rebuilt here: it shows no ad and only lets the
 * screens' ad calls run.
 */
final class AdManager {

    private AdManager() {
    }

    /** Would add the content ad to the layout; shows nothing. */
    static void addContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would reload the ads when a screen restarts; does nothing. */
    static void refresh() {
    }
}
