/*
 * Shows the services of one bouquet in a list and hands editing to a ProviderFragment. refreshView
 * builds a BouquetDetailAdapter only when the current event is a ServiceList, and it queues a
 * high-priority BouquetRefreshAction for that bouquet. Property events from AppSettings then
 * scroll the list or store list positions. getCurrentEvent and getEvents use the adapter's
 * selection and events when it has them, and fall back to the superclass while the adapter is
 * null. The floating button opens the editor, which replaces the fragment container and collapses
 * the detail pane.
 */
package app.bouquet;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.zenrotec.tvh.player.R;

import app.billing.MainActivity;
import app.data.Program;
import app.data.ServiceList;
import app.dialog2.AddMarkerDialog;
import app.enigma2.AppSettings;
import app.task.BouquetRefreshAction;
import app.task.Task;
import app.task.TaskManager;
import app.ui.detail.EventDetailFragment;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class BouquetDetailFragment extends EventDetailFragment {

    public View rootView2;
    public BouquetDetailAdapter adapter;
    public ServiceList bouquet2;

    public FloatingActionButton fab;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_bouquet_detail;
    }

    /**
     * The empty body means the superclass onViewCreated is not run for this fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void refreshActionBar() {
        // The adapter refreshes first so the superclass action bar sees its current state.
        if (adapter != null)
            adapter.refresh();

        super.refreshActionBar();
    }

    @Override
    public String getTitle() {
        // Goes through the overridden getCurrentEvent, so the title follows the adapter's selected
        // row once there is one.
        return getCurrentEvent().getTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering with AppSettings is what routes the BOUQUET_* events to propertyChange.
        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);
        rootView2 = inflater.inflate(R.layout.fragment_bouquet_detail, container, false);


        // Add floating actionbar
        fab = (FloatingActionButton) rootView2.findViewById(R.id.fab_detail);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditor();
            }
        });

        return rootView2;
    }

    @Override
    public void propertyChange(PropertyChangeEvent changeEvent) {

        super.propertyChange(changeEvent);

        // Refresh bouquet
        if ("BOUQUET_SERVICE_LIST_CHANGED".equals(changeEvent.getPropertyName())) {
            if (adapter != null)
                adapter.scrollTo(0);
        } else if ("BOUQUET_SERVICE_LIST_SCROLL_DOWN".equals(changeEvent.getPropertyName())) {
            // Like the BOUQUET_SERVICE_LIST_CHANGED branch, this does nothing without an adapter.
            if (adapter == null)
                return;
            // Stores a position under the list's view id: the item count plus the event's value,
            // which must be an Integer or the cast fails. For example, 20 rows and a value of 5
            // store position 25 together with adapter.query.
            int listViewId = ((ListView) adapter.listView).getId();
            int newViewId = ((ListView) adapter.listView).getCount();

            putListPosition(listViewId, (newViewId + ((Integer) changeEvent.getNewValue()).intValue()), adapter.query);
        } else if ("BOUQUET_DATA_AVAILABLE".equals(changeEvent.getPropertyName())) {
            if (adapter == null)
                return;
            // Saves the current position before the scroll to the top, so it can be restored
            // later.
            savePositionFor((ListView) adapter.listView, adapter.query);
            adapter.scrollTo(0);
        }
    }

    @Override
    public void refreshView() {
        // Runs on resume, once the view exists. Only a ServiceList builds the adapter. Otherwise
        // adapter stays null and the getters below fall back to super.
        if (rootView2 != null && this.getCurrentEvent() instanceof ServiceList) {
            // bouquet2 is cached for showEditor and showAddMarkerDialog, and it stays null until a
            // ServiceList has been shown here.
            bouquet2 = (ServiceList) this.getCurrentEvent();

            ((ListView) rootView2.findViewById(R.id.ListViewBouquetDetail)).setAdapter(adapter = new BouquetDetailAdapter(this.getActivity(),
                    R.layout.listitem_bouquet, null, new String[]{}, new int[]{},
                    0, this.getActivity(), this, ((ListView) rootView2.findViewById(R.id.ListViewBouquetDetail)), (ServiceList) this.getCurrentEvent(), null, true, true,
                    (TextView) rootView2.findViewById(R.id.textViewBouquetEmpty), false, false, false, "BQ_DETAIL", pagerAdapter, 0));

            // The task name joins the prefix and group name with no separator, so a group "Sports"
            // gives "BQ UpdateSports".
            TaskManager.getInstance(mainActivity).addTask(
                    new BouquetRefreshAction("BQ Update" + bouquet2.groupName, Task.Priority.HIGH, bouquet2));
        }
    }

    @Override
    public Program getCurrentEvent() {
        // A row selected in the adapter takes precedence over the event held by the superclass.
        if (adapter != null && adapter.selectedEvent != null)
            return adapter.selectedEvent;
        else
            return super.getCurrentEvent();
    }

    @Override
    public List<Program> getEvents() {
        // An adapter with an empty list also falls back, so callers don't get an empty list while
        // the superclass has events.
        if (adapter != null && adapter.getEvents() != null && (adapter.getEvents().size() > 0))
            return adapter.getEvents();
        else
            return super.getEvents();
    }

    public void showAddMarkerDialog() {
        FragmentManager fm = getFragmentManager();
        AddMarkerDialog addMarkerDialog = new AddMarkerDialog();
        // Any failure here is only logged, including a null adapter, and then the dialog is not
        // shown.
        try {
            addMarkerDialog.serviceRef = bouquet2;
            // Calculate reference
            int pos = ((ListView) adapter.listView).getFirstVisiblePosition();
            // parentBouquet is taken from the first visible row and left unset for a negative
            // position.
            if (pos >= 0)
                try {
                    // Errors while reading the row are swallowed, so the dialog still opens, just
                    // without a parent bouquet.
                    Cursor mCursor2 = (Cursor) adapter.getItem(pos);
                    if (!mCursor2.isAfterLast()) {
                        // The row's "serviceref" column becomes the marker's parent reference.
                        int serviceIndex = mCursor2.getColumnIndex("serviceref");
                        addMarkerDialog.parentBouquet = mCursor2.getString(serviceIndex);
                    }
                } catch (Exception e) {
                }

            addMarkerDialog.show(fm, "fragment_add_marker_dialog");
        } catch (Exception e) {
            AppSettings.log("Exception in FragmenBouquetDetail", false, false, false);
        }
    }

    public void showEditor() {
        try {
            FragmentTransaction ft = mainActivity.getFragmentManager().beginTransaction();

            ProviderFragment prev = (ProviderFragment) mainActivity.getFragmentManager().findFragmentByTag("FRAGMENT_BOUQUET_ADDSERVICE");
            // The editor gets this bouquet and its radio flag. A null bouquet2 throws here and
            // ends in the catch below.
            ProviderFragment newFragment = new ProviderFragment();
            newFragment.setBouquet(bouquet2);
            newFragment.radioMode = bouquet2.radio2;

            // This fragment is remembered as the previous one before currentFragment points to the
            // editor, so the app can return here.
            refreshActionBar();
            rememberFragment(MainActivity.currentFragment, this);

            // Set new
            MainActivity.currentFragment = newFragment;

            AppSettings.log("Fragment replace with: " + newFragment.toString(), false, false, false);

            // The tag lets the editor be found again with findFragmentByTag, and the back stack
            // entry makes Back return to this fragment.
            ft.replace(R.id.fragmentContainer, newFragment, "FRAGMENT_BOUQUET_ADDSERVICE");
            ft.addToBackStack(null);

            ft.commit();

            // The action bar is only adjusted when mainActivity is an AppCompatActivity.
            if (mainActivity instanceof AppCompatActivity) {
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                mainActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);

                mainActivity.invalidateOptionsMenu();

                mainActivity.getSupportActionBar().setTitle(newFragment.getTitle());

                if (mainActivity.findViewById(R.id.fragmentDetail) != null) {
                    FrameLayout adFrame;
                    adFrame = (FrameLayout) mainActivity.findViewById(R.id.fragmentDetail);

                    if (adFrame != null) {
                        // Zero width and height collapse the detail pane, so the editor uses the
                        // whole screen, and detailVisible records that it is hidden.
                        LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(0, 0);
                        adFrame.setLayoutParams(mParam);

                        if (mainActivity.findViewById(R.id.separatorview) != null)
                            mainActivity.findViewById(R.id.separatorview).setVisibility(LinearLayout.GONE);

                        MainActivity.detailVisible = false;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the swap is logged, and the fragment stays as it was only if the
            // failure came before commit.
            AppSettings.log("ERROR: FragmentBouquetDetail.showEditor", false, false, false);
        }


    }
}
