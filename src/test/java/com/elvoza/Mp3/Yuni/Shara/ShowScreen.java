/*
 * Finds the screen class, binds the screen services, sets up the activity and delivers what it
 * started. It then walks the view tree of the window and of each dialog still showing, printing
 * one indented line for each visible TextView that has text.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command, not a test (its name matches no Surefire include pattern): starts the
 * launcher screen, or the one -Dactivity=fully.qualified.Class names, under Robolectric, doing the
 * host's part for its services, and prints the texts its visible views and dialogs show.
 * Run it with {@code mvn -q test -Dtest=ShowScreen [-Dactivity=...]}.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

    @Rule
    public final ServiceHost host = new ServiceHost();

    @Test
    public void show() throws Exception {
        // The launcher class comes from the package manager's launch intent. The activity property
        // replaces it, and asSubclass rejects a class that is not an Activity.
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).getComponent().getClassName();
        Class<? extends Activity> cls = Class.forName(System.getProperty("activity", launcher)).asSubclass(Activity.class);
        // Binders are registered before setup so the activity's binds succeed.
        host.screenServices();
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        host.deliver();
        System.out.println("== " + cls.getSimpleName() + " (title: " + activity.getTitle() + ")");
        dump(activity.getWindow().getDecorView(), "");
        // getShownDialogs also returns dialogs that have since been dismissed, so only those still
        // showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                dump(dialog.getWindow().getDecorView(), "");
            }
        }
    }

    private static void dump(View view, String indent) {
        // A view that is invisible or gone hides its whole subtree, so none of its children are
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A view with an id prints as "#" plus its resource entry name, for example
            // "TextView#track_title: Track 3". A view without an id gets no suffix.
            String id = view.getId() == View.NO_ID ? "" : "#" + view.getResources().getResourceEntryName(view.getId());
            System.out.println(indent + view.getClass().getSimpleName() + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
