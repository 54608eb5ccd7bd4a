/*
 * Lists the bouquets of the active profile from a database cursor and lets the user reorder them.
 * CursorLoadTask loads the cursor off the main thread and also reads the number of TV bouquets
 * into radioCount. TV bouquets come first, so radioCount is the list position where radio bouquets
 * begin. bindView turns each row into a ServiceList via readEvent, wires the up and down buttons
 * to queue BouquetOrderAction tasks, and wires the position label to a ServicePositionDialog.
 * scrollTo saves the list position and reloads, and the task scrolls back once the new cursor
 * arrives.
 */
package app.bouquet;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.Marker;
import app.data.Program;
import app.data.ServiceList;
import app.dialog.DreamFragment;
import app.dialog2.ServicePositionDialog;
import app.enigma2.AppSettings;
import app.epg.list.EpgCursorAdapter;
import app.epg.list.PageController;
import app.task.BouquetOrderAction;
import app.task.Task.Priority;
import app.task.TaskManager;
import app.util.MessageUtils;

/**
 * ListAdapter für Bouquets
 */
public class BouquetAdapter extends EpgCursorAdapter {

	/**
	 * Number of TV bouquets, set when a load finishes and 0 until then. Radio rows are numbered
	 * relative to it, and the move buttons never cross it.
	 */
	public int radioCount;
	public final TextView emptyView;

	public BouquetAdapter(final Context context, final int layout, final Cursor c, final String[] from, final int[] to, final int mode, final Activity activity,
			final DreamFragment handler, final ListView lv, final TextView emptyView, final boolean showFavs, final String query, final PageController pageController, final int pageControllerHashId) {
		// The cursor starts out null; rows appear only once the load task swaps in the real
		// cursor.
		super(context, layout, null, from, to, mode, activity, handler, lv, pageController, pageControllerHashId);

		this.query = query;

		this.emptyView = emptyView;

		lv.getId();

		// The first load starts at construction, so no separate call is needed to fill the list.
		loadTask = new CursorLoadTask(this, this.context, lv.getId());
		((CursorLoadTask) loadTask).execute();
	}

	@Override
	public Cursor queryCursor() {
		final AppSettings settings = AppSettings.getInstanceWithContext(context);
		// Restricted to the profile that getActiveProfileIfOther returns.
		return settings.database.getBouquetsCursor(ProfilePreferences.initialize(context).getActiveProfileIfOther());
	}

	@Override
	public void bindView(final View v, final Context context, final Cursor c) {
		super.bindView(v, context, c);

		// readEvent reads the columns through the indices stored in this holder.
		final ButtonRowHolder holder = (ButtonRowHolder) getViewHolder(v, c);
		final ServiceList service = (ServiceList) readEvent(c, holder);
		// Listeners are set again on each bind because rows are recycled and must act on the
		// bouquet now shown.
		v.setOnClickListener(new BouquetClickListener(this, service));
		v.setOnLongClickListener(new BouquetLongClickListener(this, service));

		updateItemBackground(v, service);

		String r = c.getString(holder.orderIndex);
		if (r == null) {
			r = "";
		}

		// For radio rows the "Radio: " prefix is dropped from the title, and the icon marks the
		// type instead.
		if (service.radio2) {
			holder.title.setText(r.replace("Radio: ", ""));
			holder.actionButton.setImageDrawable(AppSettings.getInstanceWithContext(activity).getThemeDrawable(R.attr.icon_bq_radio));
		} else {
			holder.title.setText(r);
			holder.actionButton.setImageDrawable(AppSettings.getInstanceWithContext(activity).getThemeDrawable(R.attr.icon_bq_tv));
		}

		// Up is offered unless the row is first in its own group, meaning TV at position 0 or
		// radio at position radioCount. With 5 TV bouquets, a radio row at position 5 gets no up
		// button and one at 6 does.
		if (service.count > 0 && !service.radio2 || service.count > radioCount && service.radio2) {
			holder.moreButton.setVisibility(View.VISIBLE);
			holder.moreButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Queues the move as a task instead of changing the list here. The target is
					// one position less, and the last flag is true for TV bouquets.
					final BouquetOrderAction orderAction = new BouquetOrderAction(MessageUtils.startBuilder("Move bq ").append(service.getServiceRef()).append(" to ").append(service.count - 1).toString(),
							Priority.NORMAL, service, service.groupName, service.getServiceRef(), service.count - 1, !service.radio2);
					final TaskManager tm = TaskManager.getInstance(activity);
					tm.addTask(orderAction);
				}
			});
		} else {
			holder.moreButton.setVisibility(View.INVISIBLE);
		}

		// Down is offered unless the row is last in its group. A TV row at radioCount - 1 cannot
		// move into the radio block, and a radio row stops at the last list position. When
		// radioCount is -1, the whole list bounds TV rows instead.
		if ((service.count < radioCount - 1 || radioCount == -1 && service.count < getCount() - 1) && !service.radio2 || service.count < getCount() - 1 && service.radio2) {
			holder.menuButton.setVisibility(View.VISIBLE);
			holder.menuButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final BouquetOrderAction orderAction = new BouquetOrderAction(MessageUtils.startBuilder("Move bq ").append(service.getServiceRef()).append(" to ").append(service.count + 1).toString(),
							Priority.NORMAL, service, service.groupName, service.getServiceRef(), service.count + 1, !service.radio2);
					final TaskManager tm = TaskManager.getInstance(activity);
					tm.addTask(orderAction);
				}
			});
		} else {
			holder.menuButton.setVisibility(View.INVISIBLE);
		}

		// The label is 1-based within the group. With 5 TV bouquets, the TV row at position 4
		// shows 5 and the radio row at position 5 shows 1.
		holder.subtitle.setVisibility(View.VISIBLE);
		if (service.radio2) {
			holder.subtitle.setText("" + (service.count + 1 - radioCount));
		} else {
			holder.subtitle.setText("" + (service.count + 1));
		}

		holder.subtitle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Passes the 1-based position over the whole list, not the group number shown in
				// the label, together with radioCount as positionOffset.
				final int position = service.count + 1;

				final int radioCount = BouquetAdapter.this.radioCount;
				final FragmentManager fm = activity.getFragmentManager();
				final ServicePositionDialog editNameDialog = new ServicePositionDialog();
				// Any exception while setting up or showing the dialog is ignored, and the tap
				// then has no effect.
				try {
					editNameDialog.position = position;
					editNameDialog.bouquet = service;
					editNameDialog.bouquetMode = true;
					editNameDialog.positionOffset = radioCount;

					editNameDialog.show(fm, "fragment_pos_dialog");
				} catch (final Exception e) {
					// Nothing
				}
			}
		});
	}

	@Override
	public void scrollTo(final int position) {
		if (listener != null) {
			// Saving first lets onPostExecute scroll back to this position after the reload.
			listener.savePositionFor((ListView) listView, query);
		}

		loadTask = new CursorLoadTask(this, context, position);
		((CursorLoadTask) loadTask).execute();
	}

	@Override
	public Program readEvent(final Cursor c, final Marker info) {
		final AppSettings settings = AppSettings.getInstanceWithContext(context);
		final ServiceList event = new ServiceList(settings.getMaxServices());

		final ButtonRowHolder holder = (ButtonRowHolder) info;
		// Columns map as follows: orderIndex is title; stateFlag is bouquetid, which is used as
		// both title and service reference; iconResId is _id; labelResId is pos. pos becomes
		// count, the 0-based order position the move buttons work with.
		event.setChannelName(c.getString(holder.orderIndex));
		event.title = c.getString(holder.stateFlag);
		event.position = c.getInt(holder.iconResId);
		event.setServiceRef(c.getString(holder.stateFlag));
		event.count = c.getInt(holder.labelResId);

		return event;
	}

	@Override
	public Marker createItemInfo(final Cursor c, final View v) {
		final ButtonRowHolder holder = new ButtonRowHolder();

		// Without a view only the column indices are filled, which is all readEvent needs.
		if (v != null) {
			holder.title = (TextView) v.findViewById(R.id.eventNameLabel);
			holder.subtitle = (TextView) v.findViewById(R.id.textViewPosition);
			holder.actionButton = (ImageButton) v.findViewById(R.id.imageButtonLogo);
			holder.moreButton = (ImageButton) v.findViewById(R.id.imageButtonUp);
			holder.menuButton = (ImageButton) v.findViewById(R.id.imageButtonDown);
		}

		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks one of these
		// columns.
		holder.labelResId = c.getColumnIndexOrThrow("pos");
		holder.orderIndex = c.getColumnIndexOrThrow("title");
		holder.stateFlag = c.getColumnIndexOrThrow("bouquetid");
		holder.iconResId = c.getColumnIndexOrThrow("_id");

		return holder;
	}

	/**
	 * Loads the TV bouquet count and the cursor in the background and applies both together on the
	 * main thread, so radioCount is updated together with the cursor that rows are bound from.
	 */
	public static class CursorLoadTask extends AsyncTask<Void, Void, Void> {
		public final BouquetAdapter parent;
		public final Context context;
		public Cursor c;
		public int count;

		public CursorLoadTask(final BouquetAdapter parent, final Context context, final int position) {
			this.context = context;
			this.parent = parent;
		}

		@Override
		public Void doInBackground(final Void... params) {
			// A failure leaves c null and count 0; onPostExecute then installs a null cursor and
			// shows the empty text.
			try {
				final AppSettings settings = AppSettings.getInstanceWithContext(context);
				count = settings.database.getTvBouquetCount(ProfilePreferences.initialize(context).getActiveProfileIfOther());
				c = parent.queryCursor();
			} catch (final Exception e) {
			}
			return null;
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onPostExecute(final Void result) {
			// Clearing loadTask marks that no load is running.
			parent.loadTask = null;
			parent.radioCount = count;
			parent.changeCursor(c);

			// Try to restore the position
			if (parent.listener != null) {
				final int pos = parent.listener.getListPosition(((ListView) parent.listView).getId(), parent.query);
				// Only a non-negative saved position is applied; otherwise the list keeps its
				// scroll position.
				if (pos >= 0) {
					((ListView) parent.listView).setSelectionFromTop(pos, 0);
					parent.listener.updateSwipeForView((ListView) parent.listView);
				}
			}

			// The empty text is set only after an empty or failed load and is not cleared here.
			if (parent.emptyView != null && (c == null || c.getCount() == 0)) {
				parent.emptyView.setText(parent.activity.getString(R.string.no_bqs_found));
			}
		}
	}

	@Override
	public boolean isMultiSelect() {
		return true;
	}

	@Override
	public void setDay(final int day) {
		// Not implemented
	}

	@Override
	public int getMenuResId() {
		return R.menu.menu_actionbar_bouquet;
	}
}
