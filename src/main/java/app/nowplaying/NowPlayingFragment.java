/*
 * Fragment for the now-playing screen: a list headed by a parallax screenshot image. Resuming and
 * timer, power or view-settings events call refreshData, which shows the progress bar, rebuilds
 * the list adapter and queues an active-service-info task. That task's ACTIVE_EVENT_INFORMATION
 * event hides the progress bar and, when preview is enabled, queues a screenshot task whose
 * ACTIVE_SCREENSHOT event fills the header image. The fragment registers as a settings listener in
 * onCreateView and unregisters in onDestroyView, where it also cancels the adapter's load task.
 * Event handlers move their view work onto the UI thread.
 */
package app.nowplaying;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nirhart.parallaxscroll.views.ParallaxListView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.Program;
import app.data.ServiceList;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.remote.RemoteControlFragment;
import app.task.ActiveServiceInfoTask;
import app.task.CountFlagAction;
import app.task.Task;
import app.task.TaskManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class NowPlayingFragment extends DreamFragment implements PropertyChangeListener {

    public static final int screenshotFlag = 0;


    public View rootView = null;

    public ParallaxListView listView = null;

    public NowPlayingAdapter adapter = null;

    public TextView emptyView = null;


    /**
     * Returns the first loaded bouquet, or null when the bouquet list is missing or empty.
     */
    @Override
    public ServiceList getBouquet() {

        List<ServiceList> bouquets = AppSettings.getInstanceWithContext(mainActivity).getBouquets();

        if (bouquets != null) {
            if (bouquets.size() > 0)
                return bouquets.get(0);
            else if (bouquets.size() > 0)
                return bouquets.get(0);
        }

        return null;
    }


    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.actionbar_nowplaying);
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

        // Registers for settings events before the views exist; handlers that touch views post
        // their work to the UI thread.
        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

        rootView = inflater.inflate(R.layout.fragment_control_now, container, false);

        listView = (ParallaxListView) rootView.findViewById(R.id.ListViewNowPlaying);

        // The header is black and carries the imageViewScreenshot id, so the screenshot handlers
        // can find it through rootView.findViewById. It uses AbsListView layout params because it
        // lives inside the list.
        ImageView topImage = new ImageView(mainActivity);
        topImage.setBackgroundColor(0xff000000);
        topImage.setId(R.id.imageViewScreenshot);

        topImage.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        listView.addParallaxedHeaderView(topImage);
        // Not added to the layout here; setupAdapter gives it a loading text and makes it the
        // list's empty view.
        emptyView = new TextView(mainActivity);

        attachScrollListeners(rootView, listView, null, null);

        return rootView;
    }


    @Override
    public void onDestroyView() {
        // Unregisters first so no further events reach a fragment whose views are being torn down.
        AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);
        if (adapter != null) {
            // The load task is cancelled with interruption, and any exception from cancelling is
            // ignored.
            try {
                AsyncTask loadTask = adapter.loadTask;
                if (loadTask != null && !loadTask.isCancelled()) {
                    adapter.loadTask.cancel(true);
                }
            } catch (Exception e) {
                // cancelling the load task is best effort
            }
        }

        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, it reloads everything, including a new adapter and
        // service-info request.
        refreshData();
    }

    /**
     * Requires rootView from onCreateView. REFRESH_FINISHED is fired right after queuing, tagged
     * with the remote-control fragment's class name, rather than when the task completes.
     */
    @Override
    public void refreshData() {

        rootView.findViewById(R.id.progressBarLoading).setVisibility(View.VISIBLE);

        setupAdapter();

        TaskManager.getInstance(mainActivity).addTask(new ActiveServiceInfoTask("Active service info", Task.Priority.NORMAL));

        AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("REFRESH_FINISHED",
                RemoteControlFragment.class.toString());
    }


    @Override
    public void propertyChange(final PropertyChangeEvent event) {

        // Timer changes of any of these kinds trigger the same full refresh on the UI thread.
        if ("TIMER_DATA_AVAILABLE".equals(event.getPropertyName())) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    refreshData();
                }
            });
        } else if ("TIMER_REMOVED".equals(event
                .getPropertyName())
                || "TIMER_STATE_CHANGED".equals(event
                .getPropertyName())
                || "TIMER_CONTENT_CHANGED".equals(event
                .getPropertyName())) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    refreshData();
                }
            });
        } else if ("ACTIVE_EVENT_INFORMATION".equals(event
                .getPropertyName()) && isSameFragmentType()) {
            // Handled only when isSameFragmentType holds. It rebuilds the adapter, then, for a
            // program with a channel name and preview enabled (default true), queues a screenshot
            // task sized to the screen width, with video and OSD flags from preferences (both
            // default true). With no channel name the header is cleared and hidden. Either way the
            // progress bar is hidden.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    setupAdapter();

                    Program recording = (Program) event.getNewValue();

                    if ((recording.getChannelName() != null) && (recording.getChannelName().length() != 0)) {

                        ProfilePreferences prefs = ProfilePreferences.getInstance();
                        String prefKey = prefs.resolveKey("check_showpreview_nowplaying");

                        if (prefs.getPrefs().getBoolean(prefKey, true)) {
                            TaskManager.getInstance(mainActivity).addTask(
                                    new CountFlagAction("Screenshot", Task.Priority.NORMAL, AppSettings.getInstanceWithContext(mainActivity).getScreenWidth(), false, ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_screen_video_nowplaying"), true),
                                            ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_screen_osd_nowplaying"), true)));
                        }
                    } else {
                        ImageView imageView = (ImageView) (rootView
                                .findViewById(R.id.imageViewScreenshot));
                        imageView.setImageBitmap(null);
                        rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.GONE);
                    }

                    rootView.findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
                }
            });
        } else if ("ACTIVE_SCREENSHOT".equals(event
                .getPropertyName()) && isSameFragmentType()) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {

                    ProfilePreferences prefs = ProfilePreferences.getInstance();
                    String prefKey = prefs.resolveKey("check_showpreview_nowplaying");
                    // Shows the bitmap only when preview is enabled and a bitmap arrived; a null
                    // value leaves the header as it was.
                    if ((prefs.getPrefs().getBoolean(prefKey, true)) && (event.getNewValue() != null)) {

                        ImageView imageView = (ImageView) (rootView
                                .findViewById(R.id.imageViewScreenshot));
                        imageView.setImageBitmap((Bitmap) event.getNewValue());
                        rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.VISIBLE);

                        int flag = ((Bitmap) event.getNewValue()).getHeight();
                    }
                }
            });
        } else if ("VIEWSETTINGS_CHANGED".equals(event
                .getPropertyName()) && isSameFragmentType()) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ProfilePreferences prefs = ProfilePreferences.getInstance();
                    String prefKey = prefs.resolveKey("check_showpreview_nowplaying");
                    // When preview has been switched off, the header is cleared and hidden before
                    // the refresh rebuilds the list.
                    if (!(prefs.getPrefs().getBoolean(prefKey, true))) {

                        ImageView imageView = (ImageView) (rootView
                                .findViewById(R.id.imageViewScreenshot));
                        imageView.setImageBitmap(null);
                        rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.GONE);
                    }

                    refreshData();
                }
            });
        } else if ("POWER_TASK_FINISHED".equals(event
                .getPropertyName()) && isSameFragmentType()) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    refreshData();
                }
            });
        }

    }


    /**
     * Each call replaces the adapter field with a new adapter. The empty view gets its loading
     * text before the list is attached, so an empty list shows it at once.
     */
    public void setupAdapter() {

        if (emptyView != null) {
            emptyView.setText(getActivityResources().getString(R.string.loading_data));
            listView.setEmptyView(emptyView);
        }

        adapter = new NowPlayingAdapter(mainActivity, mainActivity, this, emptyView);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }


    @Override
    public void refreshActionBar() {
    }


    @Override
    public Program getCurrentEvent() {

        return null;
    }


    @Override
    public List<Program> getEvents() {

        return new ArrayList<Program>();
    }
}
