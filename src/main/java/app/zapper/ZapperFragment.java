/*
 * Zap screen that shows a grid of picons for the chosen bouquet, with an optional preview area
 * (screenshot and now-playing row) above it. It registers with AppSettings as a property listener
 * in onCreateView and unregisters in onDestroyView. Each event it handles becomes a small Runnable
 * posted to the UI thread, which calls back into loadPicons, refreshData, setNowPlayingVisible or
 * updateLayoutHeights. The static flags showZapAll and zapAllSelected decide whether loadPicons
 * builds a bouquet grid or replaces this screen with a ZapperChannelFragment. The static
 * screenshotHeight decides how the screen height is split between the preview and the grid.
 */
package app.zapper;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.nirhart.parallaxscroll.views.ParallaxScrollView;

import de.zenrotec.tvh.player.R;

import app.task.ActiveServiceInfoTask;
import app.task.Task;
import app.task.TaskManager;
import app.billing.ProfilePreferences;
import app.billing.MainActivity;
import app.data.Program;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.dialog.DreamFragment;
import app.spinner.PiconAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ZapperFragment extends DreamFragment implements PropertyChangeListener {


    /**
     * Pixel height of the last screenshot, shared by all instances. Zero means no preview area,
     * and updateLayoutHeights clamps the value to half the screen height.
     */
    public static int screenshotHeight = 0;

    /**
     * When true, loadPicons swaps this screen for a ZapperChannelFragment with radioMode false.
     */
    public static boolean showZapAll = false;

    /**
     * Checked only when showZapAll is false. When true, loadPicons swaps in a
     * ZapperChannelFragment with radioMode true.
     */
    public static boolean zapAllSelected = false;

    public View rootView = null;
    /**
     * Assigned only by the bouquet branch of loadPicons and null before that.
     * ServiceInfoUpdateTask ignores service updates while this is null.
     */
    public PiconAdapter piconLoader;

    @Override
    public void refreshData() {

        ProfilePreferences prefs = ProfilePreferences.initialize(mainActivity);
        String key = prefs.resolveKey("check_showpreview_zap");
        // Queues an active-service request only when previews are on; the refresh-finished event
        // fires either way.
        if (prefs.getPrefs().getBoolean(key, true))
            TaskManager.getInstance(mainActivity).addTask(new ActiveServiceInfoTask("Active service info", Task.Priority.NORMAL));

        AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("REFRESH_FINISHED", ZapperFragment.class.toString());
    }

    /**
     * A non-null entry that matches a configured bouquet clears both zap-all flags and rebuilds
     * the grid. A null entry replaces this screen with a ZapperChannelFragment, and clicked
     * chooses radio mode.
     */
    public void selectBouquetEntry(ServiceList newEntry, boolean clicked) {

        if (newEntry != null) {

            showZapAll = false;
            zapAllSelected = false;

            for (ServiceList b : AppSettings.getInstanceWithContext(mainActivity).getBouquets()) {
                // An entry not found among the bouquets still clears both flags but leaves the
                // grid unchanged. Only the first match triggers a reload.
                if (b.equals(newEntry)) {

                    PiconAdapter.selectedId = null;

                    loadPicons();

                    break;
                }
            }

        } else {

            // With clicked true this gives showZapAll false, zapAllSelected true and radioMode
            // true. With clicked false the flags are reversed and radioMode is false.
            showZapAll = !clicked;
            zapAllSelected = clicked;

            FragmentTransaction ft = mainActivity.getFragmentManager().beginTransaction();
            ZapperChannelFragment old = (ZapperChannelFragment) mainActivity.getFragmentManager().findFragmentByTag("ZAP_ALL");
            ZapperChannelFragment fragment = new ZapperChannelFragment();
            fragment.radioMode = clicked;

            // Records the outgoing current fragment against this one before the new instance
            // becomes MainActivity.currentFragment.
            rememberFragment(MainActivity.currentFragment, this);

            MainActivity.currentFragment = fragment;
            AppSettings.log("Fragment replace with: " + fragment.toString(), false, false, false);

            ft.replace(R.id.fragmentContainer, fragment, "ZAP_ALL");

            // The replacement goes on the back stack so Back pops it. The options menu is rebuilt
            // afterwards.
            ft.addToBackStack(null);
            ft.commit();

            mainActivity.invalidateOptionsMenu();

        }

    }

    @Override
    public List<Program> getEvents() {
        // Returns a fresh empty list on each call, so this screen supplies no events.
        return new ArrayList<>();
    }

    @Override
    public void refreshActionBar() {

    }

    @Override
    public Program getCurrentEvent() {
        // No current event is exposed; now-playing data is bound by EventInfoUpdateTask instead.
        return null;
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.actionbar_zap);
    }

    /**
     * rootView must already be inflated, because the grid is looked up in it. showZapAll is tested
     * before zapAllSelected, so if both are true the non-radio path wins.
     */
    public void loadPicons() {

        GridView gridView = (GridView) rootView.findViewById(R.id.gridViewPicons);

        if (showZapAll) {
            selectBouquetEntry(null, false);

        } else {

            if (zapAllSelected) {
                selectBouquetEntry(null, true);
            } else {

                // Only this branch assigns piconLoader, building it for getBouquet's result into
                // the grid.
                piconLoader = new PiconAdapter(mainActivity, getBouquet(), false, gridView);
            }
        }
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Always hides the loading spinner. A false argument leaves the now-playing row as it is
     * rather than hiding it.
     */
    public final void setNowPlayingVisible(boolean visible) {
        TableRow recordingDetailsTableRow = (TableRow) rootView.findViewById(R.id.tableRowNowPlaying);
        ProgressBar progressBarLoading = (ProgressBar) rootView.findViewById(R.id.progressBarLoading);
        progressBarLoading.setVisibility(View.GONE);
        if (visible)
            recordingDetailsTableRow.setVisibility(View.VISIBLE);

    }

    /**
     * Splits the screen height between the preview scroll view and the picon grid. For example,
     * with a screen height of 1600 and a 1000-pixel screenshot, the height is clamped to 800; the
     * scroll view gets 800 and the grid gets 1600 − 800 − 20dp in pixels.
     */
    public final void updateLayoutHeights() {

        GridView gridView1 = (GridView) rootView.findViewById(R.id.gridViewPicons);
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        TextView eventNameLabel = (TextView) rootView.findViewById(R.id.eventNameLabel);

        int maxHeight = AppSettings.getInstanceWithContext(mainActivity).getScreenHeight();
        if (ZapperFragment.screenshotHeight > (maxHeight / 2))
            ZapperFragment.screenshotHeight = (maxHeight / 2);

        ProfilePreferences prefs = ProfilePreferences.initialize(mainActivity);
        String key = prefs.resolveKey("check_showpreview_zap");
        // The preview is shown only when the height is positive, the preview setting is on, and
        // the event label does not read as receiver standby. Otherwise the grid gets the screen
        // height minus the action bar height and 20dp.
        if (screenshotHeight > 0 && prefs.getPrefs().getBoolean(key, true) && !eventNameLabel.getText().toString().equals(mainActivity.getString(R.string.receiver_instandby))) {
            scrollView.getLayoutParams().height = screenshotHeight;
            scrollView.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, 1500);
            gridView1.getLayoutParams().height = maxHeight - screenshotHeight - AppSettings.dpToPx(20);
        } else {
            scrollView.setVisibility(View.GONE);
            scrollView.getViewTreeObserver();
            gridView1.getLayoutParams().height = maxHeight - AppSettings.getInstanceWithContext(mainActivity).getActionBarHeight() - AppSettings.dpToPx(20);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Paired with the listener removal in onDestroyView, so this fragment receives events for
        // as long as its view exists.
        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

        // Inflate the layout
        rootView = inflater.inflate(R.layout.fragment_control_zapper, container,
                false);

        ParallaxScrollView scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);

        // Both calls read views from rootView, so they must follow inflation; the second call only
        // hides the spinner.
        loadPicons();
        setNowPlayingVisible(false);

        attachScrollListeners(rootView, null, null, null);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Removes this fragment from the listeners collection, ending the registration made in
        // onCreateView.
        AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume requests fresh service info and fires a refresh-finished event.
        refreshData();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {

        // Each recognised event posts its work to the UI thread. Every event except
        // PROFILE_CHANGED_RECEIVERSWITCH also requires isSameFragmentType, and that one posts
        // through getActivity() instead of mainActivity. BOUQUET_DATA_CHANGED additionally
        // requires a non-null mainActivity, and unmatched event names are ignored.
        if ("ACTIVE_EVENT_INFORMATION".equals(evt.getPropertyName()) && isSameFragmentType()) {
            mainActivity.runOnUiThread(new EventInfoUpdateTask(this, evt));
        } else if ("PROFILE_CHANGED_RECEIVERSWITCH".equals(evt.getPropertyName())) {
            getActivity().runOnUiThread(new ReceiverSwitchTask(this));
        } else if ("ACTIVE_SERVICE_INFORMATION".equals(evt.getPropertyName())  && isSameFragmentType()) {
            mainActivity.runOnUiThread(new ServiceInfoUpdateTask(this, evt));
        } else if ("CONTROL_BOUQUET_SELECTED".equals(evt.getPropertyName()) && isSameFragmentType()) {
            mainActivity.runOnUiThread(new ClearChannelTask(this));
        } else if ("ACTIVE_SCREENSHOT".equals(evt.getPropertyName()) && isSameFragmentType()) {
            mainActivity.runOnUiThread(new ScreenshotUpdateTask(this, evt));
        } else if ("VIEWSETTINGS_CHANGED".equals(evt.getPropertyName()) && isSameFragmentType()) {
            mainActivity.runOnUiThread(new ScreenshotClearTask(this));
        } else if ("POWER_TASK_FINISHED".equals(evt.getPropertyName())  && isSameFragmentType()) {
            mainActivity.runOnUiThread(this::refreshData);
        } else if ("PICON_ADAPTER_LOADED".equals(evt.getPropertyName()) && isSameFragmentType()) {
            mainActivity.runOnUiThread(this::updateLayoutHeights);
        } else if ("BOUQUET_DATA_CHANGED".equals(evt.getPropertyName()) && isSameFragmentType() && mainActivity != null) {
            mainActivity.runOnUiThread(new ZapperRefreshTask(this));
        }

    }
}
