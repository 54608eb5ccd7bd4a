/*
 * Shows the services of one bouquet as a selectable list and lets the user reorder them. The
 * superclass gets no cursor at first: the constructor and scrollTo each start a ServiceLoadTask.
 * Its doInBackground calls queryCursor off the UI thread, and its onPostExecute swaps the cursor
 * in, restores the scroll position saved under query, and switches between the list and emptyView.
 * Each row is bound through a CheckRowHolder from createItemInfo and an EpgItem from readEvent.
 * The row's up, down and position controls queue BouquetServiceAction tasks or open a
 * ServicePositionDialog instead of editing the cursor.
 */
package app.bouquet;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.EpgItem;
import app.data.Marker;
import app.data.Program;
import app.data.ServiceList;
import app.dialog.DreamFragment;
import app.dialog2.ServicePositionDialog;
import app.enigma2.AppSettings;
import app.epg.list.EpgCursorAdapter;
import app.epg.list.PageController;
import app.task.BouquetServiceAction;
import app.task.Task;
import app.task.TaskManager;

public class BouquetDetailAdapter extends EpgCursorAdapter {

    public final Program currentService;
    public final ServiceList bouquet;
    /**
     * Resolved once from the current theme: bouquetIcon is the fallback when bindPicon applies no
     * image, and markerIcon is used for hidden entries.
     */
    public final Drawable bouquetIcon;
    public final Drawable markerIcon;
    public final boolean selectable;
    /**
     * May be null; with no rows the list then stays visible instead of being swapped for this
     * view.
     */
    public final TextView emptyView;

    /**
     * Static, so a value stored by setDay on one adapter is what the next adapter passes to its
     * ServiceLoadTask.
     */
    public static int lastPosition;

    public BouquetDetailAdapter(Context context, int layout, Cursor c, String[] from,
                                int[] to, int flags, Activity a, DreamFragment parentFragment, ListView view, ServiceList bouquet, Program service, boolean selectable, boolean refresh, TextView emptyView, boolean useNewApi, boolean useWideLayout, boolean pageWidth, String q, PageController pc, int pageSize) {

        // Rows appear only after ServiceLoadTask's onPostExecute calls changeCursor.
        super(context, layout, null, from, to, flags, a, parentFragment, view, pc, pageSize);
        this.query = q;
        this.bouquet = bouquet;
        currentService = null;

        this.selectable = selectable;
        this.emptyView = emptyView;

        bouquetIcon = AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_bouquets_enabled);
        markerIcon = AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_marker);
        // Loading starts during construction, so bouquet, which queryCursor reads, must already be
        // assigned above this line.
        loadTask = new ServiceLoadTask(this, context, view.getId(), bouquet, null, refresh, useWideLayout, lastPosition, null);
        ((ServiceLoadTask) loadTask).execute();
    }

    @Override
    public Cursor queryCursor() {
        // Runs on the AsyncTask background thread; bouquet.position selects the bouquet's rows,
        // together with the profile from getActiveProfileIfOther.
        return AppSettings.getInstanceWithContext(context).database.getServicesCursor(bouquet.position, ProfilePreferences
                .initialize(context).getActiveProfileIfOther());
    }

    @Override
    public boolean toggleSelection(View view, Program entry) {
        // Non-selectable adapters return false without changing any selection state.
        if (selectable) {
            super.toggleSelection(view, entry);
            return true;
        }
        return false;
    }

    @Override
    public void bindView(final View view, Context mContext, Cursor cursor) {
        super.bindView(view, mContext, cursor);

        // The holder stores column indexes as well as views: iconResId is the servicename column
        // and labelResId the serviceref column, as set in createItemInfo.
        final CheckRowHolder mInfo = (CheckRowHolder) getViewHolder(view, cursor);
        final EpgItem item = (EpgItem) readEvent(cursor, mInfo);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSelection(view, item);
            }
        });

        updateItemBackground(view, item);

        // Set the service name
        applyBackgroundColor(null);
        mInfo.title.setText(cursor.getString(mInfo.iconResId));

        boolean iconApplied = false;
        // set the resource icon

        if (item.hidden) {
            // Custom marker type
            if (useWideLayout)
                mInfo.actionButton.getLayoutParams().width = 220;
            else
                mInfo.actionButton.getLayoutParams().width = 100;

            // Hidden entries get the marker icon on a widened button (220 px in the wide layout,
            // 100 otherwise) instead of a picon.
            mInfo.actionButton.setImageDrawable(markerIcon);
            iconApplied = true;
        } else
           iconApplied = bindPicon(cursor.getString(mInfo.labelResId), cursor.getString(mInfo.iconResId),
                    mInfo.actionButton, null, cursor.getPosition() , false, null, false, false, 0, useNewApi);

        // bindPicon reports whether it applied an image; if not, the bouquet icon is set, so a
        // recycled row does not keep another service's picon.
        if (!iconApplied)
            mInfo.actionButton.setImageDrawable(bouquetIcon);

        mInfo.actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSelection(view, item);
            }
        });

        // Treats pos as a zero-based index: the up button is hidden on the first row, and a click
        // queues a move to pos - 1, e.g. pos 3 becomes 2. The cursor is not changed here; the move
        // is left to the queued BouquetServiceAction.
        if (item.position > 0) {
            mInfo.moreButton.setVisibility(View.VISIBLE);
            mInfo.moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TaskManager.getInstance(activity).addTask(
                            new BouquetServiceAction("Move svc " + item.getServiceRef() + " to " + (item.position - 1), Task.Priority.NORMAL,
                                    item, item.serviceName, bouquet, item.position - 1, !bouquet.radio2));
                }
            });
        } else
            mInfo.moreButton.setVisibility(View.INVISIBLE);

        // The down button is hidden on the last row: with 5 rows, pos 4 fails 4 < 4, while pos 3
        // shows it and moves the service to 4.
        if (item.position < (getCount() - 1)) {
            mInfo.menuButton.setVisibility(View.VISIBLE);
            mInfo.menuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TaskManager.getInstance(activity).addTask(
                            new BouquetServiceAction("Move svc " + item.getServiceRef() + " to " + (item.position + 1), Task.Priority.NORMAL,
                                    item, item.serviceName, bouquet, item.position + 1, !bouquet.radio2));
                }
            });
        } else
            mInfo.menuButton.setVisibility(View.INVISIBLE);

        // The label is one-based, so pos 0 shows 1; tapping it opens ServicePositionDialog with
        // that one-based number and bouquetMode false, and any error while showing it is dropped.
        mInfo.subtitle.setVisibility(View.VISIBLE);
        mInfo.subtitle.setText("" + (item.position + 1));
        mInfo.subtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = item.position + 1;
                FragmentManager fragmentManager = activity.getFragmentManager();
                ServicePositionDialog sp = new ServicePositionDialog();
                try {
                    sp.position = position;
                    sp.bouquet = bouquet;
                    sp.bouquetMode = false;
                    sp.service = item;
                    sp.show(fragmentManager, "fragment_pos_dialog");
                } catch (Exception e) {
                }
            }
        });

    }

    @Override
    public void scrollTo(int position) {
        // Saves the current scroll offset under query first; the new task's onPostExecute reads it
        // back with getListPosition, so the list returns to the same place after reloading.
        this.listener.savePositionFor((ListView) listView, query);

        loadTask = new ServiceLoadTask(this, this.context, position,
                bouquet, currentService, true, false, lastPosition, null);
        ((ServiceLoadTask) loadTask).execute();
    }

    @Override
    public void setDay(int day) {
        // Only stores the value in the static lastPosition, which is read when the next
        // ServiceLoadTask is created.
        lastPosition = day;
    }

    @Override
    public Program readEvent(Cursor cursor, Marker mInfo) {

        EpgItem mItem = new EpgItem();

        CheckRowHolder checkInfo = (CheckRowHolder) mInfo;
        mItem.setServiceName(cursor.getString(checkInfo.iconResId));
        mItem.setServiceRef(cursor.getString(checkInfo.labelResId));
        mItem.position = cursor.getInt(checkInfo.orderIndex);

        mItem.bqid = bouquet.position;
        return mItem;
    }

    @Override
    public Marker createItemInfo(Cursor cursor, View base) {
        CheckRowHolder checkRowHolder = new CheckRowHolder();

        // Without a row view only orderIndex is filled and the views and name/ref indexes are left
        // unset; getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks one of
        // the columns it asks for.
        if (base != null) {
            checkRowHolder.title = (TextView) base.findViewById(R.id.eventNameLabel);
            checkRowHolder.subtitle = (TextView) base.findViewById(R.id.textViewPosition);
            checkRowHolder.actionButton = (ImageButton) base.findViewById(R.id.imageButtonLogo);
            checkRowHolder.iconResId = cursor.getColumnIndexOrThrow("servicename");
            checkRowHolder.labelResId = cursor.getColumnIndexOrThrow("serviceref");
            checkRowHolder.moreButton = (ImageButton) base.findViewById(R.id.imageButtonUp);
            checkRowHolder.menuButton = (ImageButton) base.findViewById(R.id.imageButtonDown);

        }

        checkRowHolder.orderIndex = cursor.getColumnIndexOrThrow("pos");

        return checkRowHolder;
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public int getMenuResId() {
        return R.menu.menu_actionbar_bouquet_detail;
    }


    /**
     * Static nested class holding an explicit adapter reference; the query runs in doInBackground
     * and every view change happens in onPostExecute on the UI thread.
     */
    public static class ServiceLoadTask extends AsyncTask<Void, Void, Void> {
        public Cursor cursor;
        public final BouquetDetailAdapter bouquetAdapter;

        public ServiceLoadTask(BouquetDetailAdapter bouquetAdapter, Context mContext, int id, ServiceList bouquet,
                               Program currentService, boolean refresh, boolean useNewApi, int lastPosition, Object o) {
            this.bouquetAdapter = bouquetAdapter;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {
            cursor = bouquetAdapter.queryCursor();
            return null;
        }

        @Override
        public void onPostExecute(final Void param) {
            // Cleared before the null check, so a failed query still marks loading as finished.
            this.bouquetAdapter.loadTask = null;
            if (cursor != null) {
                this.bouquetAdapter.changeCursor(cursor);

                // A negative result means no saved position, and the list keeps its current
                // scroll.
                int position = bouquetAdapter.listener.getListPosition(((ListView) this.bouquetAdapter.listView).getId(), this.bouquetAdapter.query);
                if (position >= 0) {
                    ((ListView) this.bouquetAdapter.listView).setSelectionFromTop(position, 0);
                    bouquetAdapter.listener.updateSwipeForView((ListView) this.bouquetAdapter.listView);
                }

                // With no rows the list is hidden behind emptyView, whose text depends on
                // isVersionOne: the premium-only title when true, the no-services message
                // otherwise.
                if (bouquetAdapter.emptyView != null && cursor.getCount() == 0) {
                    if (AppSettings.getInstanceWithContext(bouquetAdapter.activity).isVersionOne()) {
                        bouquetAdapter.emptyView.setText(bouquetAdapter.activity.getString(R.string.only_premium_title));
                    } else
                        bouquetAdapter.emptyView.setText(bouquetAdapter.activity.getString(R.string.bq_noservices));
                    bouquetAdapter.emptyView.setVisibility(View.VISIBLE);
                    ((ListView) bouquetAdapter.listView).setVisibility(View.GONE);
                } else {
                    if (bouquetAdapter.emptyView != null)
                        bouquetAdapter.emptyView.setVisibility(View.GONE);
                    ((ListView) bouquetAdapter.listView).setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
