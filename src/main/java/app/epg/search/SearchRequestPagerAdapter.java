/*
 * Pages through saved search requests: page 0 lists every request, and each later page shows
 * search results for one request. The page count is the request count plus one, and the
 * constructor and prepareData keep count equal to it. The adapter registers with AppSettings for
 * property changes and redraws pages when a search request changes or when timer data arrive or
 * change. The selected tab is kept in a static field that also drives the options menu and the
 * floating button icon.
 */
package app.epg.search;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EpgCursorAdapter;
import app.epg.single.EpgSingleFragment;
import app.ui.detail.EventDetailFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class SearchRequestPagerAdapter extends BaseEpgPagerAdapter implements PropertyChangeListener {

	/**
	 * Loaded once in the constructor; page i, for i of 1 or more, maps to requests.get(i - 1).
	 */
	public List<EpgSearchQuery> requests;
	public final SearchRequestFragment listener;
	/**
	 * Static, so it is shared by every instance and is passed to super as the starting tab when a
	 * new pager is built.
	 */
	public static int currentTabIndex = 0;

	public SearchRequestPagerAdapter(Activity context, SearchRequestFragment listener) {
		super(context, listener, currentTabIndex);
		this.listener = listener;
		AppSettings.getInstanceWithContext(context).addPropertyListener(SearchRequestPagerAdapter.this);
		this.requests = AppSettings.getInstanceWithContext(context).database.getAutoTimers();
		// For example, 3 requests give a count of 4, one page more than the list size.
		if (this.requests.size() + 1 != count) {
			count = requests.size() + 1;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public void prepareData() {

		// Reconciles count with the list loaded in the constructor; requests itself is not
		// reloaded here.
		if (this.requests.size() + 1 != count) {
			count = this.requests.size() + 1;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_searchrequest_view;
	}

	@Override
	public boolean isPreloadEnabled() {
		return false;
	}

	@Override
	public int getTitleId() {
		return R.id.textViewSearchRequestEmpty;
	}

	@Override
	public int getPageViewId() {
		return R.id.ListViewSearchRequest;
	}

	@Override
	public boolean hasData() {
		return false;
	}

	@Override
	public void bindPage(View v, boolean recordings, int position, boolean createQuery) {
		EpgCursorAdapter adapter;

		// Page 0 uses the query key "SearchRequestList" and each result page uses "SEARCH" plus
		// its position, so saved scroll positions stay separate per page.
		if (position == 0) {
			adapter = new SearchRequestAdapter(activity, R.layout.listitem_searchrequest, null, new String[] {}, new int[] {}, 0,
					activity, listener, v, false, "SearchRequestList", this, position);
			fragments.put(position, adapter);
			((ListView) v).setAdapter(adapter);
		} else {
			adapter = new EventSearchAdapter(activity, R.layout.listitem_event_search, null, new String[] {}, new int[] {},
					0, activity, listener, v, requests.get(position - 1), null, true, true, false, false, false,
					"SEARCH" + position, this, position, SearchRequestDetailFragment.selectedIndex, null);
			fragments.put(position, adapter);
			((ListView) v).setAdapter(adapter);
		}

	}

	@Override
	public void refreshPage(Integer position) {
		// The position argument is ignored, and null is passed on instead.
		super.refreshPage(null);
	}

	@Override
	public void setCurrentIndex(int index) {
		currentIndex = index;

		// The options menu is invalidated only when the tab actually changes, so re-selecting the
		// same tab does no menu work.
		if (currentTabIndex != index)
			activity.invalidateOptionsMenu();
		currentTabIndex = index;

		if (listener == null || listener.fab == null)
			return;
		// Shows the add icon on the request list tab and the edit icon on any result tab.
		if (index == 0) {
			listener.fab.setImageDrawable(AppSettings.getInstanceWithContext(activity).getThemeDrawable(
					R.attr.icon_fab_add));
		} else {
			listener.fab.setImageDrawable(AppSettings.getInstanceWithContext(activity).getThemeDrawable(
					R.attr.icon_fab_edit));
		}
	}

	@Override
	public int getPosition() {
		return currentTabIndex;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position == 0)
			return activity.getString(R.string.sr_all);
		else
			return requests.get(position - 1).title3;
	}

	@Override
	public void onPageSelected(int position) {
		// Do nothing

	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("SEARCHREQUEST_CHANGED".equals(event.getPropertyName())) {

			if (event.getNewValue() != null && event.getNewValue() instanceof EpgSearchQuery) {
				// A new EpgSearchQuery value is stored as EventDetailFragment.lastEvent before the
				// pages are redrawn.
				EventDetailFragment.lastEvent = (EpgSearchQuery) event.getNewValue();
			}
			showPage(true, false);

		} else if ("TIMER_DATA_AVAILABLE".equals(event.getPropertyName())) {
			// This event is posted to the UI thread, while the timer events handled below run on
			// the caller's thread.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (listener != null && getCurrent() != null) {
						// The scroll position is saved before showPage reloads the list, and
						// REFRESH_FINISHED is fired afterwards with the EpgSingleFragment class
						// string as its value.
						listener.savePositionFor((ListView) getCurrent().getListView(),
								getCurrent().getHeader());
						showPage(false, true);

						AppSettings.getInstanceWithContext(activity).firePropertyChange("REFRESH_FINISHED",
								EpgSingleFragment.class.toString());
					}
				}
			});
		} else if ("TIMER_REMOVED".equals(event.getPropertyName())
				|| "TIMER_STATE_CHANGED".equals(event.getPropertyName())
				|| "TIMER_CONTENT_CHANGED".equals(event.getPropertyName())) {
			// Does nothing when there is no listener or no current page adapter.
			if (listener != null && getCurrent() != null) {
				listener.savePositionFor((ListView) getCurrent().getListView(),
						getCurrent().getHeader());
				showPage(false, true);

				AppSettings.getInstanceWithContext(activity).firePropertyChange("REFRESH_FINISHED",
						EpgSingleFragment.class.toString());

			}
		}
	}

}
