package com.dravelia.nikeardila;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view that the subclass names, then its toolbar as
 * the action bar, with the up arrow when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen of the app to go up to.
     */
    public static class ParentChecker {

        /**
         * True when the activity was started from another screen of its task, which up returns
         * to; the root of a task has nowhere to go up to. The theme name is not needed for this.
         */
        public boolean isReachable(Activity activity, String themeName) {
            return !activity.isTaskRoot();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Sets the toolbar's title (the window's title without a toolbar).
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Ends the subclass's onCreateOptionsMenu once it has inflated its menu; show says whether
     * the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    /**
     * Called when the toolbar's colours are known: rgb is the swatch colour (-1 for none),
     * adjusted the colour for text on it.
     */
    protected void onToolbarSwatchReady(int rgb, int adjusted) {
    }

    /**
     * Called when ads may be loaded after a delay.
     */
    public void onDelayedAdLoad() {
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
