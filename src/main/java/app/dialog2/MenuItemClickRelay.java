package app.dialog2;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

/**
 * Forwards toolbar menu clicks to the host activity and dismisses the dialog when the item was handled.
 */
public final class MenuItemClickRelay implements Toolbar.OnMenuItemClickListener {
    public final ActivityDialogFragment hostRef;

    public MenuItemClickRelay(ActivityDialogFragment impl) {
        this.hostRef = impl;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ActivityDialogFragment dialogImpl = this.hostRef;
        boolean handled = false;
        // Dismisses only when a host activity exists and reports the item handled; otherwise
        // returns false.
        if (dialogImpl.getHostActivity() != null && (handled = dialogImpl.getHostActivity().onOptionsItemSelected(item))) dialogImpl.dismiss();
        return handled;
    }
}
