/*
 * Base for list fragments that use the service row layout and single selection. Picking a service
 * list either opens a new fragment for it or, when the item is null, asks the subclass to reload
 * its own content.
 */
package app.dialog;

import android.app.FragmentTransaction;

import de.zenrotec.tvh.player.R;

import app.billing.MainActivity;
import app.bouquet.ProviderFragment;
import app.enigma2.AppSettings;
import f.a.a.stream.StreamControlFragment;
import app.zapper.ZapperFragment;

import java.beans.PropertyChangeListener;

public abstract class BaseRefreshFragment extends ProviderFragment implements PropertyChangeListener {

    @Override
    public int getServiceLayoutRes() {
        return R.layout.listitem_service;
    }

    public abstract void reloadContent(boolean force);

    @Override
    public void refreshData() {
        // Reports completion as a REFRESH_FINISHED property change, with this class's name as the
        // value.
        AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange("REFRESH_FINISHED", this.getClass().toString());
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    /**
     * A non-null item replaces the current fragment and adds the change to the back stack. A null
     * item calls reloadContent with forceCreation.
     */
    public void showFragment(app.data.ServiceList item, boolean forceCreation) {
        if (item != null) {
            final FragmentTransaction transaction = DreamFragment.mainActivity.getFragmentManager().beginTransaction();

            DreamFragment fragment = getBaseFragment();
            fragment.setBouquet(item);

            // Must run before currentFragment is overwritten, so the current fragment is recorded
            // as the one to return to.
            rememberFragment(MainActivity.currentFragment, this);
            MainActivity.currentFragment = fragment;

            AppSettings.log("Fragment replace with: " + fragment.toString(), false, false, false);

            // The inherited empty-subtitle text is used as the fragment tag.
            transaction.replace(R.id.fragmentContainer, fragment, getEmptySubtitle());
            transaction.addToBackStack(null);
            transaction.commit();

            DreamFragment.mainActivity.invalidateOptionsMenu();
            // Resets static stream and zapper flags, so the new fragment starts without stream-off
            // or zap-all state.
            StreamControlFragment.streamOff = false;
            StreamControlFragment.streamAndroidTv = false;

            ZapperFragment.showZapAll = false;
            ZapperFragment.zapAllSelected = false;
        } else {
            reloadContent(forceCreation);
        }
    }
}
