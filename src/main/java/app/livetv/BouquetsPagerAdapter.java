/*
 * Shows one list page per bouquet held in AppSettings, each backed by an EpgEventListAdapter that
 * bindPage creates for the bouquet at that position. The selected page index lives in the static
 * currentPage, so a new adapter opens on the page the last one left off at, and refresh,
 * getPosition and the property handler all read it. prepareData keeps the page count in step with
 * the bouquet list. A forced refresh may queue a delayed background EPG update for the visible
 * bouquet. The adapter registers itself with AppSettings and reloads the visible page's cursor
 * when a now/next update for that bouquet arrives.
 */
package app.livetv;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.ServiceList;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EpgCursorAdapter;
import app.epg.now.EpgNowFragment;
import app.task.EpgUpdateTask;
import app.task.Task;
import app.task.TaskManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

public class BouquetsPagerAdapter extends BaseEpgPagerAdapter implements PropertyChangeListener {
	/**
	 * Shared by all instances and read by the constructor, so the selected page survives
	 * recreating the adapter; bindPage treats -1 as every page being current and starts loading
	 * each bound page at once.
	 */
	public static int currentPage = 0;
	public final LiveTvFragment eventFragment;
	public Integer pageCount;

	public BouquetsPagerAdapter(final Activity activity, final LiveTvFragment eventFragment) {
		super(activity, eventFragment, BouquetsPagerAdapter.currentPage);
		this.eventFragment = eventFragment;
		this.prepareData();
		AppSettings.getInstanceWithContext(activity).addPropertyListener(this);
	}

	@Override
	public void setCurrentIndex(int currentIndex) {
		// Both the instance index and the static copy are written, so getPosition and any later
		// adapter see the same page.
		this.currentIndex = currentIndex;
		BouquetsPagerAdapter.currentPage = currentIndex;
	}

	@Override
	public boolean hasData() {

		if (this.getCurrent() != null) {
			SimpleCursorAdapter eventListAdapter = (EpgCursorAdapter) this.getCurrent();


			// A current page adapter with zero rows counts as having data; in every other case the
			// base class decides.
			if (eventListAdapter != null && eventListAdapter.getCount() == 0) {
				return true;
			}
		}

		return super.hasData();
	}

	@Override
	public int getPosition() {
		return BouquetsPagerAdapter.currentPage;
	}

	@Override
	public void refresh(final boolean checkAge) {
		this.showPage(checkAge, false);

		// Only a forced refresh may queue an EPG update task; a plain refresh just redraws the
		// page.
		if (checkAge) {
			AppSettings.log("Refresh force", false, false, false);
			for (final ServiceList bouquet : AppSettings.getInstanceWithContext(this.activity).getBouquets()) {

				// The page is matched to a bouquet by group name, so each bouquet whose name
				// equals the current page title is checked, and it goes on only when the fragment
				// reports that page as stale.
				if (bouquet.groupName.equals(this.getPageTitle(BouquetsPagerAdapter.currentPage))
						&& eventFragment.isRefreshNeeded(BouquetsPagerAdapter.currentPage)) {
					boolean setupComplete = false;
					ProfilePreferences.initialize(this.activity);
					if (ProfilePreferences.backupPrefs != null) {
						ProfilePreferences.initialize(this.activity);
						// setup_complete defaults to false, so nothing is queued while the backup
						// preferences are absent or setup has not been marked done.
						setupComplete = ProfilePreferences.backupPrefs.getBoolean("setup_complete", false);
					}

					if (setupComplete) {
						// The update time is recorded before queuing, even if an empty bouquetId
						// means no task is queued.
						LiveTvFragment.lastUpdateTimes.put(BouquetsPagerAdapter.currentPage,
								new Date().getTime());
						if (bouquet.bouquetId != null && bouquet.bouquetId.length() != 0) {
							// The update is added with a 1000 ms delay at background-parallel
							// priority.
							TaskManager.getInstance(this.activity).addTaskDelayed(new EpgUpdateTask(
									"Event update bq " + bouquet.groupName, Task.Priority.BACKGROUND_PARALLEL, bouquet), 1000);
						}
					}
				}
			}
		}
		// Fired after every refresh, forced or not, with the fragment class name as the new value.
		AppSettings.getInstanceWithContext(this.activity).firePropertyChange("REFRESH_FINISHED",
				LiveTvFragment.class.toString());
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		String result = "";

		// An empty title comes back when the bouquet list is null or the position is past its end;
		// with 3 bouquets, position 3 yields an empty string.
		if (AppSettings.getInstanceWithContext(this.eventFragment.getActivity()).getBouquets() != null)
			if (AppSettings.getInstanceWithContext(this.eventFragment.getActivity()).getBouquets().size() > position) {
				final ServiceList cBouquet = AppSettings.getInstanceWithContext(this.eventFragment.getActivity())
						.getBouquets().get(position);

				result = cBouquet.groupName;
			} else
				result = "";
		return result;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent e) {

		if ("EVENTLIST_NOW_NEXT".equals(e.getPropertyName())) {
			if (this.isCurrentClass(LiveTvFragment.class.getName())) {
				AppSettings.log("DEBUG: BouqetsPager: Update received", false, false, false);

				if (e.getNewValue() != null && e.getNewValue() instanceof ServiceList) {

					final ServiceList sl = (ServiceList) e.getNewValue();

					// Only an update for the bouquet on the current page matters; the page
					// adapter's scrollTo reloads its cursor, and with no adapter yet the page is
					// rebuilt through a plain refresh.
					if (sl.groupName.equals(this.getPageTitle(BouquetsPagerAdapter.currentPage))) {
						AppSettings.log("DEBUG: Refresh cursor: " + sl.groupName, false, false, false);
						if (this.getCurrent() != null)
							this.getCurrent().scrollTo(BouquetsPagerAdapter.currentPage);
						else {
							AppSettings.log("DEBUG: Skipping refresh cursor for page index " + BouquetsPagerAdapter.currentPage, false, false, false);
							this.refresh(false);
						}
					}
				}
			}
		} else if ("VIEWSETTINGS_CHANGED".equals(e.getPropertyName())
				&& this.isCurrentClass(EpgNowFragment.class.getName())) {
			// A view-settings change redraws the page with both flags set, and only while the now
			// fragment is the current one.
			this.showPage(true, true);
		}
	}

	@Override
	public void prepareData() {
		boolean isReady = this.eventFragment != null;

		isReady = isReady & AppSettings.getInstanceWithContext(this.eventFragment.getActivity())
				.getBouquets() != null;

		if (isReady) {
			final int s = AppSettings.getInstanceWithContext(this.eventFragment.getActivity())
					.getBouquets().size();
			// count changes, and observers are notified, only when the bouquet total differs;
			// going from 5 to 6 bouquets sets count to 6 and fires one notifyDataSetChanged.
			if (s != this.count) {
				this.count = s;
				this.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void bindPage(View view, boolean useCache, int position, boolean processAll) {

		EpgEventListAdapter eventListAdapter;
		ServiceList bouquet = null;

		if (AppSettings.getInstanceWithContext(this.eventFragment.getActivity()).getBouquets() != null)

			if (AppSettings.getInstanceWithContext(this.eventFragment.getActivity()).getBouquets().size() > position) {

				bouquet = AppSettings.getInstanceWithContext(this.eventFragment.getActivity()).getBouquets()
						.get(position);
			}

		if (bouquet != null) {

			ListView listView = (ListView) view;

			// Only the current page, or every page when currentPage is -1, starts its cursor load
			// at once; the page's title view is handed over as the empty label that the finished
			// load clears.
			eventListAdapter = new EpgEventListAdapter(this.activity, R.layout.listitem_event_player, null,
					new String[]{}, new int[]{}, 0, this.activity, this.eventFragment, listView, bouquet,
					this.titleViews.get(position),
					BouquetsPagerAdapter.currentPage == position || BouquetsPagerAdapter.currentPage == -1, "Bouquets");

			// Kept per position in the shared map of page adapters.
			this.fragments.put(position, eventListAdapter);

			listView.setAdapter(eventListAdapter);

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(
						final AbsListView view,
						final int firstVisibleItem,
						final int visibleItemCount,
						final int totalItemCount) {
				}

				@Override
				public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				}

			});

		}

		// The floating button is bound even when no bouquet exists for this position.
		bindFab(view, pager);

	}

	@Override
	public int getTitleId() {
		return R.id.textViewEPGNowLoading;
	}

	@Override
	public int getPageViewId() {
		return R.id.ListViewBouquets;
	}

	@Override
	public boolean isPreloadEnabled() {
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_livetv_view;
	}

	@Override
	public void onPageSelected(int position) {
	}
}
