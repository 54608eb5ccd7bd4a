/*
 * Lists saved search requests from the app database in a list view, loading the cursor off the UI
 * thread. The constructor and scrollTo each start a SearchRequestLoadTask, which runs queryCursor
 * in the background and then, on the UI thread, swaps the cursor in, restores a saved scroll
 * position and shows an empty-state header when no rows came back. For each row, readEvent turns
 * the cursor values into an EpgSearchQuery using the column indexes held in a SearchRequestHolder.
 * bindView then fills the labels and attaches click handlers built on that query.
 */
package app.epg.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.data.Marker;
import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EpgCursorAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchRequestAdapter extends EpgCursorAdapter {

	/**
	 * The cursor field is written on the background thread in doInBackground and read on the UI
	 * thread in onPostExecute.
	 */
	public static class SearchRequestLoadTask extends AsyncTask<Void, Void, Void> {

		public Cursor cursor;
		public final SearchRequestAdapter adapter;

		public SearchRequestLoadTask(SearchRequestAdapter epgSearchAdapter, Context context, int id) {
			this.adapter = epgSearchAdapter;
		}

		@Override
		public Void doInBackground(Void... params) {
			// Any query failure leaves cursor null, which onPostExecute treats like an empty
			// result and so shows the no-requests header.
			try {
				cursor = adapter.queryCursor();

			} catch (Exception e) {
				// Ignore this exception
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Clearing loadTask marks the load as finished before the swap, and
			// CursorAdapter.changeCursor closes the previously held cursor.
			adapter.loadTask = null;
			adapter.changeCursor(cursor);

			if (adapter.listener != null) {
				// Looks up the position stored under this list's id and query key, which scrollTo
				// saves before reloading; a negative result skips restoring.
				int pos = adapter.listener.getListPosition(adapter.listView.getId(), adapter.query);
				if (pos >= 0) {
					((ListView) adapter.listView).setSelectionFromTop(pos, 0);
					adapter.listener.updateSwipeForView((ListView) adapter.listView);
				}
			}

			if (adapter.getHeaderView() != null) {
				// A null cursor and a zero-row cursor both count as empty.
				if (cursor == null || cursor.getCount() == 0) {
					adapter.getHeaderView().setText(adapter.activity.getString(R.string.sr_no_searchrequests));
					adapter.getHeaderView().setVisibility(View.VISIBLE);
				} else {
					adapter.getHeaderView().setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onPreExecute() {

		}

	}

	@Override
	public boolean isMultiSelect() {
		return true;

	}

	@Override
	public void setDay(int day) {
	}

	@Override
	public int getMenuResId() {
		return R.menu.menu_actionbar_searchrequest;
	}

	@Override
	public Cursor queryCursor() {
		return AppSettings.getInstanceWithContext(context).database.querySearchRequests();
	}

	@Override
	public void bindView(View view, Context arg1, Cursor cursor) {

		// Each bind re-reads the row into a new EpgSearchQuery, so the click handlers and the
		// background update use that row's current values.
		super.bindView(view, arg1, cursor);

		// get the content
		SearchRequestHolder holder = (SearchRequestHolder) getViewHolder(view, cursor);
		final EpgSearchQuery ev = (EpgSearchQuery) this.readEvent(cursor, holder);

		view.setOnClickListener(new EventClickListener(this, ev));
		view.setOnLongClickListener(new EventLongClickListener(this, ev));

		updateItemBackground(view, ev);

		// Set Event Name
		String s = cursor.getString(holder.titleIndex);
		// A null title is shown as empty text.
		holder.eventNameLabel.setText(s != null ? s : "");

		// The label is the resource string followed directly by the match pattern with no
		// separator, and a null match appends the text "null".
		holder.eventTimeLabel.setText(activity.getResources().getString(R.string.autotimer_search) + ev.channel2);

		if (ev.enabled2) {
			holder.eventAfterLabel.setText(arg1.getString(R.string.sr_notification_enabled));
		} else {
			holder.eventAfterLabel.setText(arg1.getString(R.string.sr_notification_disabled));
		}

	}

	/**
	 * Saves the current position before reloading so that the new task's onPostExecute can restore
	 * it; pos only reaches the task constructor.
	 */
	@Override
	public void scrollTo(int pos) {
		if (listener != null) {
			listener.savePositionFor((ListView) listView, query);
		}

		loadTask = new SearchRequestLoadTask(this, context, pos);
		((SearchRequestLoadTask) loadTask).execute();
	}

	@Override
	public Program readEvent(Cursor cursor, Marker v) {
		SearchRequestHolder h = (SearchRequestHolder) v;

		EpgSearchQuery ev = new EpgSearchQuery();
		ev.title3 = cursor.getString(h.titleIndex);
		ev.channel2 = cursor.getString(h.matchIndex);
		Integer l = cursor.getInt(h.enabledIndex);
		// The enabled and fulltext columns count as true only when they equal 1, so a value of 2
		// reads as false.
		ev.enabled2 = l == null ? false : l == 1;

		ev.genre3 = cursor.getString(h.lastBeginIndex);
		ev.category3 = cursor.getString(h.endTimeIndex);
		ev.startTime2 = cursor.getString(h.dtFromIndex);
		ev.endTime3 = cursor.getString(h.dtToIndex);
		ev.hidden3 = 1 == cursor.getInt(h.fullTextIndex);

		// The service refs and bouquets columns are passed as raw strings to the query's own
		// parsers.
		ev.parseChannelIds(cursor.getString(h.serviceRefsIndex));
		ev.setGenresString(cursor.getString(h.bouquetsIndex));

		ev.parseIncludeFilters(cursor.getString(h.excludeIndex));
		ev.parseExcludeFilters(cursor.getString(h.includeIndex));
		// The type column becomes resultLimit.
		ev.resultLimit = cursor.getInt(h.typeIndex);
		return ev;
	}

	@Override
	public Marker createItemInfo(Cursor cursor, View view) {
		SearchRequestHolder lv = new SearchRequestHolder();
		if (view != null) {
			lv.eventNameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
			lv.eventTimeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
			lv.eventAfterLabel = (TextView) view.findViewById(R.id.eventAfterlabel);
			ImageButton imageButtonLogo = (ImageButton) view.findViewById(R.id.imageButtonLogo);
			ImageButton imageButtonStatus = (ImageButton) view.findViewById(R.id.imageButtonStatus);
			Button buttonLogo = (Button) view.findViewById(R.id.buttonLogo);

		}
		lv.titleIndex = cursor.getColumnIndexOrThrow("title");
		lv.matchIndex = cursor.getColumnIndexOrThrow("match");
		lv.enabledIndex = cursor.getColumnIndexOrThrow("enabled");
		lv.dtFromIndex = cursor.getColumnIndexOrThrow("dt_from");
		lv.dtToIndex = cursor.getColumnIndexOrThrow("dt_to");
		lv.lastBeginIndex = cursor.getColumnIndexOrThrow("lastbegin");
		lv.endTimeIndex = cursor.getColumnIndexOrThrow("endtime");
		lv.serviceRefsIndex = cursor.getColumnIndexOrThrow("servicerefs");
		lv.bouquetsIndex = cursor.getColumnIndexOrThrow("bouquets");
		lv.fullTextIndex = cursor.getColumnIndexOrThrow("fulltext");
		lv.excludeIndex = cursor.getColumnIndexOrThrow("exclude");
		lv.includeIndex = cursor.getColumnIndexOrThrow("include");
		lv.typeIndex = cursor.getColumnIndexOrThrow("type");
		return lv;
	}

	public SearchRequestAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
			Activity activity, DreamFragment listener, View listView, boolean sort, String query,
			BaseEpgPagerAdapter pagerAdapter, int fragIndex) {
		// Passes null to the super constructor instead of c, so the list starts empty and its
		// first rows arrive through the load task started below.
		super(context, layout, null, from, to, flags, activity, listener, listView, pagerAdapter, fragIndex);
		List<Program> selected = new ArrayList<Program>();

		List<Program> removedEvents = new ArrayList<Program>();
		this.query = query;

		listView.getId();

		AppSettings.getInstanceWithContext(context).getColor2(R.attr.color_text_title);
		AppSettings.getInstanceWithContext(context).getColor2(R.attr.color_text_title_disabled);

		loadTask = new SearchRequestLoadTask(this, this.context, listView.getId());
		((SearchRequestLoadTask) loadTask).execute();
	}
}
