/*
 * Pager adapter for the timer screen that shows three tabs, or four when the check_autotimer
 * preference is on, and binds each page's RecyclerView to a timer or autotimer list adapter.
 * Adapters are cached per page index in a static map so pages can be rebound without rebuilding
 * them, and refreshPage drops them. The constructor registers the object for AppSettings property
 * changes, which propertyChange turns into page reloads, cache clears or updates of the persisted
 * per-tab counts shown in the titles. tabIndex maps each logical tab to a page position, and those
 * positions shift when autotimers are off.
 */
package app.timer.edit;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.dreamepg.ui.StatefulRecyclerView;
import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EpgActivityBase;
import app.epg.list.EpgView;
import app.epg.single.EpgSingleFragment;
import app.task.AutoTimerRefreshAction;
import app.task.RefreshNotifyAction;
import app.task.Task;
import app.task.TaskManager;
import app.task.TimerUpdateTask;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

public class TimerTabsFragment extends EpgActivityBase implements PropertyChangeListener {
		
	/**
	 * Last selected page, static so it survives new instances; -1 means none yet, and the
	 * constructor then starts on the timer list tab.
	 */
	public static int tabMode = -1;
	/**
	 * Adapters keyed by page index and shared by all instances; bindPage fills the map and
	 * refreshPage removes entries.
	 */
	public static final Map<Integer, RecyclerView.Adapter> adapterCache = new HashMap<>();	
	
	/**
	 * Set only after prepareData in the constructor, so hasData reports false until construction
	 * has finished.
	 */
	public final boolean initialized;
	
	/**
	 * Per-tab counts shown in the page titles; propertyChange updates them from count events, and
	 * bindPage reloads the last persisted values.
	 */
	public int finishedCount = 0;	
	public int timerCount = 0;
	public int disabledCount = 0;
	public int autotimerCount = 0;	
	
	public final TimerFragment host;
	
	public enum TimerTab {
	    TIMER_DISABLED,
	    TIMER_DEFAULT,
	    TIMER_AUTOTIMER,
	    TIMER_FINISHED
	}
	
	public TimerTabsFragment(Activity activity, TimerFragment host) {
		// With no saved tab, e.g. tabMode -1 and autotimers on, the first page is 2, the timer
		// list; otherwise the saved tab is reused.
		super(activity, host, tabMode < 0 ? (isAutoTimerEnabled() ? 2 : 1) : tabMode);
		this.host = host;
		prepareData();
		initialized = true;
		
		AppSettings.getInstanceWithContext(activity).addPropertyListener(this);
	}
	
	private static boolean isAutoTimerEnabled() {
		ProfilePreferences prefs = ProfilePreferences.getInstance();
		String key = prefs.resolveKey("check_autotimer");
		// Autotimers count as enabled when the profile has no stored value.
		return prefs.getPrefs().getBoolean(key, true);
	}
	
	@NonNull
    public static RecyclerView.Adapter createAdapter(RecyclerView recyclerView, int position, int layout, boolean recreate, Activity activity, DreamFragment host, String queryString, int selectedTimerTab, String uniqueId, boolean longClick, BaseEpgPagerAdapter parent, Program search, Program viewCriteria) {
        DiffUtil.ItemCallback mDiff = new ItemDiffCallback();
		return new TimerListAdapter(activity, layout, activity, host, recyclerView, queryString, search, true, false, uniqueId, selectedTimerTab, mDiff, recreate, longClick, parent, position, viewCriteria);
	}
	
	/**
	 * With autotimers on the order is finished 0, autotimer 1, timer 2, disabled 3; with them off
	 * it is finished 0, timer 1, disabled 2, and TIMER_AUTOTIMER still maps to 1.
	 */
	public static int tabIndex(TimerTab input)
    {  
        switch (input) 
        {  
        case TIMER_DISABLED:
        	return isAutoTimerEnabled() ? 3 : 2;
        case TIMER_DEFAULT:
        	return isAutoTimerEnabled() ? 2 : 1;   
        case TIMER_AUTOTIMER:  
        	return 1;
        }  
        return 0;
    } 
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_timer_view;
	}
	
	@Override
	public void setCurrentIndex(int index) {
		// The index is also saved in the static tabMode, so a new instance reopens this tab and
		// refresh knows which tab is active.
		currentIndex = index;
		tabMode = index;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Positions are tested in this order, so when timer and autotimer both map to 1, page 1 is
		// titled as the timer list.
		if (position == tabIndex(TimerTab.TIMER_FINISHED)) {
			return activity.getString(R.string.finished) + " (" + finishedCount + ")";
		}
		else if (position == tabIndex(TimerTab.TIMER_DEFAULT)) {
			return activity.getString(R.string.timerlist) + " (" + timerCount + ")";
		}
		else if (position == tabIndex(TimerTab.TIMER_AUTOTIMER)) {
			return activity.getString(R.string.autotimer) + " (" + autotimerCount + ")";
		}
		else if (position == tabIndex(TimerTab.TIMER_DISABLED)) {
			return activity.getString(R.string.disabled_list) + " (" + disabledCount + ")";
		}
		else {
			return "";
		}
	}
	
	@Override
	public void refreshPage(final Integer specificPage) {
		// After the base refresh, the page's cached adapter is dropped so the next bindPage builds
		// a new one; a null page clears every entry.
		super.refreshPage(specificPage);
		if (specificPage != null) {				
			if (adapterCache.containsKey(specificPage))
				adapterCache.remove(specificPage);	
		}
		else {
			adapterCache.clear();
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Events are ignored unless the host exists and isSameFragmentType returns true.
		if (host == null || !host.isSameFragmentType())
			return;

		if ("AUTOTIMER_USE_CHANGED".equals(event.getPropertyName())) {
			refresh(true);
		} else if ("TIMER_TAB_CHANGED".equals(event.getPropertyName())) {
			// Nothing to do here
		} else if ("TIMER_DATA_AVAILABLE".equals(event.getPropertyName()) || "AUTOTIMER_DATA_AVAILABLE".equals(event.getPropertyName())) {
			
			// The reload is posted to the UI thread, where it saves the current list position
			// before showPage and then announces REFRESH_FINISHED.
			activity.runOnUiThread(new Runnable() {							
				@Override
				public void run() {
					if (getCurrent() != null) {
						host.savePositionFor(getCurrent().getListView(), getCurrent().getHeader());
						showPage(false, true);
						AppSettings.getInstanceWithContext(activity).firePropertyChange("REFRESH_FINISHED", EpgSingleFragment.class.toString());
					}
				}
			});
			
		} else if ("CLEAR_LIST_CACHE".equals(event.getPropertyName())) {
			// The page number follows the first underscore, e.g. "Timer_2" clears page 2; a Timer
			// value with no underscore is parsed whole and throws NumberFormatException.
			if (event.getNewValue() != null && ((String)event.getNewValue()).startsWith("Timer")) {
				refreshPage(Integer.valueOf(((String)event.getNewValue()).substring(((String)event.getNewValue()).indexOf("_") + 1)));
			}
				
		} else if ("TIMER_REMOVED".equals(event.getPropertyName()) || "TIMER_STATE_CHANGED".equals(event.getPropertyName()) || "TIMER_CONTENT_CHANGED".equals(event.getPropertyName())) {
			// Only update timer lists now
			if (getFragment(tabIndex(TimerTab.TIMER_DEFAULT)) != null)
				getFragment(tabIndex(TimerTab.TIMER_DEFAULT)).scrollTo(tabIndex(TimerTab.TIMER_DEFAULT));
			if (getFragment(tabIndex(TimerTab.TIMER_DISABLED)) != null)
				getFragment(tabIndex(TimerTab.TIMER_DISABLED)).scrollTo(tabIndex(TimerTab.TIMER_DISABLED));
		} else if ("AUTOTIMER_CONTENT_CHANGED".equals(event.getPropertyName())) {
			// Only update autotimer lists now
			if (getFragment(tabIndex(TimerTab.TIMER_AUTOTIMER)) != null)
				getFragment(tabIndex(TimerTab.TIMER_AUTOTIMER)).scrollTo(tabIndex(TimerTab.TIMER_AUTOTIMER));
		} else if ("TIMER_COUNT_DISABLED".equals(event.getPropertyName())) {
			// Each count is cast straight from the event value, persisted under its last_count key
			// for bindPage to reload, and redrawn in the tab titles.
			disabledCount = (Integer) event.getNewValue();
			ProfilePreferences.initialize(activity).setIntPref("last_count_disabled", disabledCount);
			host.redrawTitleIndicator();
		} else if ("TIMER_COUNT_TIMER".equals(event.getPropertyName())) {
			timerCount = (Integer) event.getNewValue();
			ProfilePreferences.initialize(activity).setIntPref("last_count_timer", timerCount);
			host.redrawTitleIndicator();
		} else if ("TIMER_COUNT_FINISHED".equals(event.getPropertyName())) {
			finishedCount = (Integer) event.getNewValue();
			ProfilePreferences.initialize(activity).setIntPref("last_count_finished", finishedCount);
			host.redrawTitleIndicator();
		} else if ("TIMER_COUNT_AUTOTIMER".equals(event.getPropertyName())) {
			autotimerCount = (Integer) event.getNewValue();
			ProfilePreferences.initialize(activity).setIntPref("last_count_autotimer", autotimerCount);
			host.redrawTitleIndicator();
		} else if ("TIMER_FINISHED_DELETED".equals(event.getPropertyName())) {
			if (getFragment(tabIndex(TimerTab.TIMER_FINISHED)) != null)
				getFragment(tabIndex(TimerTab.TIMER_FINISHED)).scrollTo(tabIndex(TimerTab.TIMER_FINISHED));
		} else if ("AUTOTIMER_REMOVED".equals(event.getPropertyName())) {
			// All cached adapters are dropped first, and then the autotimer page is scrolled on
			// the UI thread.
			refreshPage(null);
			
			activity.runOnUiThread(new Runnable() {							
				@Override
				public void run() {
					if (getFragment(tabIndex(TimerTab.TIMER_AUTOTIMER)) != null)
						getFragment(tabIndex(TimerTab.TIMER_AUTOTIMER)).scrollTo(tabIndex(TimerTab.TIMER_AUTOTIMER));
				}
			});			
		} else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName())) {
			refreshPage(null);
			
    		// After the cache is cleared, the adapters of the current page and of the views with
    		// ids tabMode-1 and tabMode+1 are detached, so showPage(true, true) rebinds them with
    		// the new settings.
    		if (pager != null) {
				if (pager.findViewById(tabMode-1) != null) {
					((RecyclerView)pager.findViewById(tabMode-1)).setAdapter(null);
				}    			
    			((RecyclerView)getCurrentView()).setAdapter(null);
				
				if (pager.findViewById(tabMode+1) != null) {
					((RecyclerView)pager.findViewById(tabMode+1)).setAdapter(null);
				}    			
				
				showPage(true, true);
    		}
		} else if ("PROFILE_CHANGED_RECEIVERSWITCH".equals(event.getPropertyName())) {
			// A profile change drops every cached adapter, and the page is rebuilt on the UI
			// thread.
			refreshPage(null);
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showPage(true, true);
				}
			});
			
		}
	}
	
	@Override
	public void onPageSelected(int position) {
		// Only broadcasts the position; this class ignores TIMER_TAB_CHANGED and tracks the tab
		// through setCurrentIndex.
		AppSettings.getInstanceWithContext(activity).firePropertyChange("TIMER_TAB_CHANGED", position);		
	}
	
	@Override
	public boolean hasData() {
		return initialized;
	}

	@Override
	public int getPosition() {
		return tabMode;
	}
	
	@Override
	public void refresh(boolean refreshButtonWasClicked) {
		// Only a button-driven refresh queues work: the autotimer tab, when enabled, gets an
		// AutoTimerRefreshAction, and any other tab gets a timer update plus a
		// RefreshNotifyAction.
		if (refreshButtonWasClicked) {
			Task.Priority priority = Task.Priority.NORMAL;
			
			if (isAutoTimerEnabled() && tabMode == tabIndex(TimerTab.TIMER_AUTOTIMER)) {
				TaskManager.getInstance(activity).addTask(new AutoTimerRefreshAction("AutoTimer",priority, true));
			} else {
				TaskManager.getInstance(activity).addTask(new TimerUpdateTask("Timer Update", priority));
				TaskManager.getInstance(activity).addTask(new RefreshNotifyAction("Movie Link", priority, true, false, true));
			}
		}
	}

	@Override
	public void prepareData() {
		// The pager is notified only when the page count actually changes.
		int newCount = isAutoTimerEnabled() ? 4 : 3;

		if (newCount != count) {
			count = newCount;
			notifyDataSetChanged();
		}
	};
	
	@Override
	public int getPageViewId() {
		return R.id.ListViewTimer;
	}
	
	@Override
	public boolean isPreloadEnabled() {
		return false;
	}
	
	@Override
	public void bindPage(View v, boolean refresh, int index, final boolean forceDownload) {
		// Counts are reloaded from the values persisted by propertyChange, so the titles show the
		// last known numbers before fresh data arrives.
		disabledCount = ProfilePreferences.initialize(activity).getIntPref("last_count_disabled", 0);
		timerCount = ProfilePreferences.initialize(activity).getIntPref("last_count_timer", 0);
		autotimerCount = ProfilePreferences.initialize(activity).getIntPref("last_count_autotimer", 0);
		finishedCount = ProfilePreferences.initialize(activity).getIntPref("last_count_finished", 0);
		
		int layout = R.layout.listitem_timer;
		boolean autoTimer = false;
		
		// The autotimer layout and adapter are used only when autotimers are enabled, because
		// position 1 is the timer list otherwise.
		if (index == tabIndex(TimerTab.TIMER_AUTOTIMER) && isAutoTimerEnabled()) {
			layout = R.layout.listitem_autotimer;
			autoTimer = true;
		}
		
		final RecyclerView recyclerView = (RecyclerView) v;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		
		// A view without an adapter takes the cached one unless a refresh is requested, and that
		// page's empty-list title is hidden.
		if (adapter == null && adapterCache.containsKey(index) && !refresh) {
			adapter = adapterCache.get(index);
			
			final TextView textView = (TextView) titleViews.get(index);			
			if (textView != null)
				textView.setVisibility(View.GONE);
		}		
		
        // A fresh adapter is built when none was found or a refresh is requested, and it replaces
        // the cache entry for this page.
        if (adapter == null || refresh) {
			if (autoTimer) {
        		RecyclerView.Adapter adapterB;
    			adapterB = new AutotimerAdapter(activity, layout, activity, host, recyclerView, "AutoTimerList", new AutoTimerDiffCallback(this), this, index);

        		adapter = adapterB;
        	} else {
    			adapter = createAdapter(recyclerView, index, layout, forceDownload, activity, host, null, tabMode, "Timer", false, TimerTabsFragment.this, null, null);
        	}

        	adapterCache.put(index, adapter);
        } 
        else 
        {	
        	((StatefulRecyclerView) recyclerView).onSaveInstanceState();
        	
			// Otherwise the existing adapter is kept: its view is refreshed and its first visible
			// page reloaded, with forceDownload passed through.
			if (adapter instanceof AutotimerAdapter) {
				AutotimerAdapter adapterA = (AutotimerAdapter)adapter;
				adapterA.refreshView();
				adapterA.loadFirstVisiblePage(null, null, forceDownload);
			} else if (adapter instanceof TimerListAdapter) {
				TimerListAdapter tmpAdapter = (TimerListAdapter)adapter;
				tmpAdapter.refreshView();
				tmpAdapter.loadFirstVisiblePage(null, null, forceDownload);
			}
        }
        
        // Both adapter kinds are cast to EpgView here, so any new adapter type must implement it.
        fragments.put(index, (EpgView) adapter);

		recyclerView.setLayoutManager(new StatefulLayoutManager(activity));
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(false);
		recyclerView.setItemAnimator(null);
		
		bindFab(v, pager);

		// The divider is added only once, because the same RecyclerView is bound repeatedly and
		// would otherwise stack dividers.
		if (recyclerView.getItemDecorationCount() == 0) {
			Context context = recyclerView.getContext();
			DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, 1);
			recyclerView.addItemDecoration(dividerItemDecoration);
		}
	}
	
	@Override
	public int getTitleId() {
		return R.id.textViewTimerEmpty;
	}	
}
