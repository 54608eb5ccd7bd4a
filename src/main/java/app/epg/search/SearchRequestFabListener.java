/*
 * Click handler for the floating button on the saved search request screen. It opens the request
 * editor with either a new empty query or the request shown in the current tab. Tab 0 always means
 * a new request, and tab i shows stored request i−1.
 */
package app.epg.search;

import android.view.View;

	public final class SearchRequestFabListener implements View.OnClickListener {

		public final SearchRequestFragment host;

		@Override
		public final void onClick(final View view) {
			final EpgSearchQuery query;
			final SearchRequestFragment searchRequestFragment = host;
			if (SearchRequestPagerAdapter.currentTabIndex == 0) {
				query = new EpgSearchQuery();
			} else {
				// For example, tab 2 with three stored requests edits requests[1]. Tab 4 with
				// three requests fails this check and the click does nothing.
				if (searchRequestFragment.requestPagerAdapter.requests.size() >= SearchRequestPagerAdapter.currentTabIndex) {
					query = searchRequestFragment.requestPagerAdapter.requests.get(SearchRequestPagerAdapter.currentTabIndex - 1);
				} else {
					return;
				}
			}
			// The new-request flag is true only for tab 0.
			searchRequestFragment.showEditor(query, SearchRequestPagerAdapter.currentTabIndex == 0);
		}

		public SearchRequestFabListener(final SearchRequestFragment host) {
			super();
			this.host = host;
		}
	}
