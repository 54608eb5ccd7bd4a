/*
 * Shows one bouquet's channels as swipeable EPG pages, one per service, in a ViewPager whose
 * adapter, title indicator and two selector labels all follow one current index. That index is
 * held in three places at once: the adapter's currentIndex, the static
 * EpgSinglePagerAdapter.currentPosition and the pager's own current item. Every path that changes
 * the channel writes all three: the indicator's page listener, the bouquet and service selection
 * events, and initPager. The fragment registers with AppSettings as a property listener while its
 * view exists, and reacts to named events by relabelling, moving the pager or rebuilding it
 * through initPager.
 */
package app.epg.single;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.tvh.player.R;

import app.autotimer.edit.PendingState;
import app.billing.ProfilePreferences;
import app.data.Program;
import app.dialog.DreamFragment;
import app.dialog2.BouquetSelectionSheet;
import app.dialog2.ServiceSelectionSheet;
import app.enigma2.AppSettings;
import app.timer.edit.TimerEditFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class EpgSingleFragment extends DreamFragment implements PropertyChangeListener {
    /**
     * Read once by onViewCreated, which clears it before anything else, so a pending detail view
     * opens at most once; it takes priority over the timer and autotimer restores.
     */
    public static boolean pendingBouquetRestore = false;
    public static Program pendingBouquet = null;
    /**
     * Static, so it survives the fragment instance: onPageChanged writes it and getTabIndex
     * returns it.
     */
    public static int selectedPosition;
    public BouquetSelectionSheet mBottomSheetDialogBouquets;
    public ViewPager mPager;
    public EpgSinglePagerAdapter mPagerAdapter;
    public ServiceSelectionSheet mServicesDialog;
    public View mView;
    public boolean sReloadNeeded;
    public TextView tvBouquets;
    public TextView tvServices;

    @Override
    public void refreshData() {
        sReloadNeeded = true;

        if (mPagerAdapter != null) {
            mPagerAdapter.refresh(true);
        }
    }

    @Override
    public void onPageChanged(int position) {
        EpgSingleFragment.selectedPosition = position;
    }

    @Override
    public void refreshActionBar() {
        if (mPagerAdapter != null) {
            mPagerAdapter.pauseCurrent();
        }
    }

    /**
     * Needs mView to be inflated first, since every view here is looked up in it. Calling it
     * again, as VIEWSETTINGS_CHANGED does, builds a new adapter and rebinds the pager and
     * indicator from the current service.
     */
    public final void initPager() {
        // With no bouquet nothing is built and mPagerAdapter stays as it was, null on first run;
        // refreshData, refreshActionBar, onResume, getCurrentEvent and getEvents check for that.
        if (getBouquet() == null) {
            AppSettings.log("ERROR: FragmentEPGSingle bouquet is null", false, false, false);
            return;
        }

        mPager = mView.findViewById(R.id.viewpager_single_epg);

        int iIndex = getBouquet().indexOfItem(getService());

        // Set before the adapter is built, so anything that reads it during construction already
        // sees the new index.
        EpgSinglePagerAdapter.currentPosition = iIndex;

        mPagerAdapter = new EpgSinglePagerAdapter(mainActivity, this);

        mPagerAdapter.currentIndex = iIndex;
        EpgSinglePagerAdapter.currentPosition = iIndex;

        mPager.setAdapter(mPagerAdapter);

        // The pager and the adapter are moved to the same index so that the shown page and the
        // adapter's notion of the current item agree.
        mPager.setCurrentItem(iIndex);
        mPagerAdapter.setCurrentItem(iIndex, false);
        updatePicon();

        tvBouquets = mView.findViewById(R.id.textview_bouquet);
        tvBouquets.setText(getBouquet().groupName);
        tvBouquets.setOnClickListener(new BouquetClickListener(this));

        tvServices = mView.findViewById(R.id.textview_services);
        // An empty label is shown when no service is selected.
        tvServices.setText(getService() != null ? getService().serviceName : "");
        tvServices.setOnClickListener(new ServiceClickListener(this));

        setTitleIndicator((CustomTitlePageIndicator) mView.findViewById(R.id.titles));
        titleIndicator.setViewPager(mPager);
        titleIndicator.setCurrentItem(iIndex);

        // Page selection is handled on the title indicator, which is bound to mPager, so a swipe
        // updates the service, index, picon and label in one place.
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Page scroll state changes are ignored
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Scroll offsets are ignored
            }

            @Override
            public void onPageSelected(int arg0) {
                // The service follows the page: page 3 selects the bouquet's item 3, and the
                // service label and picon below are read from it.
                setService(getBouquet().getItem(arg0));

                mPagerAdapter.currentIndex = arg0;
                EpgSinglePagerAdapter.currentPosition = arg0;

                mPagerAdapter.setCurrentItem(arg0, false);
                updatePicon();

                titleIndicator.setCurrentItem(arg0);

                stopRefreshing();

                // Page views are found by an id equal to their position; when no view has that id,
                // the list position reset and swipe update are skipped.
                RecyclerView carrent = mPager.findViewById(mPager.getCurrentItem());

                if (carrent != null) {
                    removeListPosition(carrent.getId());
                    updateSwipeForView(carrent);
                }

                tvServices.setText(getService() != null ? getService().serviceName : "");

            }
        });
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.channelepg);
    }

    /**
     * The picon preference defaults to true, so with no stored value the icon is shown. It is also
     * hidden when the database has no bitmap for the service.
     */
    public final void updatePicon() {
        ImageButton imageViewBouquetIcon = mView.findViewById(R.id.imageButtonPicon);

        ProfilePreferences prefs = ProfilePreferences.getInstance();
        String checkUsePiconsKey = prefs.resolveKey("check_usepicons");
        SharedPreferences sharedPref = prefs.getPrefs();

        boolean bShow = sharedPref.getBoolean(checkUsePiconsKey, true);

        if (bShow) {
            // Without a service the lookup uses an empty reference; a null result hides the
            // button.
            Bitmap bitmap = AppSettings.getInstanceWithContext(mainActivity).database.getPicon(getService() != null ? getService().getServiceRef() : "", true);
            if (bitmap != null) {
                imageViewBouquetIcon.setVisibility(View.VISIBLE);
                imageViewBouquetIcon.setImageBitmap(AppSettings.getInstanceWithContext(mainActivity).makeBackgroundTransparent(bitmap, false));
            } else {
                imageViewBouquetIcon.setVisibility(View.GONE);
            }
        } else {
            imageViewBouquetIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public View getContentView() {
        return mView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before inflating and removed in onDestroyView, so events reach this fragment
        // only while its view exists.
        AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

        mView = inflater.inflate(R.layout.fragment_epg_single, container, false);

        initPager();
        return mView;
    }

    @Override
    public void onDestroyView() {
        AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mPagerAdapter != null) {
            // Reloads the pages each time the fragment resumes, not only on first creation.
            mPagerAdapter.loadPages(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (titleIndicator != null) {
            // Title dragging is switched off both here and in onViewStateRestored, whichever runs
            // with an indicator present.
            titleIndicator.swipeEnabled = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the first pending restore that is set runs; the other flags stay set for a later
        // call. Each flag is cleared before its editor opens, so a restore happens once.
        if (pendingBouquetRestore) {
            pendingBouquetRestore = false;
            // If the flag was set without a bouquet, the flag is still cleared and nothing opens.
            if (pendingBouquet != null) {
                showDetailView(mainActivity, pendingBouquet, null, null, false, false);
            }
        } else if (TimerEditFragment.unusedFlag) {
            TimerEditFragment.unusedFlag = false;
            // Restore a pending timer editor
            showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.cachedTimer);
        } else if (PendingState.pending) {
            // Restore a pending autotimer editor
            PendingState.pending = false;
            showAutoTimerEditor(mainActivity, PendingState.criteria, PendingState.pendingNew, false);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (titleIndicator != null) {
            titleIndicator.swipeEnabled = false;
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Events are matched by property name; unlisted names are ignored.
        if ("EPG_SINGLE_DATA_AVAILABLE".equals(event.getPropertyName())) {
            // Data for other services is ignored; the refresh is posted to the UI thread because
            // the event may arrive on another thread.
            if (getService() != null && getService().equals(event.getNewValue())) {
                mainActivity.runOnUiThread(new RefreshFinishedTask(this));
            }
        } else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName())) {
            initPager();
        } else if ("SPINNER_SERVICE_DATA_AVAILABLE".equals(event.getPropertyName())) {
            tvServices.setText(getService() != null ? getService().serviceName : "");
        } else if ("BOUQUET_DATA_AVAILABLE".equals(event.getPropertyName()) || "BOUQUET_DATA_CHANGED".equals(event.getPropertyName())) {
            // Nothing to update for bouquet data events.
        } else if ("SPINNER_BQ_AVAILABLE".equals(event.getPropertyName())) {
            tvBouquets.setText(getBouquet().groupName);
        } else if ("EPG_NOW_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            // A bouquet chosen in another EPG tab or in the control screen resets this fragment's
            // state.
            resetState();
        } else if ("EPG_TIMELINE_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            resetState();
        } else if ("EPG_MAGAZINE_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            resetState();
        } else if ("EPG_STREAMZAP_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            resetState();
        } else if ("CONTROL_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            resetState();
        } else if ("EPG_SINGLE_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            if (mBottomSheetDialogBouquets != null) {
                mBottomSheetDialogBouquets.dismiss();
            }
            tvBouquets.setText(getBouquet().groupName);
            setBouquet(getBouquet());
            // A new bouquet starts with no service and the pager jumps to its first page, index 0.
            setService(null);

            int iIndex = 0;

            mPagerAdapter.currentIndex = iIndex;

            EpgSinglePagerAdapter.currentPosition = iIndex;

            // The page is hidden, the pager moved to index 0, then the page shown again.
            mPagerAdapter.showPage(false, true);

            mPager.setCurrentItem(iIndex);
            mPagerAdapter.setCurrentItem(iIndex, false);
            mPagerAdapter.showPage(true, true);

            updatePicon();

            tvServices.setText(getService() != null ? getService().serviceName : "");

            stopRefreshing();

            RecyclerView carrent = mPager.findViewById(mPager.getCurrentItem());

            if (carrent != null) {
                removeListPosition(carrent.getId());
                updateSwipeForView(carrent);
            }
        } else if ("EPG_SINGLE_SERVICE_SELECTED".equals(event.getPropertyName())) {

            if (mServicesDialog != null) {
                mServicesDialog.dismiss();
            }
            tvServices.setText(getService() != null ? getService().serviceName : "");

            updatePicon();

            // The service was already chosen elsewhere; its index in the current bouquet places
            // all three index holders.
            int iIndex = getBouquet().indexOfItem(getService());

            mPagerAdapter.currentIndex = iIndex;
            EpgSinglePagerAdapter.currentPosition = iIndex;

            mPager.setCurrentItem(iIndex);
            mPagerAdapter.setCurrentItem(iIndex, false);

            mPagerAdapter.showPage(false, true);

            stopRefreshing();

            RecyclerView carrent = mPager.findViewById(mPager.getCurrentItem());

            if (carrent != null) {
                removeListPosition(carrent.getId());
                updateSwipeForView(carrent);
            }

        } else if ("PROFILE_CHANGED_RECEIVERSWITCH".equals(event.getPropertyName())) {
            // A receiver switch resets the bouquet on the UI thread.
            getActivity().runOnUiThread(new BouquetResetTask(this));
        }
    }

    @Override
    public Program getCurrentEvent() {
        // Null until initPager has built an adapter; getEvents below follows the same rule.
        return mPagerAdapter != null ? mPagerAdapter.getCurrentChannel() : null;
    }

    @Override
    public List<Program> getEvents() {
        return mPagerAdapter != null ? mPagerAdapter.getChannels() : null;
    }

    @Override
    public int getTabIndex() {
        return selectedPosition;
    }

}
