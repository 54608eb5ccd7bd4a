/*
 * Shows the now/next EPG rows of one bouquet in a ListView and turns clicks into stream starts or
 * single-EPG views. No cursor is passed in: the constructor, when asked to refresh, and scrollTo
 * each start an EpgRefreshTask that runs queryCursor off the UI thread, then swaps the cursor,
 * restores the saved list position and clears the empty label. createItemInfo resolves column
 * indexes, readEvent turns a row into a Program, and bindView classifies each row as event,
 * placeholder or marker before filling labels, progress and picon. currentTime is the shared
 * reference instant for greying rows and for progress.
 */
package app.livetv;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.tvh.player.R;

import app.task.BouquetChangeAction;
import app.task.Task;
import app.task.TaskManager;
import app.data.SizeSpec;
import app.data.Marker;
import app.data.EpgItem;
import app.data.ServiceList;
import app.data.Program;
import app.database.DatabaseHelper;
import app.enigma2.AppSettings;
import app.epg.list.EpgCursorAdapter;
import app.epg.list.SelectClickListener;
import app.epg.list.SelectLongClickListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class EpgEventListAdapter extends EpgCursorAdapter {
	public final ServiceList bouquet;
	public final Context appContext;
	public final TextView emptyLabel;
	public final int mainTextColor;
	public final int descriptionTextColor;
	/**
	 * Reference instant for the range checks and progress in bindView; set in the constructor and
	 * reset on each scrollTo, so rows keep the same time between reloads.
	 */
	public Date currentTime;
	public boolean showNextEvent = true;
	/**
	 * When false, bindView hides the progress bar on every non-marker row.
	 */
	public boolean showProgress = true;
	/**
	 * Null lists the whole bouquet; any other value makes queryCursor filter by the genre with
	 * that id.
	 */
	public Integer bouquetIndex;

	public EpgEventListAdapter(final Context context, final int layout, final Cursor c, final String[] from, final int[] to, final int flags, final Activity activityIn, final LiveTvFragment eventListFragmentIn, final ListView listViewIn, final ServiceList bouquet,
			final TextView emptyLabel, final boolean refresh, final String query) {
		// The super constructor gets no cursor; rows appear only once a refresh task delivers one.
		super(context, layout, null, from, to, flags, activityIn, eventListFragmentIn, listViewIn, null, 0);

		final String noDetails = context.getString(R.string.no_details);
		this.appContext = context;
		this.query = query;
		this.bouquet = bouquet;
		this.emptyLabel = emptyLabel;
		this.currentTime = currentTimeRounded();

		this.mainTextColor = AppSettings.getInstanceWithContext(activity).getColor2(R.attr.colorTextMain);
		this.descriptionTextColor = AppSettings.getInstanceWithContext(activity).getColor2(R.attr.colorTextDescription);

		// Only a refresh-enabled adapter starts loading right away, on a new pool of two threads;
		// otherwise the list stays empty until scrollTo is called.
		if (refresh) {
			this.loadTask = new EpgRefreshTask(this, this.context, listViewIn.getId(), bouquet);

			((EpgRefreshTask) this.loadTask).executeOnExecutor(TaskManager.newRunnerPool(2, 2));
		}
	}

	public static class EpgRefreshTask extends AsyncTask<Void, Void, Void> {
		public Cursor cursor;
		public final EpgEventListAdapter epgAdapter;

		public EpgRefreshTask(final EpgEventListAdapter epgAdapter, final Context context, final int listId, final ServiceList bouquet) {
			this.epgAdapter = epgAdapter;
		}

		@Override
		public Void doInBackground(final Void... params) {

			// Runs on a background thread; the result is held until onPostExecute applies it on
			// the UI thread.
			this.cursor = this.epgAdapter.queryCursor();


			return null;
		}

		@Override
		public void onPostExecute(final Void result) {
			try {
				AppSettings.log("Finished LiveTVListView Refresh " + ((ListView) this.epgAdapter.listView).getId(), false, false, false);
				// loadTask is cleared first, so the load counts as finished even if a later step
				// throws; any exception in this method is caught and dropped, skipping the
				// remaining steps.
				this.epgAdapter.loadTask = null;
				// A null cursor leaves the current rows in place.
				if (this.cursor != null) {
					this.epgAdapter.changeCursor(this.cursor);
				}

				if (this.epgAdapter.listener != null) {
					final int position = this.epgAdapter.listener.getListPosition(((ListView) this.epgAdapter.listView).getId(), this.epgAdapter.query);
					// A negative stored position leaves the list where it is, and the swipe state
					// is then not updated either.
					if (position >= 0) {
						((ListView) this.epgAdapter.listView).setSelectionFromTop(position, 0);
						this.epgAdapter.listener.updateSwipeForView((ListView) this.epgAdapter.listView);
					}
				}

				if (this.epgAdapter.emptyLabel != null) {
					this.epgAdapter.emptyLabel.setText("");
				}
			} catch (final Exception e) {
			}
		}

		@Override
		public void onPreExecute() {
		}
	}

	@Override
	public Cursor queryCursor() {
		Cursor newCursor;
		// A non-null bouquetIndex is used as a genre id. The filter holds the genre id followed by
		// all its content codes, e.g. id 3 gives [3, 48, 49, ..., 63].
		if (this.bouquetIndex != null) {
			SizeSpec genre = AppSettings.getInstanceWithContext(activity).findGenreById(bouquetIndex);
			ArrayList<Integer> genreCodes = new ArrayList<>();
			genreCodes.add(genre.min);
			for (Integer code : genre.values) {
				genreCodes.add(code);
			}
			newCursor = AppSettings.getInstanceWithContext(activity).database.getEventsCursor(this.bouquet.groupName, -1, true, genreCodes, false, false, false, true);

		} else {
			// Without a genre, no code list is passed and the fifth flag is set.
			newCursor = AppSettings.getInstanceWithContext(activity).database
					.getEventsCursor(this.bouquet.groupName, -1, true, null, true, false, false, true);
		}

		return newCursor;
	}

	@Override
	public void scrollTo(int index) {
		AppSettings.log("Refresh cursor " + index, false, false, false);
		// The current position is saved before reloading, so the reload returns to it. This reload
		// uses the default executor, not the dedicated one.
		listener.savePositionFor(((ListView) this.listView), query);
		this.currentTime = currentTimeRounded();

		loadTask = new EpgRefreshTask(this, this.context, index, bouquet);
		((EpgRefreshTask) loadTask).execute();
	}

	public static void updateBouquetFromEvent(final EpgEventListAdapter adapter, final String serviceRef, final Program p) {
		// The launch flag is set before the lookup and stays set even when no service is found.
		MainActivityPlayer.launchingStream = true;

		// The bouquet argument is null, so only the service reference drives the lookup; when
		// nothing is found, a bouquet change action is queued instead of a stream check.
		final EpgItem myChannel = AppSettings.getInstanceWithContext(adapter.context).findServiceInBouquet(null, serviceRef);
		if (myChannel != null) {
			MainActivityPlayer.launchingStream = true;
			AppSettings.getInstanceWithContext(adapter.activity).startStreamCheck(myChannel, adapter.activity, false, null, p, true);

		} else
			TaskManager.getInstance(adapter.activity)
					.addTask(new BouquetChangeAction("Bouquet Update", Task.Priority.BACKGROUND, false));

	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		super.bindView(view, context, cursor);

		final EpgViewHolder ho = (EpgViewHolder) getViewHolder(view, cursor);

		String title = cursor.getString(ho.titleColumn);

		if (title == null)
			title = "";

		// A row is not a playable event when its title is the placeholder "*****" or empty, or
		// when its service reference starts with "1:64:", which marks a marker entry.
		final boolean isDummyEntry = "*****".equals(title);

		final String serviceref = cursor.getString(ho.serviceRefColumn);
		boolean markerItem = false;

		if (serviceref != null && serviceref.startsWith("1:64:"))
			markerItem = true;

		boolean validItem = true;

		if (isDummyEntry || title.length() <= 0 || markerItem) {
			validItem = false;
		}


		Program currentProgram = null;

		if (validItem) {
			currentProgram = readEvent(cursor,ho);
			applyBackgroundColor(ho.leftLayout);
			view.setOnClickListener(new SelectClickListener(this, currentProgram));
			view.setOnLongClickListener(new SelectLongClickListener(this, currentProgram));
			this.setupTimerButton(ho.timerButton, currentProgram);
			// The timer button gets a listener that does nothing, so its click is consumed.
			ho.timerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Click is consumed without action
				}
			});
			ho.movieButton.setVisibility(View.VISIBLE);
			final Program current = currentProgram;
			ho.movieButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					updateBouquetFromEvent(EpgEventListAdapter.this, current.getServiceRef(), current);
				}
			});
		} else {
			// Rows that are not valid events still build a Program, so the movie button and the
			// non-marker click listeners have one to act on.
			currentProgram = readEvent(cursor,ho);

			if (ho.timerButton != null) {

				ho.timerButton.setVisibility(View.GONE);
			}

			view.setOnClickListener(null);
			ho.movieButton.setVisibility(View.VISIBLE);
			final Program current = currentProgram;

			ho.movieButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					updateBouquetFromEvent(EpgEventListAdapter.this, current.getServiceRef(), current);
				}
			});

			// Marker rows show the service name and the marker icon in place of event details, and
			// hide the time, description, logo button and progress.
			if (markerItem) {
				String servicename = cursor.getString(ho.serviceNameColumn);
				if (servicename == null)
					servicename = "";
				ho.eventNameLabel.setText(servicename);
				ho.eventTimeLabel.setVisibility(View.GONE);
				ho.eventAfterLabel.setVisibility(View.GONE);
				ho.eventAfterLabel2.setVisibility(View.GONE);
				ho.logoButton.setVisibility(View.GONE);

				if (ho.logoImage != null) {
					ho.logoImage.setVisibility(View.VISIBLE);
					Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(),
							AppSettings.getInstanceWithContext(this.context).getThemeResourceId(R.attr.icon_marker));
					ho.logoImage.setImageBitmap(bitmap);
				}


				if (ho.progressBar != null)
					ho.progressBar.setVisibility(View.GONE);


			} else {

				view.setOnClickListener(new SelectClickListener(this, currentProgram));
				view.setOnLongClickListener(new SelectLongClickListener(this, currentProgram));

			}

		}

		// Recycled views may still carry labels hidden for a marker row, so they are made visible
		// again here.
		if (!markerItem) {
			ho.eventTimeLabel.setVisibility(View.VISIBLE);
			ho.eventAfterLabel.setVisibility(View.VISIBLE);
			ho.eventAfterLabel2.setVisibility(View.VISIBLE);

			if (validItem) {
				String titleString = cursor.getString(ho.titleColumn);
				boolean titleValid = true;
				if (titleString == null)
					titleString = "";

				// A title of "none", in any letter case, is shown as no EPG data and its
				// next-event line is hidden.
				if ("none".equalsIgnoreCase(titleString))
					titleValid = false;

				if (titleValid) {
					titleString = cursor.getString(ho.titleColumn);
					if (titleString == null)
						titleString = "";

					ho.eventNameLabel.setText(titleString);
				} else {
					ho.eventNameLabel.setText(R.string.no_epg_data);
					ho.eventAfterLabel2.setVisibility(View.GONE);
				}
			} else {
				if (isDummyEntry) {
					ho.eventNameLabel.setText(R.string.no_epg_data_dummy);

				} else {
					ho.eventNameLabel.setText(R.string.no_epg_data);
					ho.eventAfterLabel2.setVisibility(View.GONE);

				}
			}


			// Colors are reset to the main color on every bind before the range check, since a
			// recycled row may still be grey.
			ho.eventNameLabel.setTextColor(this.mainTextColor);
			ho.eventTimeLabel.setTextColor(this.mainTextColor);
			ho.eventAfterLabel2.setTextColor(this.mainTextColor);

			final String duration = cursor.getString(ho.durationColumn);

			// An unparsable start or end skips the coloring, time text and progress, and shows an
			// unknown time instead.
			try {
				final Date start = parseDate(cursor.getString(ho.startColumn));
				final Date end = parseDate(cursor.getString(ho.endColumn));

				// Rows whose time span does not contain currentTime are drawn in the description
				// color.
				if (!isInRange(this.currentTime, start, end)) {
					ho.eventNameLabel.setTextColor(this.descriptionTextColor);
					ho.eventTimeLabel.setTextColor(this.descriptionTextColor);
					ho.eventAfterLabel2.setTextColor(this.descriptionTextColor);
				}

				// Valid rows show start and end in the DatabaseHelper time format, the o'clock
				// word and the duration column in minutes; placeholder rows show a waiting notice.
				if (validItem)
					ho.eventTimeLabel.setText(DatabaseHelper.getTimeFormat().format(start) + " - " + DatabaseHelper.getTimeFormat().format(end) + " " + context.getString(R.string.oclock) + " (" + duration + " " + context.getString(R.string.minutes_short) + ")");
				else
					ho.eventTimeLabel.setText(R.string.waiting_on_update);

				// Outside its time span the bar is full at 100 of 100. Inside it, the maximum is
				// the duration in minutes and the progress is the minutes since start: a 60-minute
				// event that began 15 minutes before currentTime shows 15 of 60. A non-numeric
				// duration leaves the bar as it was.
				if (showProgress)
					if (!isInRange(this.currentTime, start, end)) {
						ho.progressBar.setMax(100);
						ho.progressBar.setProgress(100);

					} else if (duration != null && end != null) {
						try {
							ho.progressBar.setMax(Integer.parseInt(duration));
							ho.progressBar.setProgress(minutesBetween(start, this.currentTime));
						} catch (final Exception localException) {
						}

					}

				ho.progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);

			} catch (final ParseException localParseException) {
				ho.eventTimeLabel.setText(R.string.unknown);
			}

			// The picon is bound for every non-marker row, placeholders included.
			bindPiconWithEvent(cursor.getString(ho.serviceRefColumn), cursor.getString(ho.serviceNameColumn), ho.logoImage, ho.logoButton, cursor.getPosition(), true, currentProgram, false, null, false, false, 0, false);

			if (!validItem) {
				ho.eventAfterLabel.setText("");
				ho.eventAfterLabel2.setText("");
			} else {

				// Both description parts are joined with a limit of 200; an empty result shows the
				// no-description text.
				String description = AppSettings
						.combineAndTruncate(cursor.getString(ho.descriptionColumn), cursor.getString(ho.descriptionExtendedColumn), 200, false);

				description = description.length() == 0 ? context.getString(R.string.no_desc) : description;
				ho.eventAfterLabel.setText(description);

				String nextEventName = cursor.getString(ho.nextTitleColumn);
				if (nextEventName == null)
					nextEventName = "";

				// The next-event line appears only when showNextEvent is on and a next title
				// exists.
				if (this.showNextEvent && nextEventName.length() > 0) {
					ho.eventAfterLabel2.setText(context.getString(R.string.after2) + " " + nextEventName);
					ho.eventAfterLabel2.setVisibility(View.VISIBLE);
				} else {
					ho.eventAfterLabel2.setVisibility(View.GONE);
				}
			}
		}

		// The item background is updated for every row, markers included.
		this.updateItemBackground(view, currentProgram);

	}

	@Override
	public Program readEvent(Cursor cursor, Marker h) {

		final Program currentProgram = new Program();
		EpgViewHolder ho = (EpgViewHolder) h;

		// The row's current time is stored in the channel id field
		currentProgram.channelId = cursor.getString(ho.currentTimeColumn);

		// Field names do not follow the columns: the event title goes into the channel name and
		// the event id into title.
		currentProgram.setChannelName(cursor.getString(ho.titleColumn));
		currentProgram.setDescription1(cursor.getString(ho.descriptionColumn));
		currentProgram.setDescription2(cursor.getString(ho.descriptionExtendedColumn));
		currentProgram.title = cursor.getString(ho.eventIdColumn);
		currentProgram.bouquetName = cursor.getString(ho.bouquetColumn);

		Program nextProgram = new Program();
		nextProgram.setChannelName(cursor.getString(ho.nextTitleColumn));
		currentProgram.nextProgram = nextProgram;

		currentProgram.setServiceName(cursor.getString(ho.serviceNameColumn));
		currentProgram.setServiceRef(cursor.getString(ho.serviceRefColumn));

		// The genre value becomes the sort index.
		Integer g = cursor.getInt(ho.genreColumn);
		if (g != null) {
			currentProgram.sortIndex = g;
		}

		// An unparsable start leaves the start time unset rather than failing the row.
		try {
			currentProgram.setStartTime(parseDate(cursor.getString(ho.startColumn)));
		} catch (final ParseException e) {

		}

		currentProgram.setDurationMinutes(cursor.getString(ho.durationColumn));

		// The rating code is set from the Program's hash after every other field has been filled
		// in.
		currentProgram.setRatingCode(currentProgram.computeHash());

		return currentProgram;
	}

	@Override
	public void handlePiconClick(String serviceref, boolean nowNext, Program p, boolean pickEvent) {
		// The list position is saved before the service lookup, so it is stored even when no
		// single EPG view opens.
		listener.saveListPosition();
		final ServiceList servicelist1 = null;

		final EpgItem s = AppSettings.getInstanceWithContext(context).findServiceInBouquet(servicelist1, serviceref);
		if (s != null) {
			ServiceList b = null;
			if (listener != null)
				b = listener.getBouquet();

			// The listener's current bouquet is kept only if it contains the service; otherwise
			// the bouquet holding the service is looked up.
			if (b == null || !b.containsItem(s))

			{
				b = AppSettings.getInstanceWithContext(appContext).findBouquetForService(s);
			}

			if (listener != null) {
				listener.showSingleEpgView(this.activity, b, s, (ListView) this.listView, this.query);
			}
		}
	}

	/**
	 * Rows cannot be selected: multi-select and editing are off, and toggleSelection always
	 * returns false.
	 */
	@Override
	public boolean isMultiSelect() {
		return false;
	}

	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean toggleSelection(View view, final Program currentTimer) {
		return false;
	}

	@Override
	public Marker createItemInfo(Cursor cursor, View view) {
		EpgViewHolder ho = new EpgViewHolder();

		// View lookups run only when a view is given, but the column indexes are resolved every
		// time.
		if (view != null) {
			ho.eventNameLabel = view.findViewById(R.id.eventNameLabel);
			ho.eventTimeLabel = view.findViewById(R.id.eventTimeLabel);
			ho.eventAfterLabel = view.findViewById(R.id.eventAfterlabel);
			ho.eventAfterLabel2 = view.findViewById(R.id.eventAfterlabel2);
			ho.logoImage = view.findViewById(R.id.imageButtonLogo);
			ho.logoButton = view.findViewById(R.id.buttonLogo);
			ho.timerButton = view.findViewById(R.id.imageButtonTimer);
			ho.movieButton = view.findViewById(R.id.imageButtonMovie);
			ho.progressBar = view.findViewById(R.id.progressBarEvent);
			ho.leftLayout = view.findViewById(R.id.layoutLeft);

		}

		// getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the
		// cursor must carry every name listed here, including movie and timer, whose indexes are
		// not kept.
		ho.titleColumn = cursor.getColumnIndexOrThrow("title");
		ho.startColumn = cursor.getColumnIndexOrThrow("start");
		ho.endColumn = cursor.getColumnIndexOrThrow("end");
		ho.serviceRefColumn = cursor.getColumnIndexOrThrow("serviceref");
		ho.durationColumn = cursor.getColumnIndexOrThrow("duration");
		ho.serviceNameColumn = cursor.getColumnIndexOrThrow("servicename");
		ho.descriptionColumn = cursor.getColumnIndexOrThrow("description");
		ho.descriptionExtendedColumn = cursor.getColumnIndexOrThrow("description_extended");
		ho.currentTimeColumn = cursor.getColumnIndexOrThrow("currenttime");
		ho.idColumn = cursor.getColumnIndexOrThrow("_id");
		ho.nextTitleColumn = cursor.getColumnIndexOrThrow("nextevent_title");
		ho.bouquetColumn = cursor.getColumnIndexOrThrow("bouquet");
		cursor.getColumnIndexOrThrow("movie");
		cursor.getColumnIndexOrThrow("timer");
		ho.genreColumn = cursor.getColumnIndexOrThrow("genre");
		ho.eventIdColumn = cursor.getColumnIndexOrThrow("eventid");

		return ho;

	}

	/**
	 * The next and previous labels are fixed now-view strings, not row data.
	 */
	@Override
	public String getChannelName() {
		return appContext.getString(R.string.next_event_epg_now);
	}

	@Override
	public String getDateText() {
		return appContext.getString(R.string.prev_event_epg_now);
	}
}
