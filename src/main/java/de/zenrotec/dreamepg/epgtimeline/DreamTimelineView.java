/*
 * Draws a scrollable EPG grid with one channel row per line, time running left to right at 12
 * pixels per minute, and a header holding the date, half-hour marks and optional timer lanes.
 * onDraw derives the left-edge time from baseDate and scrollX and checks it against the loaded
 * time window and row range. When either no longer covers the view, it starts a LoadTimelineTask,
 * which queries the database on a background thread and rebuilds the shared static channelList;
 * onLoadFinished then records the loaded rows and repaints. onTouchEvent moves scrollX or the
 * static shiftY along one locked axis, and the gesture listener routes taps to handleTap, which
 * maps a pixel to a row and minute, and flings to an OverScroller polled by scrollRunnable. Sizes,
 * shiftY, currentDate and the channel lists are static and so shared by every instance, and
 * initializeView must run before drawing because it sets the paints, sizes and dates.
 */
package de.zenrotec.dreamepg.epgtimeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import de.zenrotec.tvh.player.R;

import app.task.ZapAction;
import app.task.PiconDownloadTask;
import app.task.Task;
import app.task.TaskManager;
import app.task.DataUpdateTask;
import app.data.ServiceList;
import app.data.Program;
import app.data.EpgItem;
import app.ui.detail.EventDetailFragment;
import app.billing.ProfilePreferences;
import app.billing.MainActivity;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.database.DatabaseHelper;
import app.dialog2.EventPopupDialog;
import app.epg.list.EpgCursorAdapter;
import app.epg.timeline.TimelineQuery;
import app.timer.edit.TimerModel;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.time.DateUtils;

public class DreamTimelineView extends View {

	/**
	 * Default only; initializeView overwrites it through computeRowHeight, and every row position
	 * and every tap-to-row conversion divides by it.
	 */
	public static int rowHeight = 117;
	/**
	 * Pixel width of the left channel column; every time-to-x conversion adds it and every
	 * x-to-time conversion subtracts it, so it must match between drawing and tap handling.
	 */
	public static int channelColumnWidth = 145;
	/**
	 * Replaced in initializeView: 24dp normally, or 40dp with a minimum of 50 when timer lanes are
	 * shown.
	 */
	public static int headerHeight = 40;

	/**
	 * Set in refreshMetrics from the screen width rather than the measured view width; used as the
	 * right edge for culling and line drawing.
	 */
	public static int viewWidth;
	/**
	 * Content height from AppSettings; rows starting below it are not drawn, and it feeds the
	 * scroll limit and the prefetch range.
	 */
	public static int screenHeight;
	/**
	 * The view that started the contextual action mode; onDestroyActionMode deactivates it again.
	 */
	public static View activatedView;

	/**
	 * Time at the left edge of the event area. onDraw rewrites it every frame, and the constructor
	 * reuses it as baseDate so a recreated view keeps its position.
	 */
	public static Calendar currentDate = null;
	public static ServiceList selectedBouquet;

	/**
	 * Rows in display order, where list index equals row index for drawing and tapping. The load
	 * task replaces the contents with clear and addAll from a background thread while onDraw
	 * iterates on the UI thread, which the copy-on-write list allows.
	 */
	public static final CopyOnWriteArrayList<TimelineQuery> channelList = new CopyOnWriteArrayList<TimelineQuery>();
	/**
	 * Four timer lanes drawn in the header, rebuilt by updateTimerChannels.
	 */
	public static final CopyOnWriteArrayList<TimelineQuery> timerChannelList = new CopyOnWriteArrayList<TimelineQuery>();

	/**
	 * Holds only tasks started by refreshData2; tasks started from onDraw are not stored.
	 * onLoadFinished sets it back to null.
	 */
	public LoadTimelineTask loadTask;

	/**
	 * Loads events from 18 hours before to 18 hours after a date for a slice of bouquet rows,
	 * builds TimelineQuery rows in doInBackground, and reports the loaded row range on the UI
	 * thread in onPostExecute.
	 */
	public static class LoadTimelineTask extends AsyncTask<Void, Void, Void> {
		public final Context context;
		public final DreamTimelineView timeline;
		public Cursor cursor;
		public final ServiceList bouquet;
		public final Calendar date;
		public int firstIndex;
		public int lastIndex;

		public LoadTimelineTask(DreamTimelineView timeline, Context context, ServiceList bouquet, Calendar currentDate2, float shiftY2, int screenHeight2) {
			super();
			this.context = context;
			this.timeline = timeline;
			this.bouquet = bouquet;
			// The date is cloned because onDraw keeps mutating the static currentDate while this
			// task runs.
			this.date = (Calendar) currentDate2.clone();
			AppSettings.log("Timeline data update for " + DatabaseHelper.getDayMonthTimeFormat().format(currentDate2), false, false, false);
		}

		@Override
		public Void doInBackground(Void... params) {
			// The row slice is taken from the static shiftY and screenHeight: 15 rows above the
			// first visible row and 30 rows below the last. Example: shiftY -1170 and rowHeight
			// 117 give row 10, so firstIndex is 10-15 = -5, clamped to 1; screenHeight 1800 gives
			// 15 rows per screen, so lastIndex is 15+1+30 = 46.
			float prefetchFactor = 30;
			this.firstIndex = Float.valueOf(Math.abs(shiftY / rowHeight)).intValue() - 15;
			if (firstIndex < 1)
				firstIndex = 1;
			this.lastIndex = Float.valueOf(Math.abs(screenHeight / rowHeight)).intValue() + firstIndex + (int) prefetchFactor;

			// Get index of all required bouquet entries
			final List<String> bouquetIndex = new ArrayList<String>();

			// Collects the service refs at 1-based bouquet positions firstIndex through
			// lastIndex+1, because the break is tested after the add; with 1 and 46 that is
			// positions 1 to 47. A null bouquet leaves the list empty.
			if (bouquet != null) {
				bouquet.getShownItems();
				int i = 1;
				for (EpgItem item : bouquet.plainItems) {
					if (i >= firstIndex)
						bouquetIndex.add(item.getServiceRef());

					if (i > lastIndex)
						break;
					i++;
				}
			}
			AppSettings.log("Loading data from " + firstIndex + " to " + lastIndex, false, false, false);

			// The query window is fixed at plus and minus 18 hours around the task's date, which
			// is why refreshMetrics sizes the reload window just below 18 hours.
			this.cursor = AppSettings.getInstanceWithContext(context).database.getCursorEPGTimeline2(DateUtils.addHours(date.getTime(), -18), DateUtils.addHours(date.getTime(), 18), bouquet, bouquetIndex);

			// Maps each service ref to its row index, or to a list of indexes when the bouquet
			// contains that service more than once. Every bouquet entry gets a row, not just the
			// prefetched slice, so row indexes match full bouquet positions.
			Map<String, Object> channelIndexMap = new HashMap<String, Object>();
			final List<TimelineQuery> channels = new ArrayList<TimelineQuery>();
			List<Integer> channelIndexList;
			if (bouquet != null) {
				bouquet.getShownItems();
				for (EpgItem item : bouquet.plainItems) {
					channels.add(new TimelineQuery(context, item.getServiceRef(), item.serviceName));
					// For a repeated service the single Integer is turned into a list and the new
					// row is appended. Example: a ref first seen at row 3 and again at row 9 ends
					// up mapped to [3, 9], so its events are copied into both rows.
					if (channelIndexMap.containsKey(item.getServiceRef())) {
						channelIndexList = new ArrayList<Integer>();
						Object o = channelIndexMap.get(item.getServiceRef());
						if (o instanceof Integer)
							channelIndexList.add((Integer) channelIndexMap.get(item.getServiceRef()));
						else if (o instanceof List)
							for (Integer entryIndex : (List<Integer>) channelIndexMap.get(item.getServiceRef())) {
								channelIndexList.add(entryIndex);
							}
						channelIndexList.add(channels.size() - 1);
						channelIndexMap.remove(item.getServiceRef());
						channelIndexMap.put(item.getServiceRef(), channelIndexList);
					}
					else
						channelIndexMap.put(item.getServiceRef(), channels.size() - 1);
				}
			}

			TimelineQuery currentChannel = null;
			int durationColumn;
			int movieColumn;
			int srColumn;
			int sColumn;
			int titleColumn;
			int descColumn;
			int descExtColumn;
			int startColumn;
			int endColumn;
			int genreColumn;
			try {
				// If this block throws, the task logs and returns with channelList unchanged;
				// onPostExecute still runs, so loading is cleared and the computed row range is
				// recorded.
				cursor.moveToFirst();

				durationColumn = cursor.getColumnIndex("duration");
				movieColumn = cursor.getColumnIndex("movie");
				srColumn = cursor.getColumnIndex("serviceref");
				sColumn = cursor.getColumnIndex("servicename");
				titleColumn = cursor.getColumnIndex("title");
				descColumn = cursor.getColumnIndex("description");
				descExtColumn = cursor.getColumnIndex("description_extended");
				startColumn = cursor.getColumnIndex("start");
				endColumn = cursor.getColumnIndex("end");
				genreColumn = cursor.getColumnIndex("genre");
			}
			catch (Exception e) {
				AppSettings.log(e.getMessage(), false, false, false);
				return null;
			}

			try {
				String sr = null;
				String s = null;
				String t = null;
				String d = null;
				String dx = null;
				Integer gt = null;
				Date startTime = null;
				Date endTime = null;
				// Each cursor row becomes one event. The duration and movie columns are read later
				// inside addEvent, so the cursor must stay on the current row until addEvent
				// returns.
				while (!cursor.isAfterLast()) {
					sr = cursor.getString(srColumn);
					s = cursor.getString(sColumn);
					t = cursor.getString(titleColumn);
					d = cursor.getString(descColumn);
					dx = cursor.getString(descExtColumn);
					gt = cursor.getInt(genreColumn);
					// A ParseException from either date drops only this row; the loop still
					// advances to the next one.
					try {
						startTime = timeline.parseDate(cursor.getString(startColumn));
						endTime = timeline.parseDate(cursor.getString(endColumn));

						// Entries of these service types are not shown
						boolean skip = sr != null && (sr.startsWith("1:64:") || sr.startsWith("1:832:"));

						if (!skip) {
							// Events of known services go into every row mapped to that service. A
							// service not in the map, for example when the bouquet is null, gets a
							// new row appended and indexed, so its later events join that same
							// row.
							if (channelIndexMap.containsKey(sr)) {
								Object o = channelIndexMap.get(sr);
								if (o instanceof Integer) {
									currentChannel = channels.get((Integer) channelIndexMap.get(sr));
									addEvent(durationColumn, movieColumn, currentChannel, sr, s, t, d, dx, startTime, endTime, gt);
								}
								else if (o instanceof List) {
									for (Integer index : (List<Integer>) channelIndexMap.get(sr)) {
										currentChannel = channels.get(index);
										addEvent(durationColumn, movieColumn, currentChannel, sr, s, t, d, dx, startTime, endTime, gt);
									}
								}
							}
							else {
								currentChannel = new TimelineQuery(context, sr, s);
								channels.add(currentChannel);
								channelIndexMap.put(sr, channels.size() - 1);
								addEvent(durationColumn, movieColumn, currentChannel, sr, s, t, d, dx, startTime, endTime, gt);
							}
						}
					}
					catch (ParseException pe) {
					}
					cursor.moveToNext();
				}

				// The new rows are published only after the whole cursor has been read, so an
				// exception inside the loop leaves the previous rows in place.
				channelList.clear();
				channelList.addAll(channels);

			}
			catch (Exception e) {
				AppSettings.log(e.getMessage(), false, false, false);
				return null;
			}

			try {
				// Timer lanes are rebuilt on this background thread as part of every load;
				// failures there are ignored so they cannot stop the load.
				timeline.updateTimerChannels();
			}
			catch (Exception e) {
			}

			try {
				if (AppSettings.getInstanceWithContext(context).autoUpdateEnabled) {
					for (int i = 0; i < channels.size(); i++) {
						// Only rows inside the loaded slice (0-based firstIndex-1 to lastIndex)
						// holding fewer than 10 events are considered. epgUpdatedServices makes
						// sure each service is queued for a background EPG update at most once per
						// view instance.
						if (channels.get(i).events.size() < 10 && i >= firstIndex - 1 && i <= lastIndex) {
							currentChannel = channels.get(i);
							EpgItem item = AppSettings.getInstanceWithContext(currentChannel.context).findServiceAnyBouquet(currentChannel.bouquetRef);

							if (item != null && !timeline.epgUpdatedServices.contains(item.getServiceRef())) {
								timeline.epgUpdatedServices.add(item.getServiceRef());
								TaskManager.getInstanceForContext(context).addTask(new DataUpdateTask("EPG Update " + item.serviceName, Task.Priority.BACKGROUND, item, false, false, false, true, false));
								AppSettings.log("Timeline EPG Update for " + item.serviceName, false, false, false);
							}
						}
					}
				}

				cursor.close();
			}
			catch (Exception e) {
				AppSettings.log(e.getMessage(), false, false, false);
			}
			return null;
		}

		/**
		 * Builds a Program from the current cursor row and appends it to the row's event list.
		 * Events with a null start, which parseDate returns for an empty string, are dropped. The
		 * title is stored through setChannelName, and onDraw reads it back through getChannelName
		 * as the block text.
		 */
		public final void addEvent(final int durationColumn, final int movieColumn, TimelineQuery currentChannel, final String sr, final String s,
				final String t, final String d, final String dx, final Date startTime, final Date endTime, final Integer gt) {
			if (startTime != null) {
				// The duration column is multiplied by 60 to give durationSeconds, so it is
				// treated as minutes; onDraw later divides by 60 again to get the block width.
				int duration = cursor.getInt(durationColumn) * 60;
				Program program = new Program();
				program.setChannelName(t);
				program.startTime = startTime;
				program.startMinute = program.floorToMinute(startTime);
				program.serviceRef = sr;
				program.radio = Program.isSeparator(sr, program.serviceName);
				program.setServiceName(s);
				program.setDescription1(d);
				program.setDescription2(dx);

				try {
					program.durationSeconds = duration;
				}
				catch (Exception e) {
				}
				program.updateEndTime();
				// setEndTime runs after updateEndTime, so the end time read from the end column is
				// the one applied last.
				program.setEndTime(endTime);
				// A movie column value of 1 sets hidden, which onDraw turns into the movie icon
				// when showMovies is on.
				program.hidden = cursor.getInt(movieColumn) == 1;
				// Marks events that have a matching timer; onDraw fills these blocks in the record
				// or fav color and draws the timer icon.
				program.hasReminder = AppSettings.getInstanceWithContext(context).findMatchingTimer(program) != null;
				program.sortIndex = gt;

				currentChannel.events.add(program);
			}
		}

		@Override
		public void onPostExecute(Void result) {
			timeline.onLoadFinished(firstIndex, lastIndex);
		}

		@Override
		public void onPreExecute() {
		}

	}

	/**
	 * Prevents onDraw and refreshData2 from starting a second load while one is running; only
	 * onLoadFinished clears it.
	 */
	public boolean loading = false;

	/**
	 * Runs on the UI thread. It stores the row range that onDraw compares against the visible rows
	 * to decide whether another load is needed.
	 */
	public void onLoadFinished(int firstIndex, int lastIndex) {
		this.loadedFrom = firstIndex;
		this.loadedTo = lastIndex;
		this.loadTask = null;
		this.loading = false;
		invalidate();
	}

	private static final int DRAG_HORIZONTAL = 0;
	private static final int DRAG_VERTICAL = 1;
	private static final int DRAG_NONE = -1;

	/**
	 * Axis locked for the current drag. lastDragAxis keeps it after ACTION_UP so scrollRunnable
	 * knows whether a fling moves scrollX or shiftY.
	 */
	public int dragAxis = -1;
	public int lastDragAxis = -1;

	public boolean showPicons = false;

	public static int dateBaseline = headerHeight - 15;

	public TextPaint channelNamePaint;

	public final Paint paint = new Paint();
	public TextPaint titlePaint;
	public TextPaint smallBoldPaint;
	public TextPaint descriptionPaint;
	public TextPaint invertedTextPaint;

	/**
	 * Minutes since midnight used for the prime-time highlight; 1215 is 20*60+15, i.e. 20:15, and
	 * a stored prime_time preference replaces it.
	 */
	public int primeTimeMinutes = 1215;

	/**
	 * Service refs whose picon download has already been queued, so each one is requested at most
	 * once per view.
	 */
	public Set<String> requestedPicons = new HashSet<String>();

	/**
	 * Horizontal drag offset in pixels. currentDate is baseDate plus -scrollX/12 minutes, so
	 * dragging the content right (positive scrollX) moves to earlier times.
	 */
	public float scrollX = 0.0F;

	public float scale = 1.0F;

	public float touchDownX = -1.0F;
	public float touchDownY = -1.0F;

	public float releaseDeltaX = -1.0F;
	public float releaseDeltaY = -1.0F;

	public float downScrollX = -1.0F;
	public float downShiftY = -1.0F;

	public ActionMode actionMode;

	public Program selectedEvent;

	public TextPaint primeTitlePaint;

	public String lastDateText;

	/**
	 * Rows covered by the last finished load, compared in onDraw against the first and last
	 * visible row.
	 */
	public int loadedFrom = 1;
	public int loadedTo = 20;

	public int smallTextSize = 19;

	public boolean showDescriptions;

	public int titleFontSize = 23;

	public int descFontSize = 18;

	public Typeface regularTypeface;
	public Typeface boldTypeface;

	public int fontSizeSetting;
	public Rect channelRect;
	public Rect headerRect;
	/**
	 * Selects the row height in computeRowHeight; values -1 to 3 are handled and any other value
	 * yields 0.
	 */
	public Integer heightMode = 1;

	public boolean useShortDate = false;

	public boolean showTimers;

	public Calendar nowDate;

	public boolean pendingReload;

	/**
	 * How far currentDate may move away from lastLoadTime in either direction before onDraw
	 * reloads; set in refreshMetrics.
	 */
	public long loadWindowBeforeMs;

	public long loadWindowAfterMs;

	/**
	 * Time shown at the left edge when scrollX is 0.
	 */
	public Calendar baseDate;

	public Context context;

	public Bitmap spinnerBitmap;

	public int backgroundColor;

	public int toolbarColor;

	public int drawColor;

	public int textColor;

	public int dividerColor;

	public int linesColor;

	public int recordColor;

	public int favColor;

	public int selectedColor;

	public int currentColor;

	public int primeColor;

	public int pastColor;

	public int invertedTextColor;

	public int iconBackgroundColor;

	public Bitmap timerIcon;

	public Bitmap justPlayIcon;

	public int channelNameColor;

	/**
	 * Milliseconds added to event start and end times before they are compared with currentDate or
	 * now.
	 */
	public int timeOffset;

	public Bitmap offlineIcon;

	public Bitmap movieIcon;

	public Bitmap movieSelectedIcon;

	public static boolean touched;

	public long lastLoadTime = 0L;

	public int visibleMinutes;

	public boolean showMovies;

	public int iconMargin;

	public int timerLineOffset;

	public String loadingText;

	public boolean darkTheme;

	public String noDataText = "";

	// Pixels between two half-hour marks (12 px per minute)
	public static int halfHourSpacing = 12 * 30;

	public GestureDetectorCompat gestureDetector;
	/**
	 * onDown stops a running fling. onScroll only returns true because dragging is handled
	 * directly in onTouchEvent. Single tap, long press and double tap all go to handleTap with
	 * different click flags.
	 */
	public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			scroller.forceFinished(true);
			ViewCompat.postInvalidateOnAnimation(DreamTimelineView.this);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			AppSettings.log("LongClick", false, false, false);
			handleTap(DreamTimelineView.this, e.getX(), e.getY(), true, false);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			AppSettings.log("SingleClick", false, false, false);
			handleTap(DreamTimelineView.this, e.getX(), e.getY(), false, false);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			AppSettings.log("DoubleClick", false, false, false);
			handleTap(DreamTimelineView.this, e.getX(), e.getY(), true, true);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// Velocities are negated because the scroller works on the negated values of scrollX
			// and shiftY.
			fling(DreamTimelineView.this, (int) -velocityX, (int) -velocityY);
			return true;
		}
	};

	public OverScroller scroller;

	/**
	 * Polls the scroller every 10 ms while the fling runs and copies its negated position into
	 * scrollX or shiftY depending on lastDragAxis. It stops reposting itself once
	 * computeScrollOffset returns false.
	 */
	public Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset())
			{
				if (lastDragAxis == DRAG_HORIZONTAL)
					scrollX = (scroller.getCurrX() * -1);
				else if (lastDragAxis == DRAG_VERTICAL)
					shiftY = scroller.getCurrY() * -1;

				ViewCompat.postInvalidateOnAnimation(DreamTimelineView.this);
				postDelayed(this, 10);
			}
		}
	};

	/**
	 * attrs is not passed to the superclass. In edit mode nothing is initialized and onDraw
	 * returns early.
	 */
	public DreamTimelineView(Context context, AttributeSet attrs) {
		super(context);
		if (!this.isInEditMode())
		{
			this.context = context;
			baseDate = GregorianCalendar.getInstance();
			// Starts the timeline so that now sits in the middle of the event area. Example:
			// screen 1080 and column 145 give (1080-145)/2 = 467 px, and 467/12 = 38, so the view
			// starts 38 minutes before now. A currentDate left over from an earlier instance
			// replaces this.
			baseDate.add(Calendar.MINUTE, -((AppSettings.getInstanceWithContext(context).getScreenWidth() - channelColumnWidth) / 2) / 12);
			if (currentDate != null)
				baseDate = (Calendar) currentDate.clone();
			if (selectedBouquet == null && AppSettings.getInstanceWithContext(context).getBouquets().size() > 0)
				selectedBouquet = AppSettings.getInstanceWithContext(context).getBouquets().get(0);
			scrollX = 0;
			initializeView(baseDate.getTime(), selectedBouquet);
		}
	}

	/**
	 * Static tap handler. Taps in the header are ignored, taps in the channel column run the picon
	 * click action, and taps in the event area select the event under the finger and then react
	 * according to eventpopup_click.
	 */
	public static void handleTap(DreamTimelineView dreamTimelineView, float x, float y, boolean longClick, boolean isDoubleClick) {

		// Taps on the time bar are ignored
		if (y < headerHeight) {
		}
		else if (x < channelColumnWidth) {
			// Click on channel name -> action depends on the picon click preference
			int row = (int) ((y - headerHeight - shiftY) / rowHeight);
			if (channelList.size() > row && row >= 0) {
				TimelineQuery q = channelList.get(row);
				final String eventClick2;
				if (longClick)
					eventClick2 = ProfilePreferences.initialize(dreamTimelineView.context).getStringPref("picon_long_click", "2");
				else
					eventClick2 = ProfilePreferences.initialize(dreamTimelineView.context).getStringPref("picon_short_click", "1");

				// Preference values: "1" fires SHOW_SINGLE_VIEW_SERVICE, "2" queues a ZapAction,
				// "3" starts a stream check. A short tap defaults to "1" and a long press to "2";
				// any other value does nothing.
				if ("1".equals(eventClick2)) {
					EpgItem item = AppSettings.getInstanceWithContext(dreamTimelineView.context).findServiceAnyBouquet(q.bouquetRef);
					if (item != null)
					{
						AppSettings.getInstanceWithContext(dreamTimelineView.context).firePropertyChange("SHOW_SINGLE_VIEW_SERVICE", item);
					}
				}
				else if ("2".equals(eventClick2)) {
					EpgItem item = AppSettings.getInstanceWithContext(dreamTimelineView.context).findServiceAnyBouquet(q.bouquetRef);
					if (item != null) {
						TaskManager.getInstance(AppSettings.getInstanceWithContext(dreamTimelineView.context).activity).addTask(new ZapAction("Zap to " + item.serviceName, Task.Priority.HIGH, item));
					}
				}
				else if ("3".equals(eventClick2)) {
					EpgItem item = AppSettings.getInstanceWithContext(dreamTimelineView.context).findServiceAnyBouquet(q.bouquetRef);
					if (item != null) {
						AppSettings.getInstanceWithContext(dreamTimelineView.context).startDefaultStreamCheck(item, AppSettings.getInstanceWithContext(dreamTimelineView.context).activity);
					}
				}
			}

		}
		else {
			Program oldEvent = dreamTimelineView.selectedEvent;
			int row = (int) ((y - headerHeight - shiftY) / rowHeight);
			if (channelList.size() > row && row >= 0) {
				TimelineQuery q = channelList.get(row);
				Date clickDate = new Date();
				// Uses the same formula as onDraw to get the left-edge time, then adds the tap's x
				// offset in minutes. Example: scrollX -720 gives 720/12 = 60 minutes after
				// baseDate, and a tap 240 px right of the column adds 20 more.
				clickDate.setTime(dreamTimelineView.baseDate.getTimeInMillis() + (Math.round(dreamTimelineView.scrollX) * -1) / 12 * 60 * 1000);
				Date eventDate = DateUtils.addMinutes(clickDate, Math.round((x - channelColumnWidth) / 12));

				int offset = dreamTimelineView.timeOffset;
				Program clickedEvent = null;
				// The first event whose shifted start is strictly before and whose end is strictly
				// after the tapped minute wins; a tap exactly on a boundary minute hits no event.
				for (Program e : q.events) {
					if (e.startTime != null && e.startTime.getTime() + offset < eventDate.getTime()
							&& e.endTime != null && e.endTime.getTime() + offset > eventDate.getTime())
					{
						clickedEvent = e;
						break;
					}
				}
				dreamTimelineView.selectedEvent = clickedEvent;
				// Click behaviour 0 opens an EventPopupDialog, 1 fires SHOW_DETAILVIEW, and 2 uses
				// the contextual action bar.
				int clickBehaviour = ProfilePreferences.getInstance().getIntPref("eventpopup_click", 1);
				// A newly selected event updates an open detail fragment, opens the detail view on
				// double tap, or starts or refreshes the action bar under behaviour 2. Tapping the
				// already selected event again under behaviour 2 clears the selection instead.
				if (dreamTimelineView.selectedEvent != null && !dreamTimelineView.selectedEvent.isSameProgram(oldEvent))
				{
					if (MainActivity.detailVisible)
					{
						DreamFragment fragment = MainActivity.currentFragment;
						if (fragment != null && fragment instanceof EventDetailFragment)
						{
							((EventDetailFragment) fragment).setEvent(dreamTimelineView.selectedEvent);
							AppSettings.getInstanceWithContext(dreamTimelineView.context).firePropertyChange("SHOW_DETAILVIEW", dreamTimelineView.selectedEvent);
						}
					}
					else if (isDoubleClick)
						AppSettings.getInstanceWithContext(dreamTimelineView.context).firePropertyChange("SHOW_DETAILVIEW", dreamTimelineView.selectedEvent);
					else if (dreamTimelineView.actionMode == null)
					{
						if (clickBehaviour == 2) {
							Program eClick = dreamTimelineView.selectedEvent;
							// Only one action mode (CAB) at a time allowed
							if (dreamTimelineView.actionMode != null)
								dreamTimelineView.actionMode.finish();

							AppSettings.log("Showing contextual actionbar for event: " + eClick.getChannelName(), false, false, false);
							// The view is activated and remembered in activatedView so that
							// onDestroyActionMode can deactivate it later; the action mode is only
							// started when the activity is a MainActivity.
							dreamTimelineView.setActivated(true);
							DreamTimelineView.activatedView = dreamTimelineView;
							if (dreamTimelineView.actionMode == null && AppSettings.getInstanceWithContext(dreamTimelineView.context).activity instanceof MainActivity) {
								MainActivity activity = (MainActivity) AppSettings.getInstanceWithContext(dreamTimelineView.context).activity;
								dreamTimelineView.actionMode = activity.startSupportActionMode(dreamTimelineView.actionCallback);
							}

							EpgCursorAdapter.updateMenu(dreamTimelineView, eClick, dreamTimelineView.getContextualMenuObject(), dreamTimelineView.getContext(), null);
						}
					}
					else if (clickBehaviour == 2) {
						EpgCursorAdapter.updateMenu(dreamTimelineView, dreamTimelineView.selectedEvent, dreamTimelineView.getContextualMenuObject(), dreamTimelineView.getContext(), null);
					}
				}
				else if (dreamTimelineView.selectedEvent != null && dreamTimelineView.selectedEvent.isSameProgram(oldEvent))
				{
					if (clickBehaviour == 2)
						dreamTimelineView.clearSelection();
				}

				// Re-read after the block above because clearSelection may have set it to null.
				// Double taps are excluded since they already fired SHOW_DETAILVIEW.
				Program shownEvent = dreamTimelineView.selectedEvent;
				if (shownEvent != null && !MainActivity.detailVisible && !isDoubleClick)
				{
					AppSettings.getInstanceWithContext(dreamTimelineView.getContext()).showHelpOnce(2, R.string.help_timeline_click, AppSettings.getInstanceWithContext(dreamTimelineView.context).activity);

					if (clickBehaviour == 0)
					{
						EventPopupDialog e = new EventPopupDialog();
						e.event = shownEvent;
						try
						{
							// If showing the dialog throws, the exception is ignored and the tap
							// has no visible effect.
							e.show(AppSettings.getInstanceWithContext(dreamTimelineView.context).activity.getFragmentManager(), "fragment_event_dialog");
						}
						catch (Exception ex)
						{
						}
					}
					else if (clickBehaviour == 1)
						AppSettings.getInstanceWithContext(dreamTimelineView.context).firePropertyChange("SHOW_DETAILVIEW", shownEvent);
				}
			}
			dreamTimelineView.invalidate();
		}
	}

	/**
	 * Restarts the scroller from the negated current offsets. x is unbounded, y runs from 0 to
	 * getLimitY, and y may overshoot by up to 500 px. Any pending scrollRunnable is removed first
	 * so that only one polling loop runs.
	 */
	public static void fling(DreamTimelineView dreamTimelineView, int velocityX, int velocityY)
	{
		dreamTimelineView.scroller.forceFinished(true);
		int limitY = dreamTimelineView.getLimitY();

		dreamTimelineView.scroller.fling(Float.valueOf(dreamTimelineView.scrollX).intValue() * -1, Float.valueOf(shiftY).intValue() * -1, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, limitY, 0, 500);

		ViewCompat.postInvalidateOnAnimation(dreamTimelineView);
		dreamTimelineView.removeCallbacks(dreamTimelineView.scrollRunnable);
		dreamTimelineView.post(dreamTimelineView.scrollRunnable);
	}

	/**
	 * Pairs of settings share a size, and odd settings are bolded by getTitleTypeFace instead of
	 * being sized differently; 2 to 5 all give 12f*scale. Values outside -2..9 fall back to
	 * descFontSize from initializeView.
	 */
	private float getDescTextSize() {
		switch (fontSizeSetting) {
		case -1:
		case -2:
			return 7f * scale;
		case 0:
		case 1:
			return 9f * scale;
		case 2:
		case 3:
			return 12f * scale;
		case 4:
		case 5:
			return 12f * scale;
		case 6:
		case 7:
			return 14f * scale;
		case 8:
		case 9:
			return 16f * scale;
		default:
			return descFontSize;
		}
	}

	/**
	 * Maximum upward scroll: the height of all rows minus the visible height, plus three empty
	 * rows. Example: 50 rows of 117 give 5850, minus (1800-60), plus 351, which is 4461. With few
	 * rows the result is negative, which onTouchEvent handles.
	 */
	private int getLimitY() {
		int adjustableHeight = channelList.size() * rowHeight;
		int visibleHeight = screenHeight - headerHeight;
		int free3Rows = rowHeight * 3;
		int limitY = adjustableHeight - visibleHeight + free3Rows;
		return limitY;
	}

	private float getTitleTextSize() {
		switch (fontSizeSetting) {
		case -1:
		case -2:
			return 11f * scale;
		case 0:
		case 1:
			return 14f * scale;
		case 2:
		case 3:
			return 16f * scale;
		case 4:
		case 5:
			return 18f * scale;
		case 6:
		case 7:
			return 20f * scale;
		case 8:
		case 9:
			return 22f * scale;
		default:
			return titleFontSize;
		}
	}

	/**
	 * Bold for odd settings and -1; every other value, including -2 and the even settings, gets
	 * the regular face.
	 */
	private Typeface getTitleTypeFace() {
		if (fontSizeSetting == 1 || fontSizeSetting == 3 || fontSizeSetting == 5 || fontSizeSetting == 7 || fontSizeSetting == 9 || fontSizeSetting == -1)
			return boldTypeface;
		return regularTypeface;
	}

	@SuppressWarnings("unused")
	private Typeface getTypeFaceDefault() {
		return regularTypeface;
	}

	/**
	 * Draws the toolbar-colored header with optional timer lanes, the date text and the half-hour
	 * labels and ticks. It fires TIMELINE_CURRENTDATE_CHANGED whenever the date text changes.
	 */
	public void drawHeader(Canvas canvas, int baseline, Calendar currentDate) {
		// Round up to the next half hour
		Calendar c = GregorianCalendar.getInstance(AppSettings.loadTimeZone());
		c.setTime(currentDate.getTime());
		// minutesStart is the gap from the left edge to the next full or half hour, and c is moved
		// to that mark. Example: 14:47 gives 13 and 15:00, 14:10 gives 20 and 14:30, 14:00 gives 0
		// and stays at 14:00.
		int minutes = c.get(Calendar.MINUTE);
		int minutesStart = 0;
		if (minutes > 30) {
			minutesStart = 60 - minutes;
			c.set(Calendar.MINUTE, 0);
			c.add(Calendar.HOUR_OF_DAY, +1);
		}
		else if (minutes > 0) {
			minutesStart = 30 - minutes;
			c.set(Calendar.MINUTE, 30);
		}

		paint.setColor(toolbarColor);
		paint.setStyle(Paint.Style.FILL);

		canvas.drawRect(headerRect, paint);
		paint.setColor(textColor);

		// Draw timers
		if (showTimers) {
			paint.setColor(linesColor);
			canvas.drawLine(0, baseline - timerLineOffset, viewWidth, baseline - timerLineOffset, paint);
			paint.setTextSize(smallTextSize);
			paint.setTypeface(regularTypeface);
			canvas.drawLine(channelColumnWidth, baseline - timerLineOffset, channelColumnWidth, baseline - 1, paint);

			paint.setColor(textColor);
			int max = (viewWidth - channelColumnWidth) / 12;
			Calendar cEnd2 = GregorianCalendar.getInstance(AppSettings.loadTimeZone());
			cEnd2.setTime(currentDate.getTime());
			cEnd2.add(Calendar.MINUTE, max);

			paint.setColor(recordColor);
			paint.setStrokeWidth(4);
			paint.setAlpha(125);
			int top = 4;
			for (TimelineQuery q : timerChannelList) {
				for (Program e : q.events) {
					if (e.startTime == null)
						continue;
					// Converts the timer start to x as minutes from the left-edge time times 12,
					// plus the column width. The first event that starts past the right edge ends
					// that lane's loop.
					int startX = Math.round((e.startTime.getTime() - currentDate.getTimeInMillis()) / 1000 / 60) * 12;
					startX = startX + channelColumnWidth;
					if (startX > viewWidth)
						break;
					int drawStartX = startX < channelColumnWidth ? channelColumnWidth : startX;
					int endX = (e.durationSeconds / 60) * 12 + startX;
					// Skips bars that end at or before the column edge and bars that start exactly
					// at the right edge. Bars covering the whole width are still drawn, clamped to
					// start at the column edge.
					if ((startX <= channelColumnWidth && (endX <= channelColumnWidth || endX >= viewWidth) || startX >= viewWidth) && (startX >= channelColumnWidth || endX <= viewWidth))
						continue;
					// Entries whose recordState is "1" use favColor; all others use recordColor.
					if ("1".equals(e.recordState))
						paint.setColor(favColor);
					else
						paint.setColor(recordColor);
					canvas.drawLine(drawStartX, baseline + top - timerLineOffset, endX, baseline + top - timerLineOffset, paint);
				}
				top += 7;
			}
			paint.setAlpha(255);
			paint.setStrokeWidth(1);
		}

		paint.setTypeface(boldTypeface);
		paint.setColor(linesColor);
		paint.setAlpha(255);
		canvas.drawLine(0, baseline - 1, viewWidth, baseline - 1, paint);
		paint.setColor(textColor);
		paint.setTextSize(13 * scale);

		String s = null;
		// The date format is built once into a static DatabaseHelper field and then reused;
		// useShortDate, which is set for large picon widths, selects time pattern 2 instead of 11.
		if (useShortDate) {
			if (DatabaseHelper.cachedHelperK == null)
				DatabaseHelper.cachedHelperK = FastDateFormat.getInstance(DatabaseHelper.getTimePattern(2), AppSettings.loadTimeZone(), DatabaseHelper.getLocale());
			s = DatabaseHelper.cachedHelperK.format(currentDate.getTime());
		}
		else {
			if (DatabaseHelper.cachedHelperV == null)
				DatabaseHelper.cachedHelperV = FastDateFormat.getInstance(DatabaseHelper.getTimePattern(11), AppSettings.loadTimeZone(), DatabaseHelper.getLocale());
			s = DatabaseHelper.cachedHelperV.format(currentDate.getTime());
		}

		canvas.drawText(s, 15, dateBaseline, paint);

		// Comparing against lastDateText keeps listeners from being notified on every frame.
		if (!s.equals(lastDateText)) {
			AppSettings.getInstanceWithContext(context).firePropertyChange("TIMELINE_CURRENTDATE_CHANGED", s);
			lastDateText = s;
		}

		// Number of half-hour slots that fit across the event area, plus one. Example:
		// (1080-145)/360 = 2, so 3 marks.
		int half = (viewWidth - channelColumnWidth) / halfHourSpacing + 1;
		float offsetMinutes = minutesStart * 12 - 12;
		for (int i = 0; i < half; i++) {
			// The first mark's label and tick are drawn only when its offset exceeds 20 px, i.e.
			// minutesStart of at least 3 (3*12-12 = 24); nearer marks would collide with the
			// column edge.
			if (i > 0 || offsetMinutes > 20)
				canvas.drawText(DatabaseHelper.getTimeParseFormat().format(c.getTime()), (halfHourSpacing * i) + offsetMinutes + channelColumnWidth - textPadding, dateBaseline, paint);
			c.add(Calendar.MINUTE, 30);
		}

		paint.setColor(linesColor);
		for (int i = 0; i < half; i++) {
			if (i > 0 || offsetMinutes > 20) {
				canvas.drawLine((halfHourSpacing * i) + offsetMinutes + channelColumnWidth, dateBaseline + 5, (halfHourSpacing * i) + offsetMinutes + channelColumnWidth, baseline, paint);
			}
		}
	}

	/**
	 * Finishing the action mode also runs onDestroyActionMode, which calls back into this method
	 * after setting actionMode to null, so the recursion stops there. The selection is kept while
	 * the detail view is visible.
	 */
	public void clearSelection() {
		if (actionMode != null)
			actionMode.finish();

		if (!MainActivity.detailVisible)
			selectedEvent = null;
	}

	/**
	 * Returns null for null or empty input; otherwise the string must match DatabaseHelper's
	 * date-time pattern or a ParseException is thrown.
	 */
	public Date parseDate(String query) throws ParseException {
		Date date = null;
		if (query != null && query.length() > 0)
			date = DateUtils.parseDate(query, DatabaseHelper.getDateTimeFormat().getPattern());
		return date;
	}

	/**
	 * Large-picon heights are fixed pixel values plus 60, and the other heights are in dp.
	 * Example: heightMode 1 gives 178 px with large picons, or 55dp otherwise. Unknown modes
	 * return 0.
	 */
	public final int computeRowHeight(boolean isLargeIcon) {
		if (isLargeIcon)
		{
			if (heightMode == 0)
				return 85 + 60;
			else if (heightMode == 2)
				return 178 + 60;
			else if (heightMode == 1)
				return 118 + 60;
			else if (heightMode == 3)
				return 228 + 60;
			else if (heightMode == -1)
				return 40 + 60;
		}
		else
		{
			if (heightMode == 0)
				return AppSettings.dpToPx(45);
			else if (heightMode == 2)
				return AppSettings.dpToPx(75);
			else if (heightMode == 1)
				return AppSettings.dpToPx(55);
			else if (heightMode == 3)
				return AppSettings.dpToPx(100);
			else if (heightMode == -1)
				return AppSettings.dpToPx(30);
		}
		return 0;
	}

	public final void refreshMetrics() {
		int screenWidth = AppSettings.getInstanceWithContext(context).getScreenWidth();
		viewWidth = screenWidth;
		screenHeight = AppSettings.getInstanceWithContext(context).getContentHeight();
		// The reload window leaves room for the visible span plus one hour inside the 18-hour
		// query margin. Example: (1080-145)/720 = 1 in integer division, so the window is 18-2 =
		// 16 hours each way.
		loadWindowBeforeMs = loadWindowAfterMs = (18 - (1 + Float.valueOf((viewWidth - channelColumnWidth) / 720).intValue())) * 60 * 60 * 1000;
		textPadding = AppSettings.dpToPx(10);
	}

	public int textPadding = 0;

	/**
	 * Services already queued for an EPG update by the load task; it is written from the
	 * background thread.
	 */
	public final CopyOnWriteArrayList<String> epgUpdatedServices = new CopyOnWriteArrayList<String>();

	/**
	 * Vertical scroll offset in pixels, at most 0. onTouchEvent clamps it to the range from
	 * -getLimitY up to 0, and it is shared by all instances because it is static.
	 */
	public static float shiftY;

	public final ActionMode.Callback actionCallback = new ActionMode.Callback() {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;
			// Every item except menu_searchweb is forwarded to the activity's
			// onOptionsItemSelected and then clears the selection; a menu_searchweb click returns
			// false and leaves the selection as it is.
			if (item == null || item.getItemId() != R.id.menu_searchweb)
			{
				result = AppSettings.getInstanceWithContext(context).activity.onOptionsItemSelected(item);
				clearSelection();
			}
			return result;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			AppSettings.log("DEBUG: onCreateActionMode", false, false, false);
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_actionbar_timeline, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			AppSettings.log("DEBUG: onDestroyActionMode", false, false, false);
			// actionMode is set to null before clearSelection so that clearSelection does not call
			// finish again.
			actionMode = null;
			activatedView.setActivated(false);
			clearSelection();
			invalidate();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	};

	public Menu getContextualMenuObject() {
		if (actionMode != null)
			return actionMode.getMenu();
		else
			return null;
	}

	public Calendar getCurrentDate() {
		return currentDate;
	}

	public Calendar getNowDate() {
		return this.nowDate;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public ServiceList getSelectedBouquet() {
		return selectedBouquet;
	}

	public Program getSelectedEvent() {
		return selectedEvent;
	}

	public float getShiftY() {
		return shiftY;
	}

	public int getVisibleMinutes() {
		return visibleMinutes;
	}

	/**
	 * Called from the constructor and from setCurrentDate. It reads preferences, sizes the column,
	 * rows and header, sets colors, icons and paints, resets the dates to the given one, and
	 * finally starts a load through refreshData2. refreshMetrics must run before the rects are
	 * built because they use viewWidth and screenHeight.
	 */
	public void initializeView(Date date, ServiceList selectedBouquet) {
		AppSettings.log("initializeView", false, false, false);
		int defaultFontSize = 2;
		if (AppSettings.getInstanceWithContext(getContext()).isLegacyVersion())
			defaultFontSize = 8;

		int defaultRowHeightMode = 1;
		if (AppSettings.getInstanceWithContext(getContext()).isLegacyVersion())
			defaultRowHeightMode = 0;

		if (AppSettings.getInstanceWithContext(context).isLargePiconWidth())
			useShortDate = true;
		else
			useShortDate = false;

		// A scaled density of exactly 1.0 is raised to 1.2 before any text size is derived from
		// it.
		scale = Resources.getSystem().getDisplayMetrics().scaledDensity;

		if (scale == 1.0f)
			scale = 1.2f;

		smallTextSize = (int) (10 * scale);
		titleFontSize = (int) (12 * scale);
		descFontSize = (int) (9 * scale);

		this.fontSizeSetting = ProfilePreferences.getInstance().getIntPref("timeline_font", defaultFontSize);

		heightMode = ProfilePreferences.getInstance().getIntPref("timeline_height", defaultRowHeightMode);

		ProfilePreferences prefs = ProfilePreferences.getInstance();
		boolean legacyVersion = AppSettings.getInstanceWithContext(getContext()).isLegacyVersion();
		String key = prefs.resolveKey("timeline_desc");
		// Descriptions default to shown on legacy versions and hidden otherwise.
		this.showDescriptions = prefs.getPrefs().getBoolean(key, legacyVersion);

		prefs = ProfilePreferences.getInstance();
		key = prefs.resolveKey("check_show_timerline");
		this.showTimers = prefs.getPrefs().getBoolean(key, false);

		prefs = ProfilePreferences.getInstance();
		key = prefs.resolveKey("check_show_movie");
		this.showMovies = prefs.getPrefs().getBoolean(key, true);

		timeOffset = AppSettings.getTimezoneOffset();

		// Determine columnWidth
		if (AppSettings.getInstanceWithContext(context).isLargePiconWidth())
		{
			channelColumnWidth = 275;

			prefs = ProfilePreferences.initialize(context);
			key = prefs.resolveKey("maxPiconWidth");
			long maxLabelChannelWidth = prefs.getPrefs().getLong(key, 0L);
			if (maxLabelChannelWidth > 0)
				channelColumnWidth = (int) maxLabelChannelWidth + 55;
			if (channelColumnWidth > 455)
				channelColumnWidth = 455;

			prefs = ProfilePreferences.initialize(context);
			key = prefs.resolveKey("maxPiconWidthUpdated");
			if (!prefs.getPrefs().getBoolean(key, false) && channelColumnWidth > 275)
				channelColumnWidth = 275;

			int maxSize = AppSettings.getInstanceWithContext(getContext()).getScreenWidth() / 5;
			if (channelColumnWidth > maxSize)
				channelColumnWidth = maxSize;

			rowHeight = computeRowHeight(true);

			// Picons might hit the row height, so reduce the column width
			// again
			if ((channelColumnWidth - 55) / 1.7 > rowHeight)
				channelColumnWidth = (int) ((rowHeight * 1.7) + 55);

			prefs = ProfilePreferences.getInstance();
			key = prefs.resolveKey("check_usepicons");
			// With picons turned off, the column is always a fifth of the screen width so there is
			// room for names.
			if (!prefs.getPrefs().getBoolean(key, true))
				channelColumnWidth = maxSize;
		}
		else
		{
			// Otherwise the column is 80dp, or maxPiconWidth+55, clamped to the range 165 to 275.
			// It drops to 165 unless maxPiconWidthUpdated is set and is then capped at a fifth of
			// the screen.
			channelColumnWidth = AppSettings.dpToPx(80);

			prefs = ProfilePreferences.initialize(context);
			key = prefs.resolveKey("maxPiconWidth");
			long maxLabelChannelWidth = prefs.getPrefs().getLong(key, 0L);
			if (maxLabelChannelWidth > 0)
				channelColumnWidth = (int) maxLabelChannelWidth + 55;
			if (channelColumnWidth > 275)
				channelColumnWidth = 275;
			if (channelColumnWidth < 165)
				channelColumnWidth = 165;

			prefs = ProfilePreferences.initialize(context);
			key = prefs.resolveKey("maxPiconWidthUpdated");
			if (!prefs.getPrefs().getBoolean(key, false) && channelColumnWidth > 165)
				channelColumnWidth = 165;

			int maxSize = AppSettings.getInstanceWithContext(getContext()).getScreenWidth() / 5;
			if (channelColumnWidth > maxSize)
				channelColumnWidth = maxSize;

			rowHeight = computeRowHeight(false);

			prefs = ProfilePreferences.getInstance();
			key = prefs.resolveKey("check_usepicons");
			if (!prefs.getPrefs().getBoolean(key, true))
				channelColumnWidth = maxSize;
		}

		if (showTimers)
		{
			headerHeight = AppSettings.dpToPx(40);
			dateBaseline = headerHeight - AppSettings.dpToPx(30);
			if (headerHeight < 50)
			{
				headerHeight = 50;
				dateBaseline = 15;
			}
		}
		else
		{
			headerHeight = AppSettings.dpToPx(24);
			dateBaseline = headerHeight - AppSettings.dpToPx(10);
		}

		// Create channel entries
		if (channelList.size() == 0) {
			List<TimelineQuery> channels = new ArrayList<TimelineQuery>();
			if (selectedBouquet != null) {
				selectedBouquet.getShownItems();
				for (EpgItem item : selectedBouquet.plainItems)
					channels.add(new TimelineQuery(context, item.getServiceRef(), item.serviceName));
				channelList.addAll(channels);
			}
		}
		timerLineOffset = 30;

		this.iconMargin = AppSettings.dpToPx(18);
		noDataText = context.getResources().getString(R.string.no_epg_data);
		loadingText = context.getResources().getString(R.string.loading_data);
		// Any theme id that does not start with "light" counts as dark.
		darkTheme = !AppSettings.getInstanceWithContext(getContext()).getThemeId(getContext()).startsWith("light");
		backgroundColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_background);
		// Preference 0 selects the default picon background, 1 the light one, and any other value
		// the dark one.
		if (ProfilePreferences.getInstance().getIntPref("picon_background_timeline", 0) == 0)
		{
			iconBackgroundColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_background_picon_default);
		}
		else if (ProfilePreferences.getInstance().getIntPref("picon_background_timeline", 0) == 1)
			iconBackgroundColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_background_picon_light);
		else
			iconBackgroundColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_background_picon_dark);

		toolbarColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_secondtoolbar);
		textColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.colorActionbarText);
		drawColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_draw);
		dividerColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_divider);
		linesColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_lines);
		recordColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_record);
		favColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_fav);
		selectedColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_selected);
		AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_selected_border);
		AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_spinner);
		AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_titlepageindicator_outer);
		AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_background);
		currentColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_current);
		primeColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_prime);
		invertedTextColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_inverted_text);
		pastColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_past);
		DatabaseHelper.cachedChannelNames = null;

		prefs = ProfilePreferences.getInstance();
		key = prefs.resolveKey("check_usepicons");
		this.showPicons = prefs.getPrefs().getBoolean(key, true);

		AppSettings.getInstanceWithContext(context).timelineView = this;

		spinnerBitmap = BitmapFactory.decodeResource(this.getResources(), AppSettings.getInstanceWithContext(context).getThemeResourceId(R.attr.icon_spinner));

		timerIcon = BitmapFactory.decodeResource(this.getResources(), AppSettings.getInstanceWithContext(context).getThemeResourceId(R.attr.icon_timeline_timer));
		justPlayIcon = BitmapFactory.decodeResource(this.getResources(), AppSettings.getInstanceWithContext(context).getThemeResourceId(R.attr.icon_timeline_timer_justplay));
		offlineIcon = BitmapFactory.decodeResource(this.getResources(), AppSettings.getInstanceWithContext(context).getThemeResourceId(R.attr.icon_timeline_timer_offline));

		BitmapFactory.decodeResource(this.getResources(), AppSettings.getInstanceWithContext(context).getThemeResourceId(R.attr.icon_timeline_timer_justplay_inverted));
		BitmapFactory.decodeResource(this.getResources(), AppSettings.getInstanceWithContext(context).getThemeResourceId(R.attr.icon_timeline_timer_offline_inverted));

		movieIcon = BitmapFactory.decodeResource(this.getResources(), AppSettings.getInstanceWithContext(context).getThemeResourceId(R.attr.icon_timeline_movie));
		movieSelectedIcon = BitmapFactory.decodeResource(this.getResources(), AppSettings.getInstanceWithContext(context).getThemeResourceId(R.attr.icon_timeline_movie_selected));

		regularTypeface = ResourcesCompat.getFont(context, R.font.roboto_medium);
		boldTypeface = ResourcesCompat.getFont(context, R.font.roboto_bold);

		// Scales the spinner to fit 24x24 while keeping its aspect ratio by using the smaller
		// ratio. Example: 48x32 gives 0.5 and 0.75, so 0.5 and 24x16. Failures, such as a missing
		// bitmap, are ignored.
		try
		{
			int spinnerWidth = spinnerBitmap.getWidth();
			int spinnerHeight = spinnerBitmap.getHeight();
			float ratioX = 24 / (float) spinnerWidth;
			float ratioY = 24 / (float) spinnerHeight;
			if (!(ratioX <= ratioY))
				ratioX = ratioY;

			Matrix scaleMatrix = new Matrix();
			scaleMatrix.postScale(ratioX, ratioX);

			if (spinnerWidth > 0 && spinnerHeight > 0)
			{
				Bitmap scaledBitmap = Bitmap.createBitmap(spinnerBitmap, 0, 0, spinnerWidth, spinnerHeight, scaleMatrix, true);
				BitmapDrawable bd = new BitmapDrawable(scaledBitmap);

				int width = scaledBitmap.getWidth();
				int height = scaledBitmap.getHeight();
				spinnerBitmap = bd.getBitmap();
			}
		}
		catch (Exception e)
		{
		}

		this.refreshMetrics();

		channelRect = new Rect(0, headerHeight, channelColumnWidth, screenHeight);
		headerRect = new Rect(0, 0, viewWidth, headerHeight);

		this.nowDate = GregorianCalendar.getInstance(AppSettings.loadTimeZone());

		// Set base date to show
		this.baseDate = GregorianCalendar.getInstance(AppSettings.loadTimeZone());
		this.baseDate.setTime(date);
		// A fresh calendar is assigned, so a calendar passed to setCurrentDate is not the object
		// onDraw mutates later.
		currentDate = GregorianCalendar.getInstance(AppSettings.loadTimeZone());
		currentDate.setTime(date);

		// Each TextPaint copies the shared paint's current color, size and typeface, so the order
		// of the setters matters. invertedTextPaint gets the description size with the inverted
		// color, and primeTitlePaint, created before the color is reset, gets the title size and
		// face with the inverted color as well.
		paint.setColor(drawColor);
		paint.setAntiAlias(true);

		paint.setTextSize(getTitleTextSize());
		paint.setTypeface(getTitleTypeFace());
		titlePaint = new TextPaint(paint);
		titlePaint.setAntiAlias(true);

		paint.setTextSize(smallTextSize);
		paint.setTypeface(boldTypeface);
		smallBoldPaint = new TextPaint(paint);
		smallBoldPaint.setAntiAlias(true);

		paint.setTextSize(15 * scale);
		paint.setTypeface(regularTypeface);
		channelNamePaint = new TextPaint(paint);
		channelNamePaint.setAntiAlias(true);

		paint.setTypeface(regularTypeface);
		paint.setTextSize(getDescTextSize());
		descriptionPaint = new TextPaint(paint);
		descriptionPaint.setAntiAlias(true);

		paint.setColor(invertedTextColor);
		invertedTextPaint = new TextPaint(paint);
		invertedTextPaint.setAntiAlias(true);

		paint.setTextSize(smallTextSize);
		paint.setTypeface(boldTypeface);

		paint.setTextSize(getTitleTextSize());
		paint.setTypeface(getTitleTypeFace());
		primeTitlePaint = new TextPaint(paint);
		primeTitlePaint.setAntiAlias(true);

		paint.setColor(drawColor);

		// Chooses a name color that contrasts with the picon background preference, swapping
		// drawColor and invertedTextColor by theme.
		if (ProfilePreferences.getInstance().getIntPref("picon_background_timeline", 0) == 0)
			channelNameColor = drawColor;
		else if (ProfilePreferences.getInstance().getIntPref("picon_background_timeline", 0) == 1)
		{
			if (darkTheme)
				channelNameColor = invertedTextColor;
			else
				channelNameColor = drawColor;
		}
		else
		{
			if (darkTheme)
				channelNameColor = drawColor;
			else
				channelNameColor = invertedTextColor;
		}
		channelNamePaint.setColor(channelNameColor);

		gestureDetector = new GestureDetectorCompat(context, gestureListener);
		this.scroller = new OverScroller(context);

		prefs = ProfilePreferences.initialize(context);
		key = prefs.resolveKey("prime_time");
		// Only the hour and minute of the stored milliseconds are used, taken in the app's time
		// zone.
		long prime = prefs.getPrefs().getLong(key, 0L);
		if (prime > 0)
		{
			GregorianCalendar primeCal = new GregorianCalendar(AppSettings.loadTimeZone());
			primeCal.setTimeInMillis(prime);
			this.primeTimeMinutes = (primeCal.get(Calendar.HOUR_OF_DAY) * 60) + primeCal.get(Calendar.MINUTE);
		}

		// Example: (1080-145)/12 = 77 visible minutes.
		this.visibleMinutes = (viewWidth - channelColumnWidth) / 12;

		this.refreshData2();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshMetrics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
	}

	@Override
	@SuppressLint("DrawAllocation")
	public void onDraw(Canvas canvas) {
		if (isInEditMode())
			return;

		// Left-edge time in whole minutes. Example: scrollX -725 gives 725/12 = 60 minutes after
		// baseDate, since the integer division drops the remainder.
		currentDate.setTimeInMillis(baseDate.getTimeInMillis() + (Math.round(scrollX) * -1) / 12 * 60 * 1000);

		// Positive when the left edge lies before the now time; it drives the past shading near
		// the end of onDraw.
		long diff = nowDate.getTimeInMillis() - currentDate.getTimeInMillis();
		if (!loading)
		{
			boolean refresh;
			if (pendingReload)
			{
				pendingReload = false;
				refresh = true;
			}
			else
			{
				// True while currentDate is still within loadWindowBeforeMs before and
				// loadWindowAfterMs after lastLoadTime, which means no reload is needed for time.
				boolean refreshHorizontal = lastLoadTime - loadWindowBeforeMs <= currentDate.getTimeInMillis() && lastLoadTime + loadWindowAfterMs >= currentDate.getTimeInMillis();

				// The first visible row (at least 1) and the row one screen below it must both lie
				// inside loadedFrom..loadedTo. Example: with 1..46 loaded, row 30 gives 45 and is
				// fine, while row 35 gives 50 and triggers a reload.
				int idx = Float.valueOf(Math.abs(shiftY / rowHeight)).intValue();
				if (idx < 1)
					idx = 1;
				int idx2 = Float.valueOf(Math.abs(screenHeight / rowHeight)).intValue() + idx;

				boolean refreshVertical = idx >= loadedFrom && idx <= loadedTo && idx2 <= loadedTo && idx2 >= loadedFrom;

				if (!refreshHorizontal)
					AppSettings.log("Need to sync data (horizontal)", false, false, false);

				if (!refreshVertical)
					AppSettings.log("Need to sync data (vertical) " + idx + "/" + idx2 + " Last: " + loadedFrom + "/" + loadedTo, false, false, false);

				refresh = !refreshHorizontal || !refreshVertical;
			}

			if (refresh) {
				this.loading = true;
				this.lastLoadTime = currentDate.getTimeInMillis();
				AppSettings.log("onDraw() " + currentDate.getTime(), false, false, false);
				// Tasks started here are not stored in loadTask.
				new LoadTimelineTask(this, this.getContext(), selectedBouquet, currentDate, getShiftY(), getScreenHeight()).execute();
			}
		}

		int row = 0;
		paint.setColor(linesColor);

		for (TimelineQuery q : channelList) {
			// Row top in pixels. Rows past the bottom end the loop, and rows above the header are
			// skipped using headerHeight as a margin, so partly visible rows are still drawn.
			float topX = headerHeight + shiftY + rowHeight * row;
			if (topX > screenHeight)
				break;

			if (topX > headerHeight && topX < screenHeight)
				canvas.drawLine(0, topX, viewWidth, topX, paint);

			if (topX < -headerHeight || topX >= screenHeight) {
				row++;
				continue; // Skip non visible rows
			}

			int iconV = (int) (headerHeight + shiftY + rowHeight * row);
			int col = 0;
			boolean found = false;
			for (Program ev : q.events) {
				// Event start as x. The milliseconds are divided down to whole minutes before
				// Math.round, then multiplied by 12 and shifted by the column width. The first
				// event starting past the right edge ends the row, so events are expected in start
				// order.
				int startTime = Math.round((ev.startTime.getTime() + timeOffset - currentDate.getTimeInMillis()) / 1000 / 60) * 12;
				startTime = startTime + channelColumnWidth;
				if (startTime > viewWidth)
					break;
				// Starts hidden under the column are pushed 5 px further left so their block edge
				// stays under the column.
				if (startTime < channelColumnWidth)
					startTime -= 5;

				// The duration gives the end, but when a next event exists its start replaces it,
				// so neighboring blocks meet without gaps; only the last event draws its own
				// closing line.
				int endTime = (ev.durationSeconds / 60) * 12 + startTime;

				// Determine endTime from next event if available
				if (col < q.events.size() - 1)
					endTime = Math.round((q.events.get(col + 1).startTime.getTime() + timeOffset - currentDate.getTimeInMillis()) / 1000 / 60)
							* 12 + channelColumnWidth;
				if (startTime > channelColumnWidth && startTime < viewWidth)
					canvas.drawLine(startTime, iconV, startTime, iconV + rowHeight, paint);
				if (col == q.events.size() - 1 && endTime > channelColumnWidth && endTime < viewWidth)
					canvas.drawLine(endTime, iconV, endTime, iconV + rowHeight, paint);
				boolean hasIcon = ev.hasReminder;
				boolean hasMovieIcon = showMovies && ev.hidden;
				boolean doMovieIconCollapse = false;
				boolean useSelectedIcons = darkTheme;
				boolean isSelected = false;
				boolean hasPlayonlyIcon = false;
				boolean hasOfflineIcon = false;
				// A selected event gets an inset fill. Otherwise a timer event is filled with
				// recordColor, or favColor plus the play-only icon when the timer's days is 1,
				// with the offline icon chosen when isPriorityUnset is true.
				if (selectedEvent != null && selectedEvent.isSameProgram(ev)) {
					Rect rect = new Rect(startTime + 2, iconV + 2, endTime - 2, iconV + rowHeight - 2);
					paint.setColor(selectedColor);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(rect, paint);
					paint.setColor(drawColor);
					paint.setStrokeWidth(1);
					paint.setColor(drawColor);
					isSelected = true;
					useSelectedIcons = true;
				}
				else if (hasIcon) {
					TimerModel timer = AppSettings.getInstanceWithContext(getContext()).findMatchingTimer(ev);
					hasOfflineIcon = timer != null && timer.isPriorityUnset();

					paint.setColor(recordColor);
					if (timer != null && timer.days == 1) {
						paint.setColor(favColor);
						hasPlayonlyIcon = true;
					}

					Rect rect = new Rect(startTime, iconV, endTime, iconV + rowHeight);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(rect, paint);
					paint.setColor(drawColor);
					paint.setStrokeWidth(1);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(backgroundColor);
					canvas.drawRect(rect, paint);
					paint.setStyle(Paint.Style.FILL);
					useSelectedIcons = true;
				}

				// In prime time?
				boolean isPrime = false;
				// Highlights events that start at or before the prime minute and end after it, or
				// whose end hour is smaller than their start hour. Example with 20:15: 20:00–21:00
				// and 20:15–21:00 qualify, 20:20–21:00 does not, and 19:00–01:00 qualifies through
				// the hour wrap.
				if (!isSelected && !hasIcon) {
					Date evStart = ev.startTime;
					if (evStart != null && ev.endTime != null
							&& evStart.getHours() * 60 + evStart.getMinutes() <= primeTimeMinutes
							&& (ev.endTime.getHours() * 60 + ev.endTime.getMinutes() > primeTimeMinutes || ev.endTime.getHours() < ev.startTime.getHours())) {
						paint.setColor(primeColor);
						Rect rect = new Rect(startTime, iconV, endTime, iconV + rowHeight);
						paint.setStyle(Paint.Style.FILL);
						canvas.drawRect(rect, paint);
						paint.setColor(drawColor);
						isPrime = true;
					}
				}

				// The running event gets the current color unless it is selected or has a timer,
				// which have their own fill.
				boolean active = false;
				if (ev.startTime != null && ev.startTime.getTime() + timeOffset < nowDate.getTimeInMillis()
						&& ev.endTime != null && ev.endTime.getTime() + timeOffset > nowDate.getTimeInMillis()
						&& !isSelected
						&& !hasIcon) {
					Rect rect = new Rect(startTime, iconV, endTime, iconV + rowHeight);
					paint.setColor(currentColor);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(rect, paint);
					paint.setStrokeWidth(1);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(backgroundColor);
					canvas.drawRect(rect, paint);
					paint.setColor(drawColor);
					paint.setStyle(Paint.Style.FILL);
					active = true;
				}

				// A block no wider than iconMargin gets no icon, and hasIcon is cleared so the
				// text width is not reduced for it.
				if (hasIcon) {
					if (Math.abs(startTime - endTime) <= iconMargin) {
						// Cut off icon drawing if too small for icon
						hasIcon = false;
					}
					else {
						if (hasPlayonlyIcon)
							canvas.drawBitmap(justPlayIcon, endTime - iconMargin - 2, iconV + rowHeight - iconMargin - 1, paint);
						else if (hasOfflineIcon)
							canvas.drawBitmap(offlineIcon, endTime - iconMargin - 2, iconV + rowHeight - iconMargin - 1, paint);
						else
							canvas.drawBitmap(timerIcon, endTime - iconMargin - 2, iconV + rowHeight - iconMargin - 1, paint);
					}
				}

				// When both icons are shown, the movie icon sits one iconMargin further left than
				// the timer icon.
				int movieOffset = this.iconMargin;
				if (hasMovieIcon)
				{
					if (hasIcon)
						movieOffset = this.iconMargin * 2;
					// Cut off icon drawing if too small for icon
					if (Math.abs(startTime - endTime) <= movieOffset)
						hasMovieIcon = false;
					else
					{
						if (useSelectedIcons)
							canvas.drawBitmap(movieSelectedIcon, endTime - movieOffset - 2, iconV + rowHeight - iconMargin - 1, paint);
						else
							canvas.drawBitmap(movieIcon, endTime - movieOffset - 2, iconV + rowHeight - iconMargin - 1, paint);
					}
				}
				int adjL = channelColumnWidth;

				// Only draw text if the event is visible
				if (startTime < viewWidth && endTime > channelColumnWidth) {
					String text = ev.getChannelName();
					if (text == null || text.equals("*****"))
						text = noDataText;

					int border = 20;

					// Margin for icons
					int widthRaw = Math.abs(endTime - startTime) - border;
					if (hasIcon) {
						if (widthRaw - movieOffset - border < 0)
							doMovieIconCollapse = true;
						else
							widthRaw -= iconMargin;
					}
					if (hasMovieIcon) {
						if (widthRaw - movieOffset - border < 0)
							doMovieIconCollapse = true;
						else
							widthRaw -= iconMargin;
					}
					// For blocks starting under the column, the title width is estimated at 1.7*12
					// = 20.4 px per character. If the visible part is narrower, the text starts
					// further left so its tail shows and its head is later covered by the column.
					// Example: 10 characters give 204 px, and a visible part of 100 puts the text
					// 104 px left of the column.
					if (startTime < channelColumnWidth) {
						int reducedWidth = widthRaw - (channelColumnWidth - startTime);
						double estimatedWidth = text.length() * 1.7 * 12;

						if (!(reducedWidth < estimatedWidth)) {
							widthRaw = reducedWidth;
						}
						else {
							adjL = (int) (channelColumnWidth - (estimatedWidth - reducedWidth));
							if ((int) estimatedWidth <= widthRaw) {
								// Enough space, just start shifted
								widthRaw = (int) estimatedWidth;
							}
							else {
								// No space at all, start at the border of the
								// channel
								adjL = startTime;
							}
						}
					}
					else {
						adjL = startTime;
					}

					boolean isInverted = false;
					// In the dark theme, prime and running blocks use the inverted text paints.
					if (darkTheme && (isPrime || active))
						isInverted = true;

					// Do not draw text if duration < 10 minutes
					if (widthRaw > 0 && (ev.durationSeconds / 60) >= 10)
					{
						TextPaint p = isInverted ? primeTitlePaint : titlePaint;
						StaticLayout sl = new StaticLayout(text, p, widthRaw, Layout.Alignment.ALIGN_NORMAL, 1f, 1, false);

						float messageHeight = sl.getHeight() / sl.getLineCount();

						float comparer = rowHeight;
						// Rows with room for more than two title lines are laid out again with 0.8
						// line spacing.
						if (comparer > messageHeight * 2)
							sl = new StaticLayout(text, p, widthRaw, Layout.Alignment.ALIGN_NORMAL, 0.8f, 1, false);

						canvas.save();
						canvas.translate(adjL + 15, iconV + 5);
						Rect clipRect = new Rect(0, 0, widthRaw, rowHeight);
						// Clip to last full line
						if (sl.getHeight() > rowHeight)
						{
							// Clips to whole lines. Example: three 30 px lines (90 px) in an 80 px
							// row give 80/30 = 2 lines, so the clip height is 60.
							int lines = sl.getHeight() / sl.getLineCount();
							int rows = rowHeight / lines;
							clipRect = new Rect(clipRect.left, clipRect.top, clipRect.right, rows * lines);
						}

						if (doMovieIconCollapse)
							clipRect = new Rect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom - this.iconMargin);

						canvas.clipRect(clipRect);

						sl.draw(canvas);
						canvas.restore();

						// Descriptions are shown when enabled or for the selected event; otherwise
						// the block shows its start and end times. Either one is drawn only when
						// more than 10 px remain below the title.
						if (showDescriptions || (selectedEvent != null && selectedEvent.isSameProgram(ev)))
						{
							// Draw description if available
							int h = rowHeight - sl.getHeight() - 5 - 5;
							if (h > 10)
							{
								String desc = ev.getShortDescription(500);
								TextPaint dp = isInverted ? invertedTextPaint : descriptionPaint;
								paint.setColor(linesColor);
								StaticLayout descLayout = new StaticLayout(desc, dp, widthRaw, Layout.Alignment.ALIGN_NORMAL, 1f, 1, false);

								canvas.save();
								canvas.translate(adjL + 15, iconV + sl.getHeight() + 5);

								int clipHeight = h;
								if (descLayout.getLineCount() > 0)
								{
									int lines = descLayout.getHeight() / descLayout.getLineCount();
									// Rounds the space down to whole description lines, as with
									// the title.
									clipHeight = h / lines * lines;
								}
								canvas.clipRect(new Rect(0, 0, widthRaw, clipHeight));
								descLayout.draw(canvas);
								canvas.restore();
								paint.setColor(drawColor);
							}
						}
						else {
							// Draw start and end time
							int h = rowHeight - sl.getHeight() - 5 - 5;
							if (h > 10) {
								TextPaint dp = isInverted ? invertedTextPaint : descriptionPaint;
								paint.setColor(linesColor);

								String text2 = "";
								if (ev.startTime != null && ev.endTime != null)
									text2 = DatabaseHelper.getTimeFormat().format(ev.startTime) + " - " + DatabaseHelper.getTimeFormat().format(ev.endTime);

								StaticLayout timeLayout = new StaticLayout(text2, dp, widthRaw, Layout.Alignment.ALIGN_NORMAL, 0.8f, 1, false);

								canvas.save();
								canvas.translate(adjL + 15, iconV + sl.getHeight() + 5);
								int clipHeight = h - 12;

								if (timeLayout.getLineCount() > 0)
								{
									int lines = timeLayout.getHeight() / timeLayout.getLineCount();
									int rows = h / lines;
									clipHeight = rows * lines;
								}
								canvas.clipRect(new Rect(0, 0, widthRaw, clipHeight));
								timeLayout.draw(canvas);
								canvas.restore();
								paint.setColor(drawColor);
							}

						}
						found = true;
					}
					paint.setColor(linesColor);
				}

				col++;
			}
			// Rows with no events, or where no event got text (all too short, too narrow or
			// outside the view), show the loading or no-data message instead.
			if (q.events.size() == 0 || !found) {
				// Draw loading message
				if (loading)
				{
					paint.setColor(linesColor);
					paint.setTypeface(regularTypeface);
					paint.setTextSize(titleFontSize);
					canvas.drawText(loadingText, channelColumnWidth + 10, iconV + 45, paint);
				}
				else {
					paint.setColor(linesColor);
					paint.setTypeface(regularTypeface);
					paint.setTextSize(titleFontSize);
					canvas.drawText(noDataText, channelColumnWidth + 10, iconV + 45, paint);
				}
				paint.setTypeface(boldTypeface);
				paint.setTextSize(smallTextSize);
			}
			row++;
		}

		// Draw channel names and icons
		paint.setColor(iconBackgroundColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(channelRect, paint);

		paint.setColor(linesColor);
		int row2 = 0;
		float lastUsedTopX = 0;
		for (TimelineQuery q : channelList) {
			lastUsedTopX = headerHeight + shiftY + rowHeight * row2;
			if (lastUsedTopX > screenHeight)
				break;

			if (lastUsedTopX > headerHeight)
				canvas.drawLine(0, lastUsedTopX, viewWidth, lastUsedTopX, paint);

			if (lastUsedTopX < -rowHeight || lastUsedTopX >= screenHeight) {
				row2++;
				continue; // Skip non visible rows
			}

			int draY = (int) (headerHeight + shiftY + rowHeight * row2);
			float picDrawY = draY + 10;
			Bitmap icon = null;

			// Picons taller than the row are scaled to rowHeight-10 and picons wider than the
			// column to column-55, keeping the aspect ratio, then centered vertically. Example:
			// 200x100 in a 165 px column becomes 110x55, and a 117 row gives (117-55)/2 = 31 px
			// from the top.
			if (showPicons)
				icon = AppSettings.getInstanceWithContext(q.context).database.getPicon(q.bouquetRef, false);

			if (icon != null) {
				if (icon.getHeight() > rowHeight) {
					int maxPossibleHeight = rowHeight - 10;
					float ratio = icon.getHeight() / (float) maxPossibleHeight;
					int newHeight = maxPossibleHeight;
					int newWidth = (int) (icon.getWidth() / ratio);

					icon = Bitmap.createScaledBitmap(icon, newWidth, newHeight, true);
				}

				if (icon.getWidth() > channelColumnWidth) {
					int maxPossibleWidth = channelColumnWidth - 55;
					float ratio = icon.getWidth() / (float) maxPossibleWidth;
					int newWidth = maxPossibleWidth;
					int newHeight = (int) (icon.getHeight() / ratio);
					icon = Bitmap.createScaledBitmap(icon, newWidth, newHeight, true);
				}

				int height = icon.getHeight();

				int limit = (rowHeight - height);
				if (limit > 0)
				{
					picDrawY = draY + limit / 2;
				}

				canvas.drawBitmap(icon, 20, picDrawY, paint);

			}
			else {
				// Without a picon, a download is queued once per service, only if the service is
				// found in a bouquet, and the service name is drawn instead, clipped to whole
				// lines.
				if (!this.requestedPicons.contains(q.bouquetRef))
				{

					EpgItem item = AppSettings.getInstanceWithContext(getContext()).findServiceAnyBouquet(q.bouquetRef);
					if (item != null)
					{
						requestedPicons.add(q.bouquetRef);
						TaskManager.getInstanceForContext(getContext()).addTask(new PiconDownloadTask("Picon Download service " + item.serviceName, Task.Priority.BACKGROUND, item));
					}
				}
				StaticLayout sl = new StaticLayout(q.bouquetTitle, channelNamePaint, channelColumnWidth - 20, Layout.Alignment.ALIGN_NORMAL, 0.8f, 1, false);

				canvas.save();
				canvas.translate(15, draY + 10);
				Rect clipRect = new Rect(0, 0, channelColumnWidth, rowHeight - 5);
				// Clip to last full line
				if (sl.getHeight() > rowHeight - 5)
				{
					int lines = sl.getHeight() / sl.getLineCount();
					int rows = (rowHeight - 5) / lines;
					clipRect = new Rect(clipRect.left, clipRect.top, clipRect.right, rows * lines);
				}

				canvas.clipRect(clipRect);

				sl.draw(canvas);
				canvas.clipRect(clipRect);

				sl.draw(canvas);
				canvas.restore();
			}
			row2++;
		}

		// Draw horizontal separator before next box

		float topY = lastUsedTopX + rowHeight;

		if (topY < screenHeight)
			canvas.drawLine(0, topY, viewWidth, topY, paint);

		paint.setColor(linesColor);
		canvas.drawLine(channelColumnWidth, headerHeight, channelColumnWidth, screenHeight, paint);

		// When the left edge lies in the past, now is drawn as a line at diff minutes times 12
		// from the column edge, and everything left of it is shaded. Example: 30 minutes gives 360
		// px. nowDate only changes in initializeView, resetNow and scrollToNow.
		if (diff > 0)
		{
			// Draw background for past
			int startX = Math.round(diff / 1000 / 60) * 12;
			startX = startX + channelColumnWidth;
			if (startX > channelColumnWidth && startX < viewWidth)
			{
				int pastX = startX;
				// Draw past line
				paint.setColor(dividerColor);
				paint.setAlpha(120);
				paint.setStrokeWidth(3);
				canvas.drawLine(pastX, headerHeight, pastX, screenHeight, paint);
				paint.setColor(drawColor);
				paint.setAlpha(200);
				paint.setStrokeWidth(1);
			}

			paint.setColor(pastColor);
			paint.setStyle(Paint.Style.FILL);
			Rect rect = new Rect(channelColumnWidth, 0, startX - 1, screenHeight);
			canvas.drawRect(rect, paint);
		}

		// The header is drawn last so it covers rows scrolled under it and the top of the past
		// shading.
		drawHeader(canvas, headerHeight, currentDate);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			this.touchDownX = x;
			this.touchDownY = y;
			downScrollX = scrollX;
			downShiftY = shiftY;
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			// The axis is locked once the finger has moved more than 10 px, choosing the axis with
			// the larger movement.
			if (dragAxis == DRAG_NONE && (Math.abs(x - touchDownX) > 10 || Math.abs(y - touchDownY) > 10))
			{
				// Lock drag axis
				if (Math.abs(x - touchDownX) - Math.abs(y - touchDownY) > 0)
					dragAxis = DRAG_HORIZONTAL;
				else
					dragAxis = DRAG_VERTICAL;
			}
			// A touchDownX of -1 means no anchor since the last ACTION_UP, so the first move only
			// sets a new anchor.
			if (touchDownX == -1)
			{
				this.touchDownX = x;
				this.touchDownY = y;
			}
			else
			{
				if (Math.abs(x - this.touchDownX) > 10 || Math.abs(y - touchDownY) > 10)
				{
					if (dragAxis == DRAG_HORIZONTAL)
					{
						// The anchor moves with every applied step, so each move adds only the
						// delta since the previous one.
						this.scrollX += x - this.touchDownX;
						this.touchDownX = x;
					}
					else
					{
						shiftY += y - touchDownY;
						this.touchDownY = y;
					}

					if (shiftY > 0)
						shiftY = 0;
					int limitY = getLimitY() * -1;
					if (shiftY < limitY)
					{
						shiftY = limitY;
						// When all rows fit on screen the limit would be negative, so shiftY stays
						// 0. Example: 10 rows of 117 (1170 px) against 1740 visible px.
						if (channelList.size() * rowHeight < screenHeight - headerHeight)
							shiftY = 0;
					}

					selectedEvent = null;
					this.clearSelection();
					this.invalidate();
				}
			}
			break;
		}

		case MotionEvent.ACTION_UP: {
			releaseDeltaX = downScrollX - scrollX;
			releaseDeltaY = downShiftY - shiftY;
			// A total movement of 10 px or more on either axis counts as a scroll and clears the
			// selection.
			if (!(Math.abs(releaseDeltaX) < 10) || !(Math.abs(releaseDeltaY) < 10))
			{
				// Not touch but scroll was performed
				this.clearSelection();
			}

			this.touchDownX = -1;
			this.touchDownY = -1;
			// lastDragAxis is set before the detector sees ACTION_UP, so a fling started from this
			// event scrolls the axis that was just dragged.
			lastDragAxis = dragAxis;
			dragAxis = DRAG_NONE;
			break;
		}

		default:
		}

		// Every event also reaches the gesture detector after the manual handling, and returning
		// true keeps the whole event stream coming to this view.
		gestureDetector.onTouchEvent(event);

		touched = true;
		return true;
	}

	public void onReset() {
	}

	/**
	 * Starts a load only when none is running but repaints in any case. The task's row slice comes
	 * from the current static shiftY and screenHeight.
	 */
	public void refreshData2() {
		if (!this.loading) {
			this.loading = true;
			this.lastLoadTime = currentDate.getTimeInMillis();
			AppSettings.log("refreshData() " + currentDate.getTime(), false, false, false);

			loadTask = new LoadTimelineTask(this, this.getContext(), selectedBouquet, currentDate, getShiftY(), getScreenHeight());
			loadTask.execute();
		}
		this.invalidate();

	}

	/**
	 * Refreshes the now time used for the running-event highlight and the past shading.
	 */
	public void resetNow()
	{
		this.nowDate = GregorianCalendar.getInstance(AppSettings.loadTimeZone());
		DatabaseHelper.cachedChannelNames = null;
		this.invalidate();
	}

	/**
	 * Moves now to the middle of the event area, e.g. (1080-145)/2/12 = 38 minutes earlier.
	 * initializeView then assigns fresh calendars to nowDate, baseDate and currentDate, so the
	 * shift applied to nowDate does not last.
	 */
	public void scrollToNow() {
		this.nowDate = GregorianCalendar.getInstance(AppSettings.loadTimeZone());
		int mins = (AppSettings.getInstanceWithContext(context).getScreenWidth() - channelColumnWidth) / 2;
		mins = (mins / 12);
		nowDate.add(Calendar.MINUTE, -mins);
		setCurrentDate(nowDate);
	}

	/**
	 * Resets the horizontal offset and reinitializes the whole view, which rebuilds paints and
	 * icons and starts a new load.
	 */
	public void setCurrentDate(Calendar calendar) {
		this.baseDate = calendar;
		currentDate = calendar;
		scrollX = 0;
		initializeView(calendar.getTime(), selectedBouquet);
		this.invalidate();
	}

	public void setSelectedEvent(Program event) {
		this.selectedEvent = event;
	}

	/**
	 * Runs only when timer lanes are shown and replaces all four lanes. Each timer starts in lane
	 * 1 and moves down one lane while its start or stop falls strictly inside an event of another
	 * service there; in lane 4 it stays even if it overlaps. Only timers whose isOneShot() is
	 * false are added to a lane.
	 */
	public void updateTimerChannels() {
		List<TimelineQuery> channels = new ArrayList<TimelineQuery>();
		if (showTimers) {
			List<TimerModel> timers = AppSettings.getInstanceWithContext(this.getContext()).getTimers();
			TimelineQuery p = new TimelineQuery(context, "Timer1", "Timer1");
			TimelineQuery p2 = new TimelineQuery(context, "Timer2", "Timer2");
			TimelineQuery p3 = new TimelineQuery(context, "Timer3", "Timer3");
			TimelineQuery p4 = new TimelineQuery(context, "Timer4", "Timer4");
			channels.add(p);
			channels.add(p2);
			channels.add(p3);
			channels.add(p4);
			for (TimerModel ev : timers) {
				TimelineQuery currentChannel = p;
				int count = 1;
				while (true) {
					boolean found = false;
					for (Program e : currentChannel.events) {
						if (ev.start != null && ev.stop != null && e.startTime != null && e.endTime != null && !ev.getChannelKey().equals(e.getServiceRef())) {
							// Example: a timer 20:30–21:30 on service Y meets an entry 20:00–21:00
							// on service X in lane 1; its start lies inside, so it moves to lane
							// 2. A timer that fully contains an entry is not counted as
							// overlapping.
							if (ev.stop.after(e.startTime) && ev.stop.before(e.endTime) || ev.start.after(e.startTime) && ev.start.before(e.endTime))
							{
								found = true;
								break;
							}
						}
					}
					if (found && count < 4) {
						// Overlapping timer on another service -> try the next timer line
						currentChannel = channels.get(count);
						count++;
						continue;
					}
					if (!ev.isOneShot()) {
						// Checks the lane after the current one for an entry of the same service
						// that overlaps the timer and, if one is found, places the timer in that
						// lane.
						if (count < 3) {
							for (int i = count + 1; i < 4; i++) {
								boolean sameService = false;
								for (Program e : channels.get(count).events)
								{
									if (ev.start == null || ev.stop == null || e.startTime == null || e.endTime == null || !ev.getChannelKey().equals(e.getServiceRef()))
										continue;

									if (ev.stop.after(e.startTime) && e.endTime != null && ev.stop.before(e.endTime) || ev.start.after(e.startTime) && ev.start.before(e.endTime))
									{
										sameService = true;
										break;
									}
								}
								if (sameService)
								{
									currentChannel = channels.get(count);
									break;
								}
							}
						}
						currentChannel.events.add(ev.toRecording());
					}
					break;
				}
			}
			timerChannelList.clear();
			timerChannelList.addAll(channels);
		}
	}

}
