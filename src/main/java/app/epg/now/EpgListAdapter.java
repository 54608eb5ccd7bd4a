/*
 * Feeds a RecyclerView with one row per channel for an EPG overview page, and the page's variant
 * is chosen by the list view's id: soon (0), prime time (1), now (2) or a timer-event time (above
 * 2). queryCursor builds the cursor for that variant and stores the page's reference time in
 * selectedTime, while getCursorColumns resolves column positions that createItem uses to turn each
 * row into a Program. onPageLoaded copies selectedTime into calendar, which isEmpty compares with
 * the clock, and queues background updates for channels without event data. onBindViewHolder
 * renders rows, collapsing separator rows and numbering channels without counting the separators
 * recorded in markerPositions.
 */
package app.epg.now;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.ProfilePreferences;
import app.data.DatedText;
import app.data.EpgItem;
import app.data.Program;
import app.data.ServiceList;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EmptyMarker;
import app.epg.list.EventListAdapter;
import app.epg.list.ProgramViewClickListener;
import app.epg.list.ViewLongClickListener;
import app.task.DataUpdateTask;
import app.task.Task;
import app.task.TaskManager;
import de.zenrotec.tvh.player.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.lang3.time.DateUtils;

public class EpgListAdapter extends EventListAdapter<EpgListAdapter.EventViewHolder> {
	
	public final int itemLayoutRes;
	/**
	 * Service refs for which onPageLoaded has already queued an update task; the contains check
	 * before adding means each ref is queued at most once per adapter instance.
	 */
	public List<String> notifiedEvents = new ArrayList<>();
	public final ServiceList bouquet;
	/**
	 * Width given to the separator text view in onBindViewHolder, initialized to the screen width.
	 */
	public int markerWidth;
	public boolean showAfter;
	/**
	 * Written by queryCursor and copied into calendar by onPageLoaded; null when no row time could
	 * be found.
	 */
	public Calendar selectedTime;
	public final Context context;
	/**
	 * Taken from the list view's id in the constructor; queryCursor and onBindViewHolder branch on
	 * it.
	 */
	public final int viewId;
	public final boolean smartUpdate;
	public final RecyclerView listView;
	/**
	 * Reference time for the progress bars; set at construction and reset by reloadAt.
	 */
	public Date lastUpdate;
	public boolean showProgress;
	public boolean showChannelNumber;
	public boolean showChannelName;
	public int piconSize;
	/**
	 * Cursor positions of separator rows, filled by queryCursor only while showChannelNumber is
	 * set, in ascending order because they are recorded during one forward pass.
	 */
	public List<Integer> markerPositions = null;
	public final String noEpgDataText;
	public final String noEpgDataDummyText;
	public final String afterText;
	public final String oclockText;
	public final String minutesShortText;
	public final String noDescText;
	
	/**
	 * Looks up the row's views once per inflated row so binding does not search the view tree
	 * again on recycling.
	 */
	public class EventViewHolder extends RecyclerView.ViewHolder {		
		public final TextView timeView;
		public final TextView textViewMarker;
		public final TextView timeLabel;
		public final TextView afterView;
		public final TextView afterView2;
		public final ImageButton imageTimer;
		public final ImageButton imageLogo;
		public final View imagePlaceholder;
		public final ProgressBar progressBar;
		public final LinearLayout layoutLeft;
		public final TextView textViewChannelName;
		public final View layoutMiddle;
		public final ImageButton imageMovie;
		public final Button buttonLogo;
		public  EventViewHolder(@NonNull View itemView) {
			super(itemView);
			timeView = itemView.findViewById(R.id.eventNameLabel);
			textViewMarker = itemView.findViewById(R.id.textViewMarker);
			timeLabel = itemView.findViewById(R.id.eventTimeLabel);
			afterView = itemView.findViewById(R.id.eventAfterlabel);
			afterView2 = itemView.findViewById(R.id.eventAfterlabel2);
			imageLogo = itemView.findViewById(R.id.imageButtonLogo);
			buttonLogo = itemView.findViewById(R.id.buttonLogo);
			imageTimer = itemView.findViewById(R.id.imageButtonTimer);
			imagePlaceholder = itemView.findViewById(R.id.placeHolderView);
			progressBar = itemView.findViewById(R.id.progressBarEvent);
			layoutLeft = itemView.findViewById(R.id.layoutLeft);
			layoutMiddle = itemView.findViewById(R.id.layoutMiddle);
			imageMovie = itemView.findViewById(R.id.imageButtonMovieMini);
			textViewChannelName = itemView.findViewById(R.id.channelName);
		}
	}
	@Override
	public int getEmptyTextRes() {
		return 0;
	}
	/**
	 * Column positions resolved once per cursor and handed back to createItem through the
	 * EmptyMarker type.
	 */
	public class ColumnIndices implements EmptyMarker {
		public int titleColumn;
		public int startColumn;
		public int endColumn;
		public int serviceRefColumn;
		public int durationColumn;
		public int serviceNameColumn;
		public int descriptionColumn;
		public int descriptionExtendedColumn;
		public int currentTimeColumn;
		public int eventIdColumn;
		public int nextTitleColumn;
		public int movieColumn;
		public int timerColumn;
		public int genreColumn;
	}

	@Override
	public EmptyMarker getCursorColumns(Cursor cursor){
		ColumnIndices columns = new ColumnIndices();
		cursor.getColumnIndexOrThrow("_id");
		columns.titleColumn = cursor.getColumnIndexOrThrow("title");
		columns.startColumn = cursor.getColumnIndexOrThrow("start");
		columns.endColumn = cursor.getColumnIndexOrThrow("end");
		columns.serviceRefColumn = cursor.getColumnIndexOrThrow("serviceref");
		columns.durationColumn = cursor.getColumnIndexOrThrow("duration");
		columns.serviceNameColumn = cursor.getColumnIndexOrThrow("servicename");
		columns.descriptionColumn = cursor.getColumnIndexOrThrow("description");
		columns.descriptionExtendedColumn = cursor.getColumnIndexOrThrow("description_extended");
		columns.currentTimeColumn = cursor.getColumnIndexOrThrow("currenttime");
		columns.eventIdColumn = cursor.getColumnIndexOrThrow("eventid");
		columns.nextTitleColumn = cursor.getColumnIndexOrThrow("nextevent_title");
		columns.movieColumn = cursor.getColumnIndexOrThrow("movie");
		columns.timerColumn = cursor.getColumnIndexOrThrow("timer");
		columns.genreColumn = cursor.getColumnIndexOrThrow("genre");
		cursor.getColumnIndexOrThrow("bqid");
		return columns;
	}
	@Override
	public Drawable getItemBackground(Program event) {
		// Separator rows get the theme's marker background, and other rows get no background from
		// here.
		if (event.isRadio())
			return AppSettings.getInstanceWithContext(DreamFragment.mainActivity).getThemeDrawable(R.attr.markerBackground);
		else {
			return null;
		}
	}

	/**
	 * Order matters: the selection at pos is cleared and the scroll position saved under listName
	 * before the page is reloaded, and lastUpdate is reset so progress bars are measured against
	 * the reload time.
	 */
	public void reloadAt(int pos, EpgItem selectedEpgItem, boolean trimToVisibleArea) {
		setChannelSelected(pos,false);
		listener.savePositionFor(listView,listName);
		lastUpdate = new Date();
		loadFirstVisiblePage(bouquet, selectedEpgItem, trimToVisibleArea);
	}

	@Override
	public boolean isSelectionMode() {
		return true;
	}

	@Override
	public boolean isPreloadEnabled() {
		return true;
	}

	@Override
	public Program createItem(Cursor cursor, EmptyMarker columnIndices) {

		Program event = new Program();
		// Fields are filled from columns under other names. Channel name comes from title,
		// channelId from currenttime, title from eventid, extra from nextevent_title,
		// progressPercent from timer and sortIndex from genre. Code reading these fields depends
		// on this mapping.
		ColumnIndices indices = (ColumnIndices) columnIndices;
		event.channelId = cursor.getString(indices.currentTimeColumn);
		event.setChannelName(cursor.getString(indices.titleColumn));
		event.setDescription1(cursor.getString(indices.descriptionColumn));
		event.setDescription2(cursor.getString(indices.descriptionExtendedColumn));
		event.title = cursor.getString(indices.eventIdColumn);
		event.linkedProgram =null;
		event.setServiceName(cursor.getString(indices.serviceNameColumn));
		event.setServiceRef(cursor.getString(indices.serviceRefColumn));
		event.extra =cursor.getString(indices.nextTitleColumn);
		// A movie value of 1 shows the movie icon when binding, and progressPercent is passed to
		// setupTimerButton.
		event.movie = (cursor.getInt(indices.movieColumn));
		event.progressPercent =(cursor.getInt(indices.timerColumn));
		event.sortIndex = cursor.getInt(indices.genreColumn);
		try {
			event.setStartTime(parseStart(cursor.getString(indices.startColumn)));
		} catch (ParseException ignored) {
		}
		event.setDurationMinutes(cursor.getString(indices.durationColumn));
		try {
			event.setEndTime(parseStart(cursor.getString(indices.endColumn)));
		} catch (ParseException ignored) {
		}
		event.setRatingCode(event.computeHash());
		return event;
	}

	@Override
	public Cursor queryCursor() {
		Cursor cursor = null;
		// Each branch both builds the cursor and sets selectedTime, which isEmpty later depends on
		// through calendar.
		if (viewId == 0) {
			// First event per service starting within the next four hours
			GregorianCalendar gc = new GregorianCalendar();
			// Seconds are zeroed but milliseconds are not. The condition below asks for events
			// that start at or after this minute and end before the time four hours later; the
			// bounds are formatted with the database date-time format and compared as text in SQL.
			gc.set(GregorianCalendar.SECOND, 0);
			Date startTime = gc.getTime();
			gc.add(GregorianCalendar.HOUR_OF_DAY, 4);
			Date endTime = gc.getTime();
			DatabaseHelper database = AppSettings.getInstanceWithContext(context).database;
			// i becomes the position of the first bouquet whose title matches this adapter's
			// bouquet; if none matches, i ends equal to the number of bouquets.
			int i = 0;
			for (ServiceList b : AppSettings.getInstanceWithContext(database.context).getBouquets()) {
				if (bouquet.title.equals(b.title))
					break;
				i++;
			}
			ProfilePreferences profilePrefs = ProfilePreferences.getInstance();
			String allBqsKey = profilePrefs.resolveKey("check_soon_all_bqs");
			boolean allBqs = profilePrefs.getPrefs().getBoolean(allBqsKey, false);
			String from = DatabaseHelper.getDateTimeFormat().format(startTime);
			String to = DatabaseHelper.getDateTimeFormat().format(endTime);
			StringBuilder condition = new StringBuilder("(").append("start").append(" >= \"").append(from).append("\" AND ").append("end").append(" < ").append("\"").append(to).append("\")");
			// Unless check_soon_all_bqs is set, rows are limited to the bouquet index found above.
			if (!allBqs)
				condition.append(" AND ").append("bqid").append("=").append(i).append(" ");
			String strCondition = condition.toString();
			// The inner query groups by serviceref and, in SQLite, takes the bare eventid from the
			// row holding MIN(start). Joining back on eventid and grouping by v.eventid gives one
			// row per chosen event, ordered by start and then _id. The same condition is applied
			// on both sides.
			String query = "SELECT * FROM view_events_overview v INNER JOIN (" +
					" SELECT MIN(start) AS mindate, eventid FROM view_events_overview" +
					"  WHERE " + strCondition + " GROUP BY serviceref) j ON v.eventid = j.eventid" +
					" WHERE " + strCondition + " GROUP BY v.eventid ORDER BY v.start ASC,_id";
			cursor  = database.database.rawQuery(query, null);

			// Scans every row for the smallest start string. For example, rows starting at 20:15
			// and 20:30 give 20:15, and an empty cursor leaves selectedTime null.
			int startIndex = cursor.getColumnIndex("start");
			cursor.moveToFirst();
			String minDate = null;
			while (!cursor.isAfterLast()) {
				String currentDate = cursor.getString(startIndex);
				// Workaround to avoid null pointer exceptions...
				if (minDate == null || (currentDate != null && currentDate.compareTo(minDate) < 0)) {
					minDate = currentDate;
				}
				cursor.moveToNext();
			}
			Calendar date = null;
			if (minDate != null) {
				date = GregorianCalendar.getInstance();
				try {
					// If parsing throws, date stays at the current time from getInstance rather
					// than becoming null.
					date.setTime(DateUtils.parseDate(minDate, DatabaseHelper.getDateTimeFormat().getPattern()));
				} catch (Exception ignored) {
				}
			}
			selectedTime = date;
			ProfilePreferences profilePrefs2 = ProfilePreferences.getInstance();
			String allBqsKey2 = profilePrefs2.resolveKey("check_soon_all_bqs");
			profilePrefs2.getPrefs().getBoolean(allBqsKey2, false);
		} else if (viewId == 1) {
			// Prime time
			Calendar dateTime = AppSettings.getInstanceWithContext(context).getPrimeTimeCalendar();
			cursor = AppSettings.getInstanceWithContext(context).database.getCursorEPGOverview2(dateTime.getTime(), bouquet);
			selectedTime = dateTime;
		} else if (viewId == 2) {
			// Now
			GregorianCalendar date2 = new GregorianCalendar();
			date2.set(GregorianCalendar.SECOND, 0);
			date2.set(GregorianCalendar.MILLISECOND, 0);
			Date dateTime = date2.getTime();
			cursor = AppSettings.getInstanceWithContext(context).database.getCursorEPGOverview2(dateTime, bouquet);

			Calendar date = null;
			try {
				// The earliest end time among the rows becomes selectedTime. For example, events
				// ending at 20:30 and 21:00 give 20:30, after which isEmpty reports true for this
				// view.
				int indexTime = cursor.getColumnIndex("end");

				cursor.moveToFirst();
				String minDate = null;
				while (!cursor.isAfterLast()) {
					String currentDate = cursor.getString(indexTime);
					// Workaround to avoid null pointer exceptions...
					if (minDate == null || (currentDate != null && currentDate.compareTo(minDate) < 0)) {
						minDate = currentDate;
					}
					cursor.moveToNext();
				}
				if (minDate != null) {
					date = GregorianCalendar.getInstance();
					// If parsing throws, date keeps the current time it was given by getInstance.
					date.setTime(DateUtils.parseDate(minDate, DatabaseHelper.getDateTimeFormat().getPattern()));
				}
			} catch (Exception ignored) {
			}
			selectedTime = date;

		} else {
			if (viewId > 2) {
				List<DatedText> epgItemList = AppSettings.getInstanceWithContext(context).getTimerEvents(true,
						true, 0);

				DatedText epgItem = null;
				// Index viewId is used when the timer-event list is longer than viewId; otherwise
				// the last entry is used. With viewId 3, a list of 5 gives index 3 and a list of 2
				// gives index 1.
				if (epgItemList.size() > viewId) {
					epgItem = epgItemList.get(viewId);
				} else {
					epgItem = epgItemList.get(epgItemList.size()-1);
				}

				cursor = AppSettings.getInstanceWithContext(context).database.getCursorEPGOverview2(epgItem.date, bouquet);

				selectedTime = GregorianCalendar.getInstance();
				selectedTime.setTime(epgItem.date);
			}
		}
		// Records the position of each separator row so onBindViewHolder can skip them when
		// numbering channels, then rewinds the cursor to its first row.
		if (showChannelNumber){
			if (cursor != null) {
				markerPositions = new ArrayList<Integer>();
				cursor.moveToFirst();
				int index = 0;
				int indexServiceRef = cursor.getColumnIndexOrThrow("serviceref");
				int indexServiceName= cursor.getColumnIndexOrThrow("servicename");
				while (!cursor.isAfterLast()) {
					String ref = cursor.getString(indexServiceRef);
					String name = cursor.getString(indexServiceName);
					if (Program.isSeparator(ref, name))
						markerPositions.add(index);
					index++;
					cursor.moveToNext();
				}
				cursor.moveToFirst();
			}
		}
		return cursor;

	}

	@Override
	public void scrollTo(int pos) {
		// Reloads at pos with no preselected item and without trimming to the visible area.
		reloadAt(pos, null, false);
	}

	public EpgListAdapter(Activity context,
						  int listItemLayoutRes,
						  EpgNowFragment listener,
						  RecyclerView listView,
						  final ServiceList bouquet,
						  boolean isCurrent,
						  final String lisName,
						  DiffUtil.ItemCallback diffCallback,
						  boolean trimToVisibleArea,
						  BaseEpgPagerAdapter pagerAdapter, int pages) {


		// Preferences are read once here. smartUpdate stays fixed for the adapter's life, but
		// onPageLoaded reads the same key again on every load.
		super(context,  listener, listView, diffCallback, pagerAdapter, pages);
		this.itemLayoutRes = listItemLayoutRes;
		this.listName = lisName;
		this.bouquet = bouquet;
		this.context = context;
		this.markerWidth = AppSettings.getInstance().getScreenWidth();
		noEpgDataText =  context.getString(R.string.no_epg_data);
		noEpgDataDummyText =  context.getString(R.string.no_epg_data_dummy);
		afterText = context.getString(R.string.after2);
		oclockText = context.getString(R.string.oclock);
		minutesShortText = context.getString(R.string.minutes_short);
		noDescText = context.getString(R.string.no_desc);

		ProfilePreferences prefs = ProfilePreferences.initialize(context);
		String key = prefs.resolveKey("check_show_after");
		showAfter = prefs.getPrefs().getBoolean(key, true);
		ProfilePreferences prefs2 = ProfilePreferences.initialize(context);
		String key2 = prefs2.resolveKey("check_show_progress");
		showProgress = prefs2.getPrefs().getBoolean(key2, true);
		
		ProfilePreferences prefs3 = ProfilePreferences.initialize(context);
		String key3 = prefs3.resolveKey("show_channel_number");
		showChannelNumber = prefs3.getPrefs().getBoolean(key3, false);
		
		ProfilePreferences prefs4 = ProfilePreferences.initialize(context);
		String key4 = prefs4.resolveKey("show_channel_name");
		showChannelName = prefs4.getPrefs().getBoolean(key4, false);
		
		piconSize = ProfilePreferences.initialize(context).getIntegerPref("picon_size", 0);
		lastUpdate = new Date();
		ProfilePreferences prefs5 = ProfilePreferences.initialize(context);
		String key5 = prefs5.resolveKey("smart_update");
		smartUpdate = prefs5.getPrefs().getBoolean(key5, true);
		// The list view's id decides which query queryCursor runs, so it must be set before any
		// page loads.
		viewId = listView.getId();

		this.listView = listView;
		// Only the current page loads at once; other pages wait until a load is requested for
		// them.
		if (isCurrent)
			loadFirstVisiblePage(bouquet, null, trimToVisibleArea);
	}
	@Override
	public boolean sameEvent(Program daten1, Program daten2) {
		return super.sameEvent(daten1, daten2) || (daten1 != null && daten2 != null && daten1.getServiceRef()!=null && daten1.getServiceRef().equals(daten2.getServiceRef()) && daten1.getChannelName()!=null && daten1.getChannelName().equals(daten2.getChannelName()) && daten1.getStartTimeSeconds() == daten2.getStartTimeSeconds() && daten1.isAiring() == daten2.isAiring());
	}

	@Override
	public boolean isEmpty() {
		if (listView != null  && calendar != null && listView.getId() == 1) {
			if (new GregorianCalendar().get(GregorianCalendar.DAY_OF_YEAR) != calendar.get(GregorianCalendar.DAY_OF_YEAR)) {
				return true;
			}
		} else if (listView != null && calendar != null && listView.getId() == 2) {
			if (new GregorianCalendar().after(calendar))
				return true;
		} else if (listView != null && calendar != null && listView.getId() == 0) {
			if (new GregorianCalendar().after(calendar))
				return true;
		}
		return false;
	}

	@Override
	public View getListView() {
		return listView;
	}

	@Override
	public String getDateText() {
		return context.getString(R.string.prev_event_epg_now);
	}

	@Override
	public String getChannelName() {
		return context.getString(R.string.next_event_epg_now);
	}



	@Override
	public void onPageLoaded(final int position, List<Program> list) {

		this.calendar = selectedTime;
		ProfilePreferences prefs = ProfilePreferences.initialize(context);
		String key = prefs.resolveKey("smart_update");
		boolean smartUpdate = prefs.getPrefs().getBoolean(key, true);
		if (smartUpdate) {
			for (Program daten : list) {
				// The placeholder "*****" counts as an empty title, so both placeholder rows and
				// rows without a title queue a DataUpdateTask for their service, delayed by 3000
				// ms. Separator rows and services already in notifiedEvents are skipped.
				String channelName = "*****".equals(daten.channelName) ? "" : daten.channelName ;
				if (channelName.length() == 0 && !notifiedEvents.contains(daten.getServiceRef()) && !daten.isRadio()) {
					daten.getServiceName();
					notifiedEvents.add(daten.getServiceRef());
					TaskManager.getInstanceForContext(context).addTaskDelayed(new DataUpdateTask("EPG Update " + daten.getServiceName(), Task.Priority.BACKGROUND, daten.toServiceEntry(), false, false, false, true, false), 3000);
				}
			}

		}
	}
	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Inflates the layout resource passed to the constructor, without attaching it to the
		// parent.
		return new EventViewHolder(LayoutInflater.from(context).inflate(itemLayoutRes, parent, false));
	}
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		EventViewHolder eventViewHolder = (EventViewHolder) holder;
		Program event = getItemAtPosition(position,true);
		// Separator rows collapse to zero height and are tagged "MARKER". Because holders are
		// recycled between row kinds, the else branch must restore WRAP_CONTENT and clear the tag,
		// or a former separator holder would stay invisible.
		if (event.isRadio()) {
			eventViewHolder.textViewMarker.setText(event.country!=null?event.country:"");
			eventViewHolder.timeView.setText("");
			eventViewHolder.timeLabel.setText("");
			eventViewHolder.afterView.setText("");
			eventViewHolder.afterView2.setText("");
			eventViewHolder.progressBar.setVisibility(View.GONE);
			eventViewHolder.imageLogo.setVisibility(View.GONE);
			eventViewHolder.buttonLogo.setVisibility(View.GONE);
			eventViewHolder.textViewChannelName.setVisibility(View.GONE);
			eventViewHolder.imageTimer.setVisibility(View.GONE);
			eventViewHolder.imageMovie.setVisibility(View.GONE);
			eventViewHolder.textViewMarker.setVisibility(View.GONE);
			eventViewHolder.itemView.getLayoutParams().height=0;
			eventViewHolder.itemView.setTag("MARKER");
			return;
		}
		else {
			eventViewHolder.itemView.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
			eventViewHolder.itemView.setTag(null);
		}
		// New items clear their texts and hide widgets, keeping the height and tag just restored.
		if (event.isNew) {
			eventViewHolder.timeView.setText("");
			eventViewHolder.timeLabel.setText("");
			eventViewHolder.afterView.setText("");
			eventViewHolder.afterView2.setText("");
			eventViewHolder.progressBar.setVisibility(View.GONE);
			eventViewHolder.imageLogo.setVisibility(View.GONE);
			eventViewHolder.buttonLogo.setVisibility(View.GONE);
			eventViewHolder.textViewChannelName.setVisibility(View.GONE);
			eventViewHolder.imageTimer.setVisibility(View.GONE);
			eventViewHolder.imageMovie.setVisibility(View.GONE);
			eventViewHolder.textViewMarker.setVisibility(View.GONE);
			return;
		}
		// A size of -1 means no custom size, so the layout's sizes are kept.
		if (getTextSizeDp() != -1) {
			eventViewHolder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeDp());
			eventViewHolder.afterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeCode());
			eventViewHolder.afterView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeCode());
			eventViewHolder.timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeCode());
		}
		// The channel name field holds the event title, and "*****" marks a placeholder row. Only
		// a non-placeholder title that is non-empty and differs from the no-data text counts as
		// found.
		String eventTitle = event.getChannelName();
		boolean isDummy = "*****".equals(eventTitle);
		boolean eventFound = !isDummy && eventTitle != null && eventTitle.length() > 0 && !eventTitle.equals(noEpgDataText);
		eventViewHolder.timeView.setText(event.getChannelName());
		if (eventFound && !event.isRadio()) {
			boolean isMovie = showMovieIcon && event.movie == 1;
			boolean isTimerVisible = setupTimerButton(eventViewHolder.imageTimer, event, event.progressPercent, isMovie);
			setupMovieButton(eventViewHolder.imageMovie, isMovie, event);
			// The placeholder is shown only when the timer button is hidden, so the two never both
			// take up space.
			eventViewHolder.imagePlaceholder.setVisibility(isTimerVisible?View.GONE:View.VISIBLE);
			setLayoutBackground(eventViewHolder.layoutLeft);
			setItemClickListeners(holder.itemView, event);
		} else {
			eventViewHolder.imagePlaceholder.setVisibility(View.VISIBLE);
			if (eventViewHolder.imageTimer != null) {
				eventViewHolder.imageTimer.setVisibility(View.GONE);
			}
			if (eventViewHolder.imageMovie!= null) {
				eventViewHolder.imageMovie.setVisibility(View.GONE);
			}
			if (event.isRadio()) {
				String markerName = event.getServiceName();
				eventViewHolder.textViewMarker.setText(markerName!=null?markerName:"");
				eventViewHolder.timeLabel.setVisibility(View.GONE);
				eventViewHolder.timeView.setVisibility(View.GONE);
				eventViewHolder.afterView.setVisibility(View.GONE);
				eventViewHolder.afterView2.setVisibility(View.GONE);
				eventViewHolder.buttonLogo.setVisibility(View.GONE);
				eventViewHolder.imagePlaceholder.setVisibility(View.GONE);
				eventViewHolder.layoutMiddle.setVisibility(View.GONE);
				eventViewHolder.textViewMarker.setWidth(markerWidth);
				eventViewHolder.textViewMarker.setVisibility(View.VISIBLE);
				eventViewHolder.layoutLeft.setVisibility(View.GONE);
				holder.itemView.setOnClickListener(null);
				holder.itemView.setOnLongClickListener(null);
				if (eventViewHolder.imageLogo != null) {
					eventViewHolder.imageLogo.setVisibility(View.GONE);
				}
				if (eventViewHolder.progressBar != null) {
					eventViewHolder.progressBar.setVisibility(View.GONE);
				}
			} else {
				// Rows without event data are still marked live and get click and long-click
				// listeners.
				event.live = true;
				ProgramViewClickListener listener = new ProgramViewClickListener(this, true, holder.itemView, event);
				holder.itemView.setOnClickListener(listener);
				ViewLongClickListener listenerLong = new ViewLongClickListener(this, holder.itemView, event);
				holder.itemView.setOnLongClickListener(listenerLong);
			}

		}
		if (!event.isRadio()) {
			eventViewHolder.layoutLeft.setVisibility(View.VISIBLE);
			eventViewHolder.layoutMiddle.setVisibility(View.VISIBLE);
			eventViewHolder.textViewMarker.setVisibility(View.GONE);
			eventViewHolder.timeView.setVisibility(View.VISIBLE);
			eventViewHolder.timeLabel.setVisibility(View.VISIBLE);
			eventViewHolder.afterView.setVisibility(View.VISIBLE);
			eventViewHolder.afterView2.setVisibility(View.VISIBLE);
			if (!eventFound) {
				if (isDummy)
					eventViewHolder.timeView.setText(noEpgDataDummyText);
				else
					eventViewHolder.timeView.setText(noEpgDataText);
			} else {
				String title = event.getChannelName();
				eventViewHolder.timeView.setText(title!=null?title:"");
			}
			if (!eventFound) {
				if (isDummy)
					eventViewHolder.timeLabel.setText(R.string.waiting_on_update);
				else {
					eventViewHolder.timeLabel.setText(R.string.waiting_on_update);
				}
				String serviceRef = event.getServiceRef();
				// With smart update on, onPageLoaded has already queued the refresh, so only the
				// placeholder is shown; otherwise a manual refresh button for the service, found
				// in any bouquet, takes the timer slot.
				if (smartUpdate)
					eventViewHolder.imagePlaceholder.setVisibility(View.VISIBLE);
				else {
					setupRefreshButton(eventViewHolder.imageTimer, DreamFragment.mainActivity, AppSettings.getInstanceWithContext(context).findServiceAnyBouquet(serviceRef));
					eventViewHolder.imagePlaceholder.setVisibility(View.GONE);
				}
				// Only the now view shows an empty progress bar for rows without data.
				if (viewId == 2) {
					eventViewHolder.progressBar.setProgress(0);
					eventViewHolder.progressBar.setVisibility(View.VISIBLE);
				} else {
					eventViewHolder.progressBar.setVisibility(View.GONE);
				}

			} else {
				// Duration is whole minutes of durationSeconds. For example, an event from 20:15
				// to 21:00 with 2700 seconds shows both times in the time format, then the o'clock
				// text and "(45" with the short minutes text.
				int duration = event.durationSeconds / 60;
				Date startTime = event.startTime;
				Date endTime = event.endTime;
				if (startTime != null && endTime != null)
					eventViewHolder.timeLabel.setText(DatabaseHelper.getTimeFormat().format(startTime) + " - " + DatabaseHelper.getTimeFormat().format(endTime) + " " + oclockText + " ("+duration+" "+minutesShortText+")");
				// The bar's maximum is the duration in minutes and its progress is the minutes
				// from start to lastUpdate, so a lastUpdate of 20:35 shows 20 of 45. If either
				// call throws, the bar is still shown.
				if (showProgress && isBetween(this.lastUpdate, startTime, endTime)) {
					if (endTime != null) {
						int startProgress = 0;
						try {
							eventViewHolder.progressBar.setMax(duration);
							startProgress = minutesBetween(startTime, this.lastUpdate);
							eventViewHolder.progressBar.setProgress(startProgress);
						} catch (Exception ignored) {
						}
					}
					eventViewHolder.progressBar.setVisibility(View.VISIBLE);
				} else {
					eventViewHolder.progressBar.setVisibility(View.GONE);
				}
			}
			if (event.country!=null) {
				eventViewHolder.textViewMarker.setVisibility(View.VISIBLE);
				eventViewHolder.textViewMarker.setText(event.country!=null?event.country:"");
			}
			String serviceRef = event.getServiceRef();
			String serviceName = event.getServiceName();
			ImageButton buttonLogo = eventViewHolder.imageLogo;
			Button buttonLogo2 = eventViewHolder.buttonLogo;
			// Each separator before this position lowers the number by one. With separators at 0
			// and 5, position 7 becomes 5. The loop stops at the first separator not below
			// position, which relies on markerPositions being ascending.
			if (showChannelNumber &&  markerPositions !=null ) {
				// Markers before this position are not counted in the channel number
				int shift = 0;
				Iterator<Integer> iterator = markerPositions.iterator();
				while (iterator.hasNext() && iterator.next() < position) {
					shift++;
				}
				position = position - shift;
			}
			// Channel numbers are passed only when the view is not the soon view (id 0).
			setupTitleAndButtons(serviceRef, serviceName, buttonLogo,  buttonLogo2,position, true, event, false, eventViewHolder.textViewChannelName,showChannelNumber && viewId!=0 , showChannelName,piconSize,smallPages);
			if (!eventFound) {
				eventViewHolder.afterView.setText("");
				eventViewHolder.afterView2.setText("");

			} else {
				// Both descriptions are combined with a limit of 200, and the no-description text
				// replaces an empty result.
				String longDescription = AppSettings.combineAndTruncate(event.description1, event.description2, 200, false);
				if (longDescription.length() == 0)
					longDescription = noDescText;
				eventViewHolder.afterView.setText(longDescription);
				// extra holds the next event's title, as filled in createItem.
				String nextTitle = event.extra;
				if (nextTitle == null)
					nextTitle = "";
				// The line naming the next event appears only when showAfter is set and a next
				// title exists; otherwise the view is hidden so it leaves no gap.
				if (showAfter && nextTitle.length() > 0) {
					eventViewHolder.afterView2.setText(afterText + " " + nextTitle);
					eventViewHolder.afterView2.setVisibility(View.VISIBLE);
				} else {
					eventViewHolder.afterView2.setVisibility(View.GONE);
				}
			}
		}
		// Applied at the end to every row that reaches this point, including rows without event
		// data.
		updateItemBackground(holder.itemView, event);
	}
}
