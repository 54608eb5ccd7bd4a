/*
 * Refresh fragment hosting the zap screen. Its base content is a new ZapperFragment, service
 * clicks become high-priority zap tasks, and a reload swaps in a fresh instance of itself under
 * the "ZAP_ALL" tag.
 */
package app.zapper;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.zenrotec.tvh.player.R;

import app.task.ZapAction;
import app.task.Task;
import app.task.TaskManager;
import app.data.EpgItem;
import app.billing.MainActivity;
import app.dialog.BaseRefreshFragment;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ZapperChannelFragment extends BaseRefreshFragment implements PropertyChangeListener {

    @Override
    public void loadProviders() {
        super.loadProviders();
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.actionbar_zap);
    }

    @Override
    public String getEmptySubtitle() {
        return "ZAPPER";
    }

    @Override
    public DreamFragment getBaseFragment() {
        // Each call returns a new ZapperFragment rather than a cached one.
        return new ZapperFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {

        // Zaps only when the event targets this fragment type. All other events, and clicks meant
        // for other types, go to the superclass handler.
        if ("SERVICE_CLICKED".equals(evt.getPropertyName()) && isSameFragmentType()) {

            // The event's new value must be an EpgItem, and its description labels the queued
            // task.
            TaskManager.getInstance(mainActivity).addTask(new ZapAction("Zap to " + ((EpgItem) evt.getNewValue()).description, Task.Priority.HIGH, (EpgItem) evt.getNewValue()));

        } else
            super.propertyChange(evt);

    }

    @Override
    public View getContentView() {
        // No content view of its own is supplied.
        return null;
    }

    @Override
    public void reloadContent(boolean isLongClick) {

        // A long click selects the radio variant: showZapAll becomes false and zapAllSelected
        // true. ZapperFragment.loadPicons reads these flags when it builds the grid.
        ZapperFragment.showZapAll = !isLongClick;
        ZapperFragment.zapAllSelected = isLongClick;

        FragmentTransaction ft = mainActivity.getFragmentManager().beginTransaction();
        ZapperChannelFragment old = (ZapperChannelFragment) mainActivity.getFragmentManager().findFragmentByTag("ZAP_ALL");
        ZapperChannelFragment fragment = new ZapperChannelFragment();
        fragment.radioMode = isLongClick;

        // Records the outgoing current fragment against this one before the new instance becomes
        // MainActivity.currentFragment.
        rememberFragment(MainActivity.currentFragment, this);
        MainActivity.currentFragment = fragment;
        AppSettings.log("Fragment replace with: " + fragment.toString(), false, false, false);

        ft.replace(R.id.fragmentContainer, fragment, "ZAP_ALL");

        // The replacement goes on the back stack so Back pops it. The options menu is rebuilt
        // afterwards for the new fragment.
        ft.addToBackStack(null);
        ft.commit();

        mainActivity.invalidateOptionsMenu();
    }
}
