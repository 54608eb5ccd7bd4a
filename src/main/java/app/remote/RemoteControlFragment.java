/*
 * Fragment that shows a remote-control panel above a now-playing row with event text, channel logo
 * and a screenshot preview. onResume calls refreshData, which hides the row, shows a spinner and
 * queues an active-service-info task when the remote preview preference is on. The fragment
 * registers itself as an AppSettings property listener in onCreateView and removes itself in
 * onDestroyView. propertyChange moves every handled event onto the UI thread, then calls
 * bindNowPlaying, showScreenshot or refreshData. The static helpers take the views as parameters
 * and can be called without an instance; bindNowPlaying also queues a screenshot task.
 */
package app.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.task.ActiveServiceInfoTask;
import app.task.CountFlagAction;
import app.task.Task.Priority;
import app.task.TaskManager;
import app.billing.ProfilePreferences;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.data.Program;
import app.data.ServiceList;
import app.database.DatabaseHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Every handler reads rootView, so they all depend on onCreateView having run first.
 */
public class RemoteControlFragment extends DreamFragment implements PropertyChangeListener {

	/**
	 * Built from rootView in onCreateView and built again when VIEWSETTINGS_CHANGED arrives.
	 */
	public RemoteControlAdapter panel;
	public View rootView;
	public static final int DEFAULT_VALUE = 0;

	/**
	 * With preview off, or with a null bitmap and force false, it only changes views when
	 * hideIfEmpty is set: it clears and hides the image and hides the row. Otherwise it shows
	 * both, and a null bitmap with force true keeps the previous image. For example, (null, true,
	 * root, true) with the preference on makes the row visible with its old image.
	 */
	public static void showScreenshot(Bitmap bmp, boolean force, View rootView, boolean hideIfEmpty) {
		// resolveKey maps the key for the active profile, and an unset key counts as true, so
		// previews are on by default.
		boolean ommitScreenshot = !ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_showpreview_remote"),
				true);
		if (ommitScreenshot || (!force && bmp == null)) {
			if (hideIfEmpty) {
				((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(null);
				((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setVisibility(View.GONE);
				((TableRow) rootView.findViewById(R.id.tableRowNowPlaying)).setVisibility(View.GONE);
			}
		} else {
			((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.VISIBLE);

			if (bmp != null) {
				((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(bmp);
			}
		}
	}

	/**
	 * Fills the now-playing row from event. isZap picks the zap or remote preference keys for the
	 * screenshot task, and ownChannelMode is passed through to that task.
	 */
	public static void bindNowPlaying(final Program event, final View rootView, final Activity activity, final DreamFragment fragment, boolean ownChannelMode, boolean isZap) {
		final Priority PRIORITY = Priority.NORMAL;
		TextView eventNameLabel = (TextView) rootView.findViewById(R.id.eventNameLabel);
		TextView eventTimeLabel = (TextView) rootView.findViewById(R.id.eventTimeLabel);
		TextView eventAfterlabel = (TextView) rootView.findViewById(R.id.eventAfterlabel);
		TextView eventAfterlabel2 = (TextView) rootView.findViewById(R.id.eventAfterlabel2);
		eventAfterlabel2.setVisibility(View.GONE);
		ProgressBar progressBarEvent = (ProgressBar) rootView.findViewById(R.id.progressBarEvent);
		ImageButton imageButtonLogo = (ImageButton) rootView.findViewById(R.id.imageButtonLogo);
		ImageButton imageButtonTimer = (ImageButton) rootView.findViewById(R.id.imageButtonTimer);
		Button buttonLogo = (Button) rootView.findViewById(R.id.buttonLogo);

		// Only a set extra switches the time label to recording details instead of a schedule with
		// progress.
		boolean nowPlaying = event != null && event.extra != null;

		imageButtonTimer.setVisibility(View.GONE);

		// A real event needs a non-empty channel name plus both start and end times; anything less
		// takes the fallback branch.
		boolean isRealEvent = event != null && event.getChannelName() != null && event.getChannelName().length() > 0 && event.startTime != null
				&& event.endTime != null;

		// A null bitmap with force and hideIfEmpty both false leaves the current preview as it is.
		if (!isRealEvent) {
			showScreenshot(null, false, rootView, false);
			// The channel name is known but the times are missing: with no service reference only
			// the name is shown; with one, a no-EPG message and the logo are shown.
			if (event != null && event.getChannelName() != null && event.getChannelName().length() != 0) {
				if (event.getServiceRef() == null || event.getServiceRef().length() == 0) {
					eventNameLabel.setText(event.getChannelName());
					eventTimeLabel.setVisibility(View.GONE);
					eventAfterlabel.setVisibility(View.GONE);
					imageButtonLogo.setVisibility(View.GONE);
					buttonLogo.setVisibility(View.GONE);
					progressBarEvent.setVisibility(View.GONE);
				} else if (event.getServiceRef() != null && event.getServiceRef().length() != 0) {
					eventNameLabel.setText(R.string.no_epg_data);
					eventTimeLabel.setText(R.string.waiting_on_update);
					eventTimeLabel.setVisibility(View.VISIBLE);
					eventAfterlabel.setVisibility(View.GONE);
					progressBarEvent.setVisibility(View.GONE);
					bindChannelLogo(event.getServiceRef(), event.getServiceName(), imageButtonLogo, buttonLogo, activity);
				} else {
					eventNameLabel.setText(R.string.no_service_active);
					eventTimeLabel.setVisibility(View.GONE);
					eventAfterlabel.setVisibility(View.GONE);
					imageButtonLogo.setVisibility(View.GONE);
					buttonLogo.setVisibility(View.GONE);
					progressBarEvent.setVisibility(View.GONE);
				}

				// The screenshot is still queued here, with screen width and the video and OSD
				// flags, all read from the zap or remote keys and each defaulting to true.
				if (isZap) {
					if (ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_showpreview_zap"), true))
						TaskManager.getInstance(activity).addTask(new CountFlagAction("Screenshot", PRIORITY, AppSettings.getInstanceWithContext(activity).getScreenWidth(),
								ownChannelMode,
								ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_screen_video_zap"),
										true) , ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_screen_osd_zap"), true)));
				} else {
					if (ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_showpreview_remote"), true))
						TaskManager.getInstance(activity).addTask(new CountFlagAction("Screenshot", PRIORITY, AppSettings.getInstanceWithContext(activity).getScreenWidth(),
								ownChannelMode,
								ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_screen_video_remote"),
										true) , ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_screen_osd_remote"), true)));
				}
			} else {
				// There is no usable event at all, and activeMarkerEnabled picks between the
				// no-connection text and the standby text; every other view is hidden in both
				// cases.
				if (ProfilePreferences.getInstance().activeMarkerEnabled) {
					eventNameLabel.setText(R.string.no_connection);
					eventTimeLabel.setVisibility(View.GONE);
					eventAfterlabel.setVisibility(View.GONE);
					imageButtonLogo.setVisibility(View.GONE);
					buttonLogo.setVisibility(View.GONE);
					progressBarEvent.setVisibility(View.GONE);
				} else {
					eventNameLabel.setText(R.string.receiver_instandby);
					eventTimeLabel.setVisibility(View.GONE);
					eventAfterlabel.setVisibility(View.GONE);
					imageButtonLogo.setVisibility(View.GONE);
					buttonLogo.setVisibility(View.GONE);
					progressBarEvent.setVisibility(View.GONE);
				}
			}
		}
		else {
			eventTimeLabel.setVisibility(View.VISIBLE);
			eventAfterlabel.setVisibility(View.VISIBLE);
			progressBarEvent.setVisibility(View.VISIBLE);
			isRealEvent = true;

			boolean hasNoEPG = true;
			// A channel name of "*****" is treated as a no-EPG placeholder, and hasNoEPG stays
			// true so the schedule text and progress below are skipped.
			if (event.getChannelName() != null && !event.getChannelName().equals("*****")) {
				eventNameLabel.setText(event.getChannelName());
				hasNoEPG = false;
			} else {
				eventNameLabel.setText(activity.getResources().getString(R.string.no_epg_data2));
				eventTimeLabel.setText(R.string.waiting_on_update);

				eventAfterlabel.setVisibility(View.GONE);
				progressBarEvent.setVisibility(View.GONE);
			}

			// The logo is bound whether or not EPG data exists.
			bindChannelLogo(event.getServiceRef(), event.getServiceName(), imageButtonLogo, buttonLogo, activity);

			if (isZap) {
				if (ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_showpreview_zap"), true))
					TaskManager.getInstance(activity).addTask(new CountFlagAction("Screenshot", PRIORITY, AppSettings.getInstanceWithContext(activity).getScreenWidth(),
							ownChannelMode,
							ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_screen_video_zap"), true),
							ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_screen_osd_zap"), true)));
			} else {
				if (ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_showpreview_remote"), true))
					TaskManager.getInstance(activity).addTask(new CountFlagAction("Screenshot", PRIORITY, AppSettings.getInstanceWithContext(activity).getScreenWidth(),
							ownChannelMode,
							ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_screen_video_remote"), true),
							ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_screen_osd_remote"), true)));
			}

			// When extra (a recording's file) is set, the label shows start date and time, length and size instead of a
			// progress bar.
			if (nowPlaying) {
				// Example: a start at 20:00 with durationSeconds 5430 and timestamp 3221225472
				// gives "<date> 20:00 (90 <minutes_short> / 3.0 GB)", since the minutes use
				// integer division.
				Date date = event.startTime;
				String dateString = AppSettings.getInstanceWithContext(activity).formatDate(date, false);
				FastDateFormat timeFormat = DatabaseHelper.getTimeFormat();

				dateString += " " + timeFormat.format(date);

				progressBarEvent.setVisibility(View.GONE);

				// Converts a byte count to GiB; "#0.0" keeps one decimal and a leading digit, so
				// half a GiB prints as 0.5.
				double d = Double.valueOf(event.timestamp) / (1024.0 * 1024.0 * 1024.0);
				DecimalFormat df = new DecimalFormat("#0.0");

				eventTimeLabel.setText(new StringBuilder().append(dateString).append(" (").append(event.durationSeconds / 60).append(" ").append(activity.getString(R.string.minutes_short)).append(" / ").append(df.format(d)).append(" GB)").toString());
				eventAfterlabel.setText(AppSettings.combineAndTruncate(event.description1, event.description2, 200, false));
			} else {
				if (!hasNoEPG) {
					FastDateFormat timeFormat = DatabaseHelper.getTimeFormat();

					// With no time format, the time label keeps whatever text it held before.
					if (timeFormat != null) {
						eventTimeLabel.setText(timeFormat.format(event.startTime) + " - " + timeFormat.format(event.endTime) + " " + activity.getString(R.string.oclock)
								+ " (" + event.durationSeconds / 60 + " " + activity.getString(R.string.minutes_short) + ")");
					}
					eventAfterlabel.setText(AppSettings.combineAndTruncate(event.description1, event.description2, 200, false));
					// Example: a 5400 s event started 30 minutes ago gives max 90 and progress 30;
					// ProgressBar clamps values before the start or past the end into 0..max.
					progressBarEvent.setMax(event.durationSeconds / 60);
					progressBarEvent.setProgress((int) ((new Date().getTime() - event.startTime.getTime()) / 1000 / 60));
				}
			}
		}

		// Both branches replace the row's listeners, so a row that drops from a real event to the
		// idle state cannot open the stale event.
		if (isRealEvent) {
			View tableRow = rootView.findViewById(R.id.tableRowNowPlaying);
			tableRow.setOnClickListener(new NowPlayingClickListener(fragment, activity, event));
			tableRow.setOnLongClickListener(new NowPlayingLongClickListener());
		} else {
			View tableRow = rootView.findViewById(R.id.tableRowNowPlaying);
			tableRow.setOnClickListener(new IdleClickListener());
			tableRow.setOnLongClickListener(new IdleLongClickListener());
		}
	}

	@Override
	public void refreshActionBar() {
		// Do nothing here

	}

	/**
	 * Exactly one of the two views ends up visible: the picon when picons are enabled (default
	 * true) and one exists for serviceRef, otherwise a text button with serviceName.
	 */
	public static void bindChannelLogo(String serviceRef, String serviceName, ImageButton imageButtonLogo, Button buttonLogo, Activity activity) {

		if (ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_usepicons"), true)
				&& AppSettings.getInstanceWithContext(activity).hasPicon(serviceRef)) {
			imageButtonLogo.setImageBitmap(AppSettings.getInstanceWithContext(activity).database.getPicon(serviceRef, false));
			buttonLogo.setVisibility(View.GONE);
			imageButtonLogo.setVisibility(View.VISIBLE);
		} else {
			imageButtonLogo.setVisibility(View.GONE);
			buttonLogo.setVisibility(View.VISIBLE);
			buttonLogo.setText(serviceName);
		}
	}

	/**
	 * Hides the row until ACTIVE_EVENT_INFORMATION rebinds it. REFRESH_FINISHED is fired straight
	 * after queuing, without waiting for the task, and it is fired even when nothing was queued.
	 */
	@Override
	public void refreshData() {

		rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.GONE);

		// With the remote preview off, no task is queued and the row stays hidden.
		if (ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_showpreview_remote"), true)) {
			rootView.findViewById(R.id.progressBarLoading).setVisibility(View.VISIBLE);
			TaskManager.getInstance(mainActivity).addTask(new ActiveServiceInfoTask("Active service info", Priority.NORMAL));
		}

		AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("REFRESH_FINISHED", RemoteControlFragment.class.toString());
	}

	/**
	 * Takes the window token from the menu_search view. Any exception is swallowed so that it does
	 * not propagate into onPause or onDestroy.
	 */
	public final void hideKeyboard() {
		try {
			if (mainActivity != null) {
				View view = mainActivity.findViewById(R.id.menu_search);
				if (view != null) {
					AppSettings.log("Hide keyboard", false, false, false);
					InputMethodManager mgr = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		} catch (Exception e) {
			// Failing to hide the keyboard is ignored
		}
	}

	@Override
	public List<Program> getEvents(){
		 // Each call returns a new empty list, because this fragment keeps no event list.
		 return new ArrayList<Program>();
	}

	@Override
	public ServiceList getBouquet() {
		// Returns the first bouquet, or null when the list is null or empty.
		List<ServiceList> bouquets = AppSettings.getInstanceWithContext(mainActivity).getBouquets();
		if (bouquets != null) {
			if (bouquets.size() > 0)
				return bouquets.get(0);

			if (bouquets.size() > 0)
				return bouquets.get(0);
		}
		return null;
	}

	@Override
	public String getTitle() {
		return mainActivity.getString(R.string.actionbar_remote_control);
	}

	@Override
	public View getContentView() {
		return rootView;
	}

	@Override
	public Program getCurrentEvent() {
		// No current event is tracked here, so callers always get null.
		return null;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This registration is paired with the removal in onDestroyView, so property callbacks
		// only arrive while the view exists.
		AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_control_remote, container, false);

		// Create adapter
		panel = new RemoteControlAdapter(mainActivity, rootView);

		// The row stays hidden until event information arrives.
		rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onDestroy() {
		hideKeyboard();
		super.onDestroy();

	}

	@Override
	public void onDestroyView() {
		// Unregistering here stops callbacks that would otherwise touch the destroyed rootView.
		AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);
		super.onDestroyView();

	}

	@Override
	public void onPause() {
		hideKeyboard();
		super.onPause();

	}

	@Override
	public void onResume() {

		super.onResume();

		// Each return to the foreground reloads the active service information.
		refreshData();
	}

	/**
	 * May be called from any thread, so each handled branch posts its view work to the UI thread.
	 * Each event name is acted on only when isSameFragmentType returns true.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {

		if ("ACTIVE_EVENT_INFORMATION".equals(event.getPropertyName()) && isSameFragmentType()) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The spinner is hidden first, whatever the setting, and the preference is
					// checked again at delivery, so turning the preview off mid-load still stops
					// the spinner.
					rootView.findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
					if (ProfilePreferences.getInstance().getPrefs().getBoolean(ProfilePreferences.getInstance().resolveKey("check_showpreview_remote"), true)) {
						rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.VISIBLE);
						final Program e = (Program) event.getNewValue();
						// Passing false for ownChannelMode and isZap makes the queued screenshot
						// use the remote preference keys.
						bindNowPlaying(e, rootView, mainActivity, RemoteControlFragment.this, false, false);
					}
				}
			});
		} else if ("CONTROL_REMOTE_FINISHED".equals(event.getPropertyName()) && isSameFragmentType()) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Nothing to update
				}
			});
		} else if ("ACTIVE_SCREENSHOT".equals(event.getPropertyName()) && isSameFragmentType()) {

			mainActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A null screenshot is ignored; showScreenshot still applies the preview
					// preference.
					if (event.getNewValue() != null) {

						showScreenshot((Bitmap) event.getNewValue(), false, rootView, false);

						int oldH = ((Bitmap) event.getNewValue()).getHeight();
						int newH = DEFAULT_VALUE;

					}
				}
			});
		} else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName()) && isSameFragmentType()) {
			mainActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

                    // The panel is rebuilt on the same rootView. The forced showScreenshot then
                    // applies the new preview setting, and refreshData hides the row again until
                    // fresh information arrives.
                    panel = new RemoteControlAdapter(mainActivity, rootView);

					showScreenshot(null, true, rootView, true);
					refreshData();

				}
			});
		} else if ("POWER_TASK_FINISHED".equals(event.getPropertyName()) && isSameFragmentType()) {

			// Do refresh
			mainActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// After a power action the receiver state may differ, so the row is reloaded.
					refreshData();
				}
			});
		}
	}
}
