/*
 * Shows the result list for one saved EPG search query on the event-detail screen, and can open
 * that query in an editor. refreshView picks the query, builds an EventSearchAdapter over the list
 * view, and getEvents and getListAdapter then hand that adapter's data to the base class. The
 * selected page is kept in the static selectedIndex and given to each new adapter. showEditor
 * places two new EpgSearchQuery objects built from the query into static fields of
 * SearchRequestEditFragment before it swaps fragments, and the editor reads editedRequest when its
 * view is created.
 */
package app.epg.search;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import de.zenrotec.tvh.player.R;

import app.ui.detail.EventDetailFragment;
import app.epg.list.EpgView;
import app.billing.MainActivity;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.data.Program;

import java.util.List;

public class SearchRequestDetailFragment extends EventDetailFragment {
	public View rootView3;

	public EventSearchAdapter adapter;
	/**
	 * Static, so it is shared by every instance and kept when the fragment is created again.
	 * onPageChanged writes it, refreshView passes it to each new adapter, and getTabIndex returns
	 * it.
	 */
	public static int selectedIndex = 0;

	@Override
	public void onPageChanged(int position) {
		SearchRequestDetailFragment.selectedIndex = position;
	}

	@Override
	public void refreshActionBar() {
		// adapter stays null until refreshView has run, so the base refresh may run without an
		// adapter refresh.
		if (adapter != null)
			adapter.refresh();
		super.refreshActionBar();
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_searchrequest_detail;
	}

	@Override
	public String getTitle() {
		return getCurrentEvent().getChannelName();
	}

	@Override
	public View getContentView() {
		return rootView3;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppSettings.getInstanceWithContext(DreamFragment.mainActivity).addPropertyListener(this);
		// attachToRoot is false because the container adds the returned view itself.
		rootView3 = inflater.inflate(R.layout.fragment_searchrequest_detail, container, false);
		return rootView3;
	}

	@Override
	public void refreshView() {
		ListView list = (ListView) rootView3.findViewById(R.id.ListViewSearchRequestDetail);
		String SEARCH_DETAIL = "SEARCH_DETAIL";

		EpgSearchQuery sr = null;
		// A query is chosen only when the current event is an EpgSearchQuery. Otherwise sr stays
		// null, and the adapter is built with a null query.
		if (getCurrentEvent() != null && getCurrentEvent() instanceof EpgSearchQuery) {
			// lastEvent takes precedence over the current event. setEvent then makes the chosen
			// query current, so the title lookup below sees it.
			if (EventDetailFragment.lastEvent != null && EventDetailFragment.lastEvent instanceof EpgSearchQuery)
				sr = (EpgSearchQuery) EventDetailFragment.lastEvent;
			else
				sr = (EpgSearchQuery) getCurrentEvent();
			setEvent(sr);
		}

		int idx = list.getId();

		// A new adapter replaces the old one on each refresh. It gets the list, the query, the
		// pager adapter and selectedIndex.
		adapter = new EventSearchAdapter(getActivity(), R.layout.listitem_event_search, null, new String[] {}, new int[] {}, 0, getActivity(), this, list, sr,
				null, true, true, false, false, false, SEARCH_DETAIL, pagerAdapter, 0, selectedIndex, rootView3);

		list.setAdapter(adapter);

		if (getCurrentEvent() != null)
			DreamFragment.mainActivity.getSupportActionBar().setTitle(getCurrentEvent().getChannelName());
	}

	@Override
	public List<Program> getEvents() {
		// Falls back to the base events when there is no adapter yet or its list is empty, for
		// example before the first refreshView or when a search found 0 programs.
		if (adapter != null && adapter.getEvents() != null && adapter.getEvents().size() > 0)
			return adapter.getEvents();
		else
			return super.getEvents();
	}

	@Override
	public int getTabIndex() {
		return selectedIndex;
	}

	@Override
	public EpgView getListAdapter(Program current) {
		return adapter;
	}

	/**
	 * Does nothing for a null sr. Any exception is logged and swallowed, so the static editor
	 * fields may already be set even when the swap did not finish.
	 */
	public void showEditor(EpgSearchQuery sr, boolean newItem) {

		if (sr != null)
			try {
				FragmentTransaction trans = DreamFragment.mainActivity.getFragmentManager().beginTransaction();

				SearchRequestEditFragment fragmentDetail = (SearchRequestEditFragment) DreamFragment.mainActivity.getFragmentManager().findFragmentByTag(
						"FRAGMENT_SEARCHREQUEST_EDIT");

				SearchRequestEditFragment fragmentEditDetail = new SearchRequestEditFragment();
				// editedRequest receives the user's changes, and originalRequest is a separate
				// object built from the same query.
				SearchRequestEditFragment.editedRequest = new EpgSearchQuery(sr);
				SearchRequestEditFragment.originalRequest = new EpgSearchQuery(sr);
				SearchRequestEditFragment.isNew = newItem;
				this.refreshActionBar();
				// Must run before currentFragment is reassigned, because it receives the old
				// value.
				rememberFragment(MainActivity.currentFragment, this);
				MainActivity.currentFragment = fragmentEditDetail;

				AppSettings.log("Fragment replace with: " + fragmentEditDetail.toString(), false, false, false);
				trans.replace(R.id.fragmentContainer, fragmentEditDetail, "FRAGMENT_SEARCHREQUEST_EDIT");
				// With the back stack entry, Back returns to this detail fragment.
				trans.addToBackStack(null);
				trans.commit();

				if (DreamFragment.mainActivity instanceof AppCompatActivity) {
					DreamFragment.mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					DreamFragment.mainActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
					if (newItem) {
						DreamFragment.mainActivity.getSupportActionBar().setTitle(R.string.sr_new);
					} else {
						DreamFragment.mainActivity.getSupportActionBar().setTitle(R.string.sr_edit);
					}
					DreamFragment.mainActivity.invalidateOptionsMenu();

					DreamFragment.mainActivity.getSupportActionBar().setTitle(fragmentEditDetail.getTitle());

					// In layouts that have a fragmentDetail pane, the pane is shrunk to 0 by 0,
					// the separator is hidden and detailVisible is cleared, so the editor gets the
					// whole screen.
					if (DreamFragment.mainActivity.findViewById(R.id.fragmentDetail) != null) {
						FrameLayout frameLayout = (FrameLayout) DreamFragment.mainActivity.findViewById(R.id.fragmentDetail);
						if (frameLayout != null) {
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
							frameLayout.setLayoutParams(layoutParams);
							if (DreamFragment.mainActivity.findViewById(R.id.separatorview) != null)
								DreamFragment.mainActivity.findViewById(R.id.separatorview).setVisibility(View.GONE);
							MainActivity.detailVisible = false;
						}
					}
				}
			} catch (Exception e) {
				AppSettings.log("ERROR: FragmentSearch.showEditor", false, false, false);
			}
	}
}
