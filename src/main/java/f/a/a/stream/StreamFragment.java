/*
 * A refreshable stream screen whose base fragment is a new StreamControlFragment. When its view is
 * created it loads the services of ProviderFragment.selectedService, if one is set. A
 * SERVICE_CLICKED event starts the default stream check for the clicked EpgItem, and all other
 * events go to the superclass. reloadContent sets the shared StreamControlFragment flags and
 * replaces this fragment with a fresh StreamFragment tagged STREAM_ALL on the back stack.
 */
package f.a.a.stream;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.zenrotec.tvh.player.R;

import app.billing.MainActivity;
import app.bouquet.ProviderFragment;
import app.dialog.BaseRefreshFragment;
import app.dialog.DreamFragment;
import app.data.EpgItem;
import app.enigma2.AppSettings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class StreamFragment extends BaseRefreshFragment implements PropertyChangeListener {

    @Override
    public DreamFragment getBaseFragment() {
        return new StreamControlFragment();
    }

    @Override
    public String getEmptySubtitle() {
        return "STREAM";
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.actionbar_stream);
    }

    @Override
    public View getContentView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        if (ProviderFragment.selectedService != null)
            this.loadServices(ProviderFragment.selectedService);

        return fragmentView;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        if ("SERVICE_CLICKED".equals(event.getPropertyName()) && isSameFragmentType()) {
            // The new value must be an EpgItem; any other type throws ClassCastException.
            EpgItem ep = (EpgItem) event.getNewValue();
            AppSettings.getInstanceWithContext(mainActivity).startDefaultStreamCheck(ep, mainActivity);
        } else
            super.propertyChange(event);
    }

    @Override
    public void reloadContent(boolean keepPosition) {
        // keepPosition acts as the Android TV switch: true gives streamAndroidTv true, streamOff
        // false and radioMode true; false gives the reverse.
        StreamControlFragment.streamOff = !keepPosition;
        StreamControlFragment.streamAndroidTv = keepPosition;

        FragmentTransaction trans = mainActivity.getFragmentManager().beginTransaction();

        StreamFragment thisFragment = (StreamFragment) mainActivity.getFragmentManager().findFragmentByTag("STREAM_ALL");

        // Create new fragment
        StreamFragment newFragment = new StreamFragment();
        newFragment.radioMode = keepPosition;
        // rememberFragment receives the outgoing currentFragment, so it must run before
        // currentFragment is reassigned.
        rememberFragment(MainActivity.currentFragment, this);
        MainActivity.currentFragment = newFragment;

        AppSettings.log("Fragment replace with: " + newFragment.toString(), false, false, false);

        trans.replace(R.id.fragmentContainer, newFragment, "STREAM_ALL");

        // Add to the back stack
        trans.addToBackStack(null);

        // Commit the transaction
        trans.commit();

        mainActivity.invalidateOptionsMenu();
    }

}
