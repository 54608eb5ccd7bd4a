/*
 * Connects the navigation drawer to MainActivity. A selected item's id is translated to a
 * position, and the activity navigates there.
 */
package app.billing;

import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.android.material.navigation.NavigationView;

/**
 * Listener of the navigation drawer: a tapped entry opens the screen (or runs the action) at the
 * position its drawer id maps to.
 */
public class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {
    public final MainActivity activity;

    public NavigationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer id is translated to a position first, because navigateTo works with
        // positions.
        activity.navigateTo(activity.getPositionForDrawerId(item.getItemId()), true, false);
        // Returning true tells NavigationView to show the tapped item as selected.
        return true;
    }
}
