/*
 * Lists database services whose title contains a filter text, for a service search shown in a
 * RecyclerView. queryCursor builds its query from bouquetName, which setFilter replaces.
 * getCursorColumns resolves the column indices once, and createItem turns each row into a Program
 * that carries the service ref, title and bouquet. onBindViewHolder shows the title, the service
 * reference and a bouquet line, and attaches click listeners that go through toggleSelection,
 * which only acts when icons are shown. scrollTo saves the position and reloads the first page,
 * and onPageLoaded publishes SERVICES_SEARCH_COUNT.
 */
package app.epg.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import de.zenrotec.tvh.player.R;

import app.billing.ProfilePreferences;
import app.data.Program;
import app.database.DatabaseHelper;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EmptyMarker;
import app.epg.list.EpgView;
import app.epg.list.EventListAdapter;

import java.util.List;

public class ServiceSearchAdapter extends EventListAdapter<ServiceSearchAdapter.ServiceViewHolder> implements EpgView {
    /**
     * Themed bouquet icon drawn in the logo button when no picon is set up for a row.
     */
    public final Drawable iconDrawable;
    /**
     * Not final, because setFilter replaces it; queryCursor matches service titles against it, not
     * bouquet names.
     */
    public String bouquetName;
    /**
     * Controls toggleSelection: when false, taps and long presses select nothing.
     */
    public final boolean showIcons;
    /**
     * Passed inverted to setupTitleAndButtons for every row.
     */
    public final boolean showBouquetLine;
    public final int layoutId;
    /**
     * Read once from profile preferences, with 0 as the default, and passed to
     * setupTitleAndButtons.
     */
    public final Integer piconSize;
    /**
     * Looked up once here rather than on every bind; this text is put before a bouquet name, and
     * notInBouquetText replaces it when the row has no bouquet.
     */
    public final String bouquetLineText;
    public final String notInBouquetText;

    public ServiceSearchAdapter(final Context context, final int layoutId, final Activity activity, final DreamFragment listFragment, final RecyclerView recyclerView, final String bouquetNameArg, final boolean showIcons, final boolean showBouquetLine, final boolean preloadChannels, final String listName, final DiffUtil.ItemCallback<Program> diffUtilCallback, final boolean sortBqid, final BaseEpgPagerAdapter pageAdapter, int activeAdapterViewId) {
        super(activity, listFragment, recyclerView, diffUtilCallback, pageAdapter, activeAdapterViewId);

        this.listName = listName;
        this.bouquetName = bouquetNameArg;
        this.showIcons = showIcons;
        this.iconDrawable = AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_bouquets_enabled);
        this.showBouquetLine = showBouquetLine;
        this.layoutId = layoutId;
        this.bouquetLineText = context.getString(R.string.bq_line);
        this.notInBouquetText = context.getString(R.string.svc_not_in_bq);

        ProfilePreferences pps = ProfilePreferences.initialize(context);
        this.piconSize = pps.getIntegerPref("picon_size", 0);

        pps = ProfilePreferences.initialize(context);
        final String pref = pps.resolveKey("show_channel_name");
        pps.getPrefs().getBoolean(pref, false);

        // Called only after every field above is assigned; sortBqid applies to this first load
        // only, since scrollTo always reloads with false.
        this.loadFirstVisiblePage(null, null, sortBqid);
    }

    /**
     * Holds the views of one row; any id missing from the inflated layout leaves its field null.
     */
    public class ServiceViewHolder extends RecyclerView.ViewHolder {
        public TextView titleLabel;
        public TextView timeLabel;
        public TextView afterLabel;
        public ImageButton logoImageButton;
        public Button logoButton;
        public final TextView channelNameLabel;

        public ServiceViewHolder(@NonNull final View itemView) {
            super(itemView);

            titleLabel = itemView.findViewById(R.id.eventNameLabel);
            timeLabel = itemView.findViewById(R.id.eventTimeLabel);
            afterLabel = itemView.findViewById(R.id.eventAfterlabel);
            logoImageButton = itemView.findViewById(R.id.imageButtonLogo);
            logoButton = itemView.findViewById(R.id.buttonLogo);
            channelNameLabel = itemView.findViewById(R.id.channelName);
        }
    }

    /**
     * Column indices looked up once per cursor by getCursorColumns and reused by createItem for
     * every row.
     */
    public class ServiceColumns implements EmptyMarker {
        public int serviceRefColumn;
        public int bouquetColumn;
        public int titleColumn;

    }

    @Override
    public EmptyMarker getCursorColumns(final Cursor cursor) {
        final ServiceColumns holder = new ServiceColumns();
        holder.serviceRefColumn = cursor.getColumnIndexOrThrow("serviceref");
        holder.titleColumn = cursor.getColumnIndexOrThrow("title");
        holder.bouquetColumn = cursor.getColumnIndexOrThrow("bouquet");

        return holder;
    }


    @Override
    public Program createItem(Cursor cursor, EmptyMarker marker) {
        final Program event = new Program();
        final ServiceColumns holder = (ServiceColumns) marker;

        // The title column fills both the channel name and the service name.
        event.setChannelName(cursor.getString(holder.titleColumn));
        event.setServiceRef(cursor.getString(holder.serviceRefColumn));
        event.setServiceName(cursor.getString(holder.titleColumn));
        event.bouquetName = cursor.getString(holder.bouquetColumn);

        return event;
    }

    @Override
    public Cursor queryCursor() {
        final DatabaseHelper databaseHelper = AppSettings.getInstanceWithContext(context).database;
        // A substring match on the title: the filter text BBC yields title LIKE "%BBC%", and the
        // text goes through escapeSql before it is placed into the SQL.
        final String selection = "title LIKE \"%" + DatabaseHelper.escapeSql(this.bouquetName) + "%\"";

        // Grouping by serviceref gives one row for each distinct service reference; rows are
        // ordered by bqid, then title, then serviceref.
        return databaseHelper.database.query("view_services", null, selection, null,
                "serviceref", null, "bqid,title,serviceref");

    }

    @Override
    public void scrollTo(int pos) {
        // Selects channel pos, saves the scroll position under listName only when a listener
        // exists, then reloads the first page with sortBqid false.
        this.setChannelSelected(pos, false);
        if (listener != null) {
            listener.savePositionFor(recyclerView, listName);
        }

        this.loadFirstVisiblePage(null, null, false);
    }

    @Override
    public boolean sameEvent(final Program event, final Program event2) {
        // Two items also count as the same when the superclass says they differ but both
        // serviceref and bouquet name match. For example, one service in bouquets A and B stays
        // two items, while a repeat of it from A matches. A null ref or bouquet on the first item
        // never matches this way.
        if (!super.sameEvent(event, event2)) {
            if (event.getServiceRef() != null && event.getServiceRef().equals(event2.getServiceRef()) && event.bouquetName != null &&
                    event.bouquetName.equals(event2.bouquetName)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean toggleSelection(final View view, final Program service) {
        // A toggle happens only when icons are shown; returning true then lets
        // ServiceLongClickListener consume the long press.
        if (showIcons) {
            super.toggleSelection(view, service);
            return true;
        }
        return false;
    }

    @Override
    public void setFilter(String bouquetName) {
        // Only stores the text; nothing is queried again here.
        this.bouquetName = bouquetName;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final ServiceViewHolder serviceHolder = (ServiceViewHolder) holder;
        final Program event = this.getItemAtPosition(position, true);

        // Items flagged isNew are shown blank: both labels are cleared, and the logo and channel
        // name are hidden.
        if (event.isNew) {
            serviceHolder.titleLabel.setText("");
            serviceHolder.timeLabel.setText("");

            serviceHolder.logoImageButton.setVisibility(View.GONE);
            serviceHolder.logoButton.setVisibility(View.GONE);
            serviceHolder.channelNameLabel.setVisibility(View.GONE);
        } else {

            // A value of -1 means no size override; the title takes getTextSizeDp, while the
            // service reference line takes getTextSizeCode.
            if (this.getTextSizeDp() != -1) {
                serviceHolder.titleLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, this.getTextSizeDp());
                serviceHolder.timeLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, this.getTextSizeCode());
            }

            final View itemView = holder.itemView;

            // The listeners are rebuilt on every bind because a recycled view must act on the
            // Program now at this position.
            itemView.setOnClickListener(new ServiceClickListener(this, event));
            itemView.setOnLongClickListener(new ServiceLongClickListener(this, event));

            // Show selection differently
            this.updateItemBackground(holder.itemView, event);

            // Set layout background
            this.setLayoutBackground(null);

            serviceHolder.titleLabel.setText(event.getChannelName());
            serviceHolder.timeLabel.setText(event.getServiceRef());

            // For example, bouquet Favourites shows bouquetLineText followed by " Favourites",
            // while a null or empty bouquet shows notInBouquetText.
            String lineText = event.bouquetName;
            if (lineText != null && lineText.length() > 0) {
                lineText = this.bouquetLineText + " " + lineText;
            } else {
                lineText = this.notInBouquetText;
            }

            serviceHolder.afterLabel.setText(lineText);

            // A false result means no picon was set up, so the bouquet icon is drawn centered
            // without scaling; otherwise the picon is scaled to fit.
            if (!this.setupTitleAndButtons(event.getServiceRef(), event.getServiceName(), serviceHolder.logoImageButton, null, position,
                    !showBouquetLine, event, false, serviceHolder.channelNameLabel, false, false, piconSize, smallPages)) {
                serviceHolder.logoImageButton.setImageDrawable(this.iconDrawable);
                serviceHolder.logoImageButton.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                serviceHolder.logoImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            // The text logo button is hidden on every bound row.
            serviceHolder.logoButton.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches the view itself.
        final View v = inflater.inflate(layoutId, parent, false);
        final RecyclerView.ViewHolder holder = new ServiceViewHolder(v);

        return holder;
    }

    @Override
    public void setItemClickListeners(View itemView, Program event) {
        // Builds the same listener pair that onBindViewHolder attaches.
        itemView.setOnClickListener(new ServiceClickListener(this, event));
        itemView.setOnLongClickListener(new ServiceLongClickListener(this, event));
    }

    @Override
    public boolean isSelectionMode() {
        return true;
    }

    @Override
    public void onPageLoaded(int pos, List<Program> events) {
        // Publishes pos as the count and does not read the events list; it uses the static main
        // activity as context instead of this adapter's context.
        AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange("SERVICES_SEARCH_COUNT", pos);
    }

    @Override
    public int getContextMenuRes() {
        return R.menu.menu_actionbar_services;
    }

    @Override
    public int getEmptyTextRes() {
        return R.string.search_no_services;
    }

    @Override
    public void setDay(int day) {
        // NOOP
    }


}
