/*
 * Shows the results of an EpgSearchQuery in a list. The constructor reads display preferences and,
 * when a query is given, starts an EventLoadTask. The task runs queryCursor off the UI thread,
 * publishes the row count, then swaps in the cursor, restores a saved scroll position and shows or
 * hides a no-data message. For each row, bindView uses the column indexes that createItemInfo
 * stores in an EventHolder, builds a Program through readEvent, and attaches selection listeners
 * for it. scrollTo saves the scroll position and starts a new load, and the static
 * selectedPosition is shared by every instance.
 */
package app.epg.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.Marker;
import app.data.Program;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.EpgCursorAdapter;
import app.epg.list.PageController;
import app.epg.list.SelectClickListener;
import app.epg.list.SelectLongClickListener;

import java.text.ParseException;
import java.util.Date;

public class EventSearchAdapter extends EpgCursorAdapter {

	public final View emptyView;

	// statics
	public static int selectedPosition = 0;

	public final Program filter;
	public final EpgSearchQuery searchRequest;

	public final boolean showChannelName;
	public final boolean showChannelNumber;
	/**
	 * Read from the "picon_size" preference, defaulting to 0.
	 */
	public final Integer piconSize;

	public final Context appContext;
	public final boolean selectable;
	public final boolean showBadge;

	/**
	 * Runs the query in doInBackground and applies the cursor to the adapter in onPostExecute,
	 * which Android calls on the UI thread.
	 */
	public static class EventLoadTask extends AsyncTask<Void, Void, Void> {
		public final EventSearchAdapter adapter;
		public final Context context;

		public Cursor cursor;

		public EventLoadTask(EventSearchAdapter epgSearchAdapter, Context context, int id,
				EpgSearchQuery searchRequest, Program filter, boolean showLoadingView, boolean showRecordedEvents,
				int selectedPosition) {
			this.context = context;
			this.adapter = epgSearchAdapter;
		}

		@Override
		public Void doInBackground(Void... params) {
			// The count is published from the background thread before the cursor reaches the
			// adapter.
			cursor = adapter.queryCursor();
			if (cursor != null) {
				AppSettings.getInstanceWithContext(context).firePropertyChange("EPG_SEARCHREQUEST_COUNT",
						cursor.getCount());
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Clears the adapter's reference to this finished task.
			adapter.loadTask = null;
			// When the query returns no cursor, the adapter keeps its previous cursor and the
			// message view is left as it was.
			if (cursor != null) {
				adapter.changeCursor(cursor);

				int pos = adapter.listener.getListPosition(adapter.listView.getId(), adapter.query);
				// A negative position means the listener has none saved, so the list keeps its
				// default scroll.
				if (pos >= 0) {
					((ListView) adapter.listView).setSelectionFromTop(pos, 0);
					adapter.listener.updateSwipeForView((ListView) adapter.listView);
				}

				TextView tv = adapter.getHeaderView();
				// Without a header view, the message goes into the empty view's text view, if
				// there is one.
				if (tv == null && adapter.emptyView != null)
					tv = (TextView) adapter.emptyView.findViewById(R.id.textViewSearchRequestEmpty);
				if (tv != null) {
					if (cursor.getCount() == 0) {
						tv.setText(adapter.activity.getString(R.string.sr_nodata));
						tv.setVisibility(View.VISIBLE);
					} else
						tv.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onPreExecute() {

		}
	}

	@Override
	public boolean isMultiSelect() {
		return true;
	}

	/**
	 * Calling thread must take care of cursor closure.
	 */
	@Override
	public Cursor queryCursor() {
		// Reads the static SearchRequestDetailFragment.selectedIndex at query time, so the rows
		// depend on that value when the load runs.
		return AppSettings.getInstanceWithContext(context).database.queryEvents(searchRequest,
				SearchRequestDetailFragment.selectedIndex, false);
	}

	public EventSearchAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
			Activity activity, DreamFragment listener, View listView, EpgSearchQuery searchRequest, Program index,
			boolean selectable, boolean showLoadingView, boolean showBadge, boolean showRecordedEvents,
			boolean doTuneOnChannelNameClick, String query, PageController pagerAdapter, int fragIndex,
			int selectedPosition, View emptyView) {
		// Passes null instead of c, so rows appear only after EventLoadTask delivers its cursor.
		super(context, layout, null, from, to, flags, activity, listener, listView, pagerAdapter, fragIndex);
		this.query = query;

		this.appContext = context;
		// Static, so this overwrites the value for every instance.
		EventSearchAdapter.selectedPosition = selectedPosition;
		this.emptyView = emptyView;
		this.searchRequest = searchRequest;
		this.filter = null;
		this.selectable = selectable;
		this.showBadge = showBadge;
		listView.getId();

		ProfilePreferences chSettings = ProfilePreferences.initialize(context);
		piconSize = chSettings.getIntegerPref("picon_size", 0);

		chSettings = ProfilePreferences.initialize(context);
		String key = chSettings.resolveKey("show_channel_name");
		// Keys go through resolveKey before lookup; both flags default to false.
		showChannelName = chSettings.getPrefs().getBoolean(key, false);

		chSettings = ProfilePreferences.initialize(context);
		String key2 = chSettings.resolveKey("show_channel_number");
		showChannelNumber = chSettings.getPrefs().getBoolean(key2, false);

		// fetch the data first
		if (searchRequest != null) {
			// Without a search request no load starts, and the adapter stays without a cursor.
			loadTask = new EventLoadTask(this, this.context, listView.getId(), this.searchRequest, this.filter,
					showLoadingView, showRecordedEvents, selectedPosition);
			((EventLoadTask) loadTask).execute();

		}

	}

	@Override
	public void bindView(View view, Context arg1, Cursor cursor) {

		super.bindView(view, arg1, cursor);

		// get the content
		EventHolder holder = (EventHolder) getViewHolder(view, cursor);

		// Builds the Program before the listeners are set, because each listener keeps this row's
		// Program.
		final Program ev = (Program) this.readEvent(cursor, holder);

		// New listeners are set on every bind, because a recycled view can show a different row.
		view.setOnClickListener(new SelectClickListener(this, ev));
		view.setOnLongClickListener(new SelectLongClickListener(this, ev));

		updateItemBackground(view, ev);

		applyBackgroundColor(holder.layoutLeft);

		// Set Event Name
		holder.eventNameLabel.setText(cursor.getString(holder.titleIndex));

		// Set Date
		try {
			// Gives "<date> <start> - <end> <oclock>"; a ParseException from either the start or
			// the end shows the unknown string instead.
			Date start = parseDate(cursor.getString(holder.startIndex));
			holder.eventTimeLabel.setText(
					AppSettings.getInstanceWithContext(arg1).formatDate(start, false) + " "
							+ DatabaseHelper.getTimeFormat().format(start) + " - " + DatabaseHelper.getTimeFormat()
									.format(parseDate(cursor.getString(holder.endIndex)))
							+ " " + arg1.getString(R.string.oclock));
		} catch (ParseException e) {
			holder.eventTimeLabel.setText(R.string.unknown);
		}

		// Set Picon
		bindPicon(cursor.getString(holder.serviceRefIndex), cursor.getString(holder.serviceNameIndex),
				holder.imageButtonLogo, holder.buttonLogo, cursor.getPosition(), !showBadge, holder.title,
				showChannelNumber, showChannelName, piconSize, useNewApi);

		Integer isMovie = cursor.getInt(holder.movieIndex);

		if (showMovieIcons) {
			if (isMovie != null)
				isMovie = isMovie.intValue();
		}

		// Set Timer Image
		Integer isTimer = cursor.getInt(holder.timerIndex);

		// The placeholder is visible only when setupTimerButton reports no timer, so it takes the
		// timer icon's place.
		boolean timer = setupTimerButton(holder.imageButtonTimer, ev);

		holder.placeHolderView.setVisibility(!timer ? View.VISIBLE : View.GONE);

		// The movie button is marked only when the movie column equals 1.
		setupMovieButton(holder.imageButtonMovieMini, isMovie != null && isMovie == 1, ev);

		String shortDesc = cursor.getString(holder.descriptionIndex);
		String longDesc = cursor.getString(holder.descriptionExtendedIndex);
		holder.eventAfterLabel
				.setText(AppSettings.combineAndTruncate(shortDesc, longDesc, 200, false));
	}

	@Override
	public void scrollTo(int pos) {
		// Stores the current scroll position with the listener under query before reloading;
		// onPostExecute then asks the listener for a position for this list and query.
		listener.savePositionFor((ListView) listView, query);

		loadTask = new EventLoadTask(this, context, pos, searchRequest, filter, true, false, selectedPosition);
		((EventLoadTask) loadTask).execute();
	}

	@Override
	public String getDateText() {
		return appContext.getString(R.string.prev_event);
	}

	@Override
	public String getChannelName() {
		return appContext.getString(R.string.next_event);
	}

	@Override
	public void setDay(int day) {
		// Stores the day in the static selectedPosition, so every instance sees it.
		EventSearchAdapter.selectedPosition = day;
	}

	@Override
	public Program readEvent(Cursor cursor, Marker v) {
		EventHolder h = (EventHolder) v;

		Program p = new Program();
		// Columns map as coded: currenttime fills channelId, title goes to setChannelName, and
		// eventid fills title.
		p.channelId = cursor.getString(h.currentTimeIndex);
		p.setChannelName(cursor.getString(h.titleIndex));
		p.setDescription1(cursor.getString(h.descriptionIndex));
		p.setDescription2(cursor.getString(h.descriptionExtendedIndex));
		p.title = cursor.getString(h.eventIdIndex);
		p.linkedProgram = null;
		p.setServiceName(cursor.getString(h.serviceNameIndex));
		p.setServiceRef(cursor.getString(h.serviceRefIndex));
		try {
			// A start or end time that fails to parse is left unset and the rest of the Program is
			// still filled.
			p.setStartTime(parseDate(cursor.getString(h.startIndex)));
		} catch (ParseException e) {
		}
		p.setDurationMinutes(cursor.getString(h.durationIndex));
		try {
			p.setEndTime(parseDate(cursor.getString(h.endIndex)));
		} catch (ParseException e) {
		}
		// Called last, so computeHash runs after every field above is set.
		p.setRatingCode(p.computeHash());
		return p;
	}

	@Override
	public Marker createItemInfo(Cursor cursor, View view) {
		EventHolder lv = new EventHolder();
		// Views are looked up only when a view is given, but the column indexes are always
		// resolved; getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
		if (view != null) {
			lv.eventNameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
			lv.eventTimeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
			lv.eventAfterLabel = (TextView) view.findViewById(R.id.eventAfterlabel);
			TextView date = (TextView) view.findViewById(R.id.eventDateLabel);
			lv.imageButtonMovieMini = (ImageButton) view.findViewById(R.id.imageButtonMovieMini);
			lv.imageButtonLogo = (ImageButton) view.findViewById(R.id.imageButtonLogo);
			lv.buttonLogo = (Button) view.findViewById(R.id.buttonLogo);
			lv.imageButtonTimer = (ImageButton) view.findViewById(R.id.imageButtonTimer);
			lv.layoutLeft = (LinearLayout) view.findViewById(R.id.layoutLeft);
			lv.placeHolderView = (View) view.findViewById(R.id.placeHolderView);
		}
		lv.titleIndex = cursor.getColumnIndexOrThrow("title");
		lv.startIndex = cursor.getColumnIndexOrThrow("start");
		lv.endIndex = cursor.getColumnIndexOrThrow("end");
		lv.durationIndex = cursor.getColumnIndexOrThrow("duration");
		lv.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
		lv.serviceNameIndex = cursor.getColumnIndexOrThrow("servicename");
		lv.descriptionIndex = cursor.getColumnIndexOrThrow("description");
		lv.descriptionExtendedIndex = cursor.getColumnIndexOrThrow("description_extended");
		lv.currentTimeIndex = cursor.getColumnIndexOrThrow("currenttime");
		lv.eventIdIndex = cursor.getColumnIndexOrThrow("eventid");
		lv.movieIndex = cursor.getColumnIndexOrThrow("movie");
		lv.timerIndex = cursor.getColumnIndexOrThrow("timer");
		return lv;
	}

	@Override
	public boolean toggleSelection(final View view, Program event) {
		// When the adapter is not selectable, nothing is toggled and false is returned.
		if (selectable) {
			super.toggleSelection(view, event);
			return true;
		}
		return false;
	}

}
