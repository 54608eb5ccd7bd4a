/*
 * Abstract RecyclerView adapter that shows EPG programs read from a database cursor in pages of 30
 * or 40 rows, loaded on demand. RecyclerView asks for rows through getItem. getItemAtPosition maps
 * each position to a page in the pages map and returns a placeholder when that page is not loaded
 * yet, recording the position in changedPositions. Missing pages are read by PageLoadTask on the
 * shared loadExecutor. Its onPostExecute stores the page, updates totalCount and sends the change
 * notifications. The loading flag and the loadTask field stop new page requests while a task is
 * pending, and both are cleared when the task ends or is cancelled. The class also runs single and
 * multiple selection through a support ActionMode, and sets up each row's picon, timer, movie and
 * refresh buttons.
 */
package app.epg.list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.tvh.player.R;

import app.task.ZapAction;
import app.task.Task;
import app.task.TaskManager;
import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.data.Marker;
import app.data.Program;
import app.data.ServiceList;
import app.data.EpgItem;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.database.DatabaseHelper;
import app.timer.edit.TimerModel;
import app.bigbitmap.BigBitmapTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Although it extends ListAdapter, the item count and the items come from totalCount and the pages
 * map rather than from a submitted list. Subclasses supply the query, the column lookup and the
 * item creation.
 */
public abstract class EventListAdapter<V extends RecyclerView.ViewHolder> extends ListAdapter<Program, RecyclerView.ViewHolder> implements EpgView {

    public final Context context;
    /**
     * Fragment that receives swipe-refresh, detail-view and single-EPG calls. It may be null, and
     * every use checks for that.
     */
    public final DreamFragment listener;
    /**
     * Used in log text, in detail and single-EPG calls, and in the CLEAR_LIST_CACHE key built when
     * a load returns no rows.
     */
    public String listName = "";
    /**
     * Id passed to titleProvider.getTitleView to find the view that shows the empty-list text.
     */
    public final int titleViewId;

    public final RecyclerView recyclerView;

    /**
     * Cursor kept between page loads while isCursorReusable returns true. loadPageFromCursor reads
     * it on the background thread. refreshView and setChannelSelected close it and set it to null,
     * so the next load calls queryCursor again.
     */
    public Cursor cursor;

    public Calendar calendar = null;

    /**
     * Taken from the large picon width setting. It selects the large computed icon width for the
     * text button and for a timer button with no picon.
     */
    public boolean wideColumns = false;

    /**
     * Profile "textsize" value, default 1. getTextSizeCode and getTextSizeDp map it to sizes.
     */
    public final int textSizeSetting;

    public final BaseEpgPagerAdapter titleProvider;

    /**
     * Shared by every adapter. It has one core thread, a fair queue that holds one waiting task,
     * and up to 100 threads that are removed after one idle minute. Under ThreadPoolExecutor
     * rules, a task that finds the core thread busy and the queue full gets a new thread. Once 100
     * threads are busy, further tasks are rejected.
     */
    public static ThreadPoolExecutor loadExecutor = new ThreadPoolExecutor(1, 100,
            1L, TimeUnit.MINUTES,
            new ArrayBlockingQueue<Runnable>(1, true));

    /**
     * Read once from the profile. When false, setupTitleAndButtons skips both the remote and the
     * local picon branches.
     */
    public final boolean showPicons;
    public boolean showMovieIcon;

    /**
     * 20 dp in pixels, added to every width from computeIconWidth. textPadding is 10 dp in pixels,
     * used as bottom padding under a visible label.
     */
    public final int iconWidth;
    public final int textPadding;
    /**
     * The pending PageLoadTask, or null. startLoad starts a new task only while this is null.
     */
    public AsyncTask<?, ?, ?> loadTask;
    /**
     * Set by getItemAtPosition before it requests a page, and cleared by onPostExecute or
     * setScrolling. While it is true, getItemAtPosition starts no further loads.
     */
    public boolean loading;
    /**
     * True on screens of 7 inches or more. getPageSize then returns 40 instead of 30.
     */
    public boolean smallPages = false;

    /**
     * 1 selects the light picon background, 2 the dark one, and 0 leaves backgrounds as they are
     * (see getBackgroundColor and setLayoutBackground).
     */
    public int iconBackgroundMode = 0;
    public int backgroundLightColor, backgroundDarkColor, pickerDarkTextColor;

    public int actionbarTextColor;

    /**
     * Loaded pages keyed by page index. onPostExecute writes them, and getItemAtPosition trims
     * them to the current page plus or minus two.
     */
    public Map<Integer, List<Program>> pages = new HashMap<>();

    /**
     * Output of one page load: the page index, the cursor's full row count and up to one page of
     * items.
     */
    public static class PageResult {
        public int page;
        public int total;
        public List<Program> items;
    }

    /**
     * Row count reported to RecyclerView. Only onPostExecute changes it, copying the total from a
     * finished load.
     */
    public int totalCount = 0;
    /**
     * Stays true until the first page load finishes. Until then loadFirstVisiblePage always loads
     * page 0.
     */
    public boolean firstLoad = true;
    /**
     * The contextual action bar while a selection is active, otherwise null. onDestroyActionMode
     * resets it.
     */
    public ActionMode actionMode;
    /**
     * Static, so it holds the last highlighted row across all adapters. onDestroyActionMode
     * deactivates it.
     */
    public static View selectedView;
    /**
     * The event the action menu and detail calls act on. getEvents adds it to selectedEvents when
     * that list is empty.
     */
    public Program focusedEvent = null;
    public final List<Program> selectedEvents = new ArrayList<>();
    /**
     * Views given the activated background, restored when the action mode ends or refresh runs.
     */
    public List<View> selectedViews = new ArrayList<>();

    // Positions that were served with placeholder items and must be refreshed once their page is loaded
    public CopyOnWriteArrayList<Integer> changedPositions = new CopyOnWriteArrayList<>();

    /**
     * True when taps add events to a multiple selection. False when a tap replaces the single
     * focused event.
     */
    public abstract boolean isSelectionMode();

    /**
     * Settings are read here only, so the final ones keep these values for the adapter's lifetime.
     * The picon flag is read through ProfilePreferences.getInstance, the other preferences through
     * initialize(context).
     */
    public EventListAdapter(Activity context, DreamFragment items, RecyclerView events, @NonNull DiffUtil.ItemCallback<Program> diffCallback, BaseEpgPagerAdapter titleProvider, int titleViewId) {
        super(diffCallback);
        this.context = context;
        this.listener = items;
        recyclerView = events;
        this.titleProvider = titleProvider;
        this.titleViewId = titleViewId;

        ProfilePreferences settingsIcons = ProfilePreferences.getInstance();
        String curProfileId = settingsIcons.resolveKey("check_usepicons");
        showPicons = settingsIcons.getPrefs().getBoolean(curProfileId, true);

        ProfilePreferences settings = ProfilePreferences.initialize(context);
        curProfileId = settings.resolveKey("check_show_movie");
        showMovieIcon = settings.getPrefs().getBoolean(curProfileId, true);

        iconBackgroundMode = ProfilePreferences.initialize(context).getIntegerPref("picon_background", 0);
        backgroundLightColor = AppSettings.getInstanceWithContext(context).getColor2(R.attr.colorPiconBackgroundLight);
        backgroundDarkColor = AppSettings.getInstanceWithContext(context).getColor2(R.attr.colorPiconBackgroundDark);

        wideColumns = AppSettings.getInstanceWithContext(context).isLargePiconWidth();

        actionbarTextColor = AppSettings.getInstanceWithContext(context).getColor2(R.attr.colorActionbarText);
        pickerDarkTextColor = AppSettings.getInstanceWithContext(context).getColor2(R.attr.color_picon_text_dark);

        textSizeSetting = ProfilePreferences.initialize(context).getIntegerPref("textsize", 1);

        iconWidth = AppSettings.dpToPx(20);

        // Screen size decides the page size once, in the constructor.
        smallPages = AppSettings.getInstance().getScreenSizeInch(context) >= 7.0;
        textPadding = AppSettings.dpToPx(10);
        firstLoad = true;
    }

    /**
     * Builds an uppercase abbreviation of at most three characters with spaces and dashes removed.
     * If there is a colon past the first character, only the text after it is used. For example,
     * "Sky: Cinema" becomes "SKY:CINEMA", then "CINEMA", then "CIN", and "BBC One" becomes "BBC".
     * A null name gives "". A name of only spaces and dashes is returned unchanged.
     */
    public static String shortName(String serviceName) {
        if (serviceName == null)
            return "";

        String shortName = serviceName.replace(" ", "");
        shortName = shortName.replace("-", "");
        shortName = shortName.toUpperCase();

        // p must be above 0, so a leading colon is kept. For example, ":X" is returned as ":X".
        int p = shortName.indexOf(":");
        if (p > 0)
            shortName = shortName.substring(p + 1).trim();
        if (shortName.length() > 3)
            return shortName.substring(0, 3);
        else if (shortName.length() > 0)
            return shortName;
        else if (p > 0) {
            // Text after the colon was empty, as in "ABCD:". The whole name is abbreviated
            // instead, so "ABCD:" becomes "ABC".
            shortName = serviceName.replace(" ", "");
            shortName = shortName.replace("-", "");
            shortName = shortName.toUpperCase();

            if (shortName.length() > 3) {
                shortName = shortName.substring(0, 3);
                return shortName;
            } else if (shortName.length() > 0) {
                return shortName;
            }
        }
        return serviceName;
    }

    /**
     * Callback shared by every action mode this adapter starts, in both single and multiple
     * selection.
     */
    public final ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            try {
                // Menu clicks go to the main activity's options handling. Any exception it throws
                // is caught and reported as not handled.
                if (DreamFragment.mainActivity != null && DreamFragment.mainActivity.onOptionsItemSelected(item)) {
                    return true;
                }
                return false;
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // Subclasses can change the action menu by overriding getContextMenuRes.
            inflater.inflate(getContextMenuRes(), menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs when the action bar closes, whether the user closes it or finish is called. It
            // undoes all selection state so the next selection starts empty.
            actionMode = null;
            if (selectedView != null) {
                selectedView.setActivated(false);
            }
            if (isSelectionMode()) {
                for (View x : selectedViews) {
                    x.setActivated(false);
                    // focusedEvent is still set at this point, so each view gets the background
                    // for that event. It is cleared only below.
                    x.setBackgroundDrawable(getItemBackground(focusedEvent));
                }
                selectedViews.clear();
            }

            selectedEvents.clear();
            focusedEvent = null;
            // Swipe refresh is turned back on and then updated for the list view, or turned off
            // when there is no list view.
            if (listener != null) {
                listener.setSwipeRefreshEnabled(true);
                if (getListView() != null) {
                    listener.updateSwipeForView(getListView());
                } else {
                    listener.setSwipeRefreshEnabled(false);
                }
            }
            selectionPending = false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (DreamFragment.mainActivity != null) {
                if (isSelectionMode()) {
                    String text = DreamFragment.mainActivity.getResources().getString(R.string.selected);
                    mode.setTitle(selectedEvents.size() + " " + text);
                }
            }
            return false;
        }
    };
    /**
     * Static flag. reload sets it in selection mode, and onDestroyActionMode and refresh clear it.
     */
    public static boolean selectionPending;

    /**
     * Maps the text size setting to a code: -1 gives 11, 0 gives 12, 1 gives 16 and 2 gives 15.
     * Any other value gives -1.
     */
    public int getTextSizeCode() {
        if (textSizeSetting == -1)
            return 11;
        else if (textSizeSetting == 0)
            return 12;
        else if (textSizeSetting == 2)
            return 15;
        else if (textSizeSetting == 1)
            return 16;
        return -1;
    }

    public Menu getActionMenu() {
        if (actionMode != null)
            return actionMode.getMenu();
        return null;
    }

    /**
     * Parses with the pattern from DatabaseHelper's date-time format. A null or empty string
     * throws a ParseException at offset 0, which ends the scan in resolveEvent.
     */
    public Date parseStart(String textStart) throws ParseException {
        if (textStart == null || textStart.length() <= 0)
            throw new ParseException("Null value", 0);
        return DateUtils.parseDate(textStart, DatabaseHelper.getDateTimeFormat().getPattern());
    }

    @Override
    public final Marker readCursorRow(Cursor cursorReturn) {
        return null;
    }

    @Override
    public final Program readEvent(Cursor cursor, Marker marker) {
        return createItem(cursor, getCursorColumns(cursor));
    }

    public final TextView getTitleView() {
        // Null when there is no title provider. PageLoadTask then shows no empty-list text.
        if (titleProvider != null)
            return titleProvider.getTitleView(titleViewId);
        return null;
    }

    public abstract @StringRes int getEmptyTextRes();

    public int getRecyclerViewId() {
        // -1 when no RecyclerView was given.
        if (recyclerView != null)
            return recyclerView.getId();
        return -1;
    }

    /**
     * Builds one Program from the cursor's current row, using the column lookup that
     * getCursorColumns returns for that cursor.
     */
    public abstract Program createItem(Cursor c, EmptyMarker cursorColumns);

    public abstract EmptyMarker getCursorColumns(Cursor c);

    /**
     * Must return a new cursor on each call. loadPageFromCursor, when the cursor is not reusable,
     * and resolveEvent close the cursors they get from it.
     */
    public abstract Cursor queryCursor();

    /**
     * Filters passed to loads that getItemAtPosition starts. The base class returns null for both.
     */
    public ServiceList getPageFilter() {
        return null;
    }

    public EpgItem getChannelFilter() {
        return null;
    }

    /**
     * Maps an absolute position to its page and may start one page load per call. For example,
     * with 30 items per page and position 35, the current page is 1, the end page is (15+35)/30 =
     * 1 and the start page is (35-15)/30 = 0. So once page 1 is present, page 0 is loaded next.
     * With fallback on, any position below totalCount gets an item even while its page is missing.
     */
    public final Program getItemAtPosition(int position, boolean fallback) {
        int currentpageStart = toPageIndex(position - getPageSize() / 2);
        int currentpage = position / getPageSize();
        int currentpageEnd = toPageIndex(getPageSize() / 2 + position);
        // Load the current page first, then the neighbouring pages
        if (!pages.containsKey(currentpage) && !loading) {
            loading = true;
            // Only one of these three branches can run, and loading then blocks the others until
            // the task finishes.
            startLoad(getPageFilter(), getChannelFilter(), false, currentpage);
        } else {
            if (currentpageEnd != currentpage && !loading && !pages.containsKey(currentpageEnd) && currentpageEnd < getPageCount()) {
                loading = true;
                startLoad(getPageFilter(), getChannelFilter(), false, currentpageEnd);
            } else {
                if (currentpageStart != currentpage && !loading && !pages.containsKey(currentpageStart) && currentpageStart >= 0) {
                    loading = true;
                    startLoad(getPageFilter(), getChannelFilter(), false, currentpageStart);
                }
            }
        }
        // The page is fetched before trimming, so the trim below never removes it.
        List<Program> page = pages.get(currentpage);

        // Keep only the pages within two pages of the current one
        List<Integer> removeItems = new ArrayList<>();
        for (Integer pg : pages.keySet())
            if (!pg.equals(currentpage - 1) && !pg.equals(currentpage) && !pg.equals(currentpage + 1) && !pg.equals(currentpage - 2) && !pg.equals(currentpage + 2)) {
                new StringBuilder("Page: Removing old page ").append(pg).append(" Current page: ").append(currentpage).toString();
                removeItems.add(pg);
            }

        for (Integer i : removeItems)
            pages.remove(i);
        currentpage = position / getPageSize();
        int positionInPage = position - currentpage * getPageSize();
        // A missing page, a page shorter than expected, or a negative in-page index all count as
        // not loaded. For example, position -1 gives page 0 and index -1.
        if (page == null || page.size() <= positionInPage || positionInPage < 0) {
            // The placeholder is a new Program marked isNew. Its position is recorded so that
            // onPostExecute sends notifyItemChanged for it once a page arrives.
            if (fallback && position < totalCount) {
                new StringBuilder().append("FALLBACK getItemFromPosition ").append(position).append(" List ").append(getRecyclerViewId()).append(" Count: ").append(totalCount).append(" PositionInPage: ").append(positionInPage).append(" Items: ").append(page != null ? (Object) page.size() : "NULL").toString();
                Program i = newEvent();
                i.isNew = true;
                changedPositions.add(position);
                return i;
            }
            // Null when no fallback was asked for or the position is at or past totalCount.
            return null;
        }
        return page.get(positionInPage);
    }

    /**
     * Whole minutes from d1 to d2, truncated, and negative when d2 is earlier. For example, 150
     * 000 ms gives 150 s, which gives 2.
     */
    public int minutesBetween(Date d1, Date d2) {
        Long elapsed = d2.getTime() - d1.getTime();
        return (elapsed.intValue() / 1000) / 60;
    }

    /**
     * Finds the event's absolute position among loaded pages, then steps forward past rows whose
     * isRadio is true. loadPageFromCursor treats those rows as headers. Returns null when the
     * event is not in a loaded page or no later row is loaded.
     */
    public Program getNextEvent(Integer ratingCode, boolean advancedInfo) {
        int pos = indexOfCursorId(ratingCode);
        if (pos != -1) {
            // Fallback is off, so no placeholder is created. The lookup can still start a page
            // load.
            Program nextEvent = getItemAtPosition(pos + 1, false);

            while (nextEvent != null && nextEvent.isRadio()) {
                pos++;
                nextEvent = getItemAtPosition(pos + 1, false);
            }

            // Neighbours are linked only one level deep, because the inner calls pass advancedInfo
            // false.
            if (nextEvent != null && advancedInfo) {
                nextEvent.previousProgram = getPreviousEvent(nextEvent.ratingCode, false);
                nextEvent.nextProgram = getNextEvent(nextEvent.ratingCode, false);
            }
            return nextEvent;
        }
        return null;
    }

    /**
     * Java division truncates toward zero, so positions from -1 to -(page size - 1) also map to
     * page 0.
     */
    public final int toPageIndex(int position) {
        return position / getPageSize();
    }

    public final int getPageCount() {
        // Rounds up. For example, 95 rows with 30 per page gives 4 pages, and 0 rows gives 0
        // pages.
        return (int) Math.ceil((double) totalCount / (double) getPageSize());
    }

    public int getPageSize() {
        return smallPages ? 40 : 30;
    }

    /**
     * Runs on the PageLoadTask background thread. It uses the kept cursor when it is open and
     * otherwise calls queryCursor. result.total is the cursor's full row count, and up to pageSize
     * items are read starting at row pageSize*page.
     */
    public PageResult loadPageFromCursor(int page, int pageSize, ServiceList bouquet, EpgItem service) {
        PageResult result = new PageResult();
        getRecyclerViewId();
        List<Program> items = new ArrayList<>();
        Cursor cur = (cursor == null || cursor.isClosed()) ? queryCursor() : cursor;
        try {
            int total = cur.getCount();
            result.total = total;
            EmptyMarker cols = getCursorColumns(cur);
            cur.moveToFirst();
            cur.getPosition();
            if (page > 0) {
                // Moves forward from row 0. For example, page 2 with 30 per page moves 60 rows, so
                // reading starts at row 60.
                cur.move((pageSize * page));
                cur.getPosition();
            }
            List<String> channels = new ArrayList<>();
            String country = null;
            // Stops at a full page or at the end of the cursor, so the last page can be shorter.
            // For example, 95 rows and page 3 give 5 items.
            while (!cur.isAfterLast() && items.size() < pageSize) {
                Program event = createItem(cur, cols);
                // A row with isRadio true is still added, and its service name goes into the
                // country of the next row where isRadio is false. Two such rows in a row leave
                // only the second name.
                if (event.isRadio()) {
                    country = event.getServiceName();
                } else {
                    if (country != null) {
                        event.country = country;
                        country = null;
                    }
                    if (!channels.contains(event.getServiceRef())) {
                        channels.add(event.getServiceRef());
                    }
                }

                items.add(event);
                cur.moveToNext();
            }
        } catch (Exception e) {
            AppSettings.logError("Exception in getPagedItemsFromCursor", e);
        } finally {
            // Reusable cursors are kept for the next page. Otherwise the cursor is closed and the
            // field cleared, so every page queries again.
            if (isCursorReusable()) {
                cursor = cur;
            } else {
                cur.close();
                cursor = null;
            }
        }

        result.items = items;
        result.page = page;
        getPageCount();
        items.size();
        return result;
    }

    /**
     * Computes an absolute position by adding each loaded page's real size and a full page size
     * for each missing one. For example, with page 0 missing and a match at index 5 of page 1, the
     * result is 30+5 = 35. Only loaded pages are searched, and -1 means not found.
     */
    public final int indexOfCursorId(Integer ratingCode) {
        int pos = 0;
        for (int i = 0; i < getPageCount(); i++) {
            List<Program> page = pages.get(i);
            if (page != null) {
                for (Program event : page) {
                    if (event.ratingCode != null && event.ratingCode.equals(ratingCode)) {
                        return pos;
                    }
                    pos++;
                }
            } else {
                pos += getPageSize();
            }
        }
        return -1;
    }

    /**
     * Mirrors getNextEvent, stepping backward past rows whose isRadio is true. At position 0 it
     * asks for -1, which getItemAtPosition answers with null.
     */
    public Program getPreviousEvent(Integer ratingCode, boolean advancedInfo) {
        int pos = indexOfCursorId(ratingCode);
        if (pos != -1) {
            Program nextEvent = getItemAtPosition(pos - 1, false);

            while (nextEvent != null && nextEvent.isRadio()) {
                pos--;
                nextEvent = getItemAtPosition(pos - 1, false);
            }

            if (nextEvent != null && advancedInfo) {
                nextEvent.previousProgram = getPreviousEvent(nextEvent.ratingCode, false);
                nextEvent.nextProgram = getNextEvent(nextEvent.ratingCode, false);
            }

            return nextEvent;
        }
        return null;
    }

    /**
     * Maps the text size setting to dp: -1 gives 14, 0 gives 16, 2 gives 18 and 3 gives 19. Any
     * other value, including the default 1, gives -1.
     */
    public int getTextSizeDp() {
        if (textSizeSetting == -1)
            return 14;
        else if (textSizeSetting == 0)
            return 16;
        else if (textSizeSetting == 2)
            return 18;
        else if (textSizeSetting == 3)
            return 19;
        return -1;
    }

    /**
     * Mode 1 gives the light color and mode 2 the dark color. Any other mode gives 0, which as an
     * ARGB color is fully transparent.
     */
    public int getBackgroundColor() {
        if (iconBackgroundMode == 1)
            return backgroundLightColor;
        else if (iconBackgroundMode == 2)
            return backgroundDarkColor;
        return 0;
    }

    @Override
    public void setScrolling(boolean isScrolling) {
        try {
            if (loadTask != null && !loadTask.isCancelled()) {
                getClass().toString();
                loadTask.cancel(true);
                loadTask = null;
                loading = false;
            }

            if (isScrolling) {
                refreshView();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void refresh() {
        if (actionMode != null) {
            actionMode.finish();
        }

        focusedEvent = null;
        selectedEvents.clear();

        if (isSelectionMode()) {
            for (View x : selectedViews) {
                x.setBackgroundDrawable(null);
            }
        }

        selectedViews.clear();

        if (listener != null) {
            if (getListView() != null) {
                listener.updateSwipeForView(getListView());
            } else {
                listener.setSwipeRefreshEnabled(false);
            }
        }
        selectionPending = false;
    }

    public void openEvent(Program event) {
        listener.showDetailView(DreamFragment.mainActivity, event, getListView(), listName, false, false);
    }

    @Override
    public final void setLocked(boolean isRootBouquets) {
        loadFirstVisiblePage(null, null, isRootBouquets);
    }

    /**
     * The profile's click action for picons is "1" for the single-EPG view, "2" for a
     * high-priority zap task and "3" for a stream check. Any other value does nothing. The default
     * is "1" for a short click and "2" for a long click. Each action does nothing when the service
     * reference is not found.
     */
    public void handleItemClick(String serviceRef, boolean longClick) {
        ProfilePreferences settings;
        String action;
        if (longClick) {
            settings = ProfilePreferences.initialize(DreamFragment.mainActivity);
            action = settings.getStringPref("picon_long_click", "2");
        } else {
            settings = ProfilePreferences.initialize(DreamFragment.mainActivity);
            action = settings.getStringPref("picon_short_click", "1");
        }

        if ("1".equals(action)) {
            EpgItem service = AppSettings.getInstanceWithContext(context).findServiceInBouquet(null, serviceRef);
            if (service != null) {
                ServiceList bouquet = null;
                if (listener != null) {
                    bouquet = listener.getBouquet();
                }
                // The fragment's current bouquet is used only if it holds the service. Otherwise
                // AppSettings looks up a bouquet for it.
                if (bouquet == null || !bouquet.containsItem(service)) {
                    bouquet = AppSettings.getInstanceWithContext(context).findBouquetForService(service);
                }
                if (listener != null) {
                    listener.showSingleEpgView(DreamFragment.mainActivity, bouquet, service, getListView(), listName);
                }
            }
        } else if ("2".equals(action)) {
            EpgItem service = AppSettings.getInstanceWithContext(context).findServiceInBouquet(null, serviceRef);
            if (service != null) {
                TaskManager.getInstance(DreamFragment.mainActivity).addTask(new ZapAction(new StringBuilder("Zap to ").append(service.description).toString(), Task.Priority.HIGH, service));
            }
        } else if ("3".equals(action)) {
            EpgItem service = AppSettings.getInstanceWithContext(context).findServiceInBouquet(null, serviceRef);
            if (service != null) {
                AppSettings.getInstanceWithContext(DreamFragment.mainActivity).startDefaultStreamCheck(service, DreamFragment.mainActivity);
            }
        }
    }

    @Override
    public void setCurrentEvent(Program event) {
        this.focusedEvent = event;
    }

    @Override
    public Program getEventAt(Integer cursorId) {
        for (int i = 0; i < getPageCount(); i++) {
            List<Program> page = pages.get(i);
            if (page != null) {
                for (Program event : page) {
                    if (event.ratingCode != null && event.ratingCode.equals(cursorId)) {
                        event.nextProgram = getNextEvent(cursorId, false);
                        event.previousProgram = getPreviousEvent(cursorId, false);
                        return event;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Both ends are inclusive. A date equal to start or end counts as between.
     */
    public boolean isBetween(Date date, Date start, Date end) {
        return (start.before(date) || start.getTime() == date.getTime())
                && (end.after(date) || end.getTime() == date.getTime());
    }

    @Override
    public void refreshView() {
        if (cursor != null && !cursor.isClosed()) {
            getClass().toString();
            getRecyclerViewId();
            cursor.close();
            cursor = null;
        }
    }

    /**
     * When true, one cursor serves every page load. Subclasses that return false get a new query
     * for each page.
     */
    public boolean isCursorReusable() {
        return true;
    }

    @Override
    public void setChannelSelected(int position, boolean isOpenWatcher) {
        getRecyclerViewId();
        pages.clear();

        if (cursor != null) {
            cursor.close();
            cursor = null;
            getRecyclerViewId();
        }
    }

    @Override
    public void reload() {
        if (isSelectionMode()) {
            // Swipe refresh stays off while this selection is pending. onDestroyActionMode turns
            // it back on.
            selectionPending = true;
            if (listener != null) {
                listener.setSwipeRefreshEnabled(false);
            }

            Cursor cur = queryCursor();
            cur.moveToFirst();
            selectedEvents.clear();
            Program lastFocusedEvent = null;

            while (!cur.isAfterLast()) {
                EmptyMarker cols = getCursorColumns(cur);
                lastFocusedEvent = createItem(cur, cols);
                selectedEvents.add(lastFocusedEvent);
                cur.moveToNext();
            }

            if (actionMode == null) {
                if (DreamFragment.mainActivity instanceof MainActivity) {
                    actionMode = ((MainActivity) (DreamFragment.mainActivity)).startSupportActionMode(actionCallback);
                }
            }

            String text = DreamFragment.mainActivity.getResources().getString(R.string.selected);
            actionMode.setTitle(selectedEvents.size() + " " + text);

            EpgCursorAdapter.updateMenu(this, lastFocusedEvent, getActionMenu(), context, selectedEvents);
            // Discards pooled view holders, so rows scrolled into view are created again instead
            // of reused from the pool.
            recyclerView.getRecycledViewPool().clear();
        }
    }

    public int nullToZero(Integer value) {
        return value == null ? 0 : value;
    }

    @Override
    public Program getNextEvent(Integer cursorId) {
        return getNextEvent(cursorId, true);
    }

    @Override
    public Program getPreviousEvent(Integer cursorId) {
        return getPreviousEvent(cursorId, true);
    }

    public boolean setupTimerButton(ImageButton listTimerButton, Program event, Integer pos, boolean forceEnabled) {
        // Delegates to setupTimerIcon with forceEnabled false.
        return setupTimerIcon(listTimerButton, event, false);
    }

    /**
     * Shows the timer button only when AppSettings finds a timer for the event, and returns true
     * in that case. The icon is chosen in this order: priority unset gives the offline icon, days
     * == 1 gives the favourite icon, a running event gets only the active color filter,
     * offsetAfter == 1 gives the zap icon, and otherwise the plain timer icon with its color.
     */
    public boolean setupTimerIcon(final ImageButton timer, Program event, boolean forceEnabled) {
        if (timer != null) {
            TimerModel timerModel = AppSettings.getInstanceWithContext(context).findMatchingTimer(event);
            if (timerModel != null) {
                timer.setVisibility(View.VISIBLE);
                timer.setOnClickListener(new DetailsClickListener(this, event));
                if (timerModel.isPriorityUnset()) {
                    timer.setImageDrawable(AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_timer_offline));
                    return true;
                }
                if (timerModel.days == 1) {
                    timer.setImageDrawable(AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_list_fav));
                    return true;
                }
                Date now = AppSettings.getAdjustedDate();
                // A timer is shown as active while its event is running
                boolean running;
                if (!forceEnabled) {
                    // Both bounds are strict, and a missing start or end time means not running.
                    running = event.startTime != null && event.startTime.getTime() < now.getTime()
                            && event.endTime != null && event.endTime.getTime() > now.getTime();
                } else {
                    running = true;
                }
                if (running) {
                    // Only the color filter changes here, so the button keeps whatever drawable it
                    // already had.
                    timer.setColorFilter(AppSettings.getInstanceWithContext(context).getColor2(R.attr.colorListIconTimerActive));
                } else if (timerModel.offsetAfter == 1) {
                    timer.setImageDrawable(AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_list_timer_zap));
                } else {
                    timer.setImageDrawable(AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_list_timer));
                    timer.setColorFilter(AppSettings.getInstanceWithContext(context).getColor2(R.attr.colorListIconTimer));
                }
                return true;
            }
            timer.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Shows the movie icon and a playback click handler when isMovie is true. Otherwise it hides
     * the button and returns false.
     */
    public boolean setupMovieButton(final ImageButton timer, boolean isMovie, Program event) {
        if (timer != null) {

            if (isMovie) {
                timer.setVisibility(View.VISIBLE);
                timer.setImageDrawable(AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_list_movie));

                timer.setOnClickListener(new PlaybackClickListener(this, event));
                return true;
            } else {
                timer.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Modes 1 and 2 set the layout to the matching color. Mode 0 leaves the current background.
     */
    public void setLayoutBackground(LinearLayout layoutChannelText) {
        if (layoutChannelText != null) {
            if (iconBackgroundMode == 1) {
                layoutChannelText.setBackgroundColor(getBackgroundColor());
            } else if (iconBackgroundMode == 2) {
                layoutChannelText.setBackgroundColor(getBackgroundColor());
            }
        }
    }

    /**
     * Handles a selection tap and always returns true. In selection mode it adds or removes the
     * event and updates the action bar title and menu. Otherwise it replaces any earlier selection
     * with this one event and opens a new action mode.
     */
    public boolean toggleSelection(View reminderView, Program event) {
        if (listener != null) {
            listener.setSwipeRefreshEnabled(false);
        }

        if (isSelectionMode()) {
            AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange("EVENT_SELECTED", event);

            Program clickedEvent = null;
            // getEvents may first add focusedEvent to an empty selectedEvents. The search then
            // uses isSameProgram, so a different Program object for the same programme still
            // matches.
            for (Program e : getEvents()) {
                if (e.isSameProgram(event)) {
                    clickedEvent = e;
                    break;
                }
            }
            if (clickedEvent != null) {
                // clickedEvent was taken from selectedEvents itself, so indexOf finds it.
                selectedEvents.remove(selectedEvents.indexOf(clickedEvent));
                reminderView.setBackgroundDrawable(getItemBackground(event));

                if (selectedEvents.size() == 0) {
                    // Removing the last event closes the action bar, and onDestroyActionMode
                    // clears the rest of the state.
                    actionMode.finish();
                    actionMode = null;
                    return true;
                } else {
                    // After a removal, focus moves to the first event still selected.
                    focusedEvent = selectedEvents.get(0);
                }
            } else {
                focusedEvent = event;
                selectedEvents.add(event);

                event.getChannelName();
                reminderView.getId();
                toString();

                reminderView.setBackgroundDrawable(DreamFragment.mainActivity.getResources().getDrawable(R.drawable.list_activated_holo));
                selectedView = reminderView;
                selectedViews.add(reminderView);

                if (actionMode == null) {
                    if (DreamFragment.mainActivity instanceof MainActivity) {
                        actionMode = ((MainActivity) (DreamFragment.mainActivity)).startSupportActionMode(actionCallback);
                    }
                }
            }

            String text = DreamFragment.mainActivity.getResources().getString(R.string.selected);
            actionMode.setTitle(selectedEvents.size() + " " + text);

            EpgCursorAdapter.updateMenu(this, event, getActionMenu(), context, selectedEvents);

            return true;
        } else {
            if (actionMode != null) {
                // Finishing runs onDestroyActionMode, which clears focusedEvent and selectedViews.
                // That is why both are set only after this call.
                actionMode.finish();
            }

            focusedEvent = event;
            AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange("EVENT_SELECTED", event);

            String listName = toString();

            AppSettings.log("Showing contextual actionbar for event: " + event.getChannelName() + " and view " + reminderView.getId() + " and list " + listName, false, false, false);

            reminderView.setBackgroundDrawable(DreamFragment.mainActivity.getResources().getDrawable(R.drawable.list_activated_holo));
            reminderView.setActivated(true);
            selectedView = reminderView;
            selectedViews.add(reminderView);

            if (DreamFragment.mainActivity instanceof MainActivity) {
                actionMode = ((MainActivity) (DreamFragment.mainActivity)).startSupportActionMode(actionCallback);
            }

            EpgCursorAdapter.updateMenu(this, event, getActionMenu(), context, selectedEvents);

            return true;
        }
    }

    /**
     * Loads the page of the first visible row. For example, row 65 with 30 per page gives page 2.
     * Before the first load has finished, it always loads page 0.
     */
    public final void loadFirstVisiblePage(final ServiceList bouquet, EpgItem channel, boolean reload) {
        int start = 0;
        if (recyclerView != null && recyclerView.getLayoutManager() != null && !firstLoad) {
            // Requires the RecyclerView's layout manager to be a StatefulLayoutManager.
            start = (((StatefulLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
        }
        startLoad(bouquet, channel, reload, toPageIndex(start));
    }

    /**
     * Starts a PageLoadTask only while none is pending. Otherwise the requested page is not
     * remembered, and the pending task is only told to end its preload wait.
     */
    public final void startLoad(final ServiceList bouquet, EpgItem channel, boolean reload, int pageToLoad) {
        if (loadTask == null) {
            new StringBuilder("refreshData ").append(listName).append(" Start ").append(getListView() != null ? getListView().getId() : "").toString();
            // The task keeps the page size from this moment, and onPostExecute uses it to turn
            // in-page indexes into positions.
            PageLoadTask task = new PageLoadTask(this, pageToLoad, getPageSize(), bouquet, channel, reload);
            loadTask = task;
            task.executeOnExecutor(loadExecutor, new Void[0]);
        } else {
            new StringBuilder("refreshData ").append(listName).append(" IGNORED Start ").append(getListView() != null ? getListView().getId() : "").toString();

            // A running load is told to stop waiting and load right away
            if (loadTask instanceof PageLoadTask)
                ((PageLoadTask) loadTask).keepRunning = false;
        }
    }

    public int getContextMenuRes() {
        return R.menu.menu_actionbar_baseepg;
    }

    @Override
    public final int getCount() {
        return totalCount;
    }

    @Override
    public final int getItemCount() {
        return totalCount;
    }

    @Override
    public Program getItem(int position) {
        return getItemAtPosition(position, true);
    }

    @Override
    public long getItemId(int position) {
        try {
            return super.getItemId(position);
        } catch (Exception e) {
            AppSettings.logError("Cursoradapter getItemId() " + getClass().toString(), e);
        }
        return 0;
    }

    /**
     * Hook that onPostExecute calls on the main thread with the total row count and the new page's
     * items. It does nothing here.
     */
    public void onPageLoaded(int pageCount, List<Program> items) {
    }

    @Override
    public Program resolveEvent(Program event) {
        Cursor cur = queryCursor();
        try {
            cur.moveToFirst();
            int colStart = cur.getColumnIndexOrThrow("start");

            while (!cur.isAfterLast()) {
                String textStart = cur.getString(colStart);

                Date start = parseStart(textStart);
                if (start != null) {
                    if (start.getTime() == event.getStartTimeMillis()) {
                        Program ret = createItem(cur, getCursorColumns(cur));
                        ret.nextProgram = getNextEvent(ret.ratingCode, true);
                        ret.previousProgram = getPreviousEvent(ret.ratingCode, true);
                        return ret;
                    }
                }
                cur.moveToNext();
            }
        } catch (ParseException ex) {
        } finally {
            if (cur != null) cur.close();
        }

        return null;
    }

    /**
     * Sets up a row's channel label and picon. There are three cases: a remote logo loaded by
     * Glide, a local picon bitmap, or a text button with the service name. It returns false only
     * when there is neither a picon nor a text button. The timer parameter is the image button
     * that shows the picon.
     */
    public boolean setupTitleAndButtons(final String serviceListName, final String serviceName, final ImageButton timer,
                                           final Button foremost, final int pos,
                                           boolean listenerSet, Program event, boolean isOpenWatcher, TextView shortName,
                                           boolean showNumber, boolean shortName2, int textSizeCode, boolean isLargeImage) {
        // computeIconWidth's second argument picks the wider set of values, so these two calls
        // give the small and large icon widths for the same text size.
        int iconWidthSmall = computeIconWidth(textSizeCode, false, isLargeImage);
        int iconWidthLarge = computeIconWidth(textSizeCode, true, isLargeImage);

        String sref = serviceListName;
        // For bouquet queries, the service id is taken from the service reference and used for
        // picon lookups.
        if (serviceListName != null && serviceListName.contains("FROM BOUQUET")) {
            sref = AppSettings.getInstanceWithContext(context).getServiceIdFromRef(serviceName);
        }

        if (shortName != null) {
            if (shortName2 || showNumber) {
                String text = "";
                // With both number and name, the label shows two lines. For example, position 4
                // and the name "ARD" give "5\nARD".
                if (showNumber && shortName2) {
                    text = pos + 1 + "";
                    if (event.getServiceName() != null)
                        text += "\n" + event.getServiceName();
                    ((TextView) shortName).setSingleLine(false);
                    ((TextView) shortName).setMaxLines(2);
                } else if (shortName2) {
                    ((TextView) shortName).setMaxLines(1);
                    ((TextView) shortName).setSingleLine(true);
                    if (event.getServiceName() != null)
                        text = event.getServiceName();
                } else {
                    ((TextView) shortName).setMaxLines(1);
                    ((TextView) shortName).setSingleLine(true);
                    text = ((pos + 1)) + "";
                }
                shortName.setText(text);

                ((TextView) shortName).setVisibility(View.VISIBLE);

                // A visible label gets bottom padding under the icon and the button, and a hidden
                // label removes it.
                timer.setPadding(0, 0, 0, textPadding);
                if (foremost != null) {
                    foremost.setPadding(0, 0, 0, textPadding);
                }
            } else {
                ((TextView) shortName).setVisibility(View.GONE);

                timer.setPadding(0, 0, 0, 0);
                if (foremost != null) {
                    foremost.setPadding(0, 0, 0, 0);
                }
            }
        }

        // A remote logo is used only when picons are on, no local picon exists, and some bouquet
        // holds the service with a non-blank piconUrl.
        if (showPicons && !AppSettings.getInstanceWithContext(context).hasPicon(sref) && AppSettings.getInstanceWithContext(context).findServiceAnyBouquet(sref) != null && AppSettings.getInstanceWithContext(context).findServiceAnyBouquet(sref).piconUrl != null && AppSettings.getInstanceWithContext(context).findServiceAnyBouquet(sref).piconUrl.trim().length() > 0) {
            String url = AppSettings.getInstanceWithContext(context).findServiceAnyBouquet(sref).piconUrl;

            if (foremost != null) {
                foremost.setVisibility(View.GONE);
            }
            setShortTitle(serviceName, foremost, null, iconWidthLarge, iconWidthSmall);
            timer.setVisibility(View.VISIBLE);
            // The width is set to 1 pixel before the logo loads. The widths and views go to the
            // LogoLoadListener passed to Glide.
            timer.getLayoutParams().width = 1;

            url = AppSettings.getInstanceWithContext(context).findServiceAnyBouquet(sref).piconUrl;
            if (url != null && url.trim().length() > 0) {
                try {
                    ((RequestBuilder) Glide.with(DreamFragment.mainActivity)
                            .load(url)
                            .transform(new BigBitmapTransformation(220)))
                            .listener(new LogoLoadListener(this, url, null, timer, serviceName, foremost, iconWidthLarge, iconWidthSmall, listenerSet, sref, event, isOpenWatcher, shortName))
                            .into(timer);
                } catch (Exception e) {
                }
            }
        } else {
            if (showPicons && AppSettings.getInstanceWithContext(context).hasPicon(sref)) {
                // A local picon comes from the database as a bitmap.
                timer.setImageBitmap(AppSettings.getInstanceWithContext(context).database.getPicon(sref, false));

                if (foremost != null) {
                    foremost.setVisibility(View.GONE);
                }
                timer.setVisibility(View.VISIBLE);
                if (listenerSet) {
                    timer.setOnClickListener(new ProgramClickListener(this, sref, event, isOpenWatcher));
                    timer.setOnLongClickListener(new ProgramLongClickListener(this, sref, event, isOpenWatcher));
                }

                if (shortName != null) {
                    // With the dark background mode, the label uses the dark-background text
                    // color.
                    if (iconBackgroundMode == 2) {
                        ((TextView) shortName).setTextColor(pickerDarkTextColor);
                    }
                }
                // The label gets the same width as the icon.
                if (AppSettings.getInstanceWithContext(context).isLargePiconWidth()) {
                    timer.getLayoutParams().width = iconWidthLarge + iconWidth;
                    if (shortName != null)
                        ((TextView) shortName).getLayoutParams().width = iconWidthLarge + iconWidth;
                } else {
                    timer.getLayoutParams().width = iconWidth + iconWidthSmall;
                    if (shortName != null)
                        ((TextView) shortName).getLayoutParams().width = iconWidth + iconWidthSmall;
                }
            } else {
                // Without a picon, the service name is shown on the text button. Its width is
                // forced only while picons are enabled.
                if (foremost != null) {
                    timer.setVisibility(View.GONE);

                    if (showPicons) {
                        if (wideColumns) {
                            foremost.getLayoutParams().width = iconWidthLarge + iconWidth;
                        } else {
                            foremost.getLayoutParams().width = iconWidthSmall + iconWidth;
                        }
                    }
                    if (iconBackgroundMode == 2) {
                        ((Button) foremost).setTextColor(pickerDarkTextColor);
                    }
                    foremost.setVisibility(View.VISIBLE);
                    if (shortName != null) {
                        if (iconBackgroundMode == 2) {
                            ((TextView) shortName).setTextColor(pickerDarkTextColor);
                        }
                    }
                    if (shortName != null) {
                        if (showNumber) {
                            ((TextView) shortName).setText((pos + 1) + "");
                        } else {
                            ((TextView) shortName).setText("");
                        }
                    }
                    ((Button) foremost).setText(serviceName);
                    if (listenerSet) {
                        foremost.setOnClickListener(new ProgramClickListener2(this, sref, event, isOpenWatcher));
                        foremost.setOnLongClickListener(new ProgramLongClickListener2(this, sref, event, isOpenWatcher));
                    }
                } else {
                    // With no text button, the picon button stays visible but without a picon,
                    // sized to the icon width, and the method returns false.
                    timer.setVisibility(View.VISIBLE);

                    if (wideColumns) {
                        timer.getLayoutParams().width = iconWidthLarge + iconWidth;
                    } else {
                        timer.getLayoutParams().width = iconWidthSmall + iconWidth;
                    }
                    return false;
                }
            }
        }
        return (true);
    }

    /**
     * Background for rows that are not highlighted. null removes the background, and subclasses
     * can return their own.
     */
    public Drawable getItemBackground(Program x) {
        return null;
    }

    /**
     * Shows the abbreviation from shortName and sizes the label to the icon width. When shortName
     * is null, nothing changes.
     */
    public final void setShortTitle(String serviceName, Button foremost, TextView shortName, int iconWidthLarge, int iconWidthSmall) {
        if (shortName != null) {
            shortName.setText(shortName(serviceName));
            ((TextView) shortName).setVisibility(View.VISIBLE);
            if (foremost != null) {
                foremost.setVisibility(View.GONE);
            }
            if (wideColumns) {
                shortName.getLayoutParams().width = iconWidthLarge + iconWidth;
            } else {
                shortName.getLayoutParams().width = iconWidthSmall + iconWidth;
            }
        }
    }

    /**
     * Shows the theme's refresh icon with the timer color, and a click handler for the given
     * service.
     */
    public void setupRefreshButton(ImageButton button, Activity activity, EpgItem service) {
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setImageDrawable(AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_actionbar_refresh));
            button.setColorFilter(AppSettings.getInstanceWithContext(context).getColor2(R.attr.colorListIconTimer));
            button.setOnClickListener(new RefreshClickListener(this, activity, service));
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up an icon width in dp-like units from the text size code. isLargeImage moves the code
     * up one step. For example, code 0 with a large image becomes 1, which gives 220 for the wide
     * variant and 100 otherwise. Codes outside -1 to 3 give 0.
     */
    public static int computeIconWidth(int textSizeCode, boolean isOpenWatcher, boolean isLargeImage) {
        if (isLargeImage)
            textSizeCode++;
        int iconWidth = 0;
        if (textSizeCode == -1) {
            if (isOpenWatcher)
                iconWidth = 100;
            else
                iconWidth = 80;
        }
        if (textSizeCode == 1)
            if (isOpenWatcher)
                iconWidth = 220;
            else
                iconWidth = 100;
        if (textSizeCode == 2)
            if (isOpenWatcher)
                iconWidth = 250;
            else
                iconWidth = 120;
        if (textSizeCode == 3)
            if (isOpenWatcher)
                iconWidth = 300;
            else
                iconWidth = 200;
        if (textSizeCode == 0) {
            if (isOpenWatcher)
                iconWidth = 150;
            else
                iconWidth = 100;
        }
        return iconWidth;
    }

    @Override
    public View getListView() {
        return recyclerView;
    }

    @Override
    public Program getSelectedEvent() {
        return focusedEvent;
    }

    @Override
    public String getHeader() {
        return listName;
    }

    public void updateItemBackground(View convertView, @NonNull Program event) {
        // In selection mode, a row is highlighted if any selected event isSameProgram matches it.
        // Otherwise only the row whose event equals focusedEvent is highlighted. Calling getEvents
        // can add focusedEvent to an empty selection.
        if (isSelectionMode()) {
            boolean selected = false;
            for (Program x : getEvents())
                if (x.isSameProgram(event))
                    selected = true;

            if (selected)
                convertView.setBackgroundDrawable(DreamFragment.mainActivity.getResources().getDrawable(R.drawable.list_activated_holo));
            else
                convertView.setBackgroundDrawable(getItemBackground(event));
        } else {
            if (event.equals(focusedEvent)) {
                convertView.setBackgroundDrawable(DreamFragment.mainActivity.getResources().getDrawable(R.drawable.list_activated_holo));
            } else {
                convertView.setBackgroundDrawable(getItemBackground(event));
            }
        }
    }

    @Override
    public List<Program> getEvents() {
        if (selectedEvents.size() == 0) {
            if (focusedEvent != null) {
                selectedEvents.add(focusedEvent);
            }
        }
        return selectedEvents;
    }

    public void setItemClickListeners(View layout, @NonNull Program event) {
        layout.setOnClickListener(new ProgramViewClickListener(this, false, layout, event));
        layout.setOnLongClickListener(new ViewLongClickListener(this, layout, event));
    }

    @NonNull
    public Program newEvent() {
        return new Program();
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    public String getTitle() {
        return "";
    }

    /**
     * Label of the previous-event link in the detail view; event lists override it.
     */
    @Override
    public String getDateText() {
        return "";
    }

    /**
     * Label of the next-event link in the detail view; event lists override it.
     */
    @Override
    public String getChannelName() {
        return "";
    }

    public String getSubtitle() {
        return "";
    }

    @Override
    public void setFilter(String text) {
    }

    @Override
    public void setDay(int index) {
    }

    public boolean isPreloadEnabled() {
        return false;
    }

    /**
     * In the base class, two events count as the same only when both are null. So when a loaded
     * page replaces one already held, onPostExecute marks every index as changed unless a subclass
     * overrides this.
     */
    public boolean sameEvent(Program ev1, Program ev2) {
        if (ev1 == null && ev2 == null)
            return true;
        else return false;
    }

    /**
     * Loads one page off the main thread. doInBackground stores its output in the result field and
     * returns null, and onPostExecute reads that field on the main thread.
     */
    public static class PageLoadTask extends AsyncTask {
        /**
         * Set true at the start of the preload wait. startLoad sets it false from the main thread
         * to end the wait early.
         */
        public boolean keepRunning;
        public final int page;
        public final int pageSize;
        public final EventListAdapter adapter;
        public final ServiceList filter;
        public final EpgItem channelFilter;
        public PageResult result;
        /**
         * Receives startLoad's reload argument. When it is true and the adapter enables
         * preloading, the task waits before reading.
         */
        public final boolean preload;

        public PageLoadTask(EventListAdapter adapter, int page, int pageSize, ServiceList filter, EpgItem channelFilter, boolean preload) {
            this.adapter = adapter;
            this.page = page;
            this.pageSize = pageSize;
            this.filter = filter;
            this.channelFilter = channelFilter;
            this.preload = preload;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(Object[] params) {
            // The wait lasts up to 5 × 100 ms, or 500 ms, and ends early once keepRunning is
            // false.
            if (preload && adapter.isPreloadEnabled()) {
                // Wait briefly so that a following load request can cancel the wait
                try {
                    keepRunning = true;
                    int wait = 5;
                    adapter.getRecyclerViewId();
                    while (wait > 0) {
                        if (keepRunning) {
                            Thread.sleep(100);
                            wait--;
                        } else {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                }
                adapter.getRecyclerViewId();
                keepRunning = false;
            }
            try {
                // If loading fails, the task gets an empty page 0 with total 0. onPostExecute then
                // sets totalCount to 0 if it differed.
                result = adapter.loadPageFromCursor(page, pageSize, filter, channelFilter);
            } catch (Exception ex) {
                AppSettings.logError("Error in doInBackground ", ex);
                result = new PageResult();
                result.page = 0;
                result.total = 0;
                result.items = new ArrayList<>();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result2) {
            PageResult result = this.result;
            new StringBuilder().append("refreshData finished ").append(adapter.listName).append(" ").append(adapter.getListView() != null ? adapter.getListView().getId() : "").toString();

            adapter.firstLoad = false;

            // The page's previous items, if they are still held, are used to find which rows
            // changed.
            List<Program> events = (List<Program>) adapter.pages.get(result.page);
            List<Program> newEvents = result.items;
            List<Integer> changedEvents = null;

            if (events != null && newEvents != null) {
                changedEvents = new ArrayList<>();
                // An index counts as changed when sameEvent rejects the pair or the new page is
                // shorter than the old one.
                for (int i = 0; i < events.size(); i++) {
                    if (newEvents.size() > i) {
                        if (!adapter.sameEvent(events.get(i), newEvents.get(i))) {
                            changedEvents.add(i);
                        }
                    } else {
                        changedEvents.add(i);
                    }
                }
            }

            adapter.pages.put(result.page, result.items);
            adapter.getPageCount();
            result.items.size();
            adapter.getRecyclerViewId();

            // Fine-grained updates are used only when the total is unchanged and an already held
            // page was replaced by one of the same size. A first-time page load (events null)
            // always takes the else branch.
            if (adapter.totalCount == result.total && (events != null || newEvents == null) && (events == null || newEvents == null || events.size() == newEvents.size())) {

                // Placeholder positions served while pages were missing are refreshed first.
                for (Object pos : adapter.changedPositions) adapter.notifyItemChanged((Integer) pos);

                if (changedEvents != null && changedEvents.size() > 0) {
                    for (int pos : changedEvents) {
                        // Converts an in-page index to an absolute position. For example, page 2
                        // with index 4 and 30 per page gives 64. Positions already notified as
                        // placeholders are skipped.
                        pos += result.page * adapter.getPageSize();
                        if (!adapter.changedPositions.contains(pos))
                            adapter.notifyItemChanged(pos);
                    }
                    changedEvents.clear();
                }

            } else {
                if (adapter.totalCount != result.total) {
                    adapter.totalCount = result.total;
                    // A changed total invalidates every position, so the whole list is rebound.
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.totalCount = result.total;
                    int position = adapter.getPageSize() * result.page;

                    // The last page may hold fewer items than a full page
                    if (result.page == adapter.getPageCount() - 1) {
                        // For example, 95 rows with 30 per page and page 3 notify the range
                        // starting at 90 with 95 - 90 = 5 items.
                        adapter.notifyItemRangeChanged(position, adapter.totalCount - adapter.getPageSize() * (adapter.getPageCount() - 1));
                    } else {
                        adapter.notifyItemRangeChanged(position, adapter.getPageSize());
                    }
                }
            }

            // Placeholder positions are forgotten after either branch.
            adapter.changedPositions.clear();
            adapter.onPageLoaded(result.total, result.items);
            if (adapter.getTitleView() != null) {
                // With no rows and an empty text set by the subclass, the title view shows that
                // text. A CLEAR_LIST_CACHE change is fired with the key "<listName>_<view id>".
                if (adapter.totalCount == 0 && adapter.getEmptyTextRes() != 0) {
                    adapter.getTitleView().setText(adapter.getEmptyTextRes());
                    adapter.getTitleView().setVisibility(View.VISIBLE);

                    AppSettings.getInstance().firePropertyChange("CLEAR_LIST_CACHE", adapter.listName + "_" + adapter.getRecyclerViewId());
                } else {
                    adapter.getTitleView().setVisibility(View.GONE);
                }
            } else {
                adapter.getClass().getSimpleName();
            }
            // Clearing both fields lets startLoad and getItemAtPosition start the next page load.
            adapter.loadTask = null;
            adapter.loading = false;

            if (adapter.listener != null)
                adapter.listener.updateSwipeForView(adapter.getListView());
        }
    }
}
