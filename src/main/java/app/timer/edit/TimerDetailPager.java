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

public class TimerDetailPager extends MultiSearchPager implements PropertyChangeListener {

	/**
	 * Static, so getPosition returns the last page set on any instance.
	 */
	public static int currentPage = 1;

	/**
	 * Static and shared by all instances for as long as the process lives.
	 */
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
		super.setCurrentIndex(newIndex);
		currentPage = newIndex;
		MultiSearchPager.defaultTab = oldIndex;
	}

	@Override
	public RecyclerView.Adapter createAdapter(RecyclerView recyclerView, int page) {
		StatefulRecyclerView statefulRecyclerView = (StatefulRecyclerView) recyclerView;
		// The view must be a StatefulRecyclerView or the cast throws. State saving is turned off
		// before the base class builds the adapter.
		statefulRecyclerView.setSaveState(false);
		return super.createAdapter(recyclerView, page);
	}

	@Override
	public String getRepeatsTitle() {
		return context.getString(R.string.repeats);
	}

	@Override
	public Program getTimer() {
		return timer;
	}

	@Override
	@NonNull
	public RecyclerView.ItemDecoration createItemDecoration(RecyclerView recyclerView) {
		return new DividerDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
	}

	@Override
	public String getPageName() {
		return "DetailPager";
	}

	@Override
	public boolean isRefreshable() {
		return true;
	}

	@Override
	public boolean isCollapsible() {
		return true;
	}

	@Override
	public Program getCurrentTimer() {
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
	public int getColumnCount() {
		return 1;
	}

	@Override
	public boolean hasSubtitle() {
		return true;
	}

	@Override
	public int getDefaultTabIndex() {
		return -1;
	}

	@Override
	public boolean isSwipeEnabled() {
		return false;
	}

	@Override
	public boolean isToolbarVisible() {
		return true;
	}

	@Override
	public boolean isTitleVisible() {
		return true;
	}

	@Override
	public int getPageMargin() {
		return 0;
	}

	@Override
	public int getHeaderCount() {
		return -1;
	}

	@Override
	public int getFooterCount() {
		return -1;
	}

	@Override
	public int getLayoutRes() {
		return R.layout.listitem_movie_details;
	}

	@Override
	public int getEmptyMessageRes() {
		return R.string.overlapping_timer;
	}

}
