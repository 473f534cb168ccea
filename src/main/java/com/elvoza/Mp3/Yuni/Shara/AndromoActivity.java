package com.elvoza.Mp3.Yuni.Shara;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The screens' base class. onCreate sets the screen's content view and, when the screen enables
 * it, its toolbar as the action bar, with an up button when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the first of a screen's parent classes that is an activity of this app other than the
     * screen itself.
     */
    static class ParentChecker {

        /**
         * @param style the navigation style the screen uses; every style navigates up the same
         *              way here.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        String findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not an activity of this app
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Goes up to the parent screen, bringing it to the front. */
    @Override
    public boolean onSupportNavigateUp() {
        String parent = new ParentChecker().findParent(this);
        if (parent != null) {
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** Whether the up button shows. */
    protected abstract boolean isParentReachable();

    /** The class names of the screens that are this screen's parents, nearest first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Called with the colors of the toolbar's image, -1 for a color the image lacks; the toolbar
     * here shows no image.
     */
    protected abstract void onToolbarSwatchReady(int darkVibrant, int vibrant);

    /** Called when the screen's ads may load late; the screens add their ads again. */
    public void onDelayedAdLoad() {
    }

    /**
     * The options menu the screen inflated, completed with the base menu (none here).
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
