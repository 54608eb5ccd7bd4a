/*
 * Cursor adapter that lists, for each service of one bouquet, its current event and the title of
 * the next. The constructor can start an EpgUpdateTask. In the background, that task queries the
 * local database through queryCursor. If the result is empty, it fetches now/next events from
 * Enigma2Client, saves them and queries again. onPostExecute then hands the cursor to the adapter
 * and restores the stored row position. createItemInfo caches view lookups and column indexes in
 * an EventHolder, which bindView and readEvent read back. bindView treats dummy, spacer and normal
 * rows differently.
 */
package app.livetv;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.tvh.player.R;

import app.data.EpgItem;
import app.data.Marker;
import app.data.Program;
import app.epg.search.EventHolder;
import app.data.ServiceList;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.enigma2.Enigma2Client;
import app.epg.list.EpgCursorAdapter;
import app.task.TaskManager;
import app.util.MessageUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class EpgNowNextAdapter extends EpgCursorAdapter {

    /**
     * doInBackground leaves its result in the cursor field, and onPostExecute, which runs on the
     * UI thread afterwards, passes it to the parent adapter.
     */
    public static class EpgUpdateTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written by doInBackground and read by onPostExecute; it stays null when sl is null.
         */
        public Cursor cursor;
        public final Context context;
        public final EpgNowNextAdapter parent;
        public final ServiceList sl;

        public EpgUpdateTask(EpgNowNextAdapter parent, Context context, int resource, ServiceList sl) {
            AppSettings.log("UpdateAsyncTask Create", false, false, false);
            this.context = context;
            this.parent = parent;
            this.sl = sl;
        }

        @Override
        public void onPostExecute(Void unused) {
            EpgNowNextAdapter adapter = parent;
            Cursor result = cursor;
            try {
                AppSettings.log("Finished ChannelListView Refresh " + adapter.listView.getId(), false, false, false);
                adapter.listView.setVisibility(View.VISIBLE);
                // Drops the adapter's reference to this task once the load has been delivered.
                adapter.loadTask = null;
                // A null result keeps the adapter's current cursor; changeCursor closes the cursor
                // it replaces.
                if (result != null) {
                    adapter.changeCursor(result);
                }
                DreamFragment fragment = adapter.listener;
                if (fragment != null) {
                    // Restore the previously selected row of this list
                    int position = fragment.getListPosition(adapter.listView.getId(), adapter.query);
                    // Only a non-negative stored position is applied; the row is placed at the top
                    // edge (offset 0), and the swipe handling is refreshed for the list.
                    if (position >= 0) {
                        ((ListView) adapter.listView).setSelectionFromTop(position, 0);
                        adapter.listener.updateSwipeForView((ListView) adapter.listView);
                    }
                }
                TextView view = adapter.titleView;
                if (view != null) {
                    view.setText("");
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... unused) {
            // Load data from EPG
            if (sl != null) {
                MessageUtils.appendAndReport(MessageUtils.startBuilder("Start Cursor BQ "), sl.groupName, false, false, false);
                cursor = parent.queryCursor();
                AppSettings.log("End Cursor", false, false, false);

                // Only an empty database result leads to a network fetch. For example, a bouquet
                // whose events were saved earlier is shown from the database without calling
                // Enigma2Client.
                if (cursor.getCount() == 0) {

                    List<Program> events = Enigma2Client.getInstance().getNowNextEvents(sl);
                    // A null event list leaves the empty cursor as the result.
                    if (events != null) {
                        AppSettings.log(MessageUtils.startBuilder("EPGNowNext size ").append(events.size()).append(" for ").append(sl.groupName).toString(), false, false, false);

                        // resolve alternative service refs via the bouquet
                        for (Program p : events) {
                            String sr = p.getServiceRef();
                            // Only refs containing "alternatives" are looked up; when no bouquet
                            // entry matches, the original ref is kept.
                            if (sr != null && sr.contains("alternatives")) {

                                String origRef = sr;
                                EpgItem ei = AppSettings.getInstanceWithContext(context).findServiceInBouquet(null, origRef);

                                if (ei != null) {
                                    p.setServiceRef(ei.getServiceRef());
                                }
                            }
                        }

                        String no_desc = context.getString(R.string.no_details);

                        MessageUtils.appendAndReport(MessageUtils.startBuilder("EPGNowNext save for "), sl.groupName, false, false, false);

                        // Save data to database
                        AppSettings.getInstanceWithContext(context).database.saveNowEvents(events, sl, no_desc, (AppSettings.dreamPlayerAlt || AppSettings.autoUpdateEnabled));
                        // Querying again after the save makes the newly stored rows the result
                        // handed to onPostExecute.
                        cursor = parent.queryCursor();

                    }
                }
            }

            return null;
        }
    }
    /**
     * queryCursor reads groupName without a null check; the task only calls it when sl is
     * non-null.
     */
    public final ServiceList sl;
    public final TextView titleView;
    public final PlayerVideoActivity videoActivity;

    /**
     * The superclass receives a null cursor, so the list stays empty until the task delivers one.
     * Without startUpdate, nothing is loaded here.
     */
    public EpgNowNextAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, Activity activity, PlayerVideoActivity videoActivity, ListView epgListView, ServiceList sl, TextView titleView, boolean startUpdate, String query) {
        super(context, layout, null, from, to, flags, activity, null, epgListView, null, 0);
        context.getString(R.string.no_details);
        this.videoActivity = videoActivity;
        this.query = query;
        this.sl = sl;
        this.titleView = null;

        AppSettings.log(MessageUtils.startBuilder("Start ChannelListView Refresh ").append(listView.getId()).toString(), false, false, false);

        if (startUpdate) {
            // The task is kept in loadTask, which onPostExecute sets back to null.
            loadTask = new EpgUpdateTask(this, this.context, epgListView.getId(), sl);

            AppSettings.log(MessageUtils.startBuilder("Start ChannelListView Execute ").append(listView.getId()).toString(), false, false, false);

             // Each adapter gets its own executor: one core thread, at most two threads, and a
             // fair queue of two. Its threads end after one idle minute.
             ((EpgUpdateTask) loadTask).executeOnExecutor(TaskManager.newRunnerPool(2, 2));
        }
    }

    @Override
    public Cursor queryCursor() {
        DatabaseHelper db = AppSettings.getInstanceWithContext(activity).database;
        return db.getEventsCursorForBouquet(sl.groupName, true, true);
    }

    @Override
    public Program readEvent(Cursor cursor, Marker mh) {

        final Program event = new Program();
        EventHolder holder = (EventHolder) mh;

        event.channelId = cursor.getString(holder.currentTimeIndex);
        event.setChannelName(cursor.getString(holder.titleIndex));
        event.setDescription1(cursor.getString(holder.descriptionIndex));
        event.setDescription2(cursor.getString(holder.descriptionExtendedIndex));
        event.title = cursor.getString(holder.eventIdIndex);
        event.bouquetName = cursor.getString(holder.bouquetIndex);

        Program nextEvent = new Program();
        nextEvent.setChannelName(cursor.getString(holder.nextTitleIndex));

        event.nextProgram = nextEvent;

        event.setServiceName(cursor.getString(holder.serviceNameIndex));
        event.setServiceRef(cursor.getString(holder.serviceRefIndex));

        // An unparsable start leaves the start time unset; the rest of the event is still filled.
        try {
            event.setStartTime(parseDate(cursor.getString(holder.startIndex)));
        } catch (ParseException e) {
            // Nothing
        }

        event.setDurationMinutes(cursor.getString(holder.durationIndex));

        return event;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        EventHolder holder = (EventHolder) getViewHolder(view, cursor);

        String title = cursor.getString(holder.titleIndex);
        if (title == null) {
            title = "";
        }
        // Rows titled "*****" count as dummies and later show the dummy no-EPG text.
        boolean isDummy = "*****".equals(title);

        String servRef = cursor.getString(holder.serviceRefIndex);
        // Refs starting with 1:64: mark spacer rows, which show only the service name and a marker
        // icon.
        boolean isSpacer = servRef != null && servRef.startsWith("1:64:");

        // Example: the title "News" with a normal ref is valid; an empty title, "*****" or a 1:64:
        // ref is not.
        boolean validEvent = !isDummy && title.length() > 0 && !isSpacer;

        Program event = null;
        if (validEvent) {
            event = readEvent(cursor, holder);

            final Program clickProgram = event;

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    videoActivity.onEventSelected(clickProgram);
                }
            });
        } else {
            // List rows are recycled, so the listener is cleared to stop a spacer row from keeping
            // an earlier row's click handler.
            view.setOnClickListener(null);
            if (isSpacer) {
                holder.eventNameLabel.setText(cursor.getString(holder.serviceNameIndex) != null ? cursor.getString(holder.serviceNameIndex) : "");

                holder.eventTimeLabel.setVisibility(View.GONE);
                holder.eventAfterLabel.setVisibility(View.GONE);
                holder.logoButton.setVisibility(View.GONE);

                if (holder.logoImageButton != null) {
                    holder.logoImageButton.setVisibility(View.VISIBLE);
                    // The marker icon is decoded from the theme attribute on every bind of a
                    // spacer row.
                    Bitmap bm = BitmapFactory.decodeResource(this.context.getResources(), AppSettings.getInstanceWithContext(this.context).getThemeResourceId(R.attr.icon_marker));
                    holder.logoImageButton.setImageBitmap(bm);
                }

            } else {
                // Rows with an empty or dummy title that are not spacers still become clickable.
                // Their handler fills a missing bouquetName from sl before passing the event on.
                event = readEvent(cursor, holder);

                final Program clickProgram = event;

                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (clickProgram.bouquetName == null && sl != null) {
                            clickProgram.bouquetName = sl.groupName;
                        }

                        videoActivity.onEventSelected(clickProgram);
                    }
                });
            }
        }

        if (!isSpacer) {
            // Visibility is restored because a recycled view may have been hidden while it showed
            // a spacer.
            holder.eventTimeLabel.setVisibility(View.VISIBLE);
            holder.eventAfterLabel.setVisibility(View.VISIBLE);

            // A valid title equal to "none" (in any case) falls through to the generic no-EPG
            // text, because isDummy is false for it.
            if (validEvent && !"none".equalsIgnoreCase(cursor.getString(holder.titleIndex) != null ? cursor.getString(holder.titleIndex) : "")) {
                holder.eventNameLabel.setText(cursor.getString(holder.titleIndex) != null ? cursor.getString(holder.titleIndex) : "");
            } else if (isDummy) {
                holder.eventNameLabel.setText(R.string.no_epg_data_dummy);
            } else {
                holder.eventNameLabel.setText(R.string.no_epg_data);
            }

            String len = cursor.getString(holder.durationIndex);

            // The label reads start, " - ", end, the o'clock text, then the duration and the short
            // minutes text in parentheses, using DatabaseHelper's time format. If either date
            // fails to parse, the unknown text is shown instead.
            try {
                Date start = this.parseDate(cursor.getString(holder.startIndex));
                Date end = this.parseDate(cursor.getString(holder.endIndex));
                holder.eventTimeLabel.setText(new StringBuilder(DatabaseHelper.getTimeFormat().format(start)).append(" - ").append(DatabaseHelper.getTimeFormat().format(end)).append(" ").append(context.getString(R.string.oclock)).append(" (").append(len).append(" ").append(context.getString(R.string.minutes_short)).append(")").toString());
            } catch (ParseException e) {
                holder.eventTimeLabel.setText(R.string.unknown);
            }

            // event is never null inside this block, because only spacer rows leave it unset.
            bindPiconWithEvent(cursor.getString(holder.serviceRefIndex),
                    cursor.getString(holder.serviceNameIndex),
                    holder.logoImageButton,
                    holder.logoButton,
                    cursor.getPosition(), true, event, false, null, false, false, 0, false);

            if (!validEvent) {
                holder.eventAfterLabel.setText("");
            } else {
                // Joins the description and the extended description with a limit of 200. An empty
                // result shows the no-description text.
                String descTmp = AppSettings.combineAndTruncate(cursor.getString(holder.descriptionIndex),
                        cursor.getString(holder.descriptionExtendedIndex),
                        200, false);
                if (descTmp.length() == 0) {
                    descTmp = context.getString(R.string.no_desc);
                }

                holder.eventAfterLabel.setText(descTmp);
            }
        }

        if (event != null) {
            // Spacer rows skip the background update because their event stays null.
            updateItemBackground(view, event);
        }
    }

    @Override
    public Marker createItemInfo(Cursor cursor, View view) {

        EventHolder mh = new EventHolder();
        mh.eventNameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
        mh.eventTimeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
        mh.eventAfterLabel = (TextView) view.findViewById(R.id.eventAfterlabel);

        mh.logoButton = (Button) view.findViewById(R.id.buttonLogo);
        mh.logoImageButton = (ImageButton) view.findViewById(R.id.imageButtonLogo);
        LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.layoutLeft);

        mh.titleIndex = cursor.getColumnIndexOrThrow("title");
        mh.startIndex = cursor.getColumnIndexOrThrow("start");
        mh.endIndex = cursor.getColumnIndexOrThrow("end");
        mh.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
        mh.durationIndex = cursor.getColumnIndexOrThrow("duration");
        mh.serviceNameIndex = cursor.getColumnIndexOrThrow("servicename");
        mh.descriptionIndex = cursor.getColumnIndexOrThrow("description");
        mh.descriptionExtendedIndex = cursor.getColumnIndexOrThrow("description_extended");
        mh.currentTimeIndex = cursor.getColumnIndexOrThrow("currenttime");
        mh.eventIdIndex = cursor.getColumnIndexOrThrow("eventid");
        mh.nextTitleIndex = cursor.getColumnIndexOrThrow("nextevent_title");
        mh.bouquetIndex = cursor.getColumnIndexOrThrow("bouquet");
        cursor.getColumnIndexOrThrow("movie");
        cursor.getColumnIndexOrThrow("timer");

        return mh;
    }

    /**
     * The remaining overrides give fixed answers: a compact layout, no edit mode, no multi-select,
     * refused selection toggling and ignored scrolling.
     */
    @Override
    public boolean isCompact() {
        return true;
    }

    public boolean isEditMode() {
        return false;
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public boolean toggleSelection(View view, Program program) {
        return false;
    }

    @Override
    public void scrollTo(int index) {
        // Nothing
    }
}
