/*
 * Shows the events matched by a saved search request in a ListView that is backed by a database
 * cursor. The constructor gives the superclass no cursor and starts a PreviewCountTask instead.
 * That task calls queryCursor on a worker thread and publishes the row count as
 * SEARCHREQUEST_PREVIEW_COUNT. Back on the UI thread it swaps the cursor in, restores the saved
 * list position and switches between the list and the empty view. scrollTo saves the position and
 * runs the same task again. For each row, createItemInfo resolves column indices into an
 * EventHolder, readEvent turns the row into a Program, and bindView fills the labels, picon and
 * timer button.
 */
package app.epg.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.Marker;
import app.data.Program;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EpgCursorAdapter;

import java.text.ParseException;
import java.util.Date;

/**
 * Adapter for search request event lists.
 */
public class EventSearchAdapter2 extends EpgCursorAdapter {
    /**
     * Label shown in place of the list when the query returns no rows; when it is null, the task
     * never changes the list's visibility.
     */
    public final TextView emptyView;

    /**
     * Search definition handed to queryCursor, kept apart from the inherited listener, which
     * handles list positions and swipe state.
     */
    public final EpgSearchQuery listener2;

    /**
     * Read once from profile preferences when the adapter is built, defaulting to false, and
     * passed to bindPicon for every row.
     */
    public final boolean showChannelName, showChannelNumber;

    public EventSearchAdapter2(Context context, int layout, Cursor c, String[] from,
                               int[] to, int flags, Activity activity, DreamFragment epgListFragment, ListView listView, EpgSearchQuery listener, TextView emptyView, String listName, BaseEpgPagerAdapter pagerPaper, int titleViewId) {
        // The superclass starts with a null cursor, so no rows appear until PreviewCountTask
        // delivers one.
        super(context, layout, null, from, to, flags, activity, epgListFragment,
                listView, null, titleViewId);

        // The list name is also the key under which scrollTo saves the list position and
        // onPostExecute looks it up.
        this.query = listName;
        this.listener2 = listener;
        this.emptyView = emptyView;

        ProfilePreferences pps = ProfilePreferences.initialize(context);
        pps.getIntegerPref("picon_size", 0);

        pps = ProfilePreferences.initialize(context);
        String pref = pps.resolveKey("show_channel_name");
        showChannelName = pps.getPrefs().getBoolean(pref, false);

        pps = ProfilePreferences.initialize(context);
        pref = pps.resolveKey("show_channel_number");
        showChannelNumber = pps.getPrefs().getBoolean(pref, false);

        // Load the cursor in the background
        new PreviewCountTask(this, this.context, listener).execute();

    }

    /**
     * Runs the search query on a background thread and applies the result on the UI thread; a new
     * instance is created for each load because an AsyncTask can execute only once.
     */
    public static class PreviewCountTask extends AsyncTask<Void, Void, Void> {
        public final EventSearchAdapter2 owner;

        public final Context context;
        public Cursor cursor;

        public PreviewCountTask(EventSearchAdapter2 owner, Context context, EpgSearchQuery listener2) {
            this.context = context;
            this.owner = owner;
        }

        @Override
        public void onPreExecute() {
            // NOOP
        }

        @Override
        public Void doInBackground(Void... params) {
            // Runs on the worker thread, so the database query does not block the UI.
            cursor = owner.queryCursor();

            if (cursor != null) {
                // The count is published from the worker thread as soon as the query returns,
                // before the cursor is bound; a null cursor publishes nothing.
                AppSettings.getInstanceWithContext(context).firePropertyChange("SEARCHREQUEST_PREVIEW_COUNT", cursor.getCount());
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            EventSearchAdapter2 owner = this.owner;
            Cursor c = this.cursor;

            // Runs on the UI thread, as it must, because it replaces the data the list is showing.
            owner.changeCursor(c);
            int listPosition = owner.listener.getListPosition(((ListView) owner.listView).getId(), owner.query);

            // Only a non-negative saved position is restored, with that row placed at the top edge
            // (offset 0), and swipe handling is refreshed only in that case.
            if (listPosition >= 0) {
                ((ListView) owner.listView).setSelectionFromTop(listPosition, 0);

                owner.listener.updateSwipeForView(((ListView) owner.listView));
            }


            // Show view that no data was found
            if (owner.emptyView != null && (c == null || c.getCount() == 0)) {
                // A null cursor and an empty one both count as no results: the list is hidden, and
                // the message label is shown and raised above it.
                owner.emptyView.setText(owner.activity.getString(R.string.no_search_data_found_searchrequest));
                ((ListView) owner.listView).setVisibility(View.GONE);
                owner.emptyView.setVisibility(View.VISIBLE);
                owner.emptyView.bringToFront();
            } else if (owner.emptyView != null) {
                ((ListView) owner.listView).setVisibility(View.VISIBLE);
                owner.emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Cursor queryCursor() {
        // Runs the search again on every call with the index currently held in the static
        // SearchRequestDetailFragment.selectedIndex, so each reload reflects whichever entry is
        // selected at that moment.
        return AppSettings.getInstanceWithContext(context).database.queryEvents(listener2, SearchRequestDetailFragment.selectedIndex, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The superclass binds first, so any text set below replaces what it wrote to the same
        // views.
        super.bindView(view, context, cursor);

        // The cast holds because createItemInfo only ever builds EventHolder instances.
        EventHolder holder = (EventHolder) this.getViewHolder(view, cursor);

        Program event = this.readEvent(cursor, holder);

        // Show selection differently
        this.updateItemBackground(view, event);

        holder.titleLabel.setText(cursor.getString(holder.titleColumn));

        try {
            // The label reads date, start time, " - ", end time, then the o'clock suffix; if
            // either the start or the end fails to parse, the whole label shows the unknown text
            // rather than a partial time.
            Date startDate = this.parseDate(cursor.getString(holder.startColumn));

            holder.timeLabel.setText(AppSettings
                    .getInstanceWithContext(context).formatDate(startDate, false) +
                    " " +
                    DatabaseHelper.getTimeFormat().format(startDate)
                    + " - " +
                    DatabaseHelper.getTimeFormat().format(this.parseDate(cursor.getString(holder.endColumn))) + " " + context.getString(R.string.oclock));
        } catch (ParseException e) {
            holder.timeLabel.setText(R.string.unknown);
        }

        // Whether the channel number and name are shown follows the two preference flags read in
        // the constructor.
        this.bindPicon(cursor.getString(holder.serviceRefColumn),cursor.getString(holder.serviceNameColumn), holder.logoImageButton, holder.logoButton,
                cursor.getPosition(), false, holder.channelNameLabel, showChannelNumber, showChannelName, -1, useNewApi);

        ImageButton timerButton = holder.timerButton;
        cursor.getInt(holder.timerColumn);
        // The timer state comes from the Program built by readEvent, and its result decides the
        // placeholder below.
        boolean timerActive = this.setupTimerButton(timerButton, event);

        // The placeholder fills the timer's space only when setupTimerButton reports no active
        // timer.
        holder.placeHolderView.setVisibility(!timerActive ? View.VISIBLE : View.GONE);

        // Merges the plain and extended descriptions through combineAndTruncate, with 200 as its
        // length argument.
        holder.afterLabel.setText(AppSettings.combineAndTruncate(
                cursor.getString(holder.descriptionColumn),
                cursor.getString(holder.extendedDescriptionColumn), 200, false));

    }

    /**
     * pos is not used: the current position is saved under query, then a fresh PreviewCountTask
     * queries again and scrolls back to the saved row in onPostExecute.
     */
    @Override
    public void scrollTo(int pos) {
        // Restore last list position
        listener.savePositionFor((ListView) listView, query);

        // Reload the cursor in the background
        new PreviewCountTask(this, context, listener2).execute();
    }


    @Override
    public Program readEvent(Cursor cursor, Marker holder) {
        // Builds a Program from the row using the holder's column indices; linkedProgram is always
        // cleared.
        Program event = new Program();
        EventHolder holderT = (EventHolder) holder;

        event.channelId = cursor.getString(holderT.currentTimeColumn);
        event.setChannelName(cursor.getString(holderT.titleColumn));
        event.setDescription1(cursor.getString(holderT.descriptionColumn));
        event.setDescription2(cursor.getString(holderT.extendedDescriptionColumn));

        event.title = cursor.getString(holderT.eventIdColumn);
        event.linkedProgram = null;
        event.setServiceName(cursor.getString(holderT.serviceNameColumn));
        event.setServiceRef(cursor.getString(holderT.serviceRefColumn));
        // A start or end value that fails to parse leaves that time unset on the Program instead
        // of aborting the row.
        try {
            event.setStartTime(this.parseDate(cursor.getString(holderT.startColumn)));
        } catch (ParseException e) {
            // NOOP
        }
        event.setDurationMinutes(cursor.getString(holderT.durationColumn));
        try {
            event.setEndTime(this.parseDate(cursor.getString(holderT.endColumn)));
        } catch (ParseException e) {
            // NOOP
        }

        return event;
    }

    @Override
    public Marker createItemInfo(Cursor cursor, View view) {
        // Column indices are resolved on every call, even when view is null; getColumnIndexOrThrow
        // throws IllegalArgumentException if the result lacks any of these columns.
        EventHolder holder = new EventHolder();

        // With a null view, only the column indices are filled and every view field stays null.
        if (view != null) {
            holder.titleLabel = (TextView) view.findViewById(R.id.eventNameLabel);
            holder.timeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
            holder.afterLabel = (TextView) view.findViewById(R.id.eventAfterlabel);
            TextView dateLabel = (TextView) view.findViewById(R.id.eventDateLabel);
            holder.logoImageButton = (ImageButton) view.findViewById(R.id.imageButtonLogo);
            holder.logoButton = (Button) view.findViewById(R.id.buttonLogo);
            holder.timerButton = (ImageButton) view.findViewById(R.id.imageButtonTimer);
            holder.movieButton = (ImageButton) view.findViewById(R.id.imageButtonMovieMini);
            holder.placeHolderView = (View) view.findViewById(R.id.placeHolderView);
        }

        holder.titleColumn = cursor.getColumnIndexOrThrow("title");
        holder.startColumn = cursor.getColumnIndexOrThrow("start");
        holder.endColumn = cursor.getColumnIndexOrThrow("end");
        holder.durationColumn = cursor.getColumnIndexOrThrow("duration");
        holder.serviceRefColumn = cursor.getColumnIndexOrThrow("serviceref");
        holder.serviceNameColumn = cursor.getColumnIndexOrThrow("servicename");
        holder.descriptionColumn = cursor.getColumnIndexOrThrow("description");
        holder.extendedDescriptionColumn = cursor.getColumnIndexOrThrow("description_extended");
        holder.currentTimeColumn = cursor.getColumnIndexOrThrow("currenttime");
        holder.eventIdColumn = cursor.getColumnIndexOrThrow("eventid");
        holder.movieColumn = cursor.getColumnIndexOrThrow("movie");
        holder.timerColumn = cursor.getColumnIndexOrThrow("timer");


        return holder;
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    /**
     * Rows are never selected in this list; returning false tells the caller that nothing was
     * toggled.
     */
    @Override
    public boolean toggleSelection(View view, Program event) {
        // NOOP
        return false;
    }

}
