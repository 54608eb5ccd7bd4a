/*
 * Shows a grid of channel picons for the current bouquet and reacts to app-wide property events
 * sent through AppSettings. The fragment registers as a listener in onCreateView and removes
 * itself in onDestroyView, so events reach it only while it has a view. The static flags streamOff
 * and streamAndroidTv, also written by StreamFragment.reloadContent, decide what refreshPicons
 * does: if either flag is set the fragment is replaced by a StreamFragment, and if both are clear
 * a PiconAdapter is built. Handlers that touch views post their work with runOnUiThread, so it
 * runs on the UI thread whatever thread fired the event.
 */
package f.a.a.stream;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.billing.MainActivity;
import app.data.EpgItem;
import app.data.Program;
import app.data.ServiceList;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.spinner.PiconAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class StreamControlFragment extends DreamFragment implements PropertyChangeListener {

    public View rootView;
    public PiconAdapter piconAdapter;

    /**
     * Shared by all instances; showStreamFragment with a null bouquet and
     * StreamFragment.reloadContent each leave exactly one of the two true, while
     * showStreamFragment with a bouquet clears both.
     */
    public static boolean streamOff = false;
    public static boolean streamAndroidTv = false;

    @Override
    public void refreshData() {
         // Fires REFRESH_FINISHED with the class's toString() as the value; onResume calls this
         // each time the fragment comes back.
         AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("REFRESH_FINISHED", StreamControlFragment.class.toString());
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.actionbar_stream);
    }

    public void refreshPicons() {
        // rootView must already be inflated; onCreateView calls this only after inflate.
        GridView gv = (GridView) rootView.findViewById(R.id.gridViewPicons);

        // Example: streamOff true leads to showStreamFragment(null, false), which sets streamOff
        // again and swaps in a StreamFragment with radioMode false; a new PiconAdapter for
        // getBouquet() is built only when both flags are false.
        if (streamOff)
            showStreamFragment(null, false);
        else if (streamAndroidTv)
            showStreamFragment(null, true);
        else {
            piconAdapter = new PiconAdapter(mainActivity, getBouquet(), true, gv);
        }

    }

    @Override
    public List<Program> getEvents() {
        // A new empty list on each call; this fragment exposes no events and no current event.
        return new ArrayList<Program>();
    }

    @Override
    public Program getCurrentEvent() {
        return null;
    }

    @Override
    public void refreshActionBar() {

    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered on every onCreateView; onDestroyView removes it again, so the two calls pair
        // up once per view.
        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

        rootView = inflater.inflate(R.layout.fragment_control_streamer, container, false);

        // Runs after inflation because it looks up the picon grid inside rootView.
        refreshPicons();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Without this the fragment would keep receiving events after its view is gone.
        AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshData();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {

        // The new value is the chosen player app's name, or null to hide the label.
        if ("STREAMING_PLAYER_CHOSEN".equals(event.getPropertyName()) && isSameFragmentType()) {

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Found through the activity rather than through rootView.
                    TextView textViewStreamOptions = (TextView) mainActivity.findViewById(R.id.textViewStreamingApp);
                    String app = null;
                    if (event.getNewValue() != null)
                        app = (String) event.getNewValue();
                    if (app == null)
                        textViewStreamOptions.setVisibility(View.GONE);
                    else {
                        // The app name replaces the literal Android TV inside the
                        // stream_to_android text; if the text does not contain it, it is shown
                        // unchanged.
                        textViewStreamOptions.setText(mainActivity.getString(R.string.stream_to_android).replace("Android TV", app));

                        textViewStreamOptions.setVisibility(View.VISIBLE);
                    }

                }
            });

        } else if ("ACTIVE_SERVICE_INFORMATION".equals(event.getPropertyName()) && isSameFragmentType()) {

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null value clears the highlighted channel; nothing happens before a
                    // PiconAdapter exists.
                    if (piconAdapter != null) {
                        if (event.getNewValue() != null)
                            piconAdapter.setSelectedChannel((EpgItem) event.getNewValue());
                        else
                            piconAdapter.setSelectedChannel(null);
                    }
                }
            });
        } else if ("CONTROL_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            // Not guarded by isSameFragmentType; clears the static PiconAdapter.selectedId before
            // rebuilding, so the new adapter does not start from the previous selection.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PiconAdapter.selectedId = null;
                   refreshPicons();
                }
            });
        } else if ("EPG_SINGLE_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            // Each EPG bouquet selection calls resetState directly on the firing thread, without
            // runOnUiThread.
            resetState();
        } else if ("EPG_TIMELINE_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            resetState();
        } else if ("EPG_MAGAZINE_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            resetState();
        } else if ("EPG_STREAMZAP_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            resetState();
        } else if ("EPG_NOW_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            resetState();
        } else if ("CONTROL_STREAM_FINISHED".equals(event.getPropertyName())) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike ACTIVE_SERVICE_INFORMATION, a null value leaves the current highlight
                    // as it is.
                    if (event.getNewValue() != null)
                        if (piconAdapter != null)
                            piconAdapter.setSelectedChannel((EpgItem) event.getNewValue());
                }
            });
        } else if ("CONTROL_STREAM_ANDROIDTV_FINISHED".equals(event.getPropertyName())) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Finishing an Android TV stream clears the highlight whenever an adapter
                    // exists.
                    if (piconAdapter != null)
                        piconAdapter.setSelectedChannel(null);
                }
            });

        } else if ("BOUQUET_DATA_CHANGED".equals(event.getPropertyName()) && isSameFragmentType()) {
            // Posting is skipped when mainActivity is null.
            if (mainActivity != null) {

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        refreshPicons();

                    }

                });
            }
        }
    }

    public void showStreamFragment(ServiceList bouquet, boolean isAndroidTv) {
        try {

            // A bouquet that is already known only refreshes the picons
            if (bouquet != null) {
                // Both flags are cleared before the lookup, so even a bouquet that is not found,
                // which returns without doing anything else, leaves picon mode selected.
                streamOff = false;
                streamAndroidTv = false;
                for (ServiceList sl : AppSettings.getInstanceWithContext(mainActivity).getBouquets()) {
                    if (sl.equals(bouquet)) {
                        refreshPicons();
                        return;
                    }
                }
                return;
            }
            // Example: isAndroidTv false gives streamOff true and streamAndroidTv false, so
            // refreshPicons on a later StreamControlFragment goes straight back to
            // showStreamFragment.
            streamOff = !isAndroidTv;
            streamAndroidTv = isAndroidTv;

            FragmentTransaction trans = mainActivity.getFragmentManager().beginTransaction();

            StreamFragment thisFragment = (StreamFragment) mainActivity.getFragmentManager().findFragmentByTag("STREAM_ALL");

            // Create new fragment
            StreamFragment newFragment = new StreamFragment();
            newFragment.radioMode = isAndroidTv;
            // rememberFragment receives the outgoing currentFragment, so it must run before
            // currentFragment is reassigned.
            rememberFragment(MainActivity.currentFragment, this);
            MainActivity.currentFragment = newFragment;

            AppSettings.log("Fragment replace with: " + newFragment.toString(), false, false, false);

            // Replaces whatever occupies fragmentContainer under tag STREAM_ALL; the back-stack
            // entry lets Back return to the previous fragment.
            trans.replace(R.id.fragmentContainer, newFragment, "STREAM_ALL");

            // Add to the back stack
            trans.addToBackStack(null);

            // Commit the transaction
            trans.commit();

            // Rebuilds the options menu for the new fragment; any exception in this method is
            // caught and ignored.
            mainActivity.invalidateOptionsMenu();
        } catch (Exception e) {

        }
    }
}
