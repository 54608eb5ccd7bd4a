/*
 * Base for cursor-backed EPG lists: it reads display preferences once when built, binds picons,
 * timer icons and movie buttons into row views, and runs a contextual action mode for one or
 * several selected events. Selection state lives in selectedEvent, selectedEvents and
 * selectedViews; toggleSelection and reload fill them and start the action mode, while refresh and
 * the callback's onDestroyActionMode clear them again. The lookups getEventAt, getPreviousEvent,
 * getNextEvent and resolveEvent each open a fresh cursor from queryCursor, scan it with the
 * subclass's readEvent, attach neighbours through loadNeighbours and close it. The static
 * updateMenu sets which action items are visible from the primary event, the number of selected
 * events and profile preferences.
 */
package app.epg.list;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import de.zenrotec.tvh.player.R;

import app.autotimer.edit.SearchCriteria;
import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.MarkedValue;
import app.data.Marker;
import app.data.Program;
import app.data.ServiceList;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.now.EpgListAdapter;
import app.epg.search.EventSearchAdapter;
import app.epg.search.EpgSearchAdapter;
import app.epg.search.MultiSearchPager;
import app.epg.search.EventSearchAdapter2;
import app.epg.search.SearchRequestAdapter;
import app.epg.single.SingleEpgAdapter;
import app.task.Task;
import app.task.TaskManager;
import app.task.ZapAction;
import app.timer.edit.TimerModel;
import app.ui.detail.EventDetailFragment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Base adapter class for EPG list views backed by a Cursor.
 * 
 */
public abstract class EpgCursorAdapter extends SimpleCursorAdapter implements EpgView {
	/**
	 * Current contextual action mode.
	 */
	public ActionMode actionMode;
	/**
	 * Static, so every adapter instance shares it; reload sets it in multiselect mode, and refresh
	 * and onDestroyActionMode reset it.
	 */
	public static boolean multiSelectActive = false;

	/**
	 * Supplies resources and preferences, and starts the support action mode when it is a
	 * MainActivity.
	 */
	public final Activity activity;

	/**
	 * The context given to the SimpleCursorAdapter; used for AppSettings lookups and string
	 * resources.
	 */
	public final Context context;

	/**
	 * Background task of this adapter, cancelled by setScrolling.
	 */
	public AsyncTask<?, ?, ?> loadTask;

	/**
	 * Information about selected event.
	 */
	public Program selectedEvent = null;

	/**
	 * Held as a plain View but cast to ListView wherever it is passed on, as in getListView and
	 * handlePiconClick.
	 */
	public final View listView;

	/**
	 * Information about selected events (multiselect)
	 */
	public final List<Program> selectedEvents = new ArrayList<>();

	/**
	 * Last selected view for highlighting with a specific background
	 */
	public static View lastSelectedView;

	/**
	 * Last selected views for highlighting with a specific background
	 */
	public List<View> selectedViews = new ArrayList<>();

	/**
	 * Hosting fragment; it may be null, so every use is guarded. It receives swipe-refresh toggles
	 * and single-EPG requests.
	 */
	public final DreamFragment listener;

	/**
	 * Flag for showing movie icons.
	 */
	public boolean showMovieIcons;

	/**
	 * Flag for showing picons.
	 */
	public final boolean usePicons;

	/**
	 * 1 selects backgroundColorLight, 2 selects backgroundColorDark, and any other value gives no
	 * background; read from "picon_background" with default 0.
	 */
	public int piconBackgroundMode;

	/**
	 * Theme colour resolved once at construction; getBackgroundColor returns it when
	 * piconBackgroundMode is 1.
	 */
	public int backgroundColorLight;

	/**
	 * Theme colour returned by getBackgroundColor when piconBackgroundMode is 2, the mode in which
	 * textColorDark is also applied to text.
	 */
	public int backgroundColorDark;	

	/**
	 * May be null; getHeaderView casts it to BaseEpgPagerAdapter.
	 */
	public final PageController pageController;

	/**
	 * Name of this list, the header and the key under which the fragment keeps its scroll position
	 */
	public String query = "";
	
	/**
	 * Taken from isLargePiconWidth at construction; when true, the text fallback in bindPiconFull
	 * uses the small computed width instead of the large one.
	 */
	public boolean useWideLayout;
	
	/**
	 * Set on picon text and service numbers only when piconBackgroundMode is 2, so that text stays
	 * legible on the dark background.
	 */
	public int textColorDark;
	
	public final int piconWidth;
	
	/**
	 * Id handed to the pager adapter's getTitleView to find this list's header view.
	 */
	public final int textViewId;

	/**
	 * True when the screen measures at least 7 inches; e.g. 6.5 gives false and 10 gives true.
	 */
	public final boolean useNewApi;
	
	/**
	 * 10 dp in pixels, used as bottom padding under a picon while a service number or name is
	 * shown with it.
	 */
	public final int piconPadding;

	/**
	 * Every display setting is read here once, so preference changes reach only adapters built
	 * afterwards.
	 */
	public EpgCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, Activity activity,
			DreamFragment fragment, View listView, PageController pageController, int textViewId) {
		super(context, layout, c, from, to, flags);
		this.activity = activity;
		this.context = context;
		this.listener = fragment;
		this.listView = listView;
		this.textViewId = textViewId;
		this.pageController = pageController;
		// Picon use is read from the global profile instance, while the movie-icon flag below
		// comes from an instance initialized with this context; both default to true when unset.
		ProfilePreferences globalPrefs = ProfilePreferences.getInstance();
		String usePiconsKey = globalPrefs.resolveKey("check_usepicons");
		usePicons = globalPrefs.getPrefs().getBoolean(usePiconsKey, true);
		ProfilePreferences contextPrefs = ProfilePreferences.initialize(context);
		String showMovieKey = contextPrefs.resolveKey("check_show_movie");
		showMovieIcons = contextPrefs.getPrefs().getBoolean(showMovieKey, true);
		piconBackgroundMode = ProfilePreferences.initialize(context).getIntegerPref("picon_background", 0);
		backgroundColorLight = AppSettings.getInstanceWithContext(activity).getColor2(R.attr.colorPiconBackgroundLight);
		backgroundColorDark = AppSettings.getInstanceWithContext(activity).getColor2(R.attr.colorPiconBackgroundDark);
		useWideLayout = AppSettings.getInstanceWithContext(activity).isLargePiconWidth();
		AppSettings.getInstanceWithContext(activity).getColor2(R.attr.colorActionbarText);
		textColorDark = AppSettings.getInstanceWithContext(activity).getColor2(R.attr.color_picon_text_dark);
		piconWidth = AppSettings.dpToPx(20);
		double screenSize = AppSettings.getInstance().getScreenSizeInch(activity);
		useNewApi = screenSize >= 7;
		piconPadding = AppSettings.dpToPx(10);
	}	

	/**
	 * Null or empty input is turned into a ParseException at offset 0, so callers such as
	 * resolveEvent handle every failure in one catch; other input is parsed with the database's
	 * date-time pattern by commons-lang DateUtils.
	 */
	public Date parseDate(String date) throws ParseException {
		if (date == null || date.length() <= 0) {
			throw new ParseException("Null value", 0);
		}
		Date result = DateUtils.parseDate(date, DatabaseHelper.getDateTimeFormat().getPattern());
		return result;
	}

	/**
	 * Returns null without a page controller; otherwise the controller must be a
	 * BaseEpgPagerAdapter because of the cast below.
	 */
	public final TextView getHeaderView() {		
		if(pageController != null)
			return ((BaseEpgPagerAdapter)pageController).getTitleView(textViewId);
		return null;
	}

	/**
	 * Integer division truncates toward zero: a span of 119,999 ms gives 1 minute, and an end
	 * before the start gives a negative count.
	 */
	public int minutesBetween(Date start, Date end) {
		return Long.valueOf(end.getTime() - start.getTime()).intValue() / 1000 / 60;
	}

	/**
	 * Formats the current time with the database pattern and parses it back, which drops anything
	 * finer than that pattern holds, then zeroes the seconds; e.g. 14:37:52 becomes 14:37:00.
	 * Returns null when the round trip fails to parse.
	 */
	public final Date currentTimeRounded() {
		Date roundedTime = null;
			try {
				roundedTime = DatabaseHelper.getDateTimeFormat().parse(DatabaseHelper.getDateTimeFormat().format(new Date()));
				roundedTime.setSeconds(0);
			} catch (ParseException e) {
			}
		return roundedTime;
	}

	/**
	 * Queries a new cursor for looking up events.
	 *
	 * @return new cursor.
	 */
	public abstract Cursor queryCursor();

	/**
	 * Returns true if the adapter is representing more than one event (multiselect)
	 */
	public boolean isMultiSelect() {
		// Subclasses return true to switch toggleSelection, reload, refresh, updateItemBackground
		// and the action mode callback onto their multiselect paths.
		return false;
	}

	/**
	 * Returns true if compact picons should be used.
	 */
	public boolean isCompact() {
		// Passed to database.getPicon to ask for the compact picon bitmap.
		return false;
	}	

	/**
	 * Abstract method for loading events from the cursor.
	 */
	@Override
	public abstract Program readEvent(Cursor c, Marker info);

	/**
	 * Parses and returns the event info set.
	 *
	 * @param cursor
	 * @param view
	 * @return event info set.
	 */
	public abstract Marker createItemInfo(Cursor cursor, View view);	

	/**
	 * Gives 0 for modes other than 1 and 2; applyBackgroundColor calls it only for those two
	 * modes.
	 */
	public int getBackgroundColor() {
		if (piconBackgroundMode == 1)
			return backgroundColorLight;
		else if (piconBackgroundMode == 2)
			return backgroundColorDark;
		else
			return 0;
	}
	
	/**
	 * Creates the row's Marker once per view and caches it in the view tag, so a recycled view
	 * skips createItemInfo on later binds.
	 */
	public Marker getViewHolder(View view, Cursor c) {
		Marker info;
		if (view.getTag() == null) {
			info = createItemInfo(c, view);
			view.setTag(info);
		} else {
			info = (Marker) view.getTag();
		}

		return info;
	}

	/**
	 * A long press reads the "picon_long_click" preference, default "2", and a short press reads
	 * "picon_short_click", default "1"; the value picks one of the commented branches below, and
	 * any other value does nothing.
	 */
	public void handlePiconClick(String serviceRef, boolean useContextMenu, Program p, boolean useAlternateText) {
		String action;

		if (useContextMenu)
			action = ProfilePreferences.initialize(activity).getStringPref("picon_long_click", "2");
		else
			action = ProfilePreferences.initialize(activity).getStringPref("picon_short_click", "1");

		if ("1".equals(action)) {
			// Show single epg
			EpgItem item = AppSettings.getInstanceWithContext(context).findServiceInBouquet(null, serviceRef);

			// Service refs not found by findServiceInBouquet are ignored here and in the other two
			// branches.
			if (item != null) {
				ServiceList bouquet = null;
				if(listener != null)
					bouquet = listener.getBouquet();
				
				// Check if this is really part of the bouquet
				if (bouquet == null || !bouquet.containsItem(item)) {
					// The fragment's bouquet is used only if it holds the service; otherwise the
					// bouquet is looked up from the service, so the single EPG opens on a list
					// that contains it.
					bouquet = AppSettings.getInstanceWithContext(context).findBouquetForService(item);
				}
				if(listener != null)
					listener.showSingleEpgView(activity, bouquet, item, (ListView)listView, query);
			}
		} else if ("2".equals(action)) {
			// Zap to service
			EpgItem item = AppSettings.getInstanceWithContext(context).findServiceInBouquet(null, serviceRef);
			if (item != null) {
				// The zap is queued on TaskManager at high priority rather than run on this
				// thread; its description carries the service description.
				TaskManager.getInstance(activity).addTask(
						new ZapAction("Zap to " + item.description, Task.Priority.HIGH, item));
			}
		} else if ("3".equals(action)) {
			// Stream picons
			EpgItem item = AppSettings.getInstanceWithContext(context).findServiceInBouquet(null, serviceRef);
			if (item != null) {
				// Hands the service and activity to AppSettings to start its default stream check.
				AppSettings.getInstanceWithContext(activity).startDefaultStreamCheck(item, activity);
			}
		}
	}

	/**
	 * Inclusive at both ends: with start 20:00 and end 21:00, both 20:00 and 21:00 are in range
	 * and 21:01 is not.
	 */
	public boolean isInRange(Date checkTime, Date start, Date end) {
		boolean result = (start.before(checkTime) || start.getTime() == checkTime.getTime())
				&& (end.after(checkTime) || end.getTime() == checkTime.getTime());
		return result;
	}

	/**
	 * Getter method for the action mode menu resource.
	 *
	 * @return menu resource id.
	 */
	public int getMenuResId() {
		// Subclasses override this to inflate a different menu in onCreateActionMode.
		return R.menu.menu_actionbar_baseepg;
	}

	/**
	 * Action mode callbacks
	 */
	public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		// Action selected
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Action clicks go to the activity's options handling; a missing activity or any
			// exception reports the click as unhandled by returning false.
			try {
				if (activity != null) {
					return activity.onOptionsItemSelected(item);
				}
			} catch (Exception e) {
			}
			return false;
		}

		// Action mode created, show menu items
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflates getMenuResId; returning true lets the action mode start.
			mode.getMenuInflater().inflate(getMenuResId(), menu);
			return true;

		}

		// Action mode closed
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// actionMode is cleared first so the next toggleSelection or reload starts a new mode
			// instead of using the finished one.
			actionMode = null;
			if (lastSelectedView != null) {
				lastSelectedView.setActivated(false);
			}
			if(isMultiSelect())
			{
				// Remove the background for all selected views
				for(View v : selectedViews) {
                    v.setActivated(false);
                    // Every highlighted view gets the background computed for selectedEvent, which
                    // is still set here because it is cleared only after this loop.
                    v.setBackgroundDrawable(getBackgroundFor(selectedEvent));
				}
				selectedViews.clear();
			}
			selectedEvents.clear();
			selectedEvent = null;
			if(listener != null)
			{
				// Swipe refresh is re-enabled, then updateSwipeForView settles its final state
				// when a list view exists; without one it ends disabled.
				listener.setSwipeRefreshEnabled(true);
				if((ListView)listView != null)
					listener.updateSwipeForView((ListView) listView);
				else 
					listener.setSwipeRefreshEnabled(false);
			}
			if(multiSelectActive)
				multiSelectActive = false;
		}

		// Prepare action mode
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title shows the count, e.g. three selections give "3 " plus the selected string.
            if(activity != null && isMultiSelect())
            {
            	String selectedText = activity.getResources().getString(R.string.selected);
            	mode.setTitle(selectedEvents.size() + " " + selectedText);
            }
			// Returning false tells the framework the menu was not changed here; item visibility
			// is set by updateMenu instead.
			return false;
		}

	};

	/**
	 * Updates the visibility of the action menu items for the given event(s)
	 */
	public static void updateMenu(Object source, Program p, Menu actionMenu, Context context, List<Program> mEvents) {	
			
		// Multiselect options apply only when more than one event is passed; a null or one-element
		// list acts like a single selection.
		boolean showMultiselectOptions = false;
		boolean hasAllEvents = true;
		boolean hasEvent = false;
		

		if (mEvents != null && mEvents.size() > 1) {
			showMultiselectOptions = true;
		}
		
		if (showMultiselectOptions) {
			hasAllEvents = true;
			hasEvent = false;
			// hasAllEvents stays true only if AppSettings.hasEvent accepts every event, and
			// hasEvent turns true if it accepts any; e.g. three events with one accepted give
			// false and true. With a single selection they keep true and false.
			for (Program p1 : mEvents) {
				if (!AppSettings.getInstanceWithContext(context).hasEvent(p1)) {
					hasAllEvents = false;
				} else {
					hasEvent = true;
				}
			}
		}

		// Nothing changes without a menu or a primary event; p is the event whose own state
		// decides the single-event items.
		if (actionMenu != null && p != null) {

			// Live events hide most per-event items below, such as details, share, timer add and
			// timer edit.
			boolean isCurrentEvent = p.live;

			MenuItem item_zap = actionMenu.findItem(R.id.menu_zap);
			MenuItem item_stream = actionMenu.findItem(R.id.menu_stream);
			MenuItem item_movie_play = actionMenu.findItem(R.id.menu_movie_play);
			MenuItem item_movie_stream = actionMenu.findItem(R.id.menu_movie_stream);
			MenuItem item_movie_delete = actionMenu.findItem(R.id.menu_movie_delete);
			MenuItem item_movie_download = actionMenu.findItem(R.id.menu_movie_download);
			MenuItem item_timer_add = actionMenu.findItem(R.id.menu_record);
			MenuItem item_timer_delete = actionMenu.findItem(R.id.menu_timer_delete);
			MenuItem item_timer_enable = actionMenu.findItem(R.id.menu_timer_enable);
			MenuItem item_timer_disable = actionMenu.findItem(R.id.menu_timer_disable);
			MenuItem item_switch = actionMenu.findItem(R.id.menu_list);
			MenuItem item_details = actionMenu.findItem(R.id.menu_details);
			MenuItem item_timer_edit = actionMenu.findItem(R.id.menu_timer_edit);
			MenuItem item_ftp = actionMenu.findItem(R.id.menu_movie_move);
			MenuItem item_ftp_copy = actionMenu.findItem(R.id.menu_movie_copy);
			MenuItem item_ftp_trash = actionMenu.findItem(R.id.menu_movie_trash);
			MenuItem item_share = actionMenu.findItem(R.id.menu_share);
			MenuItem item_imdb = actionMenu.findItem(R.id.menu_imdb);
			MenuItem item_trailer = actionMenu.findItem(R.id.menu_trailer);
			MenuItem item_calendar = actionMenu.findItem(R.id.menu_calendar);
			MenuItem item_search_event = actionMenu.findItem(R.id.menu_searchevent);
			MenuItem item_searchmoviemate = actionMenu.findItem(R.id.menu_moviemate);
			MenuItem item_searchseriesmate = actionMenu.findItem(R.id.menu_seriesmate);
			MenuItem item_update_data = actionMenu.findItem(R.id.menu_updatedata);
			MenuItem item_buy = actionMenu.findItem(R.id.menu_buy);
			MenuItem item_autotimer = actionMenu.findItem(R.id.menu_new_autotimer);
			MenuItem item_searchrequest = actionMenu.findItem(R.id.menu_new_searchrequest);
			MenuItem item_movie_rename = actionMenu.findItem(R.id.menu_movie_rename);
			MenuItem item_movie_tags = actionMenu.findItem(R.id.menu_movie_tags);
			MenuItem item_movie_tags_multi = actionMenu.findItem(R.id.menu_movie_tags_multi);
			MenuItem item_settings = actionMenu.findItem(R.id.options_settings);
			MenuItem item_about = actionMenu.findItem(R.id.menu_about);
			MenuItem item_sortsr = actionMenu.findItem(R.id.menu_sort_sr);
			MenuItem item_bouquet_rename = actionMenu.findItem(R.id.menu_bouquet_rename);
			MenuItem item_search_web = actionMenu.findItem(R.id.menu_searchweb);
			MenuItem item_autotimer_edit = actionMenu.findItem(R.id.menu_autotimer_edit);
			MenuItem item_autotimer_disable = actionMenu.findItem(R.id.menu_autotimer_disable);
			MenuItem item_autotimer_enable = actionMenu.findItem(R.id.menu_autotimer_enable);
			MenuItem item_autotimer_delete = actionMenu.findItem(R.id.menu_autotimer_delete);
			MenuItem item_searchrequest_edit = actionMenu.findItem(R.id.menu_searchrequest_edit);
			actionMenu.findItem(R.id.menu_searchrequest_delete);
			MenuItem item_stream_androidtv = actionMenu.findItem(R.id.menu_stream_androidtv);
			MenuItem item_zap_svc = actionMenu.findItem(R.id.menu_zap_svc);
			MenuItem item_stream_svc = actionMenu.findItem(R.id.menu_stream_svc);

			MenuItem item_list_svc = actionMenu.findItem(R.id.menu_list_svc);

			// participateMode hides most editing, timer, movie and streaming actions in the checks
			// below.
			boolean participateMode = ProfilePreferences.initialize(context).participateMode;
			ProfilePreferences streamingPrefs = ProfilePreferences.initialize(context);
			String streamingDisabledKey = streamingPrefs.resolveKey("streaming_disabled");
			boolean streamingDisabledPickup = streamingPrefs.getPrefs().getBoolean(streamingDisabledKey, false);

			// The list switch is offered only from an EpgListAdapter with a single selection.
			if (item_switch != null) {
				item_switch.setVisible(source instanceof EpgListAdapter && !showMultiselectOptions);
			}

			// Enable and disable are mutually exclusive on p.isFlagged and both hidden once p has
			// ended; the disable item is set again in the timer branch below, which wins when a
			// timer matches.
			if (item_timer_disable != null && item_timer_enable != null) {
				if (p.hasEnded()) {
					item_timer_disable.setVisible(false);
					item_timer_enable.setVisible(false);
				} else {
					if (p.isFlagged()) {
						item_timer_disable.setVisible(false);
						item_timer_enable.setVisible(!participateMode);
					} else {
						item_timer_disable.setVisible(!participateMode);
						item_timer_enable.setVisible(false);
					}
				}
			}

			if (item_searchmoviemate != null) {
				item_searchmoviemate.setVisible(!showMultiselectOptions && !isCurrentEvent);
			}
			if (item_searchseriesmate != null) {
				item_searchseriesmate.setVisible(!showMultiselectOptions && !isCurrentEvent);
			}
			if (item_zap_svc != null) {
				item_zap_svc.setVisible(!showMultiselectOptions
						&& !AppSettings.getInstanceWithContext(context).isBusy());
			}
			if (item_stream_svc != null) {
				item_stream_svc.setVisible(!streamingDisabledPickup && !participateMode && !showMultiselectOptions);
			}
			if (item_list_svc != null) {
				item_list_svc.setVisible(!showMultiselectOptions);
			}

			if (item_search_web != null) {
				item_search_web.setVisible(!showMultiselectOptions && !isCurrentEvent);
			}
			if (item_bouquet_rename != null) {
				item_bouquet_rename.setVisible(!showMultiselectOptions);
			}

			if (item_movie_play != null) {
				item_movie_play.setVisible(!participateMode && !showMultiselectOptions);
			}

			if (item_movie_rename != null) {
				item_movie_rename.setVisible(!participateMode && !showMultiselectOptions);
			}

			if (item_movie_tags != null) {
				item_movie_tags.setVisible(!participateMode && !showMultiselectOptions);
			}

			if (item_movie_tags_multi != null) {
				item_movie_tags_multi.setVisible(!participateMode && showMultiselectOptions);
			}

			if (item_movie_download != null) {
				item_movie_download.setVisible(!participateMode && !showMultiselectOptions);
			}

			if (item_movie_stream != null) {

				item_movie_stream.setVisible(!participateMode && !streamingDisabledPickup && !showMultiselectOptions);
			}

			if (item_movie_delete != null) {
				item_movie_delete.setVisible(!participateMode);
			}

			if (item_settings != null) {
				item_settings.setVisible(!showMultiselectOptions);
			}

			if (item_sortsr != null) {
				item_sortsr.setVisible(source instanceof SearchRequestAdapter);
			}

			if (item_about != null) {
				item_about.setVisible(!showMultiselectOptions);
			}

			if (item_autotimer_edit != null) {
				item_autotimer_edit.setVisible(!showMultiselectOptions && !isCurrentEvent);
			}

			if (item_autotimer_enable != null) {
				item_autotimer_enable.setVisible(false);
			}
			if (item_autotimer_disable != null) {
				item_autotimer_disable.setVisible(false);
			}

			// Autotimer delete shows only for a SearchCriteria whose title2 is non-empty.
			if (item_autotimer_delete != null) {
				boolean showOption = false;
				if (p instanceof SearchCriteria) {
					String title2 = ((SearchCriteria) p).title2;
					if (title2 != null && title2.length() > 0) {
						showOption = true;
					}
				}
				item_autotimer_delete.setVisible(showOption);
			}

			// With a matching timer, delete, edit and disable follow the timer and add is hidden;
			// without one, add is decided from the event and selection.
			if (AppSettings.getInstanceWithContext(context).findMatchingTimer(p) != null) {

				if (item_timer_delete != null) {
					TimerModel tobj = AppSettings.getInstanceWithContext(context).findMatchingTimer(p);
					// Timers whose priority is unset can be deleted even in participate mode.
					if (tobj != null && tobj.isPriorityUnset()) {
						item_timer_delete.setVisible(!p.hasEnded() && hasAllEvents);
					} else {
						item_timer_delete.setVisible(!participateMode && !p.hasEnded() && hasAllEvents);
					}
				}

				if (item_timer_edit != null) {
					item_timer_edit.setVisible(!participateMode && !p.hasEnded() && !showMultiselectOptions && !isCurrentEvent);
				}
				if (item_timer_disable != null) {
					// Overrides the visibility chosen from p.isFlagged above.
					item_timer_disable.setVisible(!participateMode && !p.hasEnded() && hasAllEvents);
				}

				if (item_timer_add != null) {
					item_timer_add.setVisible(false);
				}

			} else {

				if (item_timer_delete != null) {
					// Without a matching timer, delete still shows for flagged events.
					if (p.isFlagged()) {
						item_timer_delete.setVisible(true);
					} else {
						item_timer_delete.setVisible(false);
					}
				}
				if (item_timer_disable != null) {
					item_timer_disable.setVisible(false);
				}
				if (item_timer_edit != null) {
					item_timer_edit.setVisible(false);
				}

				if (item_timer_add != null) {
					// Add requires p to be unflagged, not ended by the adjusted clock and not
					// live, and either a single selection or a multiselect from one of the listed
					// adapter types in which no event passes hasEvent; e.g. three unmatched events
					// in a SingleEpgAdapter show it, one matched hides it.
					Date endDate = p.endTime;
					boolean oldEvent = false;
					if (endDate != null && endDate.before(AppSettings.getAdjustedDate())) {
						oldEvent = true;
					}
					item_timer_add.setVisible(!p.isFlagged() && !oldEvent && !isCurrentEvent &&
							(!showMultiselectOptions
									|| ((source instanceof EpgSearchAdapter) && !hasEvent)
									|| ((source instanceof EventSearchAdapter2) && !hasEvent)
									|| ((source instanceof EventSearchAdapter) && !hasEvent)
									|| ((source instanceof SingleEpgAdapter) && !hasEvent) || ((source instanceof EpgListAdapter) && !hasEvent)));
				}
			}

			if (item_autotimer != null) {
				boolean addAutotimerVisible = false;
				// The autotimer item also needs the "check_autotimer" preference, which defaults
				// to true.
				if (!showMultiselectOptions && !participateMode && !isCurrentEvent) {
					ProfilePreferences prefs = ProfilePreferences.getInstance();
					String autotimerKey = prefs.resolveKey("check_autotimer");
					addAutotimerVisible = prefs.getPrefs().getBoolean(autotimerKey, true);
				}
				item_autotimer.setVisible(addAutotimerVisible);
			}

			if (item_searchrequest != null) {
				item_searchrequest.setVisible(!showMultiselectOptions && !isCurrentEvent);
			}

			if (item_share != null) {
				item_share.setVisible(!showMultiselectOptions && !isCurrentEvent);
			}

			if (item_imdb != null) {
				item_imdb.setVisible(!showMultiselectOptions && !isCurrentEvent);
			}

			if (item_trailer != null) {
				item_trailer.setVisible(!showMultiselectOptions && !isCurrentEvent);
			}

			if (item_calendar != null) {
				item_calendar.setVisible(!showMultiselectOptions && !isCurrentEvent);
			}
			if (item_search_event != null) {
				item_search_event.setVisible(!showMultiselectOptions && !isCurrentEvent);
			}

			if (item_details != null) {
				item_details.setVisible(!showMultiselectOptions && !(source instanceof EventDetailFragment) && !isCurrentEvent);
			}			

			if (item_searchrequest_edit != null) {
				item_searchrequest_edit.setVisible(!showMultiselectOptions);
			}

			if (item_zap != null && item_stream != null) {

				boolean showZapStream = false;

				Date currentTime = AppSettings.getAdjustedDate();
				Date startDate = p.startTime;
				Date endDate = p.endTime;

				// Zap and stream need the adjusted time strictly between start and end, or p.live;
				// exactly at the start time they stay hidden unless the event is live.
				if (startDate != null && endDate != null && currentTime.after(startDate) && currentTime.before(endDate)) {
					showZapStream = true;
				}

				// A legacy version or an active DVB player hides both items whatever the event.
				if ((showZapStream || isCurrentEvent) && !AppSettings.getInstanceWithContext(context).isLegacyVersion()
						&& !AppSettings.getInstanceWithContext(context).dvbPlayerActive) {
					item_zap.setVisible(!participateMode && !showMultiselectOptions);
					item_stream.setVisible(!streamingDisabledPickup && !participateMode && !showMultiselectOptions);
				} else {
					item_zap.setVisible(false);
					item_stream.setVisible(false);
				}
			}

			// FTP move, copy and trash share one "ftp_disabled" preference, default false.
			ProfilePreferences ftpPrefs = ProfilePreferences.initialize(context);
			String ftpDisabledKey = ftpPrefs.resolveKey("ftp_disabled");
			boolean ftpDisabledPickup = ftpPrefs.getPrefs().getBoolean(ftpDisabledKey, false);

			if (item_ftp != null) {
				item_ftp.setVisible(!ftpDisabledPickup && !participateMode);
			}

			if (item_ftp_copy != null) {
				item_ftp_copy.setVisible(!ftpDisabledPickup && !participateMode);
			}

			if (item_ftp_trash != null) {
				item_ftp_trash.setVisible(!ftpDisabledPickup && !participateMode);
			}

			if (item_update_data != null) {
				item_update_data.setVisible(!participateMode);
			}

			if (item_buy != null) {
				// The buy item follows AppSettings.isVersionOne only.
				if (AppSettings.getInstanceWithContext(context).isVersionOne()) {
					item_buy.setVisible(true);
				} else {
					item_buy.setVisible(false);
				}
			}

			if (item_stream_androidtv != null) {
				// Hiding also covers every per-device item added on earlier calls, by walking
				// consecutive ids from 4000 until one is missing.
				if (participateMode || showMultiselectOptions) {
					item_stream_androidtv.setVisible(false);
					int i = 0;
					while (actionMenu.findItem(i + 4000) != null) {
						actionMenu.findItem(i + 4000).setVisible(false);
						i++;
					}
				} else {

					// Device names are stored ";"-separated; an empty string splits into one empty
					// element, so with no devices the generic item shows. "A;B" instead adds two
					// items with ids 4000 and 4001 whose titles have "Android TV" replaced by A
					// and B.
					String installedDevices = ProfilePreferences.getInstance().getStringPref("DEVICES_INSTALLED_NAMES",
							"");
					String[] installedDevicesArr = installedDevices.split(";");

					if ((installedDevicesArr == null || installedDevicesArr.length == 0)
							|| (installedDevicesArr.length == 1 && installedDevicesArr[0].trim().length() == 0)) {
						item_stream_androidtv.setVisible(true);
					} else {
						item_stream_androidtv.setVisible(false);

						for (int i = 0; i < installedDevicesArr.length; i++) {
							MenuItem item = actionMenu.add(0, 4000 + i, 0,
									context.getString(R.string.stream_to_android).replace("Android TV", installedDevicesArr[i]));
							item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
						}
					}

				}
			}
		}
	}

	/**
	 * Returns true only when the button exists and the row is a movie; otherwise hides any button
	 * and returns false.
	 */
	public boolean setupMovieButton(final ImageButton iconEventMenu, boolean isMovie, final Program p) {
		if (iconEventMenu != null) {
			if (isMovie) {
				iconEventMenu.setVisibility(View.VISIBLE);
				iconEventMenu.setImageDrawable(AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_list_movie));

				iconEventMenu.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clears any selection and action mode before the movie list opens.
						// selectedTab is set before showSearchFragment so the pager opens on page 2.
						refresh();
						if (listener != null && activity != null) {
							// Show movies for the selected service
							MultiSearchPager.selectedTab = 2;
							((MainActivity) activity).showSearchFragment(p.getChannelName(), 2);
						}
					}
				});
				return true;
			} else {
				iconEventMenu.setVisibility(View.GONE);
			}
		}
		return false;
	}

	/**
	 * Shortcut for bindPiconFull with no event, no current flag and no header.
	 */
	public boolean bindPicon(String sref, String channelName, ImageButton icon, Button iconText, int position, boolean useContextMenu,
			TextView serviceNumberText, boolean showNumber, boolean useAlternateText, int orientation, boolean autoWidth) {
		return bindPiconFull(sref, channelName, icon, iconText, position, useContextMenu, null, false, serviceNumberText, showNumber, useAlternateText, orientation, autoWidth, null);
	}

	/**
	 * Shortcut for bindPiconFull with an event and current flag but no header.
	 */
	public boolean bindPiconWithEvent(String sref, String channelName, ImageButton icon, Button iconText, int position, boolean useContextMenu,
			Program event, boolean isCurrent, TextView serviceNumberText, boolean showNumber, boolean useAlternateText, int orientation, boolean autoWidth) {
		return bindPiconFull(sref, channelName, icon, iconText, position, useContextMenu, event, isCurrent, serviceNumberText, showNumber, useAlternateText, orientation, autoWidth, null);
	}

	/**
	 * Shows one of three things: a movie icon, the service picon, or the channel name as text.
	 * Returns false only in the text fallback when iconText is null, where the icon stays as an
	 * empty placeholder.
	 */
	public boolean bindPiconFull(String sref, String channelName, ImageButton icon, Button iconText, int position, boolean useContextMenu,
			Program event, boolean isCurrent, TextView serviceNumberText, boolean showNumber, boolean useAlternateText, int orientation, boolean autoWidth, TextView headerText) {

		boolean showIcon = true;

		// Both widths come from EventListAdapter for this orientation; piconWidth is added to
		// whichever one is used.
		int large = EventListAdapter.computeIconWidth(orientation, false, autoWidth);
		int small = EventListAdapter.computeIconWidth(orientation, true, autoWidth);

		String serviceId = sref;
		// Refs containing "FROM BOUQUET" are mapped to a service id through the channel name
		// before any picon lookup.
		if (sref != null && sref.contains("FROM BOUQUET")) {
			// Resolve the service id from the channel name
			serviceId = AppSettings.getInstanceWithContext(context).getServiceIdFromRef(channelName);
		}
		
		if(serviceNumberText != null)
		{
			if(useAlternateText || showNumber)
			{
				// Position is zero-based, so position 2 with both flags gives "3 - " plus the
				// service name, alternate text alone gives the name, and the number alone gives
				// "3".
				if(useAlternateText && showNumber)			
					serviceNumberText.setText((position + 1) + " - " + (event != null && event.getServiceName() != null ? event.getServiceName() : ""));
				else if(useAlternateText)
					serviceNumberText.setText((event != null && event.getServiceName() != null ? event.getServiceName() : ""));
				else
					serviceNumberText.setText("" + (position + 1));
				serviceNumberText.setVisibility(View.VISIBLE);
				// The bottom padding keeps room for the text below the picon; the else branch
				// removes it again for recycled views.
				icon.setPadding(0, 0, 0, piconPadding);
				if(iconText != null)
					iconText.setPadding(0, 0, 0, piconPadding);
			}
			else
			{
				serviceNumberText.setVisibility(View.GONE);
				icon.setPadding(0, 0, 0, 0);
				if(iconText != null)
					iconText.setPadding(0, 0, 0, 0);
			}
		}

		// Needs picons enabled, no picon for this service, and a service in any bouquet with a
		// non-null recordPath; then a generic movie icon replaces the picon and no click listeners
		// are set.
		final boolean moviePickup = (usePicons == true
				&& AppSettings.getInstanceWithContext(context).hasPicon(serviceId) == false
				&& AppSettings.getInstanceWithContext(context).findServiceAnyBouquet(serviceId) != null
				&& AppSettings.getInstanceWithContext(context).findServiceAnyBouquet(serviceId).recordPath != null);

		if (moviePickup) {
			icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_movie_creation_grey600_48dp));
			icon.setVisibility(View.VISIBLE);

			if (iconText != null) {
				iconText.setVisibility(View.GONE);
			}

		} else if (usePicons == true && AppSettings.getInstanceWithContext(context).hasPicon(serviceId) == true) {

			// getPicon receives isCompact so subclasses can ask for the compact bitmap.
			Bitmap bmp = AppSettings.getInstanceWithContext(context).database.getPicon(serviceId, isCompact());
			icon.setImageBitmap(bmp);

			if (iconText != null) {
				iconText.setVisibility(View.GONE);
			}

			icon.setVisibility(View.VISIBLE);

			final String globalRef = serviceId;
			final Program piconEvent = event;
			final boolean showDetails = isCurrent;
			// Click listeners are attached only when useContextMenu is set.
			if (useContextMenu) {
				icon.setOnClickListener(new ItemClickListener(this, globalRef, piconEvent, showDetails));
				icon.setOnLongClickListener( new ItemLongClickListener(this, globalRef, piconEvent, showDetails));
			}
			
			if (serviceNumberText != null && piconBackgroundMode == 2) {	
				serviceNumberText.setTextColor(textColorDark);
			}
			
			// The live isLargePiconWidth setting picks the width here, whereas the text fallback
			// uses useWideLayout captured at construction.
			if(AppSettings.getInstanceWithContext(context).isLargePiconWidth()) {
				icon.getLayoutParams().width = piconWidth + small;
				if(serviceNumberText != null)
					serviceNumberText.getLayoutParams().width = small + piconWidth;
			}
			else {
				icon.getLayoutParams().width = piconWidth + large;
				if(serviceNumberText != null)
					serviceNumberText.getLayoutParams().width = large + piconWidth;
			}


		} else {				

			// Without a text view, the icon stays visible as a picon-sized placeholder and the
			// method reports false.
			if (iconText == null) {
				icon.setVisibility(View.VISIBLE);

				if(useWideLayout) {
					icon.getLayoutParams().width = small + piconWidth;
				}
				else {
					icon.getLayoutParams().width = large + piconWidth;
				}

				showIcon = false;
			} else {
				icon.setVisibility(View.GONE);

				// The text view is widened to picon size only when picons are enabled; otherwise
				// its layout width is left as it is.
				if(usePicons)
				{
					if(useWideLayout) {
						iconText.getLayoutParams().width = small + piconWidth;
					}
					else {
						iconText.getLayoutParams().width = large + piconWidth;
					}				
				}
				
				if (piconBackgroundMode == 2) {
					iconText.setTextColor(textColorDark);
				}

				iconText.setVisibility(View.VISIBLE);

				if (serviceNumberText != null && piconBackgroundMode == 2) {
					serviceNumberText.setTextColor(textColorDark);
				}
				
				// This replaces any service name set above for useAlternateText with the number or
				// an empty string.
				if (serviceNumberText != null) {
					if(showNumber)
						serviceNumberText.setText("" + (position + 1));
					else
						serviceNumberText.setText("");
				}
				iconText.setText(channelName);
				
				final String globalRef = serviceId;
				final Program piconEvent = event;
				final boolean showDetails = isCurrent;
				if (useContextMenu) {
					// The text fallback uses the channel listener classes, while the picon branch
					// uses the item listeners.
					iconText.setOnClickListener(new ChannelClickListener(this, globalRef, piconEvent, showDetails));
					iconText.setOnLongClickListener( new ChannelLongClickListener(this, globalRef, piconEvent, showDetails));
				}

			}
		}
		
		return showIcon;

	}

	/**
	 * Only modes 1 and 2 set a colour; other modes leave the layout's current background as it is.
	 */
	public void applyBackgroundColor(LinearLayout layout) {
		// Apply background color
		if(layout != null)
		{
			if(piconBackgroundMode == 1)
				layout.setBackgroundColor(getBackgroundColor());
			else if(piconBackgroundMode == 2)
				layout.setBackgroundColor(getBackgroundColor());
		}
	}

	/**
	 * With a matching timer the button shows and opens details; the icon comes from the first
	 * matching case: unset priority, days equal to 1, an event running now, offsetAfter equal to
	 * 1, or the plain timer icon.
	 */
	public boolean setupTimerButton(final ImageButton iconEventSettings, final Program p) {
		if (iconEventSettings != null) {
			TimerModel tobj = AppSettings.getInstanceWithContext(context).findMatchingTimer(p);
			if (tobj != null) {
				iconEventSettings.setVisibility(View.VISIBLE);
				iconEventSettings.setOnClickListener(new ActivityDetailsClickListener(this, p));

				if (tobj.isPriorityUnset()) {
					iconEventSettings.setImageDrawable(AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_timer_offline));
				} else if (tobj.days == 1) {
					iconEventSettings.setImageDrawable(AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_list_fav));
				} else {
					Date todayDate = AppSettings.getAdjustedDate();

					// Strict comparisons against the adjusted clock, so an event starting exactly
					// now is not treated as running.
					boolean isCurrentEvent = p.startTime != null && p.startTime.getTime() < todayDate.getTime() && p.endTime != null && p.endTime.getTime() > todayDate.getTime();

					if (isCurrentEvent) {
						// Only the tint changes in this case; the drawable stays whatever the
						// button already showed.
						iconEventSettings.setColorFilter(AppSettings.getInstanceWithContext(context).getColor2(R.attr.colorListIconTimerActive));
					} else {
						boolean isRecord = tobj.offsetAfter == 1;
						if (isRecord) {
							iconEventSettings.setImageDrawable(AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_list_timer_zap));
						} else {
							iconEventSettings.setImageDrawable(AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_list_timer));
							iconEventSettings.setColorFilter(AppSettings.getInstanceWithContext(context).getColor2(R.attr.colorListIconTimer));
						}
					}
				}
				return true;		
			} else {
				iconEventSettings.setVisibility(View.GONE);
			}
		}
		return false;				
	}

	/**
	 * Multiselect matches the row against getEvents with isSameProgram, while single selection
	 * compares with equals against selectedEvent; a null event always gets its normal background.
	 */
	public void updateItemBackground(View itemView, Program event)
	{
		if(isMultiSelect())
		{
			boolean selectedEvent = false;
			for(Program p : getEvents())
			{
				if(p.isSameProgram(event))
					selectedEvent = true;
			}
			if(selectedEvent)
				itemView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_activated_holo));
			else
				itemView.setBackgroundDrawable(getBackgroundFor(event));
		}
		else
		{
			if (event == null || !event.equals(selectedEvent)) {
				itemView.setBackgroundDrawable(getBackgroundFor(event));
			} else {
				itemView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_activated_holo));
			}
		}
	}

	/**
	 * No-op in the base adapter.
	 */
	@Override
	public void setFilter(String filter) {
		// Override in subclasses if required
	}

	/**
	 * Null while no action mode runs, which makes updateMenu change nothing.
	 */
	public Menu getActionMenu() {
		if (actionMode != null) {
			return actionMode.getMenu();
		}
		return null;
	}

	/**
	 * Cancels the background task and optionally closes the cursor
	 */
	@Override
	public void setScrolling(boolean scrollState) {
		// Cancels any running load task and, when scrollState is true, closes the cursor; every
		// exception here is swallowed.
		try {
			// Cancel event update, if necessary
			if (loadTask != null && !loadTask.isCancelled()) {	
				// cancel(true) also allows the running task thread to be interrupted.
				loadTask.cancel(true);
			}
			// Close the cursor
			if (scrollState) {
				// After closing, rows cannot be read from this cursor until changeCursor supplies
				// a new one.
				if (getCursor() != null && !getCursor().isClosed()) {
					getCursor().close();
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void setLocked(boolean locked) {
		// Nothing to do here
	}

	public boolean isLoading() {
		return false;
	}

	/**
	 * Ends the action mode and clears the current selection.
	 */
	@Override
	public void refresh() {
		// finish runs onDestroyActionMode, which already clears most state; the steps below still
		// reset it when no mode was running.
		if (actionMode != null) {
			actionMode.finish();
		}
		selectedEvent = null;
		selectedEvents.clear();
		// Multiselect views lose their background entirely here, unlike onDestroyActionMode, which
		// applies getBackgroundFor.
		if(isMultiSelect())
			for(View v : selectedViews)
                v.setBackgroundDrawable(null);
		selectedViews.clear();
		if(listener != null)
		{
			if((ListView)listView != null)
				listener.updateSwipeForView((ListView) listView);
			else 
				listener.setSwipeRefreshEnabled(false);
		}
		if(multiSelectActive)
			multiSelectActive = false;
	}

	/**
	 * Select item at offset.
	 *
	 */
	@Override
	public void setChannelSelected(int offset, boolean fromTop) {
		// Only the offset is passed on, and scrollTo is empty in this class.
		scrollTo(offset);
	}

	@Override
	public void changeCursor(Cursor newCursor) {
		// Pass-through to SimpleCursorAdapter.
		super.changeCursor(newCursor);
	}

	/**
	 * Returns the event for the specified hashcode id. The id must exists in the
	 * dataset.
	 *
	 * @param id
	 * @return event object.
	 */
	@Override
	public Program getEventAt(Integer id) {
		// Linear scan of a fresh cursor comparing each row's computeHash with id; null results
		// from a null id, no match, or row info that is not a MarkedValue.
		Program result = null;
		Cursor cursor = queryCursor();
		Marker viewHolder = readCursorRow(cursor);
		if (viewHolder instanceof MarkedValue && id != null) {
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Find the correct entry
					Program nextEvent = readEvent(cursor, viewHolder);
					// Here the id is compared with the event's computeHash(), as in the two
					// neighbour lookups.
					if (nextEvent.computeHash() == id.intValue()) {
						// Found entry
						result = nextEvent;
						// loadNeighbours moves the cursor, so the loop must break right after it.
						loadNeighbours(cursor, result, viewHolder);
						break;
					}
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * Returns the event following the one with the given hash. The id must exists in the
	 * dataset.
	 *
	 * @param id
	 * @return event object.
	 */
	@Override
	public Program getPreviousEvent(Integer id) {
		// Returns the row after the match; with rows A, B, C and B's hash it returns C, whose
		// previousProgram is B and nextProgram stays unset. A match on the last row gives null.
		Program result = null;
		Cursor cursor = queryCursor();
		Marker viewHolder = readCursorRow(cursor);
		if (viewHolder instanceof MarkedValue && id != null) {
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Find the correct entry
					Program nextEvent = readEvent(cursor, viewHolder);
					if (nextEvent.computeHash() == id.intValue()) {
						// Move past the requested event and return the following one
						cursor.moveToNext();
						if (!cursor.isAfterLast()) {
							result = readEvent(cursor, viewHolder);
							loadNeighbours(cursor, result, viewHolder);
							break;
						}
					}
					// After a match on the last row the cursor is already past the end, so this
					// extra step keeps it there and the loop ends.
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}				
			}
		}
		return result;
	}		

	@Override
	public void setDay(int offset) {
		// Nothing to do here
	}

	
	/**
	 * Null means no row background; subclasses return their own drawable.
	 */
	public Drawable getBackgroundFor(Program event) {
		return null;
	}
	
	/**
	 * Sets the current list selection.
	 *
	 * @param p
	 *            event
	 */
	@Override
	public void setCurrentEvent(Program p) {
		// Only sets the field; no view or action mode is updated.
		selectedEvent = p;
	}

		/**
		 * Empty in this class.
		 */
		@Override
		public void scrollTo(int offset) {
		}

	/**
	 * Returns the event with the same start time as the given event.
	 *
	 * @param oldSelection
	 * @return event object.
	 */
	@Override
	public Program resolveEvent(Program oldSelection) {
		// Returns the first row whose "start" value equals oldSelection's start in milliseconds,
		// with neighbours loaded.
		Program result = null;
		Cursor cursor = queryCursor();
		Marker viewHolder = readCursorRow(cursor);
		if (viewHolder instanceof MarkedValue) {
			try {
				cursor.moveToFirst();
				// A cursor without a "start" column throws IllegalArgumentException, which is not
				// caught here; the finally block still closes the cursor.
				int timeColIndex = cursor.getColumnIndexOrThrow("start");
				while (!cursor.isAfterLast()) {
					// Find the correct entry
					Date nextStart = parseDate(cursor.getString(timeColIndex));
					// A parse failure on any row ends the whole search with null, because the
					// catch sits outside the loop.
					if (nextStart != null &&	nextStart.getTime() == oldSelection.getStartTimeMillis()) {
						result = readEvent(cursor, viewHolder);
						loadNeighbours(cursor, result, viewHolder);
						break;
					}
					cursor.moveToNext();
				}
			} catch (ParseException e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	@Override
	public void refreshView() {
		// Nothing to do here
	}

	@Override
	public View getListView() {
		// Casts the stored view back to ListView.
		return (ListView)listView;
	}

	/**
	 * Returns the event preceding the one with the given hash. The id must exists in the dataset.
	 *
	 * @param id
	 * @return event object.
	 */
	@Override
	public Program getNextEvent(Integer id) {
		// Returns the row before the match; with rows A, B, C and B's hash it returns A, whose
		// nextProgram is B. A match on the first row gives null.
		Program result = null;
		Cursor cursor = queryCursor();
		Marker viewHolder = readCursorRow(cursor);
		if (viewHolder instanceof MarkedValue && id != null) {
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Find the correct entry
					Program nextEvent = readEvent(cursor, viewHolder);
					if (nextEvent.computeHash() == id.intValue()) {
						// Move before the requested event and return the preceding one
						cursor.moveToPrevious();
						if (!cursor.isBeforeFirst()) {
							result = readEvent(cursor, viewHolder);
							loadNeighbours(cursor, result, viewHolder);
						}
						// Breaks whether or not a preceding row existed, unlike getPreviousEvent,
						// which keeps scanning.
						break;
					}
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		return result;
	}	
	
	/**
	 * In multiselect mode every row of the current cursor becomes selected and the action mode
	 * shows their count; outside multiselect nothing happens. It expects getCursor to be open.
	 */
	@Override
	public void reload() {
		if(isMultiSelect())
		{
			multiSelectActive = true;
			if(listener != null)
			{
				listener.setSwipeRefreshEnabled(false);
			}	
			Cursor cursor = getCursor();
			cursor.moveToFirst();		
			Program p = null;
			// Row info is built without a view, as in readCursorRow.
			Marker configValue = createItemInfo(cursor, null);
			selectedEvents.clear();
			while (!cursor.isAfterLast()) {
				p = readEvent(cursor, configValue);
				selectedEvents.add(p);
				cursor.moveToNext();
			}
			if (actionMode == null) {
				if (activity instanceof MainActivity) {
					actionMode = ((MainActivity) activity).startSupportActionMode(actionModeCallback);
				}
			}
			String selectedText = activity.getResources().getString(R.string.selected);
			actionMode.setTitle(selectedEvents.size() + " " + selectedText);
			// p is the last row read and acts as the primary event for the menu; an empty cursor
			// leaves it null, so updateMenu changes nothing.
			updateMenu(this, p, getActionMenu(), context, selectedEvents);
		}	
	}	

	/**
	 * Always returns true. Swipe refresh is disabled first, while a selection is being made.
	 */
	public boolean toggleSelection(View view, Program p) {
		
		boolean startSelection = true;
		
		if(listener != null)
		{
			listener.setSwipeRefreshEnabled(false);
		}
				
		if(isMultiSelect())
		{
			// Update selectedEvents and action bar with the current selection
			AppSettings.getInstanceWithContext(activity).firePropertyChange("EVENT_SELECTED", p);
	
			// Check if the event is already selected
			// Remove the event from selectedEvents, if already part of the list
			Program foundEvent = null;
			
			// Membership uses isSameProgram; getEvents may first add selectedEvent to
			// selectedEvents.
			for(Program event : getEvents())
			{
				if(event.isSameProgram(p))
				{
					foundEvent = event;
					break;
				}	
			}						
			
			if(foundEvent != null)
			{
				// Remove the event from the list
				int index = selectedEvents.indexOf(foundEvent);
				// foundEvent comes from selectedEvents itself, so indexOf finds it.
				if(index >= 0)
					selectedEvents.remove(index);
				
				// Remove the highlighting from the event
				  
                    view.setBackgroundDrawable(getBackgroundFor(p));
				// Removing the last selection ends the mode; finish already runs
				// onDestroyActionMode, which clears actionMode.
				if(selectedEvents.size() == 0)
				{
					// End multiselect
					actionMode.finish();
					actionMode = null;
					return startSelection;
				}
				else
				{
					// Select another event
					Program newSelectedEvent = selectedEvents.get(0);
					// The first remaining event becomes selectedEvent.
					selectedEvent = newSelectedEvent;
				}
			}
			else
			{
				// Set the current event
				selectedEvent = p;
				
				// Add the event to the list
				selectedEvents.add(p);
				
				AppSettings.log(
						"Showing contextual actionbar for event: " + p.getChannelName() + " and view " + view.getId()
								+ " and list " + toString(),
								false, false, false);

				// Highlight the selected view
				Resources res = activity.getResources();
				view.setBackgroundDrawable(res.getDrawable(R.drawable.list_activated_holo));
				// lastSelectedView is static, so onDestroyActionMode in any adapter deactivates
				// the row highlighted last by any of them.
				lastSelectedView = view;
				selectedViews.add(lastSelectedView);

				if (actionMode == null) {
					if (activity instanceof MainActivity) {
						actionMode = ((MainActivity) activity).startSupportActionMode(actionModeCallback);
					}
				}
			}
						
			// Title shows the new count, e.g. two remaining give "2 " plus the selected string.
			String selectedText = activity.getResources().getString(R.string.selected);			
			actionMode.setTitle(selectedEvents.size() + " " + selectedText);
			
			// Update the menu
			updateMenu(this, p, getActionMenu(), context, selectedEvents);
			
			return startSelection;
		}
	
		// Set the current event
		if (actionMode != null) {
			// Finishing first runs onDestroyActionMode, which clears the old selection and
			// deactivates the previous row before the new event is set.
			actionMode.finish();
		}
		selectedEvent = p;

		// Update the view selection
		AppSettings.getInstanceWithContext(activity).firePropertyChange("EVENT_SELECTED", p);

		AppSettings.log(
				"Showing contextual actionbar for event: " + p.getChannelName() + " and view " + view.getId() + " and list "
						+ toString(),
						false, false, false);

		// Highlight the selected view
		Resources res = activity.getResources();
		view.setBackgroundDrawable(res.getDrawable(R.drawable.list_activated_holo));
		// Activated here so onDestroyActionMode can turn the highlight off again.
		view.setActivated(true);
		lastSelectedView = view;
		selectedViews.add(lastSelectedView);

		if (activity instanceof MainActivity) {
			// A new action mode starts for each single selection, since any previous one was
			// finished above.
			actionMode = ((MainActivity) activity).startSupportActionMode(actionModeCallback);
		}
		
		// Update the menu
		updateMenu(this, p, getActionMenu(), context, selectedEvents);

		return startSelection;
	}
	
	@Override
	public Program getSelectedEvent() {
		// The current primary event, or null when nothing is selected.
		return selectedEvent;
	}

	/**
	 * Returns the datetext for this adapter
	 */
	@Override
	public String getDateText() {
		// Empty in the base adapter.
		return "";
	}

	/**
	 * Returns the header text for this adapter
	 */
	@Override
	public String getHeader() {
		// The header is the list's query name.
		return query;
	}

	/**
	 * Returns the events currently selected in this adapter
	 */
	@Override
	public List<Program> getEvents() {
		// Side effect: a single selectedEvent is copied into an empty selectedEvents, so
		// multiselect checks also see a single selection.
		if(selectedEvents.size() == 0 && selectedEvent != null)
			selectedEvents.add(selectedEvent);
		return selectedEvents;
	}

	/**
	 * Returns the channel name (if provided)
	 */
	@Override
	public String getChannelName() {
		return "";
	}

	/**
	 * Creates the event info set for the given cursor
	 */
	@Override
	public Marker readCursorRow(Cursor cursor) {
		// Builds row info without a view; the lookup methods require it to be a MarkedValue.
		return createItemInfo(cursor, null);
	}

	/**
	 * Reads the next and previous neighbours of the current event (if possible)
	 */
	public final void loadNeighbours(Cursor cursor, Program currentEvent, Marker viewHolder) {
		// Move to the next
		cursor.moveToNext();
		// With the cursor on row i, stepping forward reads row i+1 as nextProgram when it exists.
		if (!cursor.isAfterLast()) {
			Program nextEvent = readEvent(cursor, viewHolder);
			currentEvent.nextProgram = nextEvent;
		}
		// Move to the previous
		cursor.moveToPrevious();
		// Two steps back from i+1 land on i-1, or before the first row when i is 0; a last-row
		// event goes past the end and back again with the same result.
		cursor.moveToPrevious();
		if (!cursor.isBeforeFirst()) {
			Program previousEvent = readEvent(cursor, viewHolder);
			currentEvent.previousProgram = previousEvent;
		}
	}

	@Override
	public long getItemId(int position) {
		// Exceptions from the cursor are logged and 0 returned instead of being thrown.
		try
		{
			return super.getItemId(position);
		}
		catch (Exception e) {
			AppSettings.logError("Cursoradapter getItemId() " + getClass().toString(), e);
		}		
		
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try
		{
			// On an exception the error is logged and the recycled view, possibly null, is
			// returned unbound.
			return super.getView(position, convertView, parent);
		}
		catch (Exception e) {
			AppSettings.logError("Cursoradapter getView " + this.getClass().toString(), e);
		}		
		
		return convertView;
	}
}
