/*
 * Shows the live TV "now" screen: a pager of bouquet pages with a title indicator, and text views
 * that open bouquet, service and genre selection sheets. The choices come back as property-change
 * events from the shared AppSettings. The fragment subscribes to them in onCreateView and
 * unsubscribes in onDestroyView, and each event moves the pager, updates a label or starts a
 * stream check. The static selectedPage is one-based, while pager positions and lastUpdateTimes
 * keys are zero-based, so most uses subtract one. Page refreshes are throttled through
 * lastUpdateTimes: a page counts as stale when its recorded time is missing or more than a minute
 * old.
 */
package app.livetv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;

import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.tvh.player.R;

import app.billing.AdManager;
import app.data.EpgItem;
import app.data.Program;
import app.data.ServiceList;
import app.dialog.DreamFragment;
import app.dialog2.BouquetSelectionSheet;
import app.dialog2.GenreSelectionSheet;
import app.dialog2.ServiceSelectionSheet;
import app.enigma2.AppSettings;
import app.task.BouquetChangeAction;
import app.task.Task;
import app.task.TaskManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang3.time.FastDateFormat;

public class LiveTvFragment extends DreamFragment implements PropertyChangeListener {

    /**
     * One-based index of the current bouquet page, static so it outlives the fragment instance;
     * getBouquet and refreshData subtract one to reach the list and pager index, and the default 1
     * means the first bouquet.
     */
    public static int selectedPage = 1;

    /**
     * Checked and cleared once in onViewCreated.
     */
    public static boolean reloadPending = false;

    public static boolean needsRefresh = false;

    public TextView bouquetText;

    public TextView servicesText;

    public TextView genreText;

    public View rootView;

    public ViewPager viewPager;

    public AdView adView;

    public BouquetSelectionSheet bouquetSheet;

    public ServiceSelectionSheet serviceSheet;

    public GenreSelectionSheet genreSheet;

    public BouquetsPagerAdapter pageAdapter = null;

    public static final Locale germanLocale = new Locale("de");

    static {
        FastDateFormat.getInstance("dd.MM.yyyy HH:mm", germanLocale);
    }

    /**
     * Keyed by zero-based page index with epoch-millisecond values; this class only reads it, and
     * a missing key means the page counts as never updated.
     */
    public static Map<Integer, Long> lastUpdateTimes = new HashMap<>();

    @Override
    public void refreshData() {

        // The indicator is redrawn only when page content exists.
        if (hasPageContent()) {
            titleIndicator.invalidate();
        }

        // Passes whether the current page is stale, for example selectedPage 3 checks key 2.
        if (pageAdapter != null)
            pageAdapter.refresh(isRefreshNeeded(selectedPage - 1));
    }

    @Override
    public void refreshActionBar() {
        // Refreshing the action bar here only pauses the adapter's current page.
        if (pageAdapter != null)
            pageAdapter.pauseCurrent();
    }

    /**
     * Returns true when the page has no recorded time or the record is more than 60000 ms old; for
     * example a record at 1,000,000 with now at 1,060,001 gives 60001 > 60000, so true, while
     * exactly 60000 ms later gives false.
     */
    public boolean isRefreshNeeded(int page) {
        Date currentDate = new Date();
        if (lastUpdateTimes.containsKey(page)) {
            if ((currentDate.getTime() - lastUpdateTimes.get(page)) > 60000) {
                AppSettings.log("Refresh needed - last update over one minute ago", false, false, false);
                return true;
            }
            return false;
        }
        AppSettings.log("Refresh needed - never updated before", false, false, false);
        return true;
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.view_bouquets);
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Subscribes to AppSettings events; onDestroyView removes the same listener, so the two
        // must stay paired or events keep arriving after the views are gone.
        AppSettings settings = AppSettings.getInstanceWithContext(mainActivity);
        settings.addPropertyListener(this);

        rootView = inflater.inflate(R.layout.fragment_livetv, container, false);

        setTitleIndicator((CustomTitlePageIndicator) rootView.findViewById(R.id.titles_bouquets));

        viewPager = rootView.findViewById(R.id.viewpager_bouquets);

        // The adapter must exist before the page-change listener and the setCurrentItem calls
        // below use it.
        pageAdapter = new BouquetsPagerAdapter(mainActivity, this);

        // The returned banner is kept so the CONSENT_ACCEPTED branch can tell whether one is
        // already shown.
        adView = AdManager.getInstance().showBanner("ca-app-pub-0000000000000000/0000000000", (LinearLayout) rootView.findViewById(R.id.adViewLayout), mainActivity);

        // Forces an immediate refresh when the adapter's current page is stale.
        if (pagerAdapter != null) {

            if (isRefreshNeeded(((BouquetsPagerAdapter) pagerAdapter).currentPage))
                pageAdapter.refresh(true);
        }

        bouquetText = rootView.findViewById(R.id.textview_bouquet);
        // The label stays empty when no bouquets are loaded, because getBouquet returns null then.
        bouquetText.setText(getBouquet() != null ? getBouquet().groupName : "");
        bouquetText.setOnClickListener(new BouquetClickListener(this));

        servicesText = (TextView) rootView.findViewById(R.id.textview_services);
        servicesText.setOnClickListener(new EpgNowServiceClickListener(this));

        genreText = rootView.findViewById(R.id.textview_genre);
        genreText.setText(R.string.content_type);
        genreText.setOnClickListener(new GenreClickListener(this));

        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                AppSettings.log("Page selected " + position, false, false, false);

                // Converts the zero-based pager position to the one-based selectedPage, so
                // position 0 becomes 1.
                selectedPage = position + 1;

                pageAdapter.setCurrentItem(position, true);

                if (isRefreshNeeded(position)) {
                    pageAdapter.refresh(true);
                }

                // Must run after selectedPage is updated, since getBouquet reads it.
                bouquetText.setText(getBouquet() != null ? getBouquet().groupName : "");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        // The adapter's current item is set before it is attached to the pager, and the indicator
        // is bound last so it finds an adapter already in place.
        pageAdapter.setCurrentItem(BouquetsPagerAdapter.currentPage, false);
        viewPager.setAdapter(pageAdapter);

        viewPager.setCurrentItem(BouquetsPagerAdapter.currentPage);

        titleIndicator.setViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onDestroyView() {

        AppSettings settings = AppSettings.getInstanceWithContext(mainActivity);
        // Removes the listener from the collection it was added to in onCreateView.
        settings.listeners.remove(this);

        // Cancels in-flight loads before the view is torn down.
        if (pageAdapter != null)
            pageAdapter.cancelLoads();
        super.onDestroyView();

    }

    @Override
    public void onResume() {

        super.onResume();
        AppSettings.log("OnResume", false, false, false);

        if (rootView != null) {
            TextView loadingText = rootView.findViewById(R.id.textViewEPGNowLoading);
            if (loadingText != null) {
                loadingText.setText(getActivityResources().getString(R.string.loading_data));
            }
        }

        // When content is already shown it is only refreshed; otherwise the pages are loaded from
        // scratch.
        if (hasPageContent()) {

            refreshData();
        } else {
            if (pageAdapter != null)
                pageAdapter.loadPages(false);
        }

        if (pagerAdapter != null) {
            if (isRefreshNeeded(((BouquetsPagerAdapter) pagerAdapter).currentPage)) {
                AppSettings.log("Calling pageAdapter refresh", false, false, false);
                pageAdapter.refresh(true);
            }

        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // Swiping in the indicator is turned off on start and again after view state is restored.
        if (titleIndicator != null)
            titleIndicator.swipeEnabled = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // reloadPending takes priority, and both flags are reset so each request is handled only
        // once.
        if (reloadPending) {
            reloadPending = false;
            getBouquet();
        } else if (needsRefresh) {
            needsRefresh = false;
        }

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);

        if (titleIndicator != null)
            titleIndicator.swipeEnabled = false;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {

        // Property names are compared as exact strings; any other name falls through and is
        // ignored.
        if ("EPG_NOW_BOUQUET_SELECTED".equals(event.getPropertyName())) {

            final ServiceList bouquet = (ServiceList) event.getNewValue();
            AppSettings settings = AppSettings.getInstanceWithContext(mainActivity);

            // Position of the selected bouquet in the bouquet list, first one if not found
            int position = 0;
            // Matches by groupName, so the first bouquet with an equal name wins, and a null or
            // unmatched bouquet leaves position 0; for example, selecting B from bouquets A, B, C
            // gives position 1 and selectedPage 2.
            if (bouquet != null) {
                int index = 0;
                for (ServiceList item : settings.getBouquets()) {
                    if (item.groupName.equals(bouquet.groupName)) {
                        position = index;
                        break;
                    }
                    index++;
                }
            }
            selectedPage = position + 1;

            pageAdapter.setCurrentItem(selectedPage - 1, true);
            if (isRefreshNeeded(selectedPage - 1)) {
                pageAdapter.refresh(true);
            }
            // Moves the pager to the adapter's current page, which the setCurrentItem call above
            // has just set.
            viewPager.setCurrentItem(BouquetsPagerAdapter.currentPage);

            if (bouquetSheet != null)
                bouquetSheet.dismiss();

            bouquetText.setText(bouquet != null ? bouquet.groupName : "");

        } else if ("EPG_NOW_SERVICE_SELECTED".equals(event.getPropertyName())) {

            if (serviceSheet != null)
                serviceSheet.dismiss();

            // A null new value only dismisses the sheet and leaves the service unchanged.
            if (event.getNewValue() != null) {
                setService((EpgItem) event.getNewValue());
                // The current page is paused and its list position saved before the stream check
                // starts for the chosen service.
                pageAdapter.pauseCurrent();
                saveListPosition();

                final EpgItem service = (EpgItem) event.getNewValue();

                if (service != null) {
                    AppSettings.getInstanceWithContext(getActivity()).startStreamCheck(service, getActivity(), false, null, null, true);
                } else {
                    AppSettings.log("Need bouquet update becase new channel found", false, false, false);
                    Task bc = new BouquetChangeAction("Bouquet Update", Task.Priority.BACKGROUND, false);
                    TaskManager.getInstance(getActivity()).addTask(bc);
                }
            }
        } else if ("GENRE_SELECTED".equals(event.getPropertyName())) {

            if (genreSheet != null)
                genreSheet.dismiss();

            if (event.getNewValue() != null) {

                EpgItem genre = ((EpgItem) event.getNewValue());

                BouquetsPagerAdapter pager = (BouquetsPagerAdapter) pagerAdapter;
                // The genre's sortIndex is stored in pageCount and copied into the current list's
                // bouquetIndex before the pages reload; if there is no current page, nothing is
                // reloaded.
                pager.pageCount = genre.sortIndex;

                if (pager.getCurrent() != null) {

                    EpgEventListAdapter cont = (EpgEventListAdapter) pager.getCurrent();
                    cont.bouquetIndex = pager.pageCount;
                    pager.loadPages(false);
                }
            }
        } else if ("BOUQUET_DATA_CHANGED".equals(event.getPropertyName())) {

            if (mainActivity != null) {
                // The event may arrive off the UI thread, so the view refresh is posted to it.
                mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        refreshData();
                    }
                });
            }
        } else if ("SPINNER_BQ_AVAILABLE".equals(event.getPropertyName())) {

            bouquetText.setText(getBouquet() != null ? getBouquet().groupName : "");

        } else if ("CONSENT_ACCEPTED".equals(event.getPropertyName())) {
            // The banner is created after consent only if onCreateView did not already produce
            // one.
            if (adView == null) {
                adView = AdManager.getInstance().showBanner("ca-app-pub-0000000000000000/0000000000", (LinearLayout) rootView.findViewById(R.id.adViewLayout), mainActivity);
            }
        }
    }

    @Override
    public ServiceList getBouquet() {

        List<ServiceList> bList = AppSettings.getInstanceWithContext(mainActivity).getBouquets();

        // Falls back to the first bouquet when selectedPage is past the end of the list, for
        // example selectedPage 5 with 3 bouquets returns index 0; the result is null only when the
        // list is null or empty.
        if (bList != null && bList.size() > selectedPage - 1) {
            return bList.get(selectedPage - 1);
        } else if (bList != null && bList.size() > 0) {
            return bList.get(0);
        }

        return null;
    }

    @Override
    public Program getCurrentEvent() {
        // This accessor and getEvents return null until onCreateView has created the adapter.
        if (pageAdapter != null) {
            return pageAdapter.getCurrentChannel();
        }

        return null;
    }

    @Override
    public List<Program> getEvents() {
        if (pageAdapter != null) {
            return pageAdapter.getChannels();
        }

        return null;
    }

}
