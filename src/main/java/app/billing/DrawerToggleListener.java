/*
 * Drawer toggle that keeps the options menu in step with the navigation drawer and switches the
 * shown tab only once the drawer has closed.
 */
package app.billing;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Listener for handling DrawerLayout events.
 */
public class DrawerToggleListener extends ActionBarDrawerToggle {

    public final MainActivity activity;

    public DrawerToggleListener(MainActivity activity, Activity activity2, DrawerLayout drawerLayout, int openDescRes, int closeDescRes) {
        super(activity2, drawerLayout, openDescRes, closeDescRes);
        this.activity = activity;
    }

    @Override
    public void onDrawerClosed(View v) {
        activity.invalidateOptionsMenu();
        // showTabFragment runs only when lastRequestCode differs from currentTab, so closing the
        // drawer over the tab already shown does nothing more.
        if (MainActivity.currentTab != MainActivity.lastRequestCode) {
            activity.showTabFragment(MainActivity.lastRequestCode, false);
        }
    }

    @Override
    public void onDrawerOpened(View v) {
        activity.invalidateOptionsMenu();
        // Opening the drawer also schedules a ProfileSwitcher check with a delay of 1000.
        ProfileSwitcher.getInstance(activity).scheduleDelayedCheck(1000);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);
        // Search is closed as soon as the drawer starts settling toward open or closed, before it
        // reaches either state.
        if (newState == DrawerLayout.STATE_SETTLING) {
            activity.closeSearch();
        }
    }
}
