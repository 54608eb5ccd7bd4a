/*
 * Shows a paged "now" EPG screen: a ViewPager fed by EpgNowPagerAdapter, a title indicator bound
 * to it, and bouquet, service and time labels with click listeners attached. In onCreateView the
 * fragment registers as a property listener on AppSettings, and onDestroyView removes it.
 * Selection results arrive as property events, which dismiss the matching sheet, update a label,
 * move to another page or open the single-EPG view. The current page lives in the static
 * EpgNowPagerAdapter.pageIndex and the last scroll position in a static field, so both outlast a
 * single fragment instance.
 */
package app.epg.now;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.tvh.player.R;

import app.autotimer.edit.PendingState;
import app.data.EpgItem;
import app.data.Program;
import app.dialog.DreamFragment;
import app.dialog2.BouquetSelectionSheet;
import app.dialog2.ServiceSelectionSheet;
import app.dialog2.TimeSelectionSheet;
import app.enigma2.AppSettings;
import app.timer.edit.TimerEditFragment;
import app.util.MessageUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class EpgNowFragment extends DreamFragment implements PropertyChangeListener
{
  public BouquetSelectionSheet bouquetDialog;
  public ServiceSelectionSheet serviceDialog;
  public TimeSelectionSheet timeDialog;
  public ViewPager viewPager;
  public EpgNowPagerAdapter nowPagerAdapter = null;
  public TextView bouquetLabel;
  public TextView servicesLabel;
  public TextView timeLabel;
  /**
   * Shared by all instances; -1 means no scroll position has been recorded yet. onPageSelected
   * sets it from the first visible row of the page being left.
   */
  public static int lastScrollPosition = -1;
  public View rootView;

  /**
   * The pending flags are read once in onViewCreated and cleared there, so a deferred screen opens
   * only once.
   */
  public static boolean showSingleEpgPending = false;
  public static boolean showDetailPending = false;

  public static Program pendingDetailEvent = null;

  /**
   * Timer events are reloaded and the indicator redrawn only when the base class reports page
   * content, but the adapter is refreshed whenever it exists.
   */
  @Override
  public void refreshData()
  {
    if (hasPageContent())
    {
      AppSettings.getInstanceWithContext(mainActivity).getTimerEvents(false, true, 0);
      this.titleIndicator.invalidate();
    }

    if (this.nowPagerAdapter != null)
      this.nowPagerAdapter.refresh(true);
  }

  @Override
  public void refreshActionBar()
  {
    if (this.nowPagerAdapter != null)
      this.nowPagerAdapter.pauseCurrent();
  }

  @Override
  public String getTitle()
  {
    return mainActivity.getString(R.string.overview);
  }

  @Override
  public View getContentView() {
    return this.rootView;
  }

  /**
   * The listener is added on every onCreateView, so each call must be matched by the removal in
   * onDestroyView.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    AppSettings.getInstanceWithContext(mainActivity).addPropertyListener(this);

    // The layout is inflated only once per instance; when the view is recreated, the same tree is
    // reused and its widgets are bound again.
    if (this.rootView == null){
      this.rootView = ((LayoutInflater)inflater).inflate(R.layout.fragment_epg_now, container, false);
    }

    setTitleIndicator((CustomTitlePageIndicator)this.rootView.findViewById(R.id.titles_epg_now));
    this.viewPager = ((ViewPager)this.rootView.findViewById(R.id.viewpager_epg_now));

    this.bouquetLabel = ((TextView)this.rootView.findViewById(R.id.textview_bouquet));
    this.bouquetLabel.setText(getBouquet() != null ? getBouquet().groupName : "");
    this.bouquetLabel.setOnClickListener(new BouquetClickListener(this));


    this.servicesLabel = ((TextView)this.rootView.findViewById(R.id.textview_services));
    this.servicesLabel.setOnClickListener(new ServiceClickListener(this));


    this.timeLabel = ((TextView)this.rootView.findViewById(R.id.textview_time));
    this.timeLabel.setOnClickListener(new TimeClickListener(this));

    AppSettings.log("createEPGNowPagerAdapter", false, false, false);

    this.nowPagerAdapter = new EpgNowPagerAdapter(mainActivity, this);
    // The adapter and the pager both start from the static pageIndex, so a new instance reopens
    // the page that was last shown.
    this.nowPagerAdapter.setCurrentItem(EpgNowPagerAdapter.pageIndex, false);

    this.viewPager.setAdapter(this.nowPagerAdapter);
    this.viewPager.setCurrentItem(EpgNowPagerAdapter.pageIndex);

    this.timeLabel.setText(R.string.time);

    // The indicator is bound only after the pager has an adapter.
    this.titleIndicator.setViewPager(this.viewPager);


    if (mainActivity != null && mainActivity.optionsMenu != null)
    {
      MenuItem sortItem = mainActivity.optionsMenu.findItem(R.id.menu_sort);
      if (sortItem != null)
      {
        sortItem.setVisible(false);
      }


    }


    // The listener goes on the title indicator, which reports page changes in place of the pager.
    this.titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrollStateChanged(int state)
      {

      }

      @Override
      public void onPageScrolled(int page, float offset, int offsetPixels)
      {

      }

      @Override
      public void onPageSelected(int page)
      {
        // pageIndex still names the page being left here, because it is updated only by
        // setCurrentItem further down. The position is carried over only when both the old page
        // and the new page are above 0. For example, leaving page 1 with row 15 at the top makes
        // page 2 scroll to row 15.
        View i = nowPagerAdapter.findPageView(EpgNowPagerAdapter.pageIndex);

        if (i != null){
          if(page > 0) {
            if(EpgNowPagerAdapter.pageIndex > 0) {
              try {
                if (((RecyclerView) i).getLayoutManager() != null) {
                  int position = ((StatefulLayoutManager) ((RecyclerView) i).getLayoutManager()).findFirstVisibleItemPosition();
                  if (position >= 0) {
                    EpgNowFragment.lastScrollPosition = position;

                    // carry the scroll position over to the newly selected page
                    if (((RecyclerView) (nowPagerAdapter.pager != null ? nowPagerAdapter.pager.findViewById(page) : null)).getLayoutManager() != null) {
                      ((RecyclerView) (nowPagerAdapter.pager != null ? nowPagerAdapter.pager.findViewById(page) : null)).getLayoutManager().scrollToPosition(position);
                      // The same position is also stored on the new page's StatefulLayoutManager
                      // as pendingPosition, with offset 0.
                      StatefulLayoutManager sl = ((StatefulLayoutManager)((RecyclerView) (nowPagerAdapter.pager != null ? nowPagerAdapter.pager.findViewById(page) : null)).getLayoutManager());
                      sl.pendingPosition = position;
                      sl.pendingOffset = 0;
                    }
                  }
                }
              } catch (Exception e) {
                // Any failure in the carry-over, such as a page view that is not a RecyclerView or
                // a null pager giving a null cast, is only logged, and the page switch still goes
                // on.
                AppSettings.logError("Exception in onPageSelected", e);
              }
            }
          }
        }

        // This runs after the old page's scroll position has been read, so that read still sees
        // the previous index.
        nowPagerAdapter.setCurrentItem(page, true);

        final int pos = EpgNowFragment.lastScrollPosition;

        // Swipe handling is updated only for pages above 0, and only after some scroll position
        // has been recorded.
        if (page > 0 && pos >= 0 && nowPagerAdapter.getCurrentView() != null) {
          updateSwipeForView(nowPagerAdapter.getCurrentView());
        }
      }
    });
    return this.rootView;
  }

  @Override
  public void onDestroyView()
  {
    // The fragment is removed straight from the listeners collection, and pending loads are
    // cancelled before the base class tears down the view.
    AppSettings.getInstanceWithContext(mainActivity).listeners.remove(this);
    if (this.nowPagerAdapter != null)
      this.nowPagerAdapter.cancelLoads();
    super.onDestroyView();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    if (this.rootView != null)
    {
      TextView contentText = (TextView)this.rootView.findViewById(R.id.textViewEPGNowLoading);
      if (contentText != null)
      {
        contentText.setText(getActivityResources().getString(R.string.loading_data));
      }
    }

    if ((this.viewPager != null) && (this.nowPagerAdapter != null))
    {
      // If the pager and the static index disagree, the mismatch is logged and the pager wins. For
      // example, pager on 3 with pageIndex 1 sets both pageIndex and the adapter's currentIndex to
      // 3.
      if (this.viewPager.getCurrentItem() != EpgNowPagerAdapter.pageIndex)
      {
        MessageUtils.appendIntAndReport(MessageUtils.startBuilder("!!! ViewPager item differs from pageAdapter ").append(this.viewPager.getCurrentItem()).append(" != "), EpgNowPagerAdapter.pageIndex, false, false, false);
        EpgNowPagerAdapter.pageIndex = this.nowPagerAdapter.currentIndex = this.viewPager.getCurrentItem();
      }
    }
    // pagerAdapter is the base-class field, not nowPagerAdapter. A full refresh runs when that
    // field is null or has data; otherwise only nowPagerAdapter loads its pages.
    if (pagerAdapter != null ? pagerAdapter.hasData() : true)
      refreshData();
    else if (this.nowPagerAdapter != null)
      this.nowPagerAdapter.loadPages(true);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Swiping on the indicator is turned off here and again after view state is restored.
    if (this.titleIndicator != null)
      this.titleIndicator.swipeEnabled = false;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // Only the first set flag is handled, checked in this order: single EPG, then detail, then
    // timer editor, then auto-timer editor. Any other set flags stay set for a later call.
    if (showSingleEpgPending)
    {
      showSingleEpgPending = false;
      showSingleEpgView(mainActivity, getBouquet(), getService(), null, null);
    }
    else if (showDetailPending)
    {
      showDetailPending = false;
      if (pendingDetailEvent != null)
        showDetailView(mainActivity, pendingDetailEvent, null, null, false, false);
    }
    else if (TimerEditFragment.unusedFlag)
    {
      TimerEditFragment.unusedFlag = false;
      showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.cachedTimer);
    }
    else if (PendingState.pending)
    {
      PendingState.pending = false;
      showAutoTimerEditor(mainActivity, PendingState.criteria, PendingState.pendingNew, false);
    }
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState)
  {
    super.onViewStateRestored(savedInstanceState);
    if (this.titleIndicator != null)
      this.titleIndicator.swipeEnabled = false;
  }

  @Override
  public void propertyChange(PropertyChangeEvent event)
  {
    // A bouquet picked in this view updates the label and reloads the page. A bouquet picked in
    // any of the other views listed below only resets this fragment's state.
    if ("EPG_NOW_BOUQUET_SELECTED".equals(event.getPropertyName()))
    {
      if (this.bouquetDialog != null)
      {
        this.bouquetDialog.dismiss();
      }
      this.bouquetLabel.setText(getBouquet() != null ? getBouquet().groupName : "");
      this.nowPagerAdapter.showPage(true, true);
    }
    else if ("EPG_SINGLE_BOUQUET_SELECTED".equals(event.getPropertyName()))
    {
      resetState();
    }
    else if ("EPG_TIMELINE_BOUQUET_SELECTED".equals(event.getPropertyName()))
    {
      resetState();
    }
    else if ("EPG_MAGAZINE_BOUQUET_SELECTED".equals(event.getPropertyName()))
    {
      resetState();
    }
    else if ("EPG_STREAMZAP_BOUQUET_SELECTED".equals(event.getPropertyName()))
    {
      resetState();
    }
    else if ("CONTROL_BOUQUET_SELECTED".equals(event.getPropertyName()))
    {
      resetState();
    }
    else if ("PROFILE_CHANGED_RECEIVERSWITCH".equals(event.getPropertyName()))
    {
      // A profile switch schedules the refresh on the UI thread, since the event may come from
      // another thread.
      getActivity().runOnUiThread(new RefreshRunnable(this));
    }
    else if ("EPG_NOW_SERVICE_SELECTED".equals(event.getPropertyName()))
    {
      if (this.serviceDialog != null)
      {
        this.serviceDialog.dismiss();
      }

      // A null selection only dismisses the sheet. A real one opens the single EPG with the
      // current page view and header.
      if (event.getNewValue() != null)
      {
        setService((EpgItem)event.getNewValue());
        showSingleEpgView(mainActivity, getBouquet(), getService(), this.viewPager.findViewById(this.viewPager.getCurrentItem()), this.nowPagerAdapter.getCurrent().getHeader());
      }
    } else if ("EPG_NOW_TIME_SELECTED".equals(event.getPropertyName()))
    {
      if (this.timeDialog != null)
      {
        this.timeDialog.dismiss();
      }

      // The page to show travels in the ratingCode of the Program passed as the new value. A
      // negative value is ignored. A value of 2 while on page 0 moves both the pager and the
      // adapter to page 2.
      int selectedTimeSlot = ((Program)event.getNewValue()).ratingCode;

      if ((selectedTimeSlot >= 0) && (this.nowPagerAdapter != null))
      {
        if (this.viewPager.getCurrentItem() != selectedTimeSlot)
        {
          this.viewPager.setCurrentItem(selectedTimeSlot);
          this.nowPagerAdapter.setCurrentItem(selectedTimeSlot, false);
        }
      }
    }
    else if ("SPINNER_BQ_AVAILABLE".equals(event.getPropertyName()))
    {
      this.bouquetLabel.setText(getBouquet() != null ? getBouquet().groupName : "");
    }
    else if ("TIME_DATALIST_CHANGED".equals(event.getPropertyName()))
    {
      // The per-channel cache is cleared before the timer events are reloaded, so the reload
      // starts from empty.
      AppSettings.getInstanceWithContext(mainActivity).itemsByChannel.clear();
      AppSettings.getInstanceWithContext(mainActivity).getTimerEvents(false, true, 0);
      this.titleIndicator.invalidate();
    }
  }

  @Override
  public Program getCurrentEvent()
  {
    // Both getters return null until the adapter exists, which means before onCreateView.
    if (this.nowPagerAdapter != null)
    {
      return this.nowPagerAdapter.getCurrentChannel();
    }
    return null;
  }

  @Override
  public List<Program> getEvents() {
    if (this.nowPagerAdapter != null) {
      return this.nowPagerAdapter.getChannels();
    }
    return null;
  }

}
