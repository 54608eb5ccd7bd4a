/*
 * Shows the details of one programme event: title, description, air time, service with picon, an
 * optional cover image read from the local database, and a bottom sheet whose pager lists related
 * events. An event arrives through setEvent or setListAdapter and is drawn by refreshView, which
 * runs on every resume and after each move to a neighbouring event. Swipes and the previous/next
 * controls move through the attached EpgView list. While its view exists the fragment listens to
 * AppSettings property changes to track timer, movie and search updates. The static lastEvent and
 * detailPagerAdapter are shared by every instance, so the last event set or pager built by any
 * instance is visible to all.
 */
package app.ui.detail;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.tvh.player.R;

import app.billing.MainActivity;
import app.billing.ProfilePreferences;
import app.data.Program;
import app.data.ProgramPair;
import app.data.ServiceList;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.EpgView;
import app.epg.now.EpgNowFragment;
import app.epg.search.MultiSearchPager;
import app.pager.PagerUtils;
import app.task.BareTask;
import app.task.Task;
import app.task.TaskManager;
import app.util.MessageUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import vpbs.ViewPagerBottomSheetBehavior;

public class EventDetailFragment extends DreamFragment implements PropertyChangeListener {

    /**
     * Event being shown; may be null, in which case getCurrentEvent2 falls back to the static
     * lastEvent.
     */
    public Program currentEvent = null;
    public EpgView eventList;
    /**
     * Cleared by onPause and setEvent; none of the methods here ever set it to true.
     */
    public boolean needsRefresh;
    /**
     * Last event passed to setEvent by any instance, kept so a freshly created view can still
     * redraw it.
     */
    public static Program lastEvent;
    /**
     * Pager adapter rebuilt by every non-legacy refreshView; being static, getCurrentEvent and
     * getEvents of any instance read whichever pager was built last.
     */
    public static DetailPager detailPagerAdapter;
    public View rootView;
    /**
     * Pixel height given to the cover view: 1.2 times the bitmap height, capped at half the
     * screen, or 0 when no cover is shown.
     */
    public int coverHeight;
    public ImageView coverView;
    /**
     * Gates the cover lookup in refreshView and the scroll listener in onViewCreated; refreshView
     * resets it to false when no cover can be shown.
     */
    public boolean coverEnabled = false;
    public boolean suppressScroll;
    /** True while the fragment is shown in the detail pane next to a list. */
    public boolean inDetailPane;
    /**
     * Recognises horizontal flings through SwipeListener; it acts only on touch events that other
     * code passes to it.
     */
    public final GestureDetector gestureDetector = new GestureDetector(new SwipeListener());

    /**
     * onCreateView inflates whatever this returns, so an overriding layout must contain every view
     * id looked up in this class.
     */
    public int getLayoutId() {
        return R.layout.fragment_event_detail;
    }

    /**
     * Intentionally empty; the displayed data is redrawn by refreshView from onResume instead.
     */
    @Override
    public void refreshData() {
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.details);
    }

    /**
     * Turns a horizontal fling into a move to a neighbouring event in eventList.
     */
    public final class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Stays false when the gesture is mostly vertical, too short or too slow, or when
            // navigation throws.
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Both the distance and the speed must exceed 100 px (px/s for speed). Example:
                // diffX 150, diffY 40, velocityX 300 is horizontal and passes; diffX 80 fails
                // whatever the speed.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        // A rightward swipe is allowed only when nextProgram is linked and calls
                        // selectPrevious, and a leftward swipe needs previousProgram and calls
                        // selectNext. This matches which arrow refreshView shows for each link.
                        if (diffX > 0) {
                            // Swipe to the right
                            if (currentEvent != null && currentEvent.nextProgram != null)
                                selectPrevious(currentEvent);
                        } else {
                            // Swipe to the left
                            if (currentEvent != null && currentEvent.previousProgram != null)
                                selectNext(currentEvent);
                        }
                        // The fling counts as consumed once the thresholds pass, even when no
                        // neighbour was linked and nothing moved.
                        result = true;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }


    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Returns currentEvent, or the static lastEvent when this instance has none yet, so a
     * recreated view can show the last event set by any instance.
     */
    public final Program getCurrentEvent2() {
        if (currentEvent != null)
            return currentEvent;
        else
            return lastEvent;
    }

    /**
     * Height left for the details scroll view: screen minus status bar, action bar, nav row, a
     * fixed 50dp tab, details block and title block. Example: 2000 - 60 - 150 - 100 - 150 - 300 -
     * 200 = 1040 px. The views report 0 height before layout, and tall blocks can make the result
     * negative.
     */
    public int computeDetailsHeight() {
        View titleView = rootView.findViewById(R.id.layoutTitle);
        View detailsView = rootView.findViewById(R.id.layoutDetails);
        View navView = rootView.findViewById(R.id.layoutNav);

        Point size = AppSettings.getInstanceWithContext(mainActivity).getDisplaySize(mainActivity);
        int h_action = mainActivity.getSupportActionBar().getHeight();
        int h_screen = size.y;
        int h_status = getStatusBarOffset();

        int tab = AppSettings.dpToPx(50);

        int h_titles = titleView.getHeight();
        int h_details = detailsView.getHeight();
        int h_indicator = navView.getHeight();

        int result = h_screen - h_status - h_action - h_indicator - tab - h_details - h_titles;

        return result;
    }

    /**
     * Adds the 36dp header padding on devices whose Build.DEVICE contains "_cheets" to the system
     * status_bar_height dimension. If the lookup fails or throws, only what was already added is
     * returned.
     */
    public int getStatusBarOffset() {

        int result = 0;

        // Cheat on ChromeOS, return a header bar padding of 36dp
        if (Build.DEVICE.contains("_cheets"))
            result += AppSettings.dpToPx(36);

        try {
            // The identifier is looked up through the activity's resources, while the pixel size
            // is read through the fragment's own resources.
            int resourceId = getActivityResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result += getResources().getDimensionPixelSize(resourceId);
            }
        }
        catch (Exception e) {
        }

        return result;
    }

    /**
     * propertyChange calls this directly from whatever thread fires the event, so the state change
     * is posted to the UI thread.
     */
    public final void expandBottomSheet() {
        LinearLayout bsStateDetails = rootView.findViewById(R.id.bottom_sheet);
        final ViewPagerBottomSheetBehavior bsb = ViewPagerBottomSheetBehavior.from(bsStateDetails);
        mainActivity.runOnUiThread(new BottomSheetExpandRunnable(this, bsb));
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered before inflation; onDestroyView removes this listener, so events arrive only
        // while a view exists.
        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

        rootView = inflater.inflate(getLayoutId(),
                container, false);

        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollViewDetailsContent);
        // Touches on the details scroll view are passed to a TouchForwardListener bound to this
        // fragment.
        scrollView.setOnTouchListener(new TouchForwardListener(this));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow replaces the container with an EpgNowFragment, records it as the
        // activity's current fragment, pushes it on the fragment stack and hides the up arrow.
        // Returning true marks the item as handled.
        if (id == android.R.id.home) {
            FragmentManager fm = mainActivity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            EpgNowFragment n = new EpgNowFragment();
            ft.replace(R.id.fragmentContainer, n, "DETAIL");
            ft.commit();

            MainActivity.currentFragment = n;
            MainActivity.fragmentStack.add(n);

            mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the flag so a stale request does not survive a pause; onResume then redraws
        // unconditionally.
        needsRefresh = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws on every resume, so an event set while paused shows up once the fragment
        // returns.
        refreshView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cover scroll listener is attached only if the cover was enabled before the view was
        // created. A cover enabled later by setCoverVisible gets no listener on this view.
        if (coverEnabled) {
            final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollViewDetailsContent);
            // setOnScrollChangeListener exists only from API 23 (M), so older devices skip the
            // listener.
            boolean newApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

            if (newApi && scrollView != null) {
                scrollView.setOnScrollChangeListener(new CoverScrollListener(this));
            }
        }
    }

    /**
     * Looks up the integer preference stored under the action key; -2 means unset and does
     * nothing. Values 0 to 3 pick one of the four open actions, and any other value is ignored.
     */
    public void handleAction(String action) {

        int movieAction = ProfilePreferences.getInstance().getIntPref(action, -2);

        if (movieAction != -2) {

            switch (movieAction) {
                case 0:
                    openYoutube();
                    break;
                case 1:
                    openImdb();
                    break;
                case 2:
                    openMovieMate();
                    break;
                case 3:
                    openSeriesMate();
                    break;
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {

        try {
            // Dispatches on the event name; each branch runs inside the try, so an exception is
            // logged and the rest of that branch is skipped.
            if ("DETAIL_CLICKED".equals(e.getPropertyName())) {

                expandBottomSheet();
            } else if ("SEARCH_COMPLETED".equals(e.getPropertyName())) {
                // Search results are applied through DetailsLayoutRunnable on the UI thread.
                mainActivity.runOnUiThread(new DetailsLayoutRunnable(this, e));
            } else if ("TIMER_DATA_AVAILABLE".equals(e.getPropertyName())
                    || "TIMER_REMOVED".equals(e.getPropertyName())
                    || "MOVIE_FILE_MOVED".equals(e.getPropertyName())
                    || "TIMER_STATE_CHANGED".equals(e.getPropertyName())
                    || "TIMER_CONTENT_CHANGED".equals(e.getPropertyName())
                    ) {
                // Timer and movie events carry either a ProgramPair of old/new event or a single
                // Program. The menu is refreshed afterwards in every case.
                if (e.getNewValue() != null) {
                    // Probably an event
                    if (e.getNewValue() != null && e.getNewValue() instanceof ProgramPair) {
                        ProgramPair p = (ProgramPair) e.getNewValue();

                        // The pair applies only if it refers to the shown event: first matches it,
                        // or first is null and second matches. The new event is then shown and
                        // also pushed into the pager's current page.
                        if ((p.first != null && p.first.isSameProgram(getCurrentEvent())) ||
                                (p.first == null && p.second.isSameProgram(getCurrentEvent()))) {
                            ProgramPair pp = (ProgramPair) e.getNewValue();
                            setEvent(pp.second);
                            if (detailPagerAdapter != null && detailPagerAdapter.getCurrent() != null)
                                detailPagerAdapter.getCurrent().setCurrentEvent(pp.second);
                        }
                    } else if (e.getNewValue() != null && e.getNewValue() instanceof Program && !(e.getNewValue() instanceof ServiceList)) {
                        setEvent((Program) e.getNewValue());
                    }
                }
                mainActivity.runOnUiThread(new MenuRefreshRunnable(this));
            } else if ("MOVIE_RENAMED".equals(e.getPropertyName())) {
                // A String value replaces the shown event's channel name, which refreshView uses
                // as its title.
                if (e.getNewValue() != null && e.getNewValue() instanceof String)
                    this.currentEvent.setChannelName((String) e.getNewValue());

                mainActivity.runOnUiThread(new RefreshMenuRunnable(this));
            } else if ("MOVIE_TAGS_CHANGED".equals(e.getPropertyName())) {
                // A String value replaces the event's details, which refreshView prints as the
                // tags line.
                if (e.getNewValue() != null && e.getNewValue() instanceof String)
                    this.currentEvent.details = (String) e.getNewValue();

                mainActivity.runOnUiThread(new MenuRefreshTask(this));
            }
        } catch (Exception exc) {
            AppSettings.logError("Error in propertyChange", exc);
        }
    }

    @SuppressLint("SetTextI18n")
    public void refreshView() {

        AppSettings.log("Refresh view", false, false, false);

        // Without an event the text, picon and cover steps are skipped, but the bottom sheet below
        // is still set up.
        Program e = getCurrentEvent2();
        if (e != null) {
            TextView detailsTitle = (TextView) rootView.findViewById(R.id.textViewEventTitle);
            TextView detailsDescription = (TextView) rootView.findViewById(R.id.textViewDescription);
            TextView detailsTime = (TextView) rootView.findViewById(R.id.textViewEventTime);
            TextView detailsService = (TextView) rootView.findViewById(R.id.textViewEventService);

            ImageView picon = (ImageView) rootView.findViewById(R.id.imageViewPicon);

            // The picon comes from the database by service reference and is shown only if one
            // exists and the check_usepicons preference (default true) allows it. Otherwise the
            // view is hidden.
            Bitmap b = AppSettings.getInstanceWithContext(mainActivity).database.getPicon(e.getServiceRef(), true);
            if (b != null) {
                ProfilePreferences p = ProfilePreferences.getInstance();

                String keyShowPicons = p.resolveKey("check_usepicons");

                if (p.getPrefs().getBoolean(keyShowPicons, true)) {
                    picon.setVisibility(View.VISIBLE);
                    picon.setImageBitmap(AppSettings.getInstanceWithContext(mainActivity).makeBackgroundTransparent(b, false));
                } else
                    picon.setVisibility(View.GONE);

            } else
                picon.setVisibility(View.GONE);

            String sService = e.getServiceName();
            boolean nodata = false;
            // A channel name of "*****" marks a placeholder event: the title becomes the no-data
            // text and description and service are cleared.
            if ("*****".equals(e.getChannelName())) {
                detailsTitle.setText(R.string.no_epg_data_dummy);
                detailsDescription.setText("");
                detailsService.setText("");
            } else {

                // A blank title falls back to the service name and sets nodata, which later limits
                // the description to the service name.
                if (e.getChannelName() != null && e.getChannelName().trim().length() != 0)
                    detailsTitle.setText(e.getChannelName());
                else {
                    detailsTitle.setText(e.getServiceName());
                    nodata = true;
                }

                String details = "";

                ProfilePreferences p = ProfilePreferences.getInstance();
                String keyShowTags = p.resolveKey("check_showtags");

                // The tags line needs the check_showtags preference (default true) and non-empty
                // details.
                if (p.getPrefs().getBoolean(keyShowTags, true) && e.getDetails().length() > 0)
                    details = MessageUtils.startBuilder("\n").append(getString(R.string.tags)).append(" ").append(e.getDetails()).toString();

                // A genre line is added when the event has a sortIndex, the check_show_genre
                // preference allows it, and getGenreName returns a name.
                if (e.sortIndex != null) {
                    p = ProfilePreferences.getInstance();
                    String keyShowGenre = p.resolveKey("check_show_genre");

                    if (p.getPrefs().getBoolean(keyShowGenre, true)) {
                        String s = AppSettings.getInstance().getGenreName(mainActivity, e.sortIndex, false);
                        if (s != null)
                            details = MessageUtils.concatStrings(details, MessageUtils.startBuilder("\n").append(getString(R.string.content_type)).append(": ").append(s).toString());
                    }
                }

                String baseUrl = "";
                // Builds a location line for recorded movies from baseUrl, with the configured
                // movie directory removed. Example: dir "/media/hdd/movie/" and baseUrl
                // "/media/hdd/movie/Series/" give "Series/", then "<location text> Series" after
                // the trailing slash is cut. An empty remainder shows the default-location text
                // and ".Trash" shows the trash text.
                if (currentEvent != null && currentEvent.baseUrl != null && currentEvent.baseUrl.length() > 0) {
                    String fp = getString(R.string.movielocation);
                    String mdir = currentEvent.baseUrl;
                    if (mdir.startsWith(AppSettings.getInstanceWithContext(mainActivity).getMovieDir(true)))

                        mdir = mdir.replace(AppSettings.getInstanceWithContext(mainActivity).getMovieDir(true), "");

                    if (mdir.length() == 0)
                        mdir = getString(R.string.location_default);
                    else if (mdir.equals(".Trash")) {
                        mdir = getString(R.string.trash);
                    }

                    baseUrl = MessageUtils.concatThree(fp, " ", mdir);
                    if (baseUrl.endsWith("/"))
                        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                }


                // The location line, empty or not, is appended only while autoUpdateEnabled is
                // off.
                if (baseUrl != null && !AppSettings.getInstanceWithContext(mainActivity).autoUpdateEnabled)
                    details = MessageUtils.concatThree(details , "\n" , baseUrl);

                // Each extra line already starts with "\n"; one more newline leaves a blank line
                // between the description and the extras.
                if (details.length() > 0)
                    details = MessageUtils.concatStrings("\n", details);

                if (nodata)
                    detailsDescription.setText(e.getServiceName());
                else
                    detailsDescription.setText(e.getChannelName() + "\n\n" + e.getDescription() + details);

                // Runtime in whole minutes by integer division; 5400 s gives 90. Under 60 s gives
                // 0, and then only the service name is shown when one exists.
                String runtime = e.durationSeconds / 60 + " " + mainActivity.getString(R.string.minutes_short);
                if (sService != null && sService.trim().length() > 0) {
                    if (e.durationSeconds / 60 == 0)
                        detailsService.setText(sService);
                    else
                        detailsService.setText(sService + ", " + runtime);
                } else
                    detailsService.setText(runtime);
            }

            // The time line is date, start and end times and the o'clock suffix. The date format
            // depends on whether the event has extra info, and the line is empty when there is no
            // end time.
            if (e.endTime != null)
                detailsTime.setText(AppSettings.getInstanceWithContext(mainActivity).formatDisplayDate(e.startTime, false, false, false, !e.hasExtraInfo(), false) + " " + DatabaseHelper.getTimeFormat().format(e.startTime) + " - " + DatabaseHelper.getTimeFormat().format(e.endTime) + " " + mainActivity.getString(R.string.oclock));
            else
                detailsTime.setText("");

            // For placeholder events the time line shows the service name instead, or is cleared
            // when that is null.
            if ("*****".equals(e.getChannelName())) {

                if (e.getServiceName() != null && !nodata)
                    detailsTime.setText(e.getServiceName());
                else
                    detailsTime.setText("");
            }

            // check_use_cover_hq defaults to false and check_show_cover_detail to true; both are
            // read on every refresh.
            ProfilePreferences p = ProfilePreferences.getInstance();
            String keyUseHqCover = p.resolveKey("check_use_cover_hq");
            boolean useHqCover = p.getPrefs().getBoolean(keyUseHqCover, false);

            p = ProfilePreferences.getInstance();
            String keyShowCover = p.resolveKey("check_show_cover_detail");
            boolean showCover = p.getPrefs().getBoolean(keyShowCover, true);

            coverView = (ImageView) rootView.findViewById(R.id.imageViewCover);
            // The cover is looked up only when the layout has a cover view, the cover is enabled
            // and the preference allows it. extraInfo, with double quotes stripped, is the lookup
            // key.
            if (coverView != null && coverEnabled && showCover) {
                DatabaseHelper database = AppSettings.getInstanceWithContext(mainActivity).database;
                String coverRef = e.extraInfo;
                Bitmap bCover = null;
                if (coverRef != null) {
                    String ref = coverRef.replace("\"", "");
                    // Two queries with the escaped key: the movies table's cover by
                    // servicereffile, and the cover table's coverhq by serviceref.
                    Cursor coverCursor = database.database.query("movies", new String[]{"cover"},
                            MessageUtils.startBuilder("servicereffile = \"").append(DatabaseHelper.escapeSql(ref)).append("\"").toString(),
                            null, null, null, null);
                    Cursor hqCursor = database.database.query("cover", new String[]{"coverhq"},
                            MessageUtils.startBuilder("serviceref = \"").append(DatabaseHelper.escapeSql(ref)).append("\"").toString(),
                            null, null, null, null);
                    try {
                        // A cover is read only when exactly one movie row matches. The
                        // high-quality blob is used when exactly one cover row matches and its
                        // blob is non-null, otherwise the movie's own blob. Both cursors are
                        // closed in finally.
                        if (coverCursor.getCount() == 1) {
                            coverCursor.moveToFirst();
                            byte[] blob = null;
                            // Prefer the high quality cover if one is stored
                            if (hqCursor.getCount() == 1) {
                                hqCursor.moveToFirst();
                                blob = hqCursor.getBlob(hqCursor.getColumnIndex("coverhq"));
                            }
                            if (blob == null)
                                blob = coverCursor.getBlob(coverCursor.getColumnIndex("cover"));
                            if (blob != null)
                                bCover = BitmapFactory.decodeStream(new ByteArrayInputStream(blob));
                        }
                    } finally {
                        if (coverCursor != null)
                            coverCursor.close();
                        if (hqCursor != null)
                            hqCursor.close();
                    }
                }

                if (coverView != null) {
                    if (bCover != null) {
                        coverView.setVisibility(View.VISIBLE);

                        int maxHeight = AppSettings.getInstanceWithContext(mainActivity).getScreenHeight() / 2;

                        // Low-quality covers are enlarged unless HQ covers are preferred or large
                        // picon width is set. Both axes use the smaller of targetWidth/w and
                        // targetWidth/h, where targetWidth is three times the width. Example:
                        // 100x150 gives factors 3.0 and 2.0, so 2.0 and a 200x300 result. Any
                        // scaling error keeps the original bitmap.
                        if (!useHqCover && !AppSettings.getInstanceWithContext(mainActivity).isLargePiconWidth()) {
                            // Scale up the low quality cover
                            int targetWidth = bCover.getWidth() * 3;

                            if (targetWidth > 0) {
                                Bitmap result = null;
                                try {
                                    int w = bCover.getWidth();
                                    int h = bCover.getHeight();

                                    // calculate the scale
                                    float scaleWidth = ((float) targetWidth) / w;
                                    float scaleHeight = ((float) targetWidth) / h;

                                    if (scaleWidth > scaleHeight)
                                        scaleWidth = scaleHeight;
                                    else
                                        scaleHeight = scaleWidth;

                                    // create a matrix for the manipulation
                                    Matrix matrix = new Matrix();
                                    // resize the bit map
                                    matrix.postScale(scaleWidth, scaleHeight);

                                    if (w > 0 && h > 0) {
                                        result = Bitmap.createBitmap(bCover, 0, 0, w, h, matrix, true);

                                        BitmapDrawable drawable = new BitmapDrawable(result);
                                        result.getWidth();
                                        result.getHeight();

                                        // Update cover
                                        bCover = drawable.getBitmap();
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }

                        coverView.setImageBitmap(bCover);
                        // Adjust the cover size
                        coverHeight = (int) ((double) (bCover.getHeight()) * 1.2);
                        if (coverHeight > maxHeight)
                            coverHeight = maxHeight;
                        coverView.getLayoutParams().height = coverHeight;

                    } else {
                        // With no cover found, the view is hidden and coverEnabled is reset, so
                        // later refreshes skip the database until setCoverVisible(true) is called.
                        coverView.setImageBitmap(null);
                        coverHeight = 0;
                        coverView.setVisibility(View.GONE);
                        coverEnabled = false;
                    }
                }
            } else {
                // Cover disabled, preference off or view missing: any cover view is hidden and the
                // flag is reset in the same way.
                if (coverView != null) {
                    coverHeight = 0;
                    coverView.setVisibility(View.GONE);
                    coverEnabled = false;
                }
            }
        }

        AppSettings.log("Updating viewpager", false, false, false);

        LinearLayout bsStateDetails = rootView.findViewById(R.id.bottom_sheet);
        final ViewPagerBottomSheetBehavior bsb = ViewPagerBottomSheetBehavior.from(bsStateDetails);

        final CustomTitlePageIndicator titlePageIndicatorDetails = (CustomTitlePageIndicator) rootView.findViewById(R.id.titlepager_details_sheet);

        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_details_sheet);

        setTitleIndicator(titlePageIndicatorDetails);

        // The title indicator is switched to detail mode with extra height, and a tap on its
        // centre item goes to TitleIndicatorListener.
        titlePageIndicatorDetails.setAdditionalHeight(30);

        titlePageIndicatorDetails.setDetailMode(true);
        titlePageIndicatorDetails.setOnCenterItemClickListener(new TitleIndicatorListener(this));

        View handle = rootView.findViewById(R.id.handle);
        // Taps on the handle go to BottomSheetSetupClickListener.
        handle.setOnClickListener(new BottomSheetSetupClickListener(this));

        // Legacy builds hide the bottom sheet entirely; otherwise every refresh collapses it
        // again.
        if (AppSettings.getInstanceWithContext(mainActivity).isLegacyBuild)
            bsStateDetails.setVisibility(View.GONE);
        else
            bsb.setState(ViewPagerBottomSheetBehavior.STATE_COLLAPSED);

        // Legacy layout: the event icon stays hidden and the arrows and neighbour texts get their
        // click handlers with no pager. A BareTask named "Wait" is then queued at NORMAL_BEFORE
        // priority.
        if (AppSettings.getInstanceWithContext(mainActivity).isLegacyBuild) {

            final Program program = getCurrentEvent2();

            ImageView imageViewEventIcon = (ImageView) rootView.findViewById(R.id.imageViewEventIcon);
            imageViewEventIcon.setVisibility(View.GONE);

            ImageView prevDate = (ImageView) rootView.findViewById(R.id.imageViewPrev);
            prevDate.setOnClickListener(new ShowItemThirdClickListener(this, program));
            TextView prevDateText = (TextView) rootView.findViewById(R.id.textViewPrevEvent);
            prevDateText.setText(eventList != null ? eventList.getDateText() : "");
            prevDateText.setOnClickListener(new ShowItemSeventhClickListener(this, program));

            ImageView nextDate = (ImageView) rootView.findViewById(R.id.imageViewNext);
            nextDate.setOnClickListener(new ShowItemSecondClickListener(this, program));
            TextView nextDateText = (TextView) rootView.findViewById(R.id.textViewNextEvent);
            nextDateText.setText(eventList != null ? eventList.getChannelName() : "");
            nextDateText.setOnClickListener(new ShowItemFourthClickListener(this, program));

            // The "previous" controls show only when nextProgram is linked and the "next" controls
            // only when previousProgram is, matching the swipe directions in SwipeListener.
            prevDate.setVisibility(program != null && program.nextProgram != null ? View.VISIBLE : View.GONE);
            prevDateText.setVisibility(program != null && program.nextProgram != null ? View.VISIBLE : View.GONE);
            nextDate.setVisibility(program != null && program.previousProgram != null ? View.VISIBLE : View.GONE);
            nextDateText.setVisibility(program != null && program.previousProgram != null ? View.VISIBLE : View.GONE);

            TaskManager.getInstance(mainActivity).addTask(new BareTask("Wait", Task.Priority.NORMAL_BEFORE));
        } else {
            titlePageIndicatorDetails.setCustomSelectedColor(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.color_titlepageindicator_selected_details));

            // Non-legacy layout: the pager is configured, and the event icon starts hidden and
            // gets short and long click handlers.
            PagerUtils.setupViewPager(viewPager);

            final Program program = getCurrentEvent2();
            ImageView imageViewEventIcon = (ImageView) rootView.findViewById(R.id.imageViewEventIcon);

            imageViewEventIcon.setVisibility(View.GONE);

            imageViewEventIcon.setOnClickListener(new ShortIconClickListener(this));
            imageViewEventIcon.setOnLongClickListener(new LongIconClickListener(this));

            ImageView prevDate = (ImageView) rootView.findViewById(R.id.imageViewPrev);
            prevDate.setOnClickListener(new ShowItemAltClickListener(this, program));

            TextView prevDateText = (TextView) rootView.findViewById(R.id.textViewPrevEvent);
            prevDateText.setText(eventList != null ? eventList.getDateText() : "");
            prevDateText.setOnClickListener(new ShowItemFifthClickListener(this, program));

            ImageView nextDate = (ImageView) rootView.findViewById(R.id.imageViewNext);
            nextDate.setOnClickListener(new ShowItemClickListener(this, program));
            TextView nextDateText = (TextView) rootView.findViewById(R.id.textViewNextEvent);
            nextDateText.setText(eventList != null ? eventList.getChannelName() : "");
            nextDateText.setOnClickListener(new ShowItemSixthClickListener(this, program));

            prevDate.setVisibility(program != null && program.nextProgram != null ? View.VISIBLE : View.GONE);
            prevDateText.setVisibility(program != null && program.nextProgram != null ? View.VISIBLE : View.GONE);
            nextDate.setVisibility(program != null && program.previousProgram != null ? View.VISIBLE : View.GONE);
            nextDateText.setVisibility(program != null && program.previousProgram != null ? View.VISIBLE : View.GONE);


            // The page title is the event's channel name with episode info removed, or an
            // underscore placeholder when there is no event.
            String title = "___________";
            if (program != null) {
                title = AppSettings.stripEpisodeInfo(program.getChannelName());

                // A timer icon is shown when the event has a reminder or a matching timer. It
                // takes the active colour only while now is strictly between start and end, e.g.
                // start 20:00, end 21:00, now 20:30. Otherwise events with extra info get the
                // movie icon, and the icon stays hidden.
                if (program.hasReminder || AppSettings.getInstanceWithContext(mainActivity).findMatchingTimer(program) != null) {
                    imageViewEventIcon.setVisibility(View.VISIBLE);

                    imageViewEventIcon.setImageDrawable(AppSettings.getInstanceWithContext(mainActivity).getThemeDrawable(R.attr.icon_details_timer));

                    Date d = new Date ();
                    boolean isActiveTimer = (program.startTime != null && program.startTime.getTime() < d.getTime() && program.endTime != null && program.endTime.getTime() > d.getTime());

                    if (isActiveTimer)
                        imageViewEventIcon.setColorFilter(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.colorListIconTimerActive));
                    else
                        imageViewEventIcon.setColorFilter(AppSettings.getInstanceWithContext(mainActivity).getColor2(R.attr.colorProgressBarInverse));
                } else if (program.hasExtraInfo()) {
                    imageViewEventIcon.setVisibility(View.VISIBLE);
                    imageViewEventIcon.setImageDrawable(AppSettings.getInstanceWithContext(mainActivity).getThemeDrawable(R.attr.icon_details_movie));
                }
            }

            // Resets the search pager's selected tab and builds a new shared DetailPager for this
            // event. Page 1 is selected in both the ViewPager and the adapter, matching the
            // position that setEvent stores.
            MultiSearchPager.selectedTab = -1;
            detailPagerAdapter = new DetailPager(mainActivity, this, title, program);
            titleIndicator.setOnPageChangeListener(new PageChangeListener(this));

            viewPager.setAdapter(detailPagerAdapter);
            viewPager.setCurrentItem(1);

            detailPagerAdapter.setCurrentItem(1, false);

            // The indicator is bound to the pager only after the adapter and start page are set.
            titleIndicator.setViewPager(viewPager);
        }
    }

    @Override
    public Program getCurrentEvent() {
        if (detailPagerAdapter != null && detailPagerAdapter.getCurrent() != null && detailPagerAdapter.getCurrent().getEvents().size() > 0) {

            AppSettings.log("Selected event for pageIdx: " + DetailPager.currentPosition + " -> " + (detailPagerAdapter.getCurrent().getListView() != null ? detailPagerAdapter.getCurrent().getListView().getId() : "") + detailPagerAdapter.getCurrent().getEvents().get(0), false, false, false);
            return detailPagerAdapter.getCurrent().getEvents().get(0);
        } else
            return getCurrentEvent2();
    }

    /**
     * Stores the event both per instance and in the static lastEvent and resets the pager position
     * to page 1. It does not redraw; callers such as selectNext call refreshView afterwards.
     */
    public void setEvent(Program program) {

        MessageUtils.appendAndReport(MessageUtils.startBuilder("setEvent detailview "), program != null ? program.getChannelName() : "null", false, false, false);
        EventDetailFragment.lastEvent = program;
        DetailPager.currentPosition = 1;
        currentEvent = program;

        needsRefresh = false;
    }

    /**
     * Attaches a new event list and re-finds the current event in it: by ratingCode when set,
     * otherwise through resolveEvent only when force is true. If nothing matches, the current
     * event is kept, and the list is stored even when it is null.
     */
    public void setListAdapter(EpgView list, boolean force) {
        Program newEvent = null;

        if (list != null && currentEvent != null) {

            AppSettings.log("setListAdapter " + list.getHeader() + " " + (list.getListView() != null ? list.getListView().getId() : ""), false, false, false);

            if (currentEvent.ratingCode != null)
                newEvent = list.getEventAt(currentEvent.ratingCode);
            else if (force) {
                newEvent = list.resolveEvent(currentEvent);
                MessageUtils.appendAndReport(MessageUtils.startBuilder("setListAdapter fallback event "), currentEvent != null ? currentEvent.getChannelName() : "null", false, false, false);
            }

            if (newEvent != null) {
                AppSettings.log("setListAdapter event " + newEvent.getChannelName(), false, false, false);
                currentEvent = newEvent;
            }
        }

        eventList = list;
    }

    @Override
    public List<Program> getEvents() {
        List<Program> result = null;

        if (detailPagerAdapter != null && detailPagerAdapter.getCurrent() != null && detailPagerAdapter.getCurrent().getEvents().size() > 0) {
            result = detailPagerAdapter.getCurrent().getEvents();
        } else {
            result = new ArrayList<>();
            if (getCurrentEvent() != null)
                result.add(getCurrentEvent());
        }

        return result;
    }

    /**
     * Only hides the cover immediately; turning it on takes effect at the next refreshView, which
     * may reset the flag if no cover is stored.
     */
    public void setCoverVisible(boolean visible) {
        coverEnabled = visible;

        if (rootView != null) {
            coverView = (ImageView) rootView.findViewById(R.id.imageViewCover);
            if (coverView != null && !visible)
                coverView.setVisibility(View.GONE);
        }
    }

    /**
     * Moves to the event eventList returns from getPreviousEvent for this event's ratingCode. It
     * enables the cover when the new event has extra info, redraws and asks for the options menu
     * to be rebuilt. Nothing happens when there is no list or no neighbour.
     */
    public void selectNext(Program event) {
        if (eventList != null) {
            Program newEvent = eventList.getPreviousEvent(event.ratingCode);

            if (newEvent != null) {
                setEvent(newEvent);
                setCoverVisible(newEvent.hasExtraInfo());
                refreshView();
                AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("INVALIDATE_OPTIONS_MENU", null);
            }
        }
    }

    /**
     * Mirror of selectNext using getNextEvent; it is the target of a rightward swipe.
     */
    public final void selectPrevious(Program event) {
        if (eventList != null) {
            Program newEvent = eventList.getNextEvent(event.ratingCode);

            if (newEvent != null) {
                setEvent(newEvent);
                setCoverVisible(newEvent.hasExtraInfo());
                refreshView();
                AppSettings.getInstanceWithContext(mainActivity).firePropertyChange("INVALIDATE_OPTIONS_MENU", null);
            }
        }
    }

    /**
     * Pauses the pager's current page, if a pager has been built.
     */
    @Override
    public void refreshActionBar() {
        if (detailPagerAdapter != null)
            detailPagerAdapter.pauseCurrent();
    }

    /**
     * Sizes the details scroll view to the space computeDetailsHeight leaves, so it needs the
     * views to be laid out first.
     */
    public void showDetailSheet() {

        if (rootView != null) {
            ScrollView svd = (ScrollView) rootView.findViewById(R.id.scrollViewDetailsContent);

            int detailsHeight = computeDetailsHeight();

            svd.getLayoutParams().height = detailsHeight;

            int newHeight = svd.getLayoutParams().height;

        }

        // Make pager etc. visible
        if (titleIndicator != null) {
            // The indicator and the details pager are made visible only when a title indicator
            // exists.
            titleIndicator.setVisibility(View.VISIBLE);
            ((ViewPager)rootView.findViewById(R.id.viewpager_details_sheet)).setVisibility(View.VISIBLE);
        }
    }
}
