/*
 * Sets up the shared multi-search pager for the timer editor's bottom sheet as a one-tab list of
 * timers related to the edited Program, which serves as both the reference event and the current
 * event. Most overrides return fixed values: tab 0 is the timer tab, the service, movie and EPG
 * tabs are -1, swiping is off, and the header, footer and channel names are on.
 */
package app.timer.edit;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.data.Program;
import app.dialog.DreamFragment;
import app.epg.search.MultiSearchPager;
import app.ui.detail.DividerDecoration;
import de.zenrotec.dreamepg.ui.StatefulRecyclerView;
import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

/**
 * Bottom sheet pager of the timer editor: a single tab, the timers that overlap the edited timer.
 * Its result count is reported as TIMER_SEARCH_COMPLETED.
 */
public class TimerDetailPager extends MultiSearchPager implements PropertyChangeListener {

	/**
	 * Static, so every instance shares it; setCurrentIndex writes it and getPosition reads it
	 * back, even though the pager has only one tab.
	 */
	public static int currentPage = 1;

	public static final Map<Integer, RecyclerView.Adapter> adapterCache = new HashMap<>();

	public Program timer;

	public TimerDetailPager(Activity activity, DreamFragment fragment, String channelName, Program timer) {
		super(activity, fragment, null);

		this.timer = timer;
	}

	@Override
	public void setCurrentIndex(int newIndex) {
		// The shared index of the base pager is restored after switching
		int oldIndex = MultiSearchPager.defaultTab;
		// The new index is kept in currentPage so that getPosition can report it while the base
		// class's defaultTab is left unchanged.
		super.setCurrentIndex(newIndex);
		currentPage = newIndex;
		MultiSearchPager.defaultTab = oldIndex;
	}

	@Override
	public RecyclerView.Adapter createAdapter(RecyclerView recyclerView, int page) {
		StatefulRecyclerView statefulRecyclerView = (StatefulRecyclerView) recyclerView;
		// The cast requires this pager's lists to be StatefulRecyclerView instances, and state
		// saving is switched off before the base class builds the adapter.
		statefulRecyclerView.setSaveState(false);
		return super.createAdapter(recyclerView, page);
	}

	@Override
	public String getTitle() {
		return activity.getString(R.string.repeats);
	}

	@Override
	public Program getReferenceEvent() {
		return timer;
	}

	@Override
	@NonNull
	public RecyclerView.ItemDecoration createItemDecoration(RecyclerView recyclerView) {
		return new DividerDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
	}

	@Override
	public String getPagerName() {
		return "DetailPager";
	}

	@Override
	public boolean hasTimerSearchResult() {
		return true;
	}

	@Override
	public boolean isSearchable() {
		return true;
	}

	@Override
	public Program getCurrentEvent() {
		return timer;
	}

	@Override
	public int getTitleId() {
		return R.id.textViewSearchEmpty;
	}

	@Override
	public int getPosition() {
		return currentPage;
	}

	@Override
	public int getTabCount() {
		return 1;
	}

	@Override
	public boolean hasHeader() {
		return true;
	}

	@Override
	public int getServicesTabIndex() {
		return -1;
	}

	@Override
	public boolean isSwipeEnabled() {
		return false;
	}

	@Override
	public boolean hasFooter() {
		return true;
	}

	@Override
	public boolean isChannelNameVisible() {
		return true;
	}

	@Override
	public int getTimerTabIndex() {
		return 0;
	}

	@Override
	public int getMoviesTabIndex() {
		return -1;
	}

	@Override
	public int getEpgTabIndex() {
		return -1;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.listitem_movie_details;
	}

	@Override
	public int getTimerTabTitleRes() {
		return R.string.overlapping_timer;
	}

}
