/*
 * Draws a scrollable EPG "magazine" grid on a custom View. Each column is one service of the
 * selected bouquet, held as an EpgHourFilter, and each row band is one clock hour, with hour
 * labels in a narrow left strip and picons in a header above the grid. The vertical offset shiftY
 * is turned into the time at the top of the grid (currentDate) from viewDate on every onDraw. When
 * that time or the visible column range leaves the window covered by the last load, onDraw starts
 * a DataLoadTask. That task reads about ±18 hours of events, rebuilds the shared static column
 * list and then calls setLoadedRange on the UI thread. Touches scroll the grid along one locked
 * axis in onTouchEvent, flings are animated through an OverScroller polled by scrollRunnable, and
 * taps go to handleTap, which selects events or acts on services. initView must run before onDraw,
 * because it creates the paints, rects, calendars, gesture detector and scroller that drawing and
 * touch handling read.
 */
package de.zenrotec.dreamepg.epgmagazine;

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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.Program;
import app.data.ServiceList;
import app.database.DatabaseHelper;
import app.dialog2.EventPopupDialog;
import app.enigma2.AppSettings;
import app.epg.list.EpgCursorAdapter;
import app.epg.magazine.EpgHourFilter;
import app.task.DataUpdateTask;
import app.task.PiconDownloadTask;
import app.task.Task;
import app.task.TaskManager;
import app.task.ZapAction;
import app.timer.edit.TimerModel;
import app.ui.detail.EventDetailFragment;
import de.zenrotec.tvh.player.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Custom View used for rendering the epg magazine
 */
@SuppressWarnings("MagicConstant")
public class DreamMagazineView extends View {
	/**
	 * Static, so a newly created view keeps the bouquet chosen by an earlier one; the constructor
	 * falls back to the first bouquet only while this is null.
	 */
	public static ServiceList selectedBouquet;
	/**
	 * Vertical scroll offset in pixels; onDraw subtracts it from viewDate, so a negative value
	 * moves currentDate later in time.
	 */
	public static float shiftY = 0;
	/**
	 * Filled by updateScreenSize from AppSettings; until then both are 0, which getColWidth's
	 * width-setting 3 branch has to cope with.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * Top of the picon header; initView sets it to 0, so the header starts at the top edge.
	 */
	public static int headerTop = 40;
	/**
	 * 145 or 255 depending on isLargePiconWidth; used to centre picons and in the sync-window
	 * formula of updateScreenSize.
	 */
	public static int pictureWidth = 145;
	/**
	 * Y coordinate where the event grid begins below the header; 80 or 152, paired with
	 * pictureWidth.
	 */
	public static int gridTop = 80;
	/**
	 * Width of one service column in pixels, chosen by getColWidth from the magazine_width
	 * preference.
	 */
	public static int columnWidth;
	/**
	 * Width of the left strip holding the hour numbers; initView resets it to dpToPx(25), and taps
	 * with x below it are ignored.
	 */
	public static int channelWidth = 50;
	/**
	 * Vertical scale: 2, 4 or 6 pixels per minute from getMinuteInPixels, so one hour band is 120,
	 * 240 or 360 pixels high.
	 */
	public static int pixelsPerMinute = 6;
	/**
	 * Static reference to the View activated in startContextualActions; onDestroyActionMode
	 * deactivates it.
	 */
	public static View selectedView;
	/**
	 * Horizontal scroll offset in pixels; touch and fling code clamp it to at most 0, so columns
	 * only move left.
	 */
	public static float shiftX = 0;
	/**
	 * Shared between the UI thread, which iterates it in onDraw and handleTap, and DataLoadTask,
	 * which clears and refills it; the copy-on-write list lets each iteration work on a snapshot.
	 */
	public static final CopyOnWriteArrayList<EpgHourFilter> columns = new CopyOnWriteArrayList<>();
	public static final CopyOnWriteArrayList<EpgHourFilter> pendingColumns = new CopyOnWriteArrayList<>();
	/**
	 * Static time shown at the top of the grid, rewritten from viewDate and shiftY at the start of
	 * each onDraw.
	 */
	public static Calendar currentDate = null;
	/**
	 * Wall-clock time captured by initView or refreshNow; onDraw compares its hour and day to
	 * highlight the current hour.
	 */
	public Calendar nowDate;
	public TextPaint eventPaint, titlePaint, overlayTitlePaint, descPaint, invertedPaint, pictureFallbackPaint;
	public String loadingText;
	public Typeface regularTypeface, boldTypeface;
	public int eventFontBase = 19, titleFontBase = 23, descFontBase = 18;
	public Program selectedEvent;
	public DataLoadTask loadTask;
	public OverScroller scroller;
	public GestureDetectorCompat gestureDetector;
	public boolean loading = false;
	/**
	 * -1 while no axis is locked, 0 for horizontal and 1 for vertical dragging within the current
	 * gesture.
	 */
	public int scrollAxis = -1;
	/**
	 * Axis of the last finished gesture, kept after ACTION_UP so scrollRunnable knows which shift
	 * a fling should move.
	 */
	public int lastScrollAxis = -1;
	public boolean showPicons = false;
	/**
	 * Read from the magazine_height and magazine_width preferences; they feed getMinuteInPixels
	 * and getColWidth.
	 */
	public Integer heightSetting = 1, widthSetting = 1;
	/**
	 * Index into the size tables of getTitleTextSize and getDescTextSize; odd values and -1 also
	 * make titles bold.
	 */
	public int fontSetting;
	public final Paint paint = new Paint();
	/**
	 * Hour of day that gets the prime-time band; 20 unless the prime_time preference holds a
	 * timestamp.
	 */
	public int primeHour = 20;
	/**
	 * Names of services whose picon download has already been queued, so onDraw queues each one
	 * once per view instance.
	 */
	public Set<String> requestedPicons = new HashSet<>();
	/**
	 * Scaled display density used for every font size; initView replaces a density of exactly 1
	 * with 1.2.
	 */
	public float density = 1;
	/**
	 * Gesture bookkeeping for onTouchEvent; -1 for downX means no anchor point is set.
	 */
	public float downX = -1, downY = -1, swipeDeltaX = -1, swipeDeltaY = -1, downShiftX = -1, downShiftY = -1;
	/**
	 * Time that corresponds to shiftY = 0; onDraw derives currentDate from it.
	 */
	public Calendar viewDate;
	/**
	 * Service references for which a DataUpdateTask has already been queued, so the load task
	 * never queues a second update for the same service.
	 */
	public final CopyOnWriteArrayList<String> updatedServices = new CopyOnWriteArrayList<>();
	public int primeColor, favColor, lineColor, recordColor, drawColor, invertedTextColor,
			 hourTextColor, descColor, pictureBackgroundColor, currentColor, selectedColor,
			 selectedInvertedColor;

	/**
	 * Spinner bitmap from the theme, scaled down in initView to fit a 24 by 24 box.
	 */
	public Bitmap spinnerIcon;
	/**
	 * currentDate in milliseconds when the last load started; onDraw treats the window from
	 * lastLoadTime - syncBackward to lastLoadTime + syncForward as loaded.
	 */
	public long lastLoadTime = 0;
	/**
	 * 1-based column range covered by the last finished load, set through setLoadedRange; onDraw
	 * reloads when the visible columns leave it.
	 */
	public int loadedFirst = 1;
	public int loadedLast = 20;


	/**
	 * Turns detector callbacks into tap handling and fling animation; plain dragging is done in
	 * onTouchEvent instead.
	 */
	public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public void onLongPress(MotionEvent e) {

			// Long press reaches handleTap with the flag that makes a header tap use the
			// picon_long_click mode.
			AppSettings.log("LongClick", false, false, false);
			handleTap(DreamMagazineView.this, e.getX(), e.getY(), true, false);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			AppSettings.log("DoubleClick", false, false, false);
			// Double tap uses the long-click header mode too and, on an event, opens the detail
			// view directly.
			handleTap(DreamMagazineView.this, e.getX(), e.getY(), true, true);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			AppSettings.log("SingleClick", false, false, false);
			handleTap(DreamMagazineView.this, e.getX(), e.getY(), false, false);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {

			// Touching the view stops a running fling at once, so the grid halts under the finger.
			scroller.forceFinished(true);
			ViewCompat.postInvalidateOnAnimation(DreamMagazineView.this);

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// The scroller works in positive coordinates, so both shifts and velocities are
			// negated. Example: shiftX = -400 gives start x 400; a leftward fling of -2000 px/s
			// becomes +2000, x grows and shiftX = -x moves further left. Bounds are unlimited and
			// overscroll is 0.
			scroller.forceFinished(true);
			scroller.fling(Float.valueOf(shiftX).intValue() * -1, Float.valueOf(shiftY).intValue() * -1, (int) -velocityX, (int) -velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE,
					Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
			ViewCompat.postInvalidateOnAnimation(DreamMagazineView.this);

			// Removing any pending runnable before posting keeps a single polling chain alive when
			// flings follow each other quickly.
			removeCallbacks(scrollRunnable);
			post(scrollRunnable);

			return true;
		}
	};

	/**
	 * Simple runnable to scroll the view automatically, interacts with OverScroller
	 */

	public Runnable scrollRunnable = new Runnable() {
		// Polls the scroller every 10 ms while computeScrollOffset reports motion and copies its
		// position back into the shift of the last gesture's axis; the chain ends when the fling
		// finishes or onDown forces it to stop.
		@Override
		public void run() {

			if (scroller.computeScrollOffset()) {

				if (lastScrollAxis == 0) {

					// Horizontal fling positions are only clamped to at most 0 here; the left-side
					// limit from getLimitX is applied only by onTouchEvent.
					shiftX = scroller.getCurrX() * -1;
					if (shiftX > 0) {

						shiftX = 0;
					}
				}
				else if (lastScrollAxis == 1) {
					shiftY = scroller.getCurrY() * -1;
				}

				ViewCompat.postInvalidateOnAnimation(DreamMagazineView.this);
				postDelayed(this, 10);
			}
		}
	};

	public Context appContext;
	/**
	 * Callback for the contextual action bar that startContextualActions opens for a selected
	 * event.
	 */
	public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			AppSettings.log("DEBUG: onCreateActionMode", false, false, false);

			// Fills the action bar with the timeline menu; EpgCursorAdapter.updateMenu later
			// adapts it to the event.
			mode.getMenuInflater().inflate(R.menu.menu_actionbar_timeline, menu);

			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, and
		// might be called multiple times if the mode is invalidated.
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean ret = false;

			// The web search item returns false here, so it is left for other handlers and the
			// selection is kept.
			if (item != null && item.getItemId() == R.id.menu_searchweb) {

				ret = false;
			}
			else {

				// Every other item is passed to the activity's options handler, then the selection
				// and action mode are cleared.
				ret = AppSettings.getInstanceWithContext(appContext).activity.onOptionsItemSelected(item);
				clearSelection();
			}
			return ret;
		}

		public void onDestroyActionMode(ActionMode mode) {
			AppSettings.log("DEBUG: onDestroyActionMode", false, false, false);

			// actionMode is cleared before clearSelection runs, so that call does not finish the
			// mode a second time.
			actionMode = null;
			selectedView.setActivated(false);

			clearSelection();
			invalidate();
		}
	};
	public ActionMode actionMode;
	public boolean lightTheme;
	public String noDataText = "";
	public String lastDateLabel;

	/**
	 * The attributes are not passed to the superclass. In edit mode it returns before touching
	 * preferences or AppSettings.
	 */
	public DreamMagazineView(Context context, AttributeSet attrs) {
		super(context);

		if (isInEditMode()) {
			return;
		}

		appContext = context;

		viewDate = GregorianCalendar.getInstance();
		heightSetting = ProfilePreferences.getInstance().getIntPref("magazine_height", 1);
		widthSetting = ProfilePreferences.getInstance().getIntPref("magazine_width", 1);
		// columnWidth is computed before updateScreenSize has run, so in the first view of the
		// process screenWidth is still 0.
		columnWidth = getColWidth();
		pixelsPerMinute = getMinuteInPixels();
		// Starts the view earlier than now so the current hour sits below the header. Example:
		// gridTop 80 and 4 px/min give 80 / 4 + 60 = 80 minutes before now.
		viewDate.add(Calendar.MINUTE, -((gridTop / pixelsPerMinute) + 60));

		// A static currentDate left by an earlier instance wins, so a recreated view keeps its
		// time position.
		if (currentDate != null) {

			viewDate = (Calendar) currentDate.clone();
		}

		if (selectedBouquet == null && AppSettings.getInstanceWithContext(context).getBouquets().size() > 0) {

			selectedBouquet = (ServiceList) AppSettings.getInstanceWithContext(context).getBouquets().get(0);
		}

		// Only the vertical scroll is reset; shiftX is static and keeps its column position.
		shiftY = 0;

		initView(viewDate.getTime(), selectedBouquet);
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public Program getSelectedEvent() {
		return selectedEvent;
	}

	public ServiceList getSelectedBouquet() {
		return selectedBouquet;
	}

	public Calendar getCurrentDate() {
		return currentDate;
	}

	public Calendar getNowDate() {
		return nowDate;
	}

	public float getShiftX() {
		return shiftX;
	}

	public float getShiftY() {
		return shiftY;
	}

	public int getVisibleMinutes() {
		return visibleMinuteCount;
	}

	/**
	 * Minutes that fit below the header, set at the end of initView.
	 */
	public int visibleMinuteCount;

	/**
	 * Called from DataLoadTask.onPostExecute on the UI thread. It clears loading so the next
	 * onDraw may judge again whether another load is needed, and invalidate draws the new columns.
	 */
	public void setLoadedRange(int first, int last) {

		loadedFirst = first;
		loadedLast = last;
		loadTask = null;
		loading = false;
		invalidate();
	}

	/**
	 * Moves the current-hour highlight to the present time and clears DatabaseHelper's cached
	 * channel names before redrawing.
	 */
	public void refreshNow() {

		nowDate = GregorianCalendar.getInstance();
		DatabaseHelper.cachedChannelNames = null;
		invalidate();
	}

	/**
	 * Finishing the action mode calls onDestroyActionMode, which calls this method again with
	 * actionMode already null. The selected event is kept while the detail view is visible so it
	 * stays highlighted there.
	 */
	public void clearSelection() {

		if (actionMode != null) {

			actionMode.finish();
		}

		if (!MainActivity.detailVisible) {

			selectedEvent = null;
		}
	}

	/**
	 * Returns block position by screen y
	 */

	public int blockAt(int y) {
		// Maps a screen y to the number of hours to add to the floored hour of currentDate. The
		// line of block i lies at step - titleSize + i * 60 * pixelsPerMinute, and the first line
		// at or below y wins; 0 is returned past the last line. Example: minute 20, 4 px/min,
		// title 28 gives step 160 and lines at 132, 372, ...; y = 250 returns 1, the hour onDraw
		// draws as block 0.
		Calendar tmpDate = GregorianCalendar.getInstance();
		tmpDate.setTime(currentDate.getTime());
		int minute = tmpDate.get(Calendar.MINUTE);
		tmpDate.set(Calendar.MINUTE, 0);

		// These calls change the shared paint's state as a side effect; nothing in the method uses
		// the paint.
		paint.setTypeface(boldTypeface);
		paint.setColor(drawColor);
		paint.setTextSize(getTitleTextSize());

		int step = (60 - minute) * pixelsPerMinute; // Minutes until next full hour

		int blocks = (screenHeight - gridTop) / (pixelsPerMinute * 60);

		for (int i = 0; i <= blocks; i++) {

			int elementTop = (int) (step - getTitleTextSize() + pixelsPerMinute * i * 60);

			if (y <= elementTop) {

				return i;
			}
		}

		return 0;
	}

	/**
	 * Returns null for a null or empty string; a string that does not match DatabaseHelper's
	 * date-time pattern throws ParseException, which DataLoadTask catches to skip the row.
	 */
	public Date parseDate(final String ts) throws ParseException {
		Date ret = null;

		if (ts != null && ts.length() > 0) {

			ret = DateUtils.parseDate(ts, DatabaseHelper.getDateTimeFormat().getPattern());

		}

		return ret;
	}

	public final void updateScreenSize() {
		screenWidth = AppSettings.getInstanceWithContext(appContext).getScreenWidth();
		screenHeight = AppSettings.getInstanceWithContext(appContext).getContentHeight();
		// The reload margin in milliseconds: the whole visible hours across the width after the
		// picon, plus 1, taken from 18 hours. Example: width 1080, picture 145, 4 px/min gives 935
		// / 240 = 3 (integer division), so (18 - 4) hours = 50,400,000 ms on each side, inside the
		// ±18 hours that DataLoadTask queries.
		syncForward = syncBackward = (18 - (Float.valueOf((screenWidth - pictureWidth) / (pixelsPerMinute * 60)).intValue() + 1)) * 60 * 60 * 1000; // In millis
	}

	/**
	 * Rebuilds settings, colours, paints, geometry and dates from preferences and the theme, then
	 * calls loadData. It must run before the first onDraw because drawing reads the paints, rects
	 * and calendars created here.
	 */
	public void initView(Date startDate, ServiceList bouquet) {

		AppSettings.log("Init view with startdate: " + startDate, false, false, false);

		// Legacy installs default to font setting 8 instead of 2.
		int fontDefault = 2;

		if (AppSettings.getInstanceWithContext(getContext()).isLegacyVersion()) {

			fontDefault = 8;
		}

		AppSettings.getTimezoneOffset();

		density = Resources.getSystem().getDisplayMetrics().scaledDensity;

		if (density == 1) {

			density = 1.2f;
		}

		// Legacy installs default to height setting 0, which gives 2 px/min.
		heightSetting = ProfilePreferences.getInstance().getIntPref("magazine_height", AppSettings.getInstanceWithContext(getContext()).isLegacyVersion() ? 0 : 1);
		widthSetting = ProfilePreferences.getInstance().getIntPref("magazine_width", 1);
		columnWidth = getColWidth();
		pixelsPerMinute = getMinuteInPixels();

		channelWidth = AppSettings.dpToPx(25);

		// Fallback font sizes for setting values outside the switch tables.
		eventFontBase = (int) (10 * density);
		titleFontBase = (int) (12 * density);
		descFontBase = (int) (density * 9);
		fontSetting = ProfilePreferences.getInstance().getIntPref("magazine_font", fontDefault);
		ProfilePreferences descPrefs = ProfilePreferences.getInstance();
		String descKey = descPrefs.resolveKey("magazine_desc");
		descPrefs.getPrefs().getBoolean(descKey, false);

		if (AppSettings.getInstanceWithContext(appContext).isLargePiconWidth()) {

			pictureWidth = 255;
			gridTop = 152;
		}
		else {

			pictureWidth = 145;
			gridTop = 80;
		}

		headerTop = 0;

		AppSettings.dpToPx(10);

		// Placeholder columns without events are built only when the shared list is empty, so
		// columns from an earlier load survive a re-initialisation until the next load replaces
		// them.
		if (columns.size() == 0) {
			List<EpgHourFilter> newColumns = new ArrayList<>();

			if (bouquet != null) {

				bouquet.getShownItems();
				for (EpgItem p : bouquet.plainItems) {

					EpgHourFilter element = new EpgHourFilter(appContext, p.getServiceRef(), p.description);
					newColumns.add(element);
				}

				columns.addAll(newColumns);
			}
		}

		AppSettings.dpToPx(18);
		noDataText = appContext.getResources().getString(R.string.no_epg_data2);
		loadingText = appContext.getResources().getString(R.string.loading_data);

		// Set when the theme id does not start with "light"; it turns on inverted text in the
		// prime hour and picks the hour label colour below.
		lightTheme = !(AppSettings.getInstanceWithContext(getContext()).getThemeId(getContext()).startsWith("light"));

		AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_background);

		// The picon_background_magazine preference picks the background of the header and hour
		// strip: 0 default, 1 light, any other value dark.
		if (ProfilePreferences.getInstance().getIntPref("picon_background_magazine", 0) == 0) {

			pictureBackgroundColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_background_picon_default);
		}
		else if (ProfilePreferences.getInstance().getIntPref("picon_background_magazine", 0) == 1) {

			pictureBackgroundColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_background_picon_light);
		}
		else {

			pictureBackgroundColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_background_picon_dark);
		}

		AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_secondtoolbar);
		AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.colorActionbarText);
		drawColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_draw);
		AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_divider);
		lineColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_lines);
		recordColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_magazine_record);
		favColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_fav);
		selectedColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_magazine_selected);
		selectedInvertedColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_magazine_selected_inverted);
		AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_selected_border);
		AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_spinner);
		AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_titlepageindicator_outer);
		AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_background);
		currentColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_magazine_current);
		primeColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_magazine_prime);
		invertedTextColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_inverted_text);
		AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_past);
		descColor = AppSettings.getInstanceWithContext(getContext()).getColor2(R.attr.color_timeline_desc);

		DatabaseHelper.cachedChannelNames = null;

		ProfilePreferences piconPrefs = ProfilePreferences.getInstance();
		String piconKey = piconPrefs.resolveKey("check_usepicons");
		// Picons are drawn unless check_usepicons is false; the default is to show them.
		showPicons = piconPrefs.getPrefs().getBoolean(piconKey, true);
		// Registers this instance in AppSettings so other code can reach the live magazine view.
		AppSettings.getInstanceWithContext(appContext).magazineView = this;

		spinnerIcon = BitmapFactory.decodeResource(getResources(), AppSettings.getInstanceWithContext(appContext).getThemeResourceId(R.attr.icon_spinner));
		BitmapFactory.decodeResource(getResources(), AppSettings.getInstanceWithContext(appContext).getThemeResourceId(R.attr.icon_timeline_timer));
		BitmapFactory.decodeResource(getResources(), AppSettings.getInstanceWithContext(appContext).getThemeResourceId(R.attr.icon_timeline_timer_inverted));
		BitmapFactory.decodeResource(getResources(), AppSettings.getInstanceWithContext(appContext).getThemeResourceId(R.attr.icon_timeline_movie));
		BitmapFactory.decodeResource(getResources(), AppSettings.getInstanceWithContext(appContext).getThemeResourceId(R.attr.icon_timeline_movie_selected));

		regularTypeface = ResourcesCompat.getFont(appContext, R.font.opensans_semibold);
		boldTypeface = ResourcesCompat.getFont(appContext, R.font.opensans_bold);

		// Scales the spinner to fit 24 by 24 while keeping its aspect ratio by taking the smaller
		// factor. Example: 48 by 32 gives factors 0.5 and 0.75, so 0.5 and a 24 by 16 result. Any
		// exception keeps the unscaled bitmap.
		Bitmap testBitmap = spinnerIcon;
		try {
			int bitmapWidth = testBitmap.getWidth();
			int bitmapHeight = testBitmap.getHeight();

			int newWidth = 24;
			int newHeight = 24;

			float scaleWidth = ((float) newWidth) / bitmapWidth;
			float scaleHeight = ((float) newHeight) / bitmapHeight;

			float scaled = scaleWidth <= scaleHeight ? scaleWidth : scaleHeight;

			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaled, scaled);

			if (bitmapWidth > 0 && bitmapHeight > 0) {

				// recreate the new Bitmap
				testBitmap = Bitmap.createBitmap(testBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);

				BitmapDrawable bmd = new BitmapDrawable(testBitmap);

				testBitmap.getWidth();
				testBitmap.getHeight();
				testBitmap = bmd.getBitmap();
			}
		}
		catch (Exception e) {
		}

		spinnerIcon = testBitmap;

		updateScreenSize();

		// The header spans the screen width from headerTop to gridTop; clipRect stops fallback
		// service names from running into the grid, and channelRect is the full-height hour strip.
		headerRect = new Rect(0, headerTop, screenWidth, gridTop);
		clipRect = new Rect(0, 0, columnWidth, gridTop - 15); // To clip stream name drawing
		channelRect = new Rect(0, 0, channelWidth, screenHeight);
		nowDate = GregorianCalendar.getInstance();

		viewDate = GregorianCalendar.getInstance();
		viewDate.setTime(startDate);

		// currentDate starts from startDate shifted back by the timezone offset, while viewDate
		// keeps startDate as passed.
		currentDate = GregorianCalendar.getInstance();
		currentDate.setTime(startDate);
		int offset = AppSettings.getTimezoneOffset();
		currentDate.add(Calendar.MILLISECOND, offset * -1);

		// Each TextPaint below copies the shared paint's attributes at that moment, so the order
		// of these set calls decides each paint's colour, size and typeface.
		paint.setColor(drawColor);
		paint.setAntiAlias(true);
		paint.setTextSize(getTitleTextSize());

		paint.setTypeface(getTitleTypeFace());

		titlePaint = new TextPaint(paint);
		titlePaint.setAntiAlias(true);

		// Time of an event in bold
		paint.setTextSize(eventFontBase);
		paint.setTypeface(boldTypeface);

		eventPaint = new TextPaint(paint);
		eventPaint.setAntiAlias(true);

		paint.setColor(descColor);
		paint.setTypeface(regularTypeface);
		paint.setTextSize(getDescTextSize());

		descPaint = new TextPaint(paint);
		descPaint.setAntiAlias(true);

		paint.setTextSize(eventFontBase);
		paint.setTypeface(boldTypeface);
		paint.setColor(invertedTextColor);

		invertedPaint = new TextPaint(paint);
		invertedPaint.setAntiAlias(true);

		paint.setTextSize(eventFontBase);
		paint.setTypeface(boldTypeface);

		paint.setTextSize(getTitleTextSize());

		paint.setTypeface(getTitleTypeFace());

		overlayTitlePaint = new TextPaint(paint);
		overlayTitlePaint.setAntiAlias(true);

		paint.setColor(drawColor);
		paint.setTextSize(density * 15);
		paint.setTypeface(boldTypeface);
		pictureFallbackPaint = new TextPaint(paint);
		pictureFallbackPaint.setAntiAlias(true);

		// Hour labels use drawColor or invertedTextColor so they contrast with the background
		// chosen by the same preference.
		if (ProfilePreferences.getInstance().getIntPref("picon_background_magazine", 0) == 0) {

			hourTextColor = drawColor;
		}
		else if (ProfilePreferences.getInstance().getIntPref("picon_background_magazine", 0) == 1) {

			if (lightTheme) {

				hourTextColor = invertedTextColor;
			}
			else {

				hourTextColor = drawColor;
			}
		}
		else {

			if (lightTheme) {

				hourTextColor = drawColor;
			}
			else {

				hourTextColor = invertedTextColor;
			}
		}

		pictureFallbackPaint.setColor(hourTextColor);

		paint.setTextSize(getTitleTextSize());

		// The detector and scroller are recreated on every initView, which drops any fling still
		// running.
		gestureDetector = new GestureDetectorCompat(appContext, gestureListener);
		scroller = new OverScroller(appContext);

		ProfilePreferences ppi = ProfilePreferences.initialize(appContext);

		String primeKey = ppi.resolveKey("prime_time");
		// Only the hour of the stored timestamp is used as the prime hour; 0 or a missing value
		// keeps 20.
		long timestamp = ppi.getPrefs().getLong(primeKey, 0);

		if (timestamp > 0) {

			GregorianCalendar date = new GregorianCalendar();
			date.setTimeInMillis(timestamp);
			date.get(Calendar.HOUR_OF_DAY);
			date.get(Calendar.MINUTE);

			primeHour = date.get(Calendar.HOUR_OF_DAY);
		}

		// Example: height 1600, gridTop 80 and 4 px/min give 380 visible minutes.
		visibleMinuteCount = (screenHeight - gridTop) / pixelsPerMinute;

		loadData();
	}

	/**
	 * Description text size in density units; values come in pairs (0/1, 2/3 and so on) that
	 * differ only in title weight, and unknown values use descFontBase.
	 */
	private float getDescTextSize() {

		switch (fontSetting) {

			case (0):
			case (1):

				return (density * 9);
			case (2):
			case (3):

				return (density * 12);

			case (4):
			case (5):

				return (density * 12);

			case (6):
			case (7):

				return (density * 14);

			case (8):
			case (9):

				return (density * 16);
			case (-1):
			case (-2):

				return (density * 7);
			default:

				return descFontBase;
		}
	}

	/**
	 * Title text size for the same setting pairs; it also sets event title line spacing and the
	 * tap hit-test height.
	 */
	private float getTitleTextSize() {

		switch (fontSetting) {

			case (0):
			case (1):

				return (density * 10);
			case (2):
			case (3):

				return (density * 14);

			case (4):
			case (5):

				return (density * 16);

			case (6):
			case (7):

				return (density * 18);

			case (8):
			case (9):

				return (density * 20);
			case (-1):
			case (-2):

				return (density * 8);
			default:

				return titleFontBase;
		}
	}

	private Typeface getTypeFaceDefault() {

		return regularTypeface;
	}

	/**
	 * Height setting 0 gives 2 px/min, 2 gives 6 px/min, any other value 4 px/min.
	 */
	private int getMinuteInPixels() {

		if (heightSetting == 0) {

			return 2;
		}
		else if (heightSetting == 2) {

			return 6;
		}
		else {

			return 4;
		}
	}

	/**
	 * Odd settings and -1 use the bold face for titles; all others use the regular one.
	 */
	private Typeface getTitleTypeFace() {

		if (fontSetting == 1 || fontSetting == 3 || fontSetting == 5 || fontSetting == 7 || fontSetting == 9 || fontSetting == -1) {

			return boldTypeface;
		}
		else {

			return regularTypeface;
		}
	}

	/**
	 * Widths 150, 200 or 300 dp, or for setting 3 the screen width minus the hour strip; while
	 * screenWidth is still 0 that last case falls back to 200 dp.
	 */
	private int getColWidth() {

		if (widthSetting == 0) {

			return AppSettings.dpToPx(150);
		}
		else if (widthSetting == 2) {

			return AppSettings.dpToPx(300);
		}
		else if (widthSetting == 3) {

			if (screenWidth - channelWidth > 0) {

				return screenWidth - channelWidth;
			}
			else {

				return AppSettings.dpToPx(200);
			}
		}
		else {

			return AppSettings.dpToPx(200);
		}
	}

	public Menu getContextualMenuObject() {

		if (actionMode != null) {

			return actionMode.getMenu();
		}

		return null;
	}

	/**
	 * Finishing an open mode first resets actionMode to null via onDestroyActionMode, so a new
	 * mode is started for the new event when the activity is a MainActivity. The menu is then
	 * adapted to the event; the result is true in every case.
	 */
	public boolean startContextualActions(View v, Program ev) {

		if (actionMode != null) {

			actionMode.finish();
		}

		AppSettings.log("Showing contextual actionbar for event: " + ev.getChannelName(), false, false, false);
		v.setActivated(true);
		selectedView = v;

		if (actionMode == null && AppSettings.getInstanceWithContext(appContext).activity instanceof MainActivity) {
			actionMode = ((MainActivity) AppSettings.getInstanceWithContext(appContext).activity).startSupportActionMode(actionModeCallback);
		}

		EpgCursorAdapter.updateMenu(this, ev, getContextualMenuObject(), getContext(), null);

		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the screen size and sync window are refreshed here; column width and rects keep
		// their values until initView runs again.
		updateScreenSize();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
	}

	@SuppressLint("DrawAllocation")
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onDraw(Canvas canvas) {

		// The layout editor has no preferences or data, so nothing is drawn there.
		if (isInEditMode()) {
			return;
		}

		// The integer pixel shift becomes whole minutes after viewDate. Example: viewDate 18:00,
		// shiftY -480 and 4 px/min give 480 / 4 = 120 minutes, so currentDate is 20:00; partial
		// minutes are dropped by integer division.
		currentDate.setTimeInMillis(viewDate.getTimeInMillis() + (Math.round(shiftY) * -1 / pixelsPerMinute * 60 * 1000)); // Update time according to scroll position

		nowDate.getTimeInMillis();
		currentDate.getTimeInMillis();

		// No new load is judged while one is in flight; setLoadedRange clears the flag.
		if (!loading) {

			boolean needSync;

			// forceRedraw causes one load regardless of range, then resets itself.
			if (forceRedraw) {

				forceRedraw = false;
				needSync = true;
			}
			else {

				// Example: lastLoadTime 20:00 and a 14-hour margin keep times from 06:00 to 10:00
				// next day without reloading.
				boolean verticalInRange = lastLoadTime - syncBackward <= currentDate.getTimeInMillis() && lastLoadTime + syncForward >= currentDate.getTimeInMillis();

				// Visible 1-based column range. Example: shiftX -1250 and width 500 give first =
				// 2, and width 1080 gives last = 1080 / 500 + 2 = 4; both must lie inside
				// loadedFirst..loadedLast.
				int first = Float.valueOf(Math.abs(shiftX / columnWidth)).intValue();

				if (first < 1) {

					first = 1;
				}

				int last = Float.valueOf(Math.abs(screenWidth / columnWidth)).intValue() + first;

				boolean horizontalInRange = first >= loadedFirst && first <= loadedLast && last <= loadedLast && last >= loadedFirst;

				if (!verticalInRange) {

					AppSettings.log("Need to sync data (vertical)", false, false, false);
				}

				if (!horizontalInRange) {

					AppSettings.log("Need to sync data (horizontal) " + first + "/" + last + " Last: " + loadedFirst + "/" + loadedLast, false, false, false);
				}

				needSync = !verticalInRange || !horizontalInRange;
			}

			if (needSync) {

				// The task is not kept in loadTask here, unlike loadData; lastLoadTime anchors the
				// next range check.
				loading = true;
				lastLoadTime = currentDate.getTimeInMillis();

				AppSettings.log("onDraw() " + currentDate.getTime(), false, false, false);

				DataLoadTask task = new DataLoadTask(this, getContext(), selectedBouquet, currentDate);
				task.execute();
			}
		}

		Calendar tmpDate = GregorianCalendar.getInstance();
		tmpDate.setTime(currentDate.getTime());
		int minute = tmpDate.get(Calendar.MINUTE);
		tmpDate.set(Calendar.MINUTE, 0);

		// Starts as a whole hour band and is cut to the part still visible when the current hour
		// is the one partly shown at the top.
		int nowHeight = pixelsPerMinute * 60; // Complete hour

		int pastTitlePosition = (int) getTitleTextSize();
		paint.setTypeface(boldTypeface);
		paint.setColor(drawColor);
		paint.setTextSize(getTitleTextSize());

		// Pixels from the top down to the next full hour. Example: minute 20 at 4 px/min gives
		// 160.
		int step = (60 - minute) * pixelsPerMinute; // Minutes until next full hour
		int nowTop = Integer.MIN_VALUE;
		int primeTop;
		int primeHeight;

		// If the partly visible top hour is the prime hour, its band runs from 0 down to just
		// above the first hour line.
		if (tmpDate.get(Calendar.HOUR_OF_DAY) == primeHour) {

			primeHeight = step - pastTitlePosition;
			primeTop = 0;
		}
		else {

			// Integer.MIN_VALUE marks that no prime band was found; the range test below then
			// skips drawing it.
			primeTop = Integer.MIN_VALUE;
			primeHeight = nowHeight;
		}

		if (tmpDate.get(Calendar.HOUR_OF_DAY) == nowDate.get(Calendar.HOUR_OF_DAY)) {

			nowHeight = step - pastTitlePosition;
			nowTop = 0;
		}

		// Each later hour band starts one hour below the previous, at step - titleSize plus i
		// whole hours.
		tmpDate.add(Calendar.HOUR_OF_DAY, 1);

		if (tmpDate.get(Calendar.HOUR_OF_DAY) == primeHour) {

			primeTop = step - pastTitlePosition;
		}

		if (tmpDate.get(Calendar.HOUR_OF_DAY) == nowDate.get(Calendar.HOUR_OF_DAY)) {

			nowTop = step - pastTitlePosition;
		}

		// Counts blocks from headerTop rather than gridTop, so the highlight search may reach one
		// hour further down than the event loop.
		int blocks = (screenHeight - headerTop) / (pixelsPerMinute * 60);

		for (int i = 1; i <= blocks; i++) {
			tmpDate.add(Calendar.HOUR_OF_DAY, 1);

			if (tmpDate.get(Calendar.HOUR_OF_DAY) == primeHour) {

				primeTop = (pixelsPerMinute * i * 60) + (step - pastTitlePosition);
			}

			if (tmpDate.get(Calendar.HOUR_OF_DAY) == nowDate.get(Calendar.HOUR_OF_DAY)) {

				nowTop = (pixelsPerMinute * i * 60) + (step - pastTitlePosition);
			}
		}

		// Bands lying more than one hour above the top are skipped, and the sentinel always fails
		// this test.
		if (primeTop >= -(pixelsPerMinute * 60)) {

			paint.setColor(primeColor);
			paint.setStyle(Paint.Style.FILL);

			canvas.drawRect(new Rect(channelWidth, primeTop, screenWidth, primeHeight + primeTop), paint); // Background for event
		}

		if (nowTop >= -(pixelsPerMinute * 60)) {

			// The current hour is highlighted only when currentDate is on today's day of the year.
			if (nowDate.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR)) {

				paint.setColor(currentColor);
				paint.setStyle(Paint.Style.FILL);

				canvas.drawRect(new Rect(channelWidth, nowTop, screenWidth, nowHeight + nowTop), paint); // Background for event
			}
		}

		paint.setColor(lineColor);
		// The hour is floored including seconds and milliseconds so getEventsInHour receives an
		// exact hour boundary.
		Calendar currDate = GregorianCalendar.getInstance();
		currDate.setTime(currentDate.getTime());
		minute = currDate.get(Calendar.MINUTE);
		currDate.set(Calendar.MINUTE, 0);
		currDate.set(Calendar.SECOND, 0);
		currDate.set(Calendar.MILLISECOND, 0);

		paint.setTypeface(boldTypeface);
		paint.setColor(drawColor);
		paint.setTextSize(getTitleTextSize());

		step = (60 - minute) * pixelsPerMinute; // Minutes until next full hour

		blocks = (screenHeight - gridTop) / (pixelsPerMinute * 60);

		Calendar start;

		int colCount = 0;

		for (EpgHourFilter column : columns) {

			start = GregorianCalendar.getInstance();
			start.setTime(currDate.getTime());

			// Column x includes the hour strip and 5 px padding; columns wholly left of the strip
			// or right of the screen are skipped.
			float x = (shiftX + (colCount * columnWidth) + channelWidth + 5);

			if (x + columnWidth > channelWidth && x < screenWidth) {

				boolean displayed = false;

				for (int i = 0; i <= blocks; i++) {

					// The hour is advanced before use, so block i shows hour floor + i + 1, and
					// its line is at i hours + step - titleSize.
					start.add(Calendar.HOUR_OF_DAY, 1);

					boolean currentEvent = false;

					// Prime-hour blocks use the inverted text colours only when lightTheme is set.
					if (lightTheme && start.get(Calendar.HOUR_OF_DAY) == primeHour) {

						currentEvent = true;
					}

					List<Program> currentEvents = column.getEventsInHour(start);

					float titleTextSize = getTitleTextSize();
					// Gap between stacked titles. Example: density 2 and title size 28 give (int)
					// 11.2 = 11 px.
					int space = (int) (density * 0.2f * titleTextSize);

					int position = 0;

					for (Program event : currentEvents) {

						int eventTop = (int) ((pixelsPerMinute * i * 60) + step - getTitleTextSize() + 5);

						if (position > 0) {

							// The n-th event of the hour is placed n titles and n gaps below the
							// first.
							eventTop = (int) ((position * getTitleTextSize()) + eventTop + (position * space));
						}

						boolean highlightRecord = event.hasReminder;
						boolean highlightFav = false;
						boolean highlight = false;

						// The selected event wins over recording colours; a matching timer with
						// days == 1 picks the favourite colour instead of the record colour.
						if (selectedEvent != null && selectedEvent.isSameProgram(event)) {

							highlight = true;
						}
						else {

							if (highlightRecord) {

								TimerModel timer = AppSettings.getInstanceWithContext(getContext()).findMatchingTimer(event);

								paint.setColor(recordColor);

								if (timer != null && timer.days == 1) {

									paint.setColor(favColor);
									highlightFav = true;
								}
							}
						}

						// A title is drawn only while the stack still fits the hour. Example: 240
						// px hour, title 28, gap 11: position 5 needs 168 + 5 + 55 = 228 and fits,
						// position 6 needs 196 + 5 + 66 = 267 and is not drawn.
						if (getTitleTextSize() * (position + 1) + 5 + (space * position) < (pixelsPerMinute * 60)) {

							String event_name = event.getChannelName();

							// A null title or the literal "*****" shows the no-data text; other
							// titles get the start time in front.
							if (event_name == null || event_name.equals("*****")) {

								event_name = noDataText;
							}
							else {

								event_name = DatabaseHelper.getTimeFormat().format(event.startTime) + " " + event_name;
							}

							// This is the shared titlePaint, not a copy, so its colour is reset to
							// drawColor after drawing.
							TextPaint selectedPaint = titlePaint;

							if (highlight) {

								if (currentEvent) {

									selectedPaint.setColor(selectedInvertedColor);
								}
								else {

									selectedPaint.setColor(selectedColor);
								}
							}
							else {

								if (highlightRecord) {

									if (highlightFav) {

										selectedPaint.setColor(favColor);
									}
									else {

										selectedPaint.setColor(recordColor);
									}
								}
								else {

									if (currentEvent) {

										selectedPaint.setColor(invertedTextColor);
									}
									else {

										selectedPaint.setColor(drawColor);
									}
								}
							}

							StaticLayout layoutTitle = new StaticLayout(event_name, selectedPaint, columnWidth - 10,
									Layout.Alignment.ALIGN_NORMAL, 0.8f, 1.0f, false);

							canvas.save();
							canvas.translate(x, eventTop);

							int eventHeightClip = pixelsPerMinute * 60;
							int titleHeightClip = layoutTitle.getHeight();

							// A wrapped title is clipped to its first line; a one-line title may
							// use up to the hour height. Both get 5 px extra.
							if (layoutTitle.getLineCount() > 1) {

								titleHeightClip = layoutTitle.getHeight() / layoutTitle.getLineCount();
								eventHeightClip = titleHeightClip;
							}

							eventHeightClip = eventHeightClip + 5;

							Rect clipRect = new Rect(0, 0, columnWidth, eventHeightClip);

							canvas.clipRect(clipRect);

							layoutTitle.draw(canvas);
							canvas.restore();

							selectedPaint.setColor(drawColor);

							// Only the last event of the hour gets a description, and only if more
							// than 10 px remain under all titles. Example: 3 titles of 34 px and
							// gaps of 11 leave 240 - 102 - 33 = 105 px.
							if (position == currentEvents.size() - 1) {

								int remaining = (pixelsPerMinute * 60) - (currentEvents.size() * titleHeightClip) - (currentEvents.size() * space);

								if (remaining > 10) {

									TextPaint selectedPaint2 = descPaint;

									if (currentEvent) {

										selectedPaint2.setColor(invertedTextColor);
									}
									else {

										selectedPaint2.setColor(descColor);
									}

									String description = event.getShortDescription(1000);

									StaticLayout layoutDesc = new StaticLayout(description, selectedPaint2, columnWidth - 15,
											Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);


									canvas.save();
									canvas.translate(x + 5, eventTop + titleHeightClip);

									int epgHeightClip2 = remaining;

									// The clip is rounded down to whole lines so no half line
									// shows. Example: 105 px and 25 px lines give 4 lines, 100 px
									// plus 5. A line height of 0 becomes 100 to avoid dividing by
									// zero.
									if (layoutDesc.getLineCount() > 0) {

										int lineHeight = layoutDesc.getHeight() / layoutDesc.getLineCount();

										if (lineHeight == 0) {

											lineHeight = 100;
										}

										int lines = remaining / lineHeight;
										epgHeightClip2 = lines * lineHeight;
									}

									epgHeightClip2 = epgHeightClip2 + 5;

									Rect clipRect2 = new Rect(0, 0, columnWidth, epgHeightClip2);

									canvas.clipRect(clipRect2);

									layoutDesc.draw(canvas);
									canvas.restore();
									paint.setColor(drawColor);
								}
							}

							displayed = true;
						}

						position++;
					}

					// A column with events skips the placeholder only when at least one of its
					// titles has been drawn so far; otherwise the loading or no-data text is drawn
					// at the hour line.
					if (column.events.size() != 0 && displayed) {

						continue;
					}

					int ytext = i * pixelsPerMinute * 60 + step + 5;

					if (currentEvent) {

						paint.setColor(invertedTextColor);
					}
					else {

						paint.setColor(drawColor);
					}

					if (loading) {

						paint.setTypeface(regularTypeface);
						paint.setTextSize(titleFontBase);
						canvas.drawText(loadingText, x + 5, ytext, paint);

						paint.setTypeface(boldTypeface);
						paint.setTextSize(eventFontBase);
					}
					else {

						paint.setTypeface(regularTypeface);
						paint.setTextSize(titleFontBase);
						canvas.drawText(noDataText, x + 5, ytext, paint);

						paint.setTypeface(boldTypeface);
						paint.setTextSize(eventFontBase);
					}
				}
			}

			colCount++;
		}

		// The hour strip is painted after the columns so it covers events scrolled under it.
		paint.setColor(pictureBackgroundColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(channelRect, paint);

		tmpDate = GregorianCalendar.getInstance();
		tmpDate.setTime(currentDate.getTime());
		minute = tmpDate.get(Calendar.MINUTE);
		tmpDate.set(Calendar.MINUTE, 0);
		paint.setTypeface(boldTypeface);

		paint.setColor(hourTextColor);
		paint.setTextSize(density * 13);
		step = (60 - minute) * pixelsPerMinute;

		tmpDate.add(Calendar.HOUR_OF_DAY, 1);
		// The label of the partly visible first hour is drawn only when its line lies below
		// gridTop.
		if (step > gridTop) {
			canvas.drawText(tmpDate.get(Calendar.HOUR_OF_DAY) + "", 5, step + 5, paint);
		}

		blocks = (screenHeight - gridTop) / (pixelsPerMinute * 60);

		for (int i = 1; i <= blocks; i++) {
			tmpDate.add(Calendar.HOUR_OF_DAY, 1);
			canvas.drawText(tmpDate.get(Calendar.HOUR_OF_DAY) + "", 5, (pixelsPerMinute * i * 60) + (step + 5), paint);
		}

		{
			String currentDateString = DatabaseHelper.getDateFormatDotted().format(currentDate.getTime());

			// The date change is announced only when the formatted date differs from the last one
			// sent, not on every frame.
			if (!currentDateString.equals(lastDateLabel)) {

				AppSettings.getInstanceWithContext(appContext).firePropertyChange("MAGAZINE_CURRENTDATE_CHANGED", currentDateString);
				lastDateLabel = currentDateString;
			}
		}

		paint.setColor(lineColor);
		paint.setAlpha(255);

		int textHeight = (int) getTitleTextSize();

		for (int i = 0; i <= blocks; i++) {

			int ypos = (pixelsPerMinute * i * 60) + (step - textHeight);
			canvas.drawLine(0, ypos, screenWidth, ypos, paint);
		}

		paint.setColor(lineColor);
		paint.setAlpha(255);
		canvas.drawLine(channelWidth, gridTop, channelWidth, screenHeight, paint);

		colCount = 0;

		// The header background is painted after the grid so it covers events scrolled above
		// gridTop.
		paint.setColor(pictureBackgroundColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(headerRect, paint);

		paint.setColor(lineColor);

		int top = gridTop;
		// Horizontal offset that centres a picon of pictureWidth inside its column.
		int upspace = (columnWidth - pictureWidth) / 2;

		for (EpgHourFilter column : columns) {

			float left = (shiftX + (colCount * columnWidth));
			float x = (left + channelWidth + 5);

			if (x >= (-pictureWidth - channelWidth) && x < screenWidth) {

				Bitmap picon = null;

				if (showPicons) {

					picon = AppSettings.getInstanceWithContext(column.context).database.getPicon(column.bouquetName, false);
				}

				if (picon != null) {

					// Oversized picons are fitted to the column width less 10, then to the header
					// height less 10 if still too tall. Example: 400 by 240 into width 300 and top
					// 80: 290 by 174 becomes 116 by 70. The scaled copy is made again on every
					// frame.
					if (picon.getWidth() > columnWidth || picon.getHeight() > top) {

						float picWidth = columnWidth - 10;
						float picHeight = picon.getHeight() / (picon.getWidth() / picWidth);

						if (picHeight > top) {

							picHeight = top - 10;
							picWidth = picon.getWidth() / (picon.getHeight() / picHeight);
						}

						picon = Bitmap.createScaledBitmap(picon, (int) picWidth, (int) picHeight, true);
					}

					canvas.drawBitmap(picon, x + upspace, headerTop, paint);
				}
				else {

					// Without a picon, a download is queued once per service name and the column's
					// channelId is drawn centred, clipped to clipRect.
					if (!requestedPicons.contains(column.bouquetName)) {

						EpgItem service = AppSettings.getInstanceWithContext(getContext()).findServiceAnyBouquet(column.bouquetName);

						if (service != null) {

							requestedPicons.add(column.bouquetName);

							PiconDownloadTask task = new
									PiconDownloadTask("Picon Download service " + service.description, Task.Priority.BACKGROUND, service);

							TaskManager.getInstanceForContext(getContext()).addTask(task);
						}
					}

					StaticLayout layoutTitle = new StaticLayout(column.channelId, pictureFallbackPaint, columnWidth,
							Layout.Alignment.ALIGN_CENTER, 0.8f, 1.0f, false);

					canvas.save();
					canvas.translate(x, headerTop + 10);

					canvas.clipRect(clipRect);
					layoutTitle.draw(canvas);
					canvas.restore();
				}
			}

			colCount++;
		}

		paint.setColor(lineColor);
		canvas.drawLine(0, gridTop, screenWidth, gridTop, paint);

		paint.setColor(lineColor);

		colCount = 0;

		for (EpgHourFilter column : columns) {

			float x = (shiftX + (colCount * columnWidth) + channelWidth);

			// Separators are drawn only right of the hour strip.
			if (x >= (channelWidth) && x < screenWidth) {

				canvas.drawLine(x, headerTop, x, screenHeight, paint);
			}

			colCount++;
		}

		onDrawFinished();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Scrolls by hand with a 10 px threshold and one locked axis per gesture; every event then
		// also goes to the gesture detector.
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		if (action == MotionEvent.ACTION_DOWN) {

			downX = x;
			downY = y;
			downShiftX = shiftX;
			downShiftY = shiftY;
		}
		else if (action == MotionEvent.ACTION_UP) {

			swipeDeltaX = downShiftX - shiftX;
			swipeDeltaY = downShiftY - shiftY;

			// Lifting after the view moved 10 px or more on either axis drops the selection.
			if (!(Math.abs(swipeDeltaX) < 10) || !(Math.abs(swipeDeltaY) < 10)) {

				clearSelection();
			}

			downX = -1;
			downY = -1;
			// Saved before the detector sees this ACTION_UP, so an onFling for the same event
			// animates along this gesture's axis.
			lastScrollAxis = scrollAxis;
			scrollAxis = -1;
		}
		else if (action == MotionEvent.ACTION_MOVE) {

			// The axis is chosen once per gesture after more than 10 px of movement, taking the
			// larger of the two distances.
			if (scrollAxis == -1) {

				if (Math.abs(x - downX) > 10 || Math.abs(y - downY) > 10) {

					if (Math.abs(x - downX) > Math.abs(y - downY)) {

						scrollAxis = 0;
					}
					else {

						scrollAxis = 1;
					}
				}
			}

			// A move with no anchor, such as after ACTION_UP reset it, only sets the anchor.
			if (downX == -1) {

				downX = x;
				downY = y;
			}
			else if (Math.abs(x - downX) > 10 || Math.abs(y - downY) > 10) {

				// The shift follows the finger in steps larger than 10 px, and the anchor moves to
				// the new point so each step is measured from the last one.
				if (scrollAxis == 0) {

					shiftX = x - downX + shiftX;
					downX = x;
				}
				else {

					shiftY = y - downY + shiftY;
					downY = y;
				}

				if (shiftX > 0) {

					shiftX = 0;
				}

				// Example: 10 columns of 500 px, width 1080 and strip 50 give a limit of 5000 -
				// 1030 + 500 = 4470, so shiftX stays at or above -4470; if every column fits on
				// screen it stays at 0.
				float limit = getLimitX() * -1;

				if (shiftX < limit) {

					shiftX = limit;

					if (columns.size() * columnWidth < screenWidth - channelWidth) {

						shiftX = 0;
					}
				}

				// Any real scroll drops the selected event and ends the action mode.
				selectedEvent = null;
				clearSelection();
				invalidate();
			}
		}

		gestureDetector.onTouchEvent(event);

		// Returning true keeps the following events of the gesture coming to this view.
		return true;
	}

	public void onDrawFinished() {

	}

	/**
	 * Handles a click on an item of the view
	 */

	public static void handleTap(DreamMagazineView view, float x, float y, boolean showSearchLibraryDialog, boolean doubleclick) {

		// Any exception thrown while handling the tap is caught and ignored.
		try {

			if (x < channelWidth) {

				return;
			}

			// A tap above the grid acts on the service of the touched column. Example: x 300,
			// strip 50, shiftX -1000, width 500 gives column 1250 / 500 = 2. Long press and double
			// tap read picon_long_click (default "2"), single taps read picon_short_click (default
			// "1"): "1" shows the single-service view, "2" queues a zap, "3" starts the stream
			// check.
			if (y < headerTop + gridTop) {

				float date = x - channelWidth - shiftX;
				int position = (int) (date / columnWidth);

				String mode;
				EpgHourFilter f = null;

				if (columns.size() > position) {

					f = columns.get(position);

					if (showSearchLibraryDialog) {

						mode = ProfilePreferences.initialize(view.appContext).getStringPref("picon_long_click", "2");
					}
					else {

						mode = ProfilePreferences.initialize(view.appContext).getStringPref("picon_short_click", "1");
					}

					if ("1".equals(mode)) {

						EpgItem service = AppSettings.getInstanceWithContext(view.appContext).findServiceAnyBouquet(f.bouquetName);

						if (service != null) {

							AppSettings.getInstanceWithContext(view.appContext).firePropertyChange("SHOW_SINGLE_VIEW_SERVICE", service);
						}
					}
					else if ("2".equals(mode)) {

						EpgItem service = AppSettings.getInstanceWithContext(view.appContext).findServiceAnyBouquet(f.bouquetName);

						if (service != null) {

							ZapAction task = new ZapAction("Zap to " + service.description, Task.Priority.HIGH, service);

							TaskManager.getInstance(AppSettings.getInstanceWithContext(view.appContext).activity).addTask(task);
						}
					}
					else if ("3".equals(mode)) {

						EpgItem service = AppSettings.getInstanceWithContext(view.appContext).findServiceAnyBouquet(f.bouquetName);

						if (service != null) {

							AppSettings.getInstanceWithContext(view.appContext).startDefaultStreamCheck(service, AppSettings.getInstanceWithContext(view.appContext).activity);
						}
					}
				}
			}
			else {

				Program old = view.selectedEvent;

				float date = x - channelWidth - shiftX;

				int position = (int) (date / columnWidth);

				if (columns.size() > position && position >= 0) {

					EpgHourFilter column = columns.get(position);

					Calendar cal = GregorianCalendar.getInstance();

					cal.setTime(currentDate.getTime());
					int minute = cal.get(Calendar.MINUTE);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);

					// The same step and title sizes as onDraw are rebuilt here to turn y into an
					// hour and an event index.
					int step = (60 - minute) * pixelsPerMinute;
					int titleHeight = (int) (view.getTitleTextSize());

					int event_spacing = (int) (view.getTitleTextSize() * 0.2f);

					int eventposition = view.blockAt((int) y);

					AppSettings.log("Block number: " + eventposition, false, false, false);

					// blockAt returns hours past the floored hour, matching the hour onDraw shows
					// in that band.
					cal.add(Calendar.HOUR_OF_DAY, eventposition); // Go to hour

					List<Program> events = column.getEventsInHour(cal);

					for (Program e : events) {

						AppSettings.log("Event: " + e.getChannelName(), false, false, false);
					}

					if (events.size() > 0) {

						// Index of the event inside the hour from y's distance below the band's
						// hour line. Example: step 160, title 28, gap 5, y 250 in block 1: (250 -
						// 160 + 28) / 33 = 3. An index past the list selects the last event.
						int eventNumber = (int) (y - step - (eventposition - 1) * pixelsPerMinute * 60) + titleHeight;
						AppSettings.log("Event number: " + eventNumber, false, false, false);

						eventNumber = eventNumber / (titleHeight + event_spacing);

						AppSettings.log("Event number final: " + eventNumber, false, false, false);

						if (eventNumber >= 0 && events.size() > eventNumber) {

							view.selectedEvent = events.get(eventNumber);
						}
						else {

							view.selectedEvent = events.get(events.size() - 1);
						}
					}

					// eventpopup_click: 0 popup dialog, 1 detail view, 2 contextual action bar;
					// default 1.
					int eventpopupMode = ProfilePreferences.getInstance().getIntPref("eventpopup_click", 1);

					// For a newly selected event: an open detail fragment is switched to it; a
					// single tap in mode 2 opens or updates the action bar; a double tap shows the
					// detail view. Tapping the same event again in mode 2 clears the selection.
					if (view.selectedEvent != null && !view.selectedEvent.isSameProgram(old)) {

						if (MainActivity.detailVisible) {

							if (MainActivity.currentFragment != null && MainActivity.currentFragment instanceof EventDetailFragment) {

								EventDetailFragment newFragment = (EventDetailFragment) MainActivity.currentFragment;
								newFragment.setEvent(view.selectedEvent);

								AppSettings.getInstanceWithContext(view.appContext).firePropertyChange("SHOW_DETAILVIEW", view.selectedEvent);
							}
						}
						else if (!doubleclick) {

							if (view.actionMode == null) {

								if (eventpopupMode == 2) {

									view.startContextualActions(view, view.selectedEvent);
								}
							}
							else if (eventpopupMode == 2) {

								EpgCursorAdapter.updateMenu(view, view.selectedEvent, view.getContextualMenuObject(), view.getContext(), null);
							}
						}
						else {

							AppSettings.getInstanceWithContext(view.appContext).firePropertyChange("SHOW_DETAILVIEW", view.selectedEvent);
						}
					}
					else if (view.selectedEvent != null && view.selectedEvent.isSameProgram(old)) {

						if (eventpopupMode == 2) {

							view.clearSelection();
						}
					}

					// Single taps and long presses outside the detail view also open the popup
					// (mode 0) or the detail view (mode 1).
					if (view.selectedEvent != null && !MainActivity.detailVisible && !doubleclick) {

						if (eventpopupMode == 0) {

							AppSettings.getInstanceWithContext(view.getContext()).showHelpOnce(2, R.string.help_timeline_click, AppSettings.getInstanceWithContext(view.appContext).activity);
							EventPopupDialog eventDialog = new EventPopupDialog();
							eventDialog.event = view.selectedEvent;

							try {
								eventDialog.show(AppSettings.getInstanceWithContext(view.appContext).activity.getFragmentManager(), "fragment_event_dialog");
							}
							catch (Exception e) {
							}
						}
						else if (eventpopupMode == 1) {

							AppSettings.getInstanceWithContext(view.appContext).firePropertyChange("SHOW_DETAILVIEW", view.selectedEvent);
						}
					}
				}

				// Redraws so the new selection highlight appears.
				view.invalidate();
			}
		}
		catch (Exception e) {
		}


	}

	/**
	 * syncForward and syncBackward are set together by updateScreenSize and define the reload
	 * margin.
	 */
	public long syncForward;

	public long syncBackward;

	/**
	 * Starts a load for currentDate unless one is running and keeps the task in loadTask; the view
	 * is invalidated either way.
	 */
	public void loadData() {

		if (!loading) {

			loading = true;
			lastLoadTime = currentDate.getTimeInMillis();
			AppSettings.log("refreshData() " + currentDate.getTime(), false, false, false);

			loadTask = new DataLoadTask(this, getContext(), selectedBouquet, currentDate);
			loadTask.execute();
		}

		invalidate();
	}

	/**
	 * Largest leftward shift: all columns minus the width beside the hour strip, plus one extra
	 * column.
	 */
	private int getLimitX() {

		return ((columns.size() * columnWidth) - (screenWidth - channelWidth) + columnWidth);
	}

	public void onUpdate() {

	}

	/**
	 * Loads events off the UI thread: doInBackground queries the database, builds fresh columns
	 * and swaps them into the static list, and onPostExecute reports the column range through
	 * setLoadedRange on the UI thread.
	 */
	public static class DataLoadTask extends AsyncTask<Void, Void, Void> {

		public final DreamMagazineView view;
		public final Calendar date;
		public final Context context;
		public final ServiceList bouquet;

		public int firstIndex;
		public int lastIndex;
		public Cursor cursor;

		private DataLoadTask(final DreamMagazineView view, final Context context, final ServiceList bouquet, final Calendar date) {

			this.context = context;
			this.view = view;
			this.bouquet = bouquet;

			// The date is cloned because onDraw keeps changing currentDate while this task runs.
			this.date = (Calendar) date.clone();

			AppSettings.log("Timeline data update for " + DatabaseHelper.getDateTimeFormat().format(date), false, false, false);
		}

		@Override
		public void onPreExecute() {

		}

		@SuppressWarnings("unchecked")
		@Override
		public Void doInBackground(final Void... params) {

			// Loads well beyond the screen: 15 columns before the first visible one and 30 past
			// the right edge. Example: shiftX -10000, width 500: left = 20 - 15 = 5, right = 1080
			// / 500 + 5 + 30 = 37.
			int left = Float.valueOf(Math.abs(view.getShiftX() / columnWidth)).intValue() - 15;

			if (left < 1) {

				left = 1;
			}

			firstIndex = left;

			int right = Float.valueOf(Math.abs(view.getScreenWidth() / columnWidth)).intValue() + firstIndex + 30;

			lastIndex = right;

			List<String> serviceRefs = new ArrayList<>();

			ServiceList bouquetToUse = bouquet;

			if (bouquetToUse != null) {

				// Service references are collected from 1-based position firstIndex on; the item
				// at lastIndex + 1 is added before the break stops the loop.
				int currentIndex = 1;

				for (EpgItem s : bouquetToUse.getShownItems()) {

					if (currentIndex >= firstIndex) {

						serviceRefs.add(s.getServiceRef());
					}

					if (currentIndex > lastIndex) {

						break;
					}

					currentIndex++;
				}
			}

			AppSettings.log("Loading data from " + firstIndex + " to " + lastIndex, false, false, false);

			// Queries 18 hours either side of the date for the collected services.
			cursor = AppSettings.getInstanceWithContext(this.context).database.getCursorEPGTimeline2(DateUtils.addHours(date.getTime(), -18), DateUtils.addHours(date.getTime(), 18), bouquetToUse, serviceRefs);

			// Maps a service reference to its column index, or to a list of indices when the
			// bouquet holds the same service more than once. Example: a reference at positions 2
			// and 7 maps first to 2, then to [2, 7], so both columns get its events.
			Map<String, Object> indexMap = new HashMap<>();

			List<EpgHourFilter> newColumns = new ArrayList<>();

			if (bouquetToUse != null) {

				bouquetToUse.getShownItems();
				for (EpgItem p : bouquetToUse.plainItems) {

					EpgHourFilter element = new EpgHourFilter(context, p.getServiceRef(), p.description);
					newColumns.add(element);

					if (indexMap.containsKey(p.getServiceRef())) {

						List<Integer> list;
						Object element2 = indexMap.get(p.getServiceRef());

						list = new ArrayList<>();

						if (element2 instanceof Integer) {

							list.add((Integer) indexMap.get(p.getServiceRef()));
						}
						else if (element2 instanceof List<?>) {

							for (Integer l : (List<Integer>) indexMap.get(p.getServiceRef())) {

								list.add(l);
							}
						}

						list.add(newColumns.size() - 1);

						indexMap.remove(p.getServiceRef());
						indexMap.put(p.getServiceRef(), list);
					}
					else {

						indexMap.put(p.getServiceRef(), newColumns.size() - 1);
					}
				}
			}

			try {

				cursor.moveToFirst();

				final int posDuration = cursor.getColumnIndex("duration");
				final int posMovie = cursor.getColumnIndex("movie");
				final int posServiceRef = cursor.getColumnIndex("serviceref");
				final int posServiceName = cursor.getColumnIndex("servicename");
				final int posTitle = cursor.getColumnIndex("title");
				final int posDescription = cursor.getColumnIndex("description");
				final int posDescriptionExtended = cursor.getColumnIndex("description_extended");
				final int posStartTime = cursor.getColumnIndex("start");
				final int posEndTime = cursor.getColumnIndex("end");
				final int posGenreId = cursor.getColumnIndex("genre");

				while (!cursor.isAfterLast()) {

					final String currentServiceRef = cursor.getString(posServiceRef);
					final String currentServiceName = cursor.getString(posServiceName);
					final String currentTitle = cursor.getString(posTitle);
					final String currentDescription = cursor.getString(posDescription);
					final String currentDescriptionExtended = cursor.getString(posDescriptionExtended);
					final Integer currentGenre = cursor.getInt(posGenreId);

					try {

						Date startTime = view.parseDate(cursor.getString(posStartTime));
						Date endTime = view.parseDate(cursor.getString(posEndTime));

						if (currentServiceRef != null) {

							// Rows whose reference starts with these prefixes are skipped. The
							// cursor must be advanced before continue because the advance at the
							// end of the loop body is bypassed.
							if (currentServiceRef.startsWith("1:64:")) {

								cursor.moveToNext();

								continue;
							}

							if (currentServiceRef.startsWith("1:832:")) {

								cursor.moveToNext();

								continue;
							}
						}

						if (indexMap.containsKey(currentServiceRef)) {

							Object indexListEntry = indexMap.get(currentServiceRef);

							if (indexListEntry instanceof Integer) {

								int index = (Integer) indexMap.get(currentServiceRef);
								final EpgHourFilter column = newColumns.get(index);

								handleNewEvent(posDuration, posMovie, column, currentServiceRef, currentServiceName, currentTitle,
								currentDescription, currentDescriptionExtended, startTime, endTime, currentGenre);
							}
							else if (indexListEntry instanceof List) {

								List<Integer> list = (List<Integer>) indexMap.get(currentServiceRef);

								Iterator<Integer> it = list.iterator();

								while (it.hasNext()) {

									int index = it.next();
									final EpgHourFilter column = newColumns.get(index);

									handleNewEvent(posDuration, posMovie, column, currentServiceRef, currentServiceName, currentTitle,
									currentDescription, currentDescriptionExtended, startTime, endTime, currentGenre);
								}
							}
						}
						else {

							// Events for a service not in the bouquet get a new column appended
							// after the bouquet's columns.
							final EpgHourFilter column = new EpgHourFilter(context, currentServiceRef, currentServiceName);
							newColumns.add(column);
							indexMap.put(currentServiceRef, newColumns.size() - 1);

							handleNewEvent(posDuration, posMovie, column, currentServiceRef, currentServiceName, currentTitle,
									currentDescription, currentDescriptionExtended, startTime, endTime, currentGenre);
						}
					}
					catch (ParseException e) {

					}

					cursor.moveToNext();
				}

				// The finished list replaces the shared columns in one clear-and-add pair after
				// all rows have been read.
				DreamMagazineView.columns.clear();
				DreamMagazineView.columns.addAll(newColumns);

				List<EpgHourFilter> centerColumns = new ArrayList<>();

				boolean autoUpdate = AppSettings.getInstanceWithContext(context).autoUpdateEnabled;

				if (autoUpdate) {

					for (int i = 0; i < newColumns.size(); i++) {

						// With auto update enabled, visible-range columns (0-based i from
						// firstIndex - 1 to lastIndex) with fewer than 10 events get one
						// background EPG update per service.
						if (newColumns.get(i).events.size() < 10 && (i >= firstIndex - 1 &&
								i <= lastIndex)) {

							EpgItem update = AppSettings.getInstanceWithContext(context).findServiceAnyBouquet(newColumns.get(i).bouquetName);

							if (update != null) {

								if (view.updatedServices.contains(update.getServiceRef())) {

									continue;
								}

								view.updatedServices.add(update.getServiceRef());

								DataUpdateTask task =
										new DataUpdateTask("EPG Update " + update.description, Task.Priority.BACKGROUND, update, false, false, false, false, false);

								TaskManager.getInstanceForContext(context).addTask(task);

								AppSettings.log("Magazine EPG Update for " + update.description, false, false, false);
							}
						}
					}
				}

				cursor.close();

				return null;
			}
			catch (Exception e) {

				AppSettings.log(e.getMessage(), false, false, false);

				return null;
			}
		}

		/**
		 * Must be called while the cursor is still on the row being handled, because duration and
		 * movie are read from it here. Rows with no start time are dropped, and events matching
		 * one already in the column by isSameProgram are not added twice.
		 */
		public final void handleNewEvent(final int posDuration, final int posMovie, final EpgHourFilter column, final String currentServiceRef, final String currentServiceName, final String currentTitle,
		final String currentDescription, final String currentDescriptionExtended, final Date startTime, final Date endTime, final Integer currentGenre) {
			int durationSeconds;

			if (startTime == null) {

				return;
			}

			// The duration column is read as minutes and stored as seconds.
			durationSeconds = cursor.getInt(posDuration) * 60;

			Program event = new Program();

			event.setChannelName(currentTitle);
			event.startTime = startTime;
			event.startMinute = event.floorToMinute(startTime);
			event.serviceRef = currentServiceRef;
			event.radio = Program.isSeparator(currentServiceRef, event.serviceName);
			event.setServiceName(currentServiceName);
			event.setDescription1(currentDescription);
			event.setDescription2(currentDescriptionExtended);

			try {

				event.durationSeconds = durationSeconds;
			}
			catch (Exception e) {

			}

			// The end time derived from the duration is overwritten by the parsed end time from
			// the row.
			event.updateEndTime();
			event.setEndTime(endTime);

			int movie = cursor.getInt(posMovie);

			event.movie = movie;

			TimerModel timerModel = AppSettings.getInstanceWithContext(context).findMatchingTimer(event);

			event.hasReminder = timerModel != null;

			// The genre value is stored in sortIndex.
			event.sortIndex = currentGenre;

			boolean addToList = true;

			for (Program p : column.events) {

				if (event.isSameProgram(p)) {

					addToList = false;

					break;
				}
			}

			if (addToList) {

				column.events.add(event);
			}
		}

		@Override
		public void onPostExecute(final Void result) {

			view.setLoadedRange(firstIndex, lastIndex);
		}

	}

	public void setCurrentDate(Calendar date) {
		// Changes the caller's calendar in place: it is moved back by the header offset (80
		// minutes at gridTop 80 and 4 px/min) and then by the timezone offset. initView then sets
		// viewDate and currentDate again from that shifted time.
		date.add(Calendar.MINUTE, -((gridTop / pixelsPerMinute) + 60));

		this.viewDate = (Calendar) date.clone();
		currentDate = date;
		int offset = AppSettings.getTimezoneOffset();
		currentDate.add(Calendar.MILLISECOND, offset * -1);

		shiftY = 0;

		initView(viewDate.getTime(), selectedBouquet);
		invalidate();
	}

	public void setSelectedEvent(Program selectedEvent) {
		this.selectedEvent = selectedEvent;
	}

	/**
	 * When set, the next onDraw starts a load even if the loaded range still covers the view.
	 */
	public boolean forceRedraw;
	/**
	 * Built in initView from the screen size at that time; headerRect and channelRect are drawn as
	 * backgrounds, clipRect limits fallback service names.
	 */
	public Rect headerRect, clipRect, channelRect;
}
