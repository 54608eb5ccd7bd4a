/*
 * Lists bouquets through a BouquetAdapter and keeps them current by queuing BouquetChangeAction
 * tasks. onCreateView registers with AppSettings, builds the adapter and starts the first refresh.
 * onResume refreshes again when the page has content, and onDestroyView unregisters. Property
 * events scroll to the top after new data, show snack messages, or reload after a receiver profile
 * switch. The floating button opens AddBouquetDialog to create a bouquet.
 */
package app.bouquet;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.zenrotec.tvh.player.R;

import app.data.Program;
import app.dialog.DreamFragment;
import app.dialog2.AddBouquetDialog;
import app.enigma2.AppSettings;
import app.epg.single.EpgSingleFragment;
import app.task.BouquetChangeAction;
import app.task.Task;
import app.task.TaskManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class BouquetListFragment extends DreamFragment implements PropertyChangeListener {

    public static boolean reloadPending;
    public View rootView;
    public BouquetAdapter adapter;
    public ListView listView;

    public FloatingActionButton fab;

    @Override
    public void refreshData() {

        // Needs the adapter from onCreateView. It resets the scroll position, then queues a
        // background task to fetch the bouquets again.
        adapter.scrollTo(0);

        TaskManager.getInstance(mainActivity).addTask(new BouquetChangeAction("Bouquet update", Task.Priority.BACKGROUND, true, true));
    }

    @Override
    public void showDetailView(Activity activity, Program item, View view, String title, boolean startSmall, boolean closeDetail) {
        super.showDetailView(activity, item, view, title, startSmall, closeDetail);
    }

    @Override
    public void refreshActionBar() {
        // Unlike the detail fragment, this does not call super.refreshActionBar.
        if (adapter != null)
            adapter.refresh();
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.bq_editor_title);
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
        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

        rootView = inflater.inflate(R.layout.fragment_bouquet, container, false);

        // Add floating actionbar
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                DialogFragment editNameDialog = new AddBouquetDialog();

                try {
                    // A failure to show the dialog is ignored.
                    editNameDialog.show(fm, "fragment_create_bq_dialog");
                } catch (Exception e) {
                }
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listViewBouquets);
        // Create cursor adapter
        listView.setAdapter(adapter = new BouquetAdapter(mainActivity, R.layout.listitem_bouquet, null, new String[]{}, new int[]{},
                0, getActivity(),
                this, listView, null, false, "BouquetList", pagerAdapter, 0));

        attachScrollListeners(rootView, listView, null, null);

        // The first load starts as soon as the adapter exists, before the view is returned.
        refreshData();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes, so property events no longer reach an adapter whose
        // list is gone.
        AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.hasPageContent())
            refreshData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is only cleared; no reload is triggered from here.
        if (reloadPending) {
            reloadPending = false;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent changeEvent) {
        // Refresh bouquet
        if ("BOUQUET_DATA_AVAILABLE".equals(changeEvent.getPropertyName())) {
            // After new data the list goes back to the top, and REFRESH_FINISHED is fired with
            // EpgSingleFragment's class string as its value.
            adapter.scrollTo(0);
            AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("REFRESH_FINISHED", EpgSingleFragment.class.toString());
        } else if ("SNACK_MESSAGE".equals(changeEvent.getPropertyName())) {
            // runOnUiThread runs the message at once on the UI thread or posts it there from
            // another thread, so views are only touched on the UI thread.
            mainActivity.runOnUiThread(new ToastRunnable(changeEvent));
        } else if ("PROFILE_CHANGED_RECEIVERSWITCH".equals(changeEvent.getPropertyName())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reloads the bouquets for the receiver just switched to.
                    BouquetListFragment.this.refreshData();
                }
            });
        }
    }

    @Override
    public Program getCurrentEvent() {
        // Returns the adapter's selection directly, with no fallback to the superclass.
        return adapter.selectedEvent;
    }

    @Override
    public List<Program> getEvents() {
        // Add selected event if the list is empty
        if (adapter.getEvents().size() == 0 && adapter.selectedEvent != null)
            adapter.getEvents().add(adapter.selectedEvent);

        return adapter.getEvents();
    }
}
