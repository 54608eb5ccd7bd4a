/*
 * List adapter for the now-playing screen, filled once by a background LoadTask that the
 * constructor starts. The task resolves the reachable host, looks it up as a service or else as a
 * movie title, and reads active timers plus up to three future timers. onPostExecute refills the
 * adapter with the current event, then active timers, then upcoming timers, and copies the standby
 * flag. getView builds a fresh row per call and picks its layout from whether the item is a full
 * entry and whether it is a movie, timer or service event.
 */
package app.nowplaying;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.Program;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.timer.edit.TimerModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.time.FastDateFormat;

public class NowPlayingAdapter extends ArrayAdapter<Program> {

  /**
   * Holds the running load; onPostExecute sets it back to null when the results arrive.
   */
  public LoadTask loadTask = null;
  public final DreamFragment serviceController;
  public final Activity activity;
  public final TextView emptyText;
  /**
   * Written by getView with the item being drawn, so between calls it holds whichever row was
   * drawn last.
   */
  public Program currentEvent;

  /**
   * Copied from the task in onPostExecute; getView reads it only for rows without a full entry
   * that are not timers.
   */
  public boolean standby = false;

  public NowPlayingAdapter(Context context, Activity activity, DreamFragment serviceController, TextView emptyText) {
    super(context, 0);

    this.emptyText = emptyText;
    this.serviceController = serviceController;
    this.activity = activity;

    // Do async execution
    loadTask = new LoadTask(this, getContext(), null);
    // AsyncTask.execute must be called on the main thread, so the adapter has to be constructed
    // there; rows appear only after onPostExecute.
    loadTask.execute();
  }

  public static class LoadTask extends AsyncTask<Void, Void, Void> {

    /**
     * Holds the result of getReachableHost, which is then used both as a service name and as a
     * movie title.
     */
    public String serviceRef;
    public EpgItem serviceInfo;
    public Program currentEvent;
    public List<Program> timers;
    public List<Program> upcomingEvents;

    /**
     * Set to true when the host is empty, otherwise taken from isPowerOn; an exception before that
     * leaves it false.
     */
    public boolean standby = false;

    public final Context context;
    public final NowPlayingAdapter adapter;

    public LoadTask(NowPlayingAdapter adapter, Context context, NowPlayingClickListener listener) {
      super();
      this.context = context;
      this.adapter = adapter;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public Void doInBackground(Void... params) {
      // A single try covers every step, so a failure leaves the later fields null or false;
      // onPostExecute checks timers and upcomingEvents for null.
      try {
        serviceRef = Enigma2Client.getInstance().getReachableHost();

        serviceInfo = AppSettings.getInstanceWithContext(context).findServiceByName(serviceRef);

        String ref = null;
        if (serviceInfo != null)
          ref = serviceInfo.getServiceRef();

        // If no service matches, or the matching service has no reference, the host value is
        // looked up as a movie title instead.
        if (ref == null) {
          currentEvent = AppSettings.getInstanceWithContext(context).database.getMovieByTitle(serviceRef);
        } else {
          currentEvent = AppSettings.getInstanceWithContext(context).database.getNowPlayingServiceEvent(ref, serviceRef, context.getString(R.string.no_details));
        }

        timers = AppSettings.getInstanceWithContext(context).database.getActiveTimers();

        upcomingEvents = new ArrayList<>();
        // Check for upcoming timers
        List<TimerModel> upcomingTimers = AppSettings.getInstanceWithContext(context).database.getTimers();

        // Only timers starting after now are kept, in the order getTimers returns them, and the
        // loop stops at three; for example, five future timers yield the first three.
        for (TimerModel timer : upcomingTimers) {
          // We want timers in the future
          if (timer.start.getTime() <= new Date().getTime())
            continue;
          upcomingEvents.add(timer.toRecording());

          // We only need the first three
          if (upcomingEvents.size() >= 3)
            break;
        }

        List<String> moviesToFetch = new ArrayList<>();

        if (currentEvent != null && currentEvent.getServiceRef() != null && currentEvent.getServiceRef().length() > 0) {
          moviesToFetch.add(currentEvent.getServiceRef());
        }

        for (Program p : timers) {
          if (p.getServiceRef() != null && p.getServiceRef().length() > 0) {
            moviesToFetch.add(p.getServiceRef());
          }
        }

        for (Program p : upcomingEvents) {
          if (p.getServiceRef() != null && p.getServiceRef().length() > 0) {
            moviesToFetch.add(p.getServiceRef());
          }
        }

        // No host available
        if (serviceRef == null || serviceRef.length() == 0) {
          standby = true;
          return null;
        }

        standby = Enigma2Client.getInstance().isPowerOn();

      } catch (Exception e) {
        // Errors are ignored; onPostExecute shows whatever was loaded so far
      }
      return null;
    }

    @Override
    public void onPostExecute(Void value) {

      NowPlayingAdapter adapter = this.adapter;

      Program currentEvent = this.currentEvent;
      List<Program> timers = this.timers;
      List<Program> upcomingEvents = this.upcomingEvents;
      boolean standby = this.standby;

      // Cleared first so the adapter no longer refers to a finished task.
      adapter.loadTask = null;

      // The empty text is set only when there is no current event and the timer list is empty
      // rather than null; upcoming events are not considered.
      if (adapter.emptyText != null && currentEvent == null && timers != null && timers.size() == 0)
        adapter.emptyText.setText(adapter.getContext().getString(R.string.no_now));

      // Row order is fixed here: current event, then active timers, then upcoming timers, and
      // positions in getView follow that order.
      adapter.clear();
      adapter.standby = standby;

      if (currentEvent != null)
        adapter.add(currentEvent);

      if (timers != null) {
        for (Program event : timers) {
          adapter.add(event);
        }
      }

      if (upcomingEvents != null) {
        for (Program event : upcomingEvents) {
          adapter.add(event);
        }
      }

      adapter.notifyDataSetChanged();
    }

  }

  /**
   * Shows the picon when the profile setting resolved from check_usepicons is true (the default is
   * true) and a picon exists for ref; the bitmap is read from the database on the calling thread.
   * Otherwise the text button shows the service name.
   */
  public void bindLogo(String ref, String serviceName, ImageButton buttonLogo, Button textLogo)
  {
    ProfilePreferences prefs = ProfilePreferences.getInstance();
    String piconKey = prefs.resolveKey("check_usepicons");
    boolean showPicon = prefs.getPrefs().getBoolean(piconKey, true);
    if (showPicon && AppSettings.getInstanceWithContext(getContext()).hasPicon(ref)) {
      buttonLogo.setImageBitmap(AppSettings.getInstanceWithContext(getContext()).database.getPicon(ref, false));
      textLogo.setVisibility(View.GONE);
      buttonLogo.setVisibility(View.VISIBLE);
    } else {
      buttonLogo.setVisibility(View.GONE);
      textLogo.setVisibility(View.VISIBLE);
      textLogo.setText(serviceName);
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    TextView textViewTitleCategory, eventNameLabel, eventTimeLabel, eventAfterlabel;
    ProgressBar progressBarEvent;
    ImageButton imageButtonLogo;
    ImageButton imageButtonTimer;
    Button buttonLogo;
    boolean isMovieEvent = false;

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call and convertView is not reused, so each row starts from
    // the layout's defaults.
    View v = inflater.inflate(R.layout.listitem_now_playing, parent, false);

    textViewTitleCategory = (TextView) v.findViewById(R.id.textViewTitleCategory);
    eventNameLabel = (TextView) v.findViewById(R.id.eventNameLabel);
    eventTimeLabel = (TextView) v.findViewById(R.id.eventTimeLabel);
    eventAfterlabel = (TextView) v.findViewById(R.id.eventAfterlabel);
    progressBarEvent = (ProgressBar) v.findViewById(R.id.progressBarEvent);
    imageButtonLogo = (ImageButton) v.findViewById(R.id.imageButtonLogo);
    imageButtonTimer = (ImageButton) v.findViewById(R.id.imageButtonTimer);
    buttonLogo = (Button) v.findViewById(R.id.buttonLogo);

    currentEvent = getItem(position);
    // A non-null extraInfo marks a movie row, which takes the movie branch ahead of the timer
    // check.
    isMovieEvent = currentEvent.extraInfo != null;
    boolean isTimerEvent = currentEvent.hasReminder;

    imageButtonTimer.setVisibility(View.GONE);

    boolean validEntry = false;
    // A full entry needs a non-empty channel name other than the literal five-asterisk name, plus
    // both start and end times; everything else takes the placeholder branches below.
    if (currentEvent != null && currentEvent.getChannelName() != null && currentEvent.getChannelName().length() > 0 && !currentEvent.getChannelName().equals("*****")) {
      validEntry = currentEvent.startTime != null && currentEvent.endTime != null;
    }

    // The placeholder branches add a 10 dp left indent, while full entries keep no padding.
    eventNameLabel.setPadding(0, 0, 0, 0);

    if (validEntry) {
      eventTimeLabel.setVisibility(View.VISIBLE);
      eventAfterlabel.setVisibility(View.VISIBLE);
      progressBarEvent.setVisibility(View.VISIBLE);

      eventNameLabel.setText(currentEvent.getChannelName());
      bindLogo(currentEvent.getServiceRef(), currentEvent.getServiceName(), imageButtonLogo, buttonLogo);

      if (isMovieEvent) {
        textViewTitleCategory.setText(R.string.current_movie);
        Date startTime = currentEvent.startTime;
        String normal = AppSettings.getInstanceWithContext(getContext()).formatDate(startTime, false) + " " + DatabaseHelper.getTimeFormat().format(startTime);
        progressBarEvent.setVisibility(View.GONE);
        // timestamp is treated as a byte count here: 3221225472 / 1024 / 1024 / 1024 = 3.0,
        // printed with one decimal as 3.0 GB, and 5400 duration seconds print as 90 minutes.
        Double sizeDouble = Double.valueOf(currentEvent.timestamp.longValue()) / 1024 / 1024 / 1024;
        DecimalFormat df = new DecimalFormat("#0.0");

        eventTimeLabel.setText(
            new StringBuilder().append(normal).append(" (").append(currentEvent.durationSeconds / 60).append(" ")
                .append(getContext().getString(R.string.minutes_short)).append(" / ").append(df.format(sizeDouble)).append(" GB)").toString());

        eventAfterlabel.setText(AppSettings.combineAndTruncate(currentEvent.description1, currentEvent.description2, 200, false));
      } else if (isTimerEvent) {

        if (currentEvent.startTime.getTime() > new Date().getTime()) {
          // Timers that have not started yet
          textViewTitleCategory.setText(R.string.next_timer);
          // Future-timer rows hide their header, except the row at position 2.
          if (position == 2)
            textViewTitleCategory.setVisibility(View.VISIBLE);
          else
            textViewTitleCategory.setVisibility(View.GONE);

          eventTimeLabel.setText(AppSettings.getInstanceWithContext(getContext()).formatDate(currentEvent.startTime, false) + " " + DatabaseHelper.getTimeFormat().format(
              currentEvent.startTime) + " - " + DatabaseHelper.getTimeFormat().format(currentEvent.endTime) + " " + getContext().getString(R.string.oclock));
          progressBarEvent.setVisibility(View.GONE);
          String description = AppSettings.combineAndTruncate(currentEvent.description1, currentEvent.description2, 200, false);
          if (description.length() == 0 && getContext() != null) {
            description = getContext().getResources().getString(R.string.no_desc);
          }
          eventAfterlabel.setText(description);
          imageButtonTimer.setVisibility(View.GONE);
        } else {
          // Timers that have already started
          textViewTitleCategory.setText(R.string.current_timer);
          eventTimeLabel.setText(DatabaseHelper.getTimeFormat().format(currentEvent.startTime) + " - " + DatabaseHelper.getTimeFormat().format(
              currentEvent.endTime) + " " + getContext().getString(R.string.oclock) + " (" + currentEvent.durationSeconds / 60 + " " + getContext()
                  .getString(R.string.minutes_short) + ")");

          // Progress is elapsed minutes against the duration in minutes: a 5400-second timer that
          // started 30 minutes ago gives 30 of 90, and ProgressBar clamps values past the maximum.
          progressBarEvent.setMax(currentEvent.durationSeconds / 60);
          progressBarEvent.setProgress((int) ((new Date().getTime() - currentEvent.startTime.getTime()) / 1000 / 60));
          String description = AppSettings.combineAndTruncate(currentEvent.description1, currentEvent.description2, 200, false);
          if (description.length() == 0 && getContext() != null) {
            description = getContext().getResources().getString(R.string.no_desc);
          }
          eventAfterlabel.setText(description);
          imageButtonTimer.setVisibility(View.VISIBLE);
        }

      } else {
        textViewTitleCategory.setText(R.string.current_service);

        FastDateFormat tf = DatabaseHelper.getTimeFormat();

        // With no time format the label keeps its layout text, while the description and progress
        // are still filled.
        if (tf != null) {
          eventTimeLabel.setText(tf.format(currentEvent.startTime) + " - " + tf.format(currentEvent.endTime) + " " + getContext().getString(R.string.oclock) + " (" + currentEvent.durationSeconds / 60 + " " + getContext().getString(R.string.minutes_short) +
              ")");
        }
        String description = AppSettings.combineAndTruncate(currentEvent.description1, currentEvent.description2, 200, false);
        if (description.length() == 0 && getContext() != null) {
          description = getContext().getResources().getString(R.string.no_desc);
        }
        eventAfterlabel.setText(description);
        progressBarEvent.setMax(currentEvent.durationSeconds / 60);
        // Same elapsed-minute progress as a running timer; integer division drops the remainder,
        // so 89.9 elapsed minutes show as 89.
        progressBarEvent.setProgress((int) ((new Date().getTime() - currentEvent.startTime.getTime()) / 1000 / 60));
      }
    } else {

      // Placeholder rows flagged as timers say no timer is active and hide the time, description,
      // logos and progress.
      if (isTimerEvent) {
        textViewTitleCategory.setText(R.string.current_timer);
        eventNameLabel.setText(R.string.no_timers_active);
        eventNameLabel.setPadding(AppSettings.dpToPx(10), 0, 0, 0);
        eventTimeLabel.setVisibility(View.GONE);
        eventAfterlabel.setVisibility(View.GONE);
        imageButtonLogo.setVisibility(View.GONE);
        buttonLogo.setVisibility(View.GONE);
        progressBarEvent.setVisibility(View.GONE);
      } else {
        textViewTitleCategory.setText(R.string.current_service);

        if (standby) {
          eventNameLabel.setPadding(AppSettings.dpToPx(10), 0, 0, 0);

          // The message depends on the activeMarkerEnabled profile flag: no connection when it is
          // set, receiver in standby otherwise.
          if (ProfilePreferences.getInstance().activeMarkerEnabled)
            eventNameLabel.setText(R.string.no_connection);
          else
            eventNameLabel.setText(R.string.receiver_instandby);

          eventTimeLabel.setVisibility(View.GONE);
          eventAfterlabel.setVisibility(View.GONE);
          imageButtonLogo.setVisibility(View.GONE);
          buttonLogo.setVisibility(View.GONE);
          progressBarEvent.setVisibility(View.GONE);
        } else {

          // An empty or null service reference is shown as a movie, with only its channel name as
          // the title.
          boolean isMovieInfo = currentEvent.getServiceRef() == null || currentEvent.getServiceRef().length() == 0;

          eventNameLabel.setPadding(AppSettings.dpToPx(10), 0, 0, 0);

          if (isMovieInfo) {
            textViewTitleCategory.setText(R.string.current_movie);
            eventNameLabel.setText(currentEvent.getChannelName());
            eventTimeLabel.setVisibility(View.GONE);
            eventAfterlabel.setVisibility(View.GONE);
            imageButtonLogo.setVisibility(View.GONE);
            buttonLogo.setVisibility(View.GONE);
            progressBarEvent.setVisibility(View.GONE);
          } else if (currentEvent.getServiceRef() != null && currentEvent.getServiceRef().length() != 0) {
            // With a service reference but no full entry, the row says EPG data is missing and
            // still shows the service logo.
            eventNameLabel.setText(R.string.no_epg_data2);
            eventTimeLabel.setText(R.string.waiting_on_update);
            eventTimeLabel.setVisibility(View.VISIBLE);
            eventAfterlabel.setVisibility(View.GONE);
            progressBarEvent.setVisibility(View.GONE);

            bindLogo(currentEvent.getServiceRef(), currentEvent.getServiceName(), imageButtonLogo, buttonLogo);

          } else {
            eventNameLabel.setText(R.string.no_service_active);
            eventTimeLabel.setVisibility(View.GONE);
            eventAfterlabel.setVisibility(View.GONE);
            imageButtonLogo.setVisibility(View.GONE);
            buttonLogo.setVisibility(View.GONE);
            progressBarEvent.setVisibility(View.GONE);
          }
        }
      }
    }

    // Full entries get a click listener bound to this row's event; placeholder rows get the
    // generic item listeners.
    if (validEntry) {
      v.setOnClickListener(new NowPlayingClickListener(this, currentEvent));
      v.setOnLongClickListener(new ItemLongClickListener(this));
    } else {
      v.setOnClickListener(new ItemClickListener(this));
      v.setOnLongClickListener(new ItemLongClickListenerAlt(this));
    }

    return v;
  }
}
