/*
 * Lists recorded movies from the app's database, loading the rows off the UI thread and drawing
 * each row with a cover, picon or placeholder image. The constructor reads display preferences and
 * the stored sort order, then starts a MovieCursorTask. That task's doInBackground calls
 * queryCursor, and its onPostExecute swaps the result in, restores a saved scroll position and
 * sets an empty-list hint. queryCursor chooses rows by the list view's id: 0 means all movies, and
 * any other value selects an entry of the path history. bindView relies on the column indices from
 * createItemInfo and on readEvent; the static sortOrder is shared by every instance and changed
 * through setDay.
 */
package app.movie.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.Marker;
import app.data.PathHistory;
import app.data.Program;
import app.data.Score;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.EpgCursorAdapter;
import app.epg.list.EventListAdapter;
import app.epg.list.SelectClickListener;
import app.epg.list.SelectLongClickListener;
import app.listeners.MovieViewHolder;
import app.util.MessageUtils;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;

// Adapter for the movie list view
public class MovieListViewAdapter extends EpgCursorAdapter
{
	/**
	 * Shared by all instances; -1 means it has not yet been read from preferences, which the first
	 * constructor call does, falling back to 3 when the stored value is missing or not a number.
	 */
	public static int		sortOrder	= -1;
	public boolean	noPicons;
	public boolean	showCoverList;
	/**
	 * Read once from the resolved "check_show_progress" key (default true); bindView shows the
	 * seen-progress bar only when it is set.
	 */
	public final boolean	showProgress;

	/**
	 * Read from "picon_size" (default 0) and passed to computeIconWidth when sizing the logo
	 * image.
	 */
	public final Integer	piconSize;
	/**
	 * Filmstrip image tinted with the theme's colorFilmstrip; drawn on rows that have neither a
	 * cover nor a picon.
	 */
	public Bitmap	placeholderBitmap;
	/**
	 * Holds the list view's id, not a row index: queryCursor treats 0 as the whole list and n > 0
	 * as path-history entry n - 1, and bindView gives id 2 a compact layout when locationPath is
	 * set.
	 */
	public int		position;

	public Program	currentEvent;

	public boolean	showProgressFlag;
	public final Context	adapterContext;
	/**
	 * Starts as null; the compact layout for id 2 in bindView applies only once it is non-null.
	 */
	public String	locationPath	= null;
	public final TextView	emptyView;

	/**
	 * Passed to queryMovies as its third argument in both branches of queryCursor.
	 */
	public String	filter;

	public MovieListViewAdapter(Context context, int layout, Cursor cursor, String[] cols, int[] to, int flags, Activity activity, DreamFragment dlf, View listView, String queryParam, Program epgNow, TextView emptyView, boolean showProgressFlag, boolean noPicons, String filter)
	{
		// The super call receives no cursor, so the list stays empty until MovieCursorTask's
		// onPostExecute calls changeCursor.
		super(context, layout, null, cols, to, flags, activity, dlf, listView, null, 0);

		this.query = filter;
		this.locationPath = null;
		this.emptyView = emptyView;
		this.currentEvent = null;
		this.showProgressFlag = showProgressFlag;
		this.noPicons = noPicons;

		position = listView.getId();
		adapterContext = context;

		// A large picon width switches to the large filmstrip theme attribute before the
		// placeholder is decoded.
		int filmstripResId = R.attr.filmstrip;
		if (AppSettings.getInstanceWithContext(context).isLargePiconWidth())
			filmstripResId = R.attr.filmstrip_large;

		piconSize = ProfilePreferences.initialize(context).getIntegerPref("picon_size", 0);
		placeholderBitmap = BitmapFactory.decodeResource(this.context.getResources(), AppSettings.getInstanceWithContext(this.context).getThemeResourceId(filmstripResId));
		placeholderBitmap = AppSettings.getInstanceWithContext(this.activity).tintBitmap(placeholderBitmap, AppSettings.getInstanceWithContext(this.context).resolveColor(R.attr.colorFilmstrip, this.activity), Color.WHITE);

		// The keys go through resolveKey before lookup; the second lookup reuses the instance set
		// up by initialize just above it.
		ProfilePreferences prefs = ProfilePreferences.initialize(context);
		String key = prefs.resolveKey("check_show_progress");
		showProgress = prefs.getPrefs().getBoolean(key, true);

		prefs = ProfilePreferences.getInstance();
		key = prefs.resolveKey("check_show_cover_list");
		showCoverList = prefs.getPrefs().getBoolean(key, false);

		// Only the first adapter reads the preference; later ones keep whatever value is already
		// there, including one set through setDay.
		if (sortOrder == -1)
		{
			// Read sortOrder from stored settings
			try
			{
				// For example "5" yields 5, while a value such as "abc" makes Integer.valueOf
				// throw and leaves the default 3.
				String s = ProfilePreferences.initialize(context).getStringPref("movie_sort", "3");
				sortOrder = Integer.valueOf(s);
			} catch (Exception e)
			{
				sortOrder = 3;
			}
		}

		// Initiate async cursor load
		this.loadTask = new MovieCursorTask(this, this.context, position, null, null, sortOrder, showProgressFlag, this.filter);
		((MovieCursorTask) this.loadTask).execute();
	}

	/**
	 * Runs queryCursor on a background thread and hands the cursor to the adapter on the UI
	 * thread; of its constructor arguments only the adapter is kept.
	 */
	public static class MovieCursorTask extends AsyncTask<Void, Void, Void>
	{
		public final MovieListViewAdapter	adapter;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
		 * to the UI thread.
		 */
		public Cursor						cursor;

		public MovieCursorTask(MovieListViewAdapter ad, Context context, int position, String locationPath, Program currentEvent, int sortOrder, boolean showProgressFlag, String filter)
		{
			adapter = ad;
		}

		@Override
		public Void doInBackground(Void... args)
		{
			// May be null when the query failed or the path history had no entry for this list.
			cursor = adapter.queryCursor();
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			MovieListViewAdapter ad = adapter;
			Cursor oldCursor = cursor;

			// Clearing loadTask before changeCursor marks the load as finished for any code that
			// checks it.
			ad.loadTask = null;
			ad.changeCursor(oldCursor);

			// The listener keeps a saved position keyed by list id and query text; a negative
			// value means none is stored, so the list stays at the top.
			int posListView = ad.listener.getListPosition(((ListView) ad.listView).getId(), ad.query);
			if (posListView >= 0)
			{
				((ListView) ad.listView).setSelectionFromTop(posListView, 0);
				ad.listener.updateSwipeForView((ListView) ad.listView);
			}

			// Show hint if no movies were loaded
			if (ad.emptyView != null && (oldCursor == null || oldCursor.getCount() == 0))
				ad.emptyView.setText(ad.activity.getString(R.string.no_movies_found));
		}

		@Override
		public void onPreExecute()
		{
		}
	}

	/**
	 * Called from MovieCursorTask.doInBackground; besides the cursor it publishes a Score with the
	 * row count and total size through firePropertyChange.
	 */
	@Override
	public Cursor queryCursor()
	{
		Cursor cursor = null;
		try
		{
			// Id 0 queries with a null location, giving the list of all movies.
			if (position == 0)
			{
				cursor = AppSettings.getInstanceWithContext(adapterContext).database.queryMovies(null, sortOrder, filter);
				AppSettings.getInstanceWithContext(adapterContext).getColumnValues(cursor, "serviceref", "servicename");

				// rank carries the row count and value the total size computed by totalMovieSize
				// over the same cursor.
				Score s = new Score();
				s.rank = cursor.getCount();
				s.value = AppSettings.getInstanceWithContext(adapterContext).database.totalMovieSize(cursor);
				AppSettings.getInstanceWithContext(adapterContext).firePropertyChange("MOVIES_COUNT_ALL", s);
			}
			else
			{
				PathHistory history = AppSettings.getInstanceWithContext(adapterContext).loadFiles(true, false, null);
				// The bounds check makes position - 1 a valid index: id 3 needs at least three
				// history entries and reads index 2; otherwise the cursor stays null.
				if (history != null && history.pathHistory != null && history.pathHistory.size() > position - 1)
				{
					// This local filter is a folder path and shadows the field, which is still
					// passed as the text filter; a trailing slash is dropped, so "movie/Kids/"
					// becomes "movie/Kids".
					String filter = history.pathHistory.get(position - 1);
					if (filter != null && filter.endsWith("/"))
						filter = filter.substring(0, filter.length() - 1);
					cursor = AppSettings.getInstanceWithContext(adapterContext).database.queryMovies(filter, sortOrder, this.filter);
					AppSettings.getInstanceWithContext(adapterContext).getColumnValues(cursor, "serviceref", "servicename");

					Score s = new Score();
					s.rank = cursor.getCount();
					s.value = AppSettings.getInstanceWithContext(adapterContext).database.totalMovieSize(cursor);
					// count carries the history index so the MOVIES_COUNT_OTHER listener can tell
					// which folder the numbers belong to.
					s.count = position - 1;
					AppSettings.getInstanceWithContext(adapterContext).firePropertyChange("MOVIES_COUNT_OTHER", s);
				}
			}
		} catch (Exception e)
		{
			// Any exception is only logged, and whatever cursor was assigned before it, possibly
			// null, is returned.
			AppSettings.log("Error in MovieListViewAdapter", false, false, false);
		}

		return cursor;
	}

	@Override
	public void handlePiconClick(String serviceRef, boolean islive, final Program epgNow, boolean islocal)
	{
		// The flag is raised before streamCurrent, as in the detail button's handler; only epgNow
		// is used from the arguments.
		MainActivityPlayer.launchingStream = true;

		selectedEvent = epgNow;
		listener.streamCurrent();
	}

	/**
	 * With withLocation the result starts with the movielocation label; a null location column
	 * returns that label alone, or an empty string.
	 */
	public String buildLocation(Context context, Cursor cursor, MovieViewHolder itemInfo, boolean withLocation)
	{
		String result = "";
		String location = "";
		if (withLocation)
			result = context.getString(R.string.movielocation);

		location = cursor.getString(itemInfo.locationColumn);
		if (location != null)
		{
			// Strips the movie directory, leaving the relative folder; the movie directory itself,
			// with or without its trailing slash, shows the default-location text and ".Trash"
			// shows the trash text.
			location = location.replace(AppSettings.getInstanceWithContext(context).getMovieDir(true), "");

			if (location.length() == 0 || PathHistory.samePath(location, AppSettings.getInstanceWithContext(context).getMovieDir(true)))
				location = context.getString(R.string.location_default);
			else if (location.equals(".Trash"))
				location = context.getString(R.string.trash);

			result = MessageUtils.concatThree(result, " ", location);

			// Folder locations keep their trailing slash after the movie directory is stripped,
			// e.g. "Kids/", so it is removed after joining.
			if (result.endsWith("/"))
				result = result.substring(0, result.length() - 1);
		}

		return result;
	}

	@Override
	public void bindView(View row, Context context, final Cursor cursor)
	{
		// readEvent runs right after the view holder is fetched so the click listeners below
		// capture this row's Program.
		super.bindView(row, context, cursor);

		MovieViewHolder itemInfo = (MovieViewHolder) getViewHolder(row, cursor);

		final Program event = readEvent(cursor, itemInfo);

		// A pid of 1 marks a movie still being moved: its row gets no click handlers, and its text
		// is dimmed further down.
		Integer pid = cursor.getInt(itemInfo.pidColumn);
		boolean isDownloading = false;
		if (pid != null && pid.intValue() == 1)
			isDownloading = true;

		if (!isDownloading)
		{
			row.setOnClickListener(new SelectClickListener(this, event));
			row.setOnLongClickListener(new SelectLongClickListener(this, event));
		}
		else
		{
			row.setOnClickListener(null);
			row.setOnLongClickListener(null);
		}

		// The detail button is wired on every row, including rows still being moved, and streams
		// this row's event.
		itemInfo.detailButton.setVisibility(View.VISIBLE);
		itemInfo.detailButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivityPlayer.launchingStream = true;

				selectedEvent = event;
				listener.streamCurrent();
			}
		});

		updateItemBackground(row, event);

		String title = cursor.getString(itemInfo.titleColumn);
		itemInfo.nameLabel.setText(title != null ? title : "");

		String size = "";
		Date dateTime = null;
		try
		{
			// If parsing fails the catch below sets "unknown", skipping the size text and progress
			// bar, and dateTime stays null.
			dateTime = parseDate(cursor.getString(itemInfo.timeColumn));
			String dateText = AppSettings.getInstanceWithContext(context).formatDate(dateTime, false) + " " + DatabaseHelper.getTimeFormat().format(dateTime);

			// Bytes to GiB with 1073741824 = 2^30, e.g. 1610612736 bytes gives 1.5 and the text
			// "1.5 GB".
			double fGb = Double.valueOf(cursor.getLong(itemInfo.sizeColumn)) / 1073741824.0;

			DecimalFormat decimalFormat = new DecimalFormat("#0.0");

			// Length is in seconds, e.g. 5430 gives 90 minutes; under 60 seconds the minutes are 0
			// and the file size is shown instead.
			int minutes = cursor.getInt(itemInfo.lengthColumn) / 60;
			if (minutes > 0)
			{
				size = minutes + " " + context.getString(R.string.minutes_short);
				itemInfo.timeLabel.setText(dateText + " (" + size + ")");
			}
			else
			{
				size = decimalFormat.format(fGb) + " GB";
				itemInfo.timeLabel.setText(dateText + " (" + size + ")");
			}

			// Set progress bar
			try
			{
				// The bar's maximum is the runtime in minutes, so seen is drawn on that scale,
				// e.g. max 90 with seen 45 fills half; errors here are swallowed so the time label
				// already set stays.
				Integer seen = cursor.getInt(itemInfo.seenColumn);
				if (itemInfo.progressBar != null)
				{
					if (showProgress && seen != null && seen.intValue() != 0)
					{
						itemInfo.progressBar.setMax(minutes);
						itemInfo.progressBar.setProgress(seen.intValue());
						itemInfo.progressBar.setVisibility(View.VISIBLE);
					}
					else
					{
						itemInfo.progressBar.setVisibility(View.GONE);
					}
				}
			} catch (Exception e)
			{
			}
		} catch (ParseException e)
		{
			itemInfo.timeLabel.setText(R.string.unknown);
		}

		byte[] cover = null;
		// The blob is read only when covers are enabled.
		if (showCoverList)
			cover = cursor.getBlob(itemInfo.coverColumn);

		if (showCoverList && cover != null && cover.length > 0)
		{
			// Set cover
			ByteArrayInputStream is = new ByteArrayInputStream(cover);
			itemInfo.logoImage.setImageBitmap(BitmapFactory.decodeStream(is));

			itemInfo.logoButton.setVisibility(View.GONE);
			itemInfo.logoImage.setVisibility(View.VISIBLE);
			// Covers fill the row height and get piconWidth + 220 (large picons) or + 100; in the
			// compact layout of list id 2 the height is fixed at 135 or 60 instead.
			itemInfo.logoImage.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			if (AppSettings.getInstanceWithContext(context).isLargePiconWidth())
			{
				itemInfo.logoImage.getLayoutParams().width = piconWidth + 220;

				if (position == 2 && locationPath != null)
				{
					itemInfo.logoImage.getLayoutParams().height = 135;
				}
			}
			else
			{
				itemInfo.logoImage.getLayoutParams().width = piconWidth + 100;

				if (position == 2 && locationPath != null)
				{
					itemInfo.logoImage.getLayoutParams().height = 60;
				}
			}
			itemInfo.logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		else
		{
			String serviceRef = cursor.getString(itemInfo.serviceRefColumn);
			// Without a service reference, the servicename column is passed to getServiceIdFromRef
			// to derive one.
			if (serviceRef == null)
				serviceRef = AppSettings.getInstanceWithContext(context).getServiceIdFromRef(cursor.getString(itemInfo.serviceNameColumn));

			// A picon is bound only for a non-empty reference that hasPicon accepts; every other
			// row gets the tinted placeholder.
			if (serviceRef != null && serviceRef.length() != 0 && AppSettings.getInstanceWithContext(context).hasPicon(serviceRef))
			{
				if (AppSettings.getInstanceWithContext(context).isLargePiconWidth())
				{
					itemInfo.logoImage.getLayoutParams().width = piconWidth + EventListAdapter.computeIconWidth(piconSize, true, useNewApi);
				}
				else
				{
					itemInfo.logoImage.getLayoutParams().width = piconWidth + EventListAdapter.computeIconWidth(piconSize, false, useNewApi);
				}

				itemInfo.logoImage.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				bindPiconWithEvent(serviceRef, cursor.getString(itemInfo.serviceNameColumn), itemInfo.logoImage, itemInfo.logoButton, cursor.getPosition(), !noPicons, event, false, null, false, false, 0, false);
			}
			else
			{
				itemInfo.logoImage.setImageBitmap(placeholderBitmap);
				if (AppSettings.getInstanceWithContext(context).isLargePiconWidth())
				{
					itemInfo.logoImage.getLayoutParams().width = piconWidth + EventListAdapter.computeIconWidth(piconSize, true, useNewApi);
					itemInfo.logoImage.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				}
				else
				{
					itemInfo.logoImage.getLayoutParams().width = piconWidth + EventListAdapter.computeIconWidth(piconSize, false, useNewApi);
					itemInfo.logoImage.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				}

				itemInfo.logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				itemInfo.logoButton.setVisibility(View.GONE);
				itemInfo.logoImage.setVisibility(View.VISIBLE);
			}
		}

		String des1 = cursor.getString(itemInfo.descriptionColumn);
		String des2 = cursor.getString(itemInfo.descriptionExtColumn);

		// Both description columns are merged through combineAndTruncate with a limit of 200.
		String desc = AppSettings.combineAndTruncate(des1, des2, 200, false);

		itemInfo.afterLabel.setText(desc);

		applyBackgroundColor(itemInfo.leftLayout);

		// Rows being moved get dimmed title and description and the wait text, replacing the date
		// and size set above.
		if (isDownloading)
		{
			itemInfo.nameLabel.setTextColor(AppSettings.getInstanceWithContext(activity).getColor2(R.attr.color_text_title_disabled));
			itemInfo.timeLabel.setText(R.string.wait_movie_move);
			itemInfo.afterLabel.setTextColor(AppSettings.getInstanceWithContext(activity).getColor2(R.attr.color_text_title_disabled));
		}
		else
		{
			itemInfo.nameLabel.setTextColor(AppSettings.getInstanceWithContext(activity).getColor2(R.attr.colorTextMain));
			itemInfo.afterLabel.setTextColor(AppSettings.getInstanceWithContext(activity).getColor2(R.attr.colorTextDescription));
		}

		// Layouts with a location label show the prefixed location; otherwise list id 2 with a
		// locationPath folds the location and size into the time label using the full date format.
		if (itemInfo.locationLabel != null)
		{
			String location = buildLocation(context, cursor, itemInfo, true);
			itemInfo.locationLabel.setText(location);
		}
		else if (position == 2 && locationPath != null)
		{
			String location = buildLocation(context, cursor, itemInfo, false);
			itemInfo.timeLabel.setText(AppSettings.getInstanceWithContext(context).formatDate(dateTime, true) + " /" + location + " / " + size);
		}
	}

	/**
	 * Reloads through a new MovieCursorTask with the current sortOrder and filter; the saved list
	 * position is restored afterwards in onPostExecute.
	 */
	@Override
	public void scrollTo(int position)
	{
		// Initiate async cursor load
		this.loadTask = new MovieCursorTask(this, context, position, locationPath, currentEvent, sortOrder, showProgressFlag, filter);
		((MovieCursorTask) this.loadTask).execute();
	}

	/**
	 * Fixed label text from resources, independent of the current row.
	 */
	@Override
	public String getDateText()
	{
		return adapterContext.getString(R.string.prev_event_movie);
	}

	/**
	 * Fixed label text from resources, independent of the current row.
	 */
	@Override
	public String getChannelName()
	{
		return adapterContext.getString(R.string.next_event_movie);
	}

	/**
	 * The value is stored as the static sortOrder, so it reaches every adapter and takes effect at
	 * the next load, such as scrollTo.
	 */
	@Override
	public void setDay(int day)
	{
		sortOrder = day;
	}

	/**
	 * Reads the current item into a new {@link Program}
	 */
	@Override
	public Program readEvent(Cursor cursor, Marker itemInfo)
	{
		// Maps movie columns onto Program fields: title to channel name, size to timestamp, tags
		// to details, seen to priority, file and servicereffile to extra and extraInfo.
		Program event = new Program();

		MovieViewHolder mih = (MovieViewHolder) itemInfo;
		try
		{
			// An unparsable time leaves the start time unset rather than failing the row.
			event.setStartTime(parseDate(cursor.getString(mih.timeColumn)));
		} catch (ParseException e)
		{
		}
		event.setChannelName(cursor.getString(mih.titleColumn));
		event.setDescription1(cursor.getString(mih.descriptionColumn));
		event.setDescription2(cursor.getString(mih.descriptionExtColumn));
		event.linkedProgram = null;
		event.setRatingCode(cursor.getInt(mih.idColumn));
		event.setServiceName(cursor.getString(mih.serviceNameColumn));
		event.setServiceRef(cursor.getString(mih.serviceRefColumn));

		try
		{
			event.setStartTime(parseDate(cursor.getString(mih.timeColumn)));
		} catch (ParseException e)
		{
		}

		event.durationSeconds = cursor.getInt(mih.lengthColumn);
		// Must follow durationSeconds, since the end time is derived from start time and duration.
		event.updateEndTime();
		event.setBaseUrl(cursor.getString(mih.locationColumn));
		event.extra = cursor.getString(mih.fileColumn);
		event.extraInfo = cursor.getString(mih.serviceRefFileColumn);
		event.timestamp = cursor.getLong(mih.sizeColumn);
		event.details = cursor.getString(mih.tagsColumn);
		event.setPriority(cursor.getInt(mih.seenColumn));
		// The rating code ends as computeHash(), computed only after every other field is set.
		event.setRatingCode(event.computeHash());

		return event;
	}

	/**
	 * Creates the view holder and resolves the cursor column indices
	 */
	@Override
	public Marker createItemInfo(Cursor cursor, View row)
	{
		// Views are looked up only when a row is given, but the column indices are always
		// resolved; getColumnIndexOrThrow throws IllegalArgumentException, so the query must
		// return all sixteen columns named below.
		MovieViewHolder itemInfo = new MovieViewHolder();
		if (row != null)
		{
			itemInfo.nameLabel = (TextView) row.findViewById(R.id.eventNameLabel);
			itemInfo.timeLabel = (TextView) row.findViewById(R.id.eventTimeLabel);
			itemInfo.locationLabel = (TextView) row.findViewById(R.id.movieLocation);
			itemInfo.afterLabel = (TextView) row.findViewById(R.id.eventAfterlabel);
			itemInfo.logoImage = (ImageButton) row.findViewById(R.id.imageButtonLogo);
			itemInfo.logoButton = (Button) row.findViewById(R.id.buttonLogo);
			itemInfo.detailButton = (ImageButton) row.findViewById(R.id.imageButtonDetail);
			itemInfo.leftLayout = (LinearLayout) row.findViewById(R.id.layoutLeft);
			itemInfo.progressBar = (ProgressBar) row.findViewById(R.id.progressBarMovie);

			TableRow tr = (TableRow) row.findViewById(R.id.tableRowInfoText);
			row.findViewById(R.id.placeHolderView);
		}

		itemInfo.titleColumn = cursor.getColumnIndexOrThrow("title");
		itemInfo.fileColumn = cursor.getColumnIndexOrThrow("file");
		itemInfo.sizeColumn = cursor.getColumnIndexOrThrow("size");
		itemInfo.serviceRefColumn = cursor.getColumnIndexOrThrow("serviceref");
		itemInfo.serviceRefFileColumn = cursor.getColumnIndexOrThrow("servicereffile");
		itemInfo.lengthColumn = cursor.getColumnIndexOrThrow("length");
		itemInfo.serviceNameColumn = cursor.getColumnIndexOrThrow("servicename");
		itemInfo.descriptionColumn = cursor.getColumnIndexOrThrow("description");
		itemInfo.descriptionExtColumn = cursor.getColumnIndexOrThrow("descriptionext");
		itemInfo.locationColumn = cursor.getColumnIndexOrThrow("location");
		itemInfo.timeColumn = cursor.getColumnIndexOrThrow("time");
		itemInfo.coverColumn = cursor.getColumnIndexOrThrow("cover");
		itemInfo.pidColumn = cursor.getColumnIndexOrThrow("pid");
		itemInfo.seenColumn = cursor.getColumnIndexOrThrow("seen");
		itemInfo.tagsColumn = cursor.getColumnIndexOrThrow("tags");
		itemInfo.idColumn = cursor.getColumnIndexOrThrow("_id");

		return itemInfo;
	}

	/**
	 * Selection is not supported in this list, so single taps act directly on the row.
	 */
	@Override
	public boolean isMultiSelect()
	{
		return false;
	}

	@Override
	public boolean toggleSelection(View row, Program event)
	{
		// Nothing is toggled, and false is returned to the caller.
		return false;
	}

	@Override
	public int getMenuResId()
	{
		// Action bar menu used while this movie list is shown.
		return R.menu.menu_actionbar_movie;
	}
}
