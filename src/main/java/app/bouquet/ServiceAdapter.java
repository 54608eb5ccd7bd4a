/*
 * Lists the bouquet's visible items in a `RecyclerView` as rows showing a number, a name and an
 * optional logo, filtered by text, all in one page. Every reload goes through
 * `loadFirstVisiblePage`, which calls `loadPageFromCursor` to read the items from the fragment's
 * bouquet. Each bind highlights the item equal to the fragment's current service. A click stores
 * the item as that service and fires the property name given at construction with the item as its
 * value.
 */
package app.bouquet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.zenrotec.tvh.player.R;

import app.data.EpgItem;
import app.data.Program;
import app.data.ServiceList;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EpgView;
import app.epg.list.EventListAdapter;
import app.spinner.ItemDiffAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the service selection list. Each item shown is an {@link EpgItem}:
 * its name decides whether it fits the filter.
 */
public class ServiceAdapter extends ItemDiffAdapter<ServiceAdapter.ServiceHolder> implements EpgView {

    public final int itemLayout;
    public final DreamFragment fragment;
    /**
     * Name of the property fired on each selection; the constructor copies it from the
     * `mEventPassword` argument.
     */
    public final String eventName;
    public boolean showLogos;
    /**
     * Null or blank means no filtering; set through `setFilter`.
     */
    public String filterText;

    public ServiceAdapter(final Activity context, int itemLayout, RecyclerView recyclerView, String channelName, BaseEpgPagerAdapter pagerAdapter, final int current, DreamFragment dreamFragment, String mEventPassword, boolean showLogos) {
        super(context, recyclerView, new ServiceDiffCallback(), null, current);
        listName = "ServicesSelection";
        eventName = mEventPassword;
        AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.chipSelectedDrawable);
        this.itemLayout = itemLayout;
        this.fragment = dreamFragment;
        // Logos are shown only when the caller asks and showPicons is true.
        this.showLogos = showLogos && showPicons;
        // Runs last, after `fragment` and the other fields are assigned, because
        // `loadPageFromCursor` reads them.
        loadFirstVisiblePage(null, null, false);
    }

    @Override
    public boolean isSelectionMode() {
        return false;
    }

    @Override
    public EventListAdapter.PageResult loadPageFromCursor(int page, int pageSize, ServiceList serviceList, EpgItem channel) {
        EventListAdapter.PageResult result = new EventListAdapter.PageResult();
        ArrayList<Program> events = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        if (fragment != null) {
            for (EpgItem event : fragment.getBouquet().getShownItems()) {
                // Hidden items are always skipped, whatever the filter.
                if (!event.hidden) {
                    // The match is a case-insensitive substring test on the description: filter
                    // "ard" matches "ARD HD". `trim()` is used only to detect a blank filter, so "
                    // ard" with its leading space must match that space as well.
                    if (filterText == null || filterText.trim().length() == 0 || event.description.toLowerCase().contains(filterText.toLowerCase())) {
                        events.add(event);
                        ids.add(event.getServiceRef());
                    }
                }
            }
        }
        result.items = events;
        result.total = events.size();
        result.page = 0;

        return result;
    }

    @Override
    public void scrollTo(final int current) {
        // Ignores `current` and simply reloads the whole list.
        loadFirstVisiblePage(null, null, false);
    }

    @Override
    public void setFilter(String filter) {
        // Each change reloads from scratch so the new text is applied to the full item list.
        filterText = filter;
        loadFirstVisiblePage(null, null, false);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ServiceHolder serviceHolder = (ServiceHolder)holder;
        final EpgItem current = (EpgItem) getItemAtPosition(position, true);
        // Evaluated left to right, so the number is added before the text: position 4 gives
        // "5 - name".
        serviceHolder.nameText.setText(current.position + 1 + " - " + current.description);

        if (showLogos && AppSettings.getInstanceWithContext(DreamFragment.mainActivity).hasPicon(current.getServiceRef())) {
            Bitmap icon = AppSettings.getInstanceWithContext(DreamFragment.mainActivity).database.getPicon(current.getServiceRef(), false);
            serviceHolder.logoImage.setImageBitmap(icon);
            serviceHolder.logoImage.setVisibility(View.VISIBLE);
        } else {
            serviceHolder.logoImage.setVisibility(View.GONE);
        }

        // Holders are reused, so both branches must set the typeface and background. Otherwise a
        // row that once showed the current service would keep its bold text and chip after
        // rebinding.
        if (fragment.getService() != null && current.getServiceRef().equals(fragment.getService().getServiceRef())) {
            // The selection chip drawable follows the theme: the dark variant when `isDarkTheme()`
            // is true.
            if (AppSettings.getInstanceWithContext(DreamFragment.mainActivity).isDarkTheme()) {
                serviceHolder.selectionLine.setBackgroundResource(R.drawable.chip_selection_dark);
            } else {
                serviceHolder.selectionLine.setBackgroundResource(R.drawable.chip_selection);
            }
            serviceHolder.nameText.setTypeface(null, Typeface.BOLD);
        } else {
            serviceHolder.nameText.setTypeface(null, Typeface.NORMAL);
            serviceHolder.selectionLine.setBackgroundDrawable(null);
        }

        // The position is read at click time, not captured at bind time, so a row that has moved
        // since binding still selects the right item.
        serviceHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(holder.getBindingAdapterPosition());
            }
        });
        // The name text gets the same listener, so clicks on it select the item too.
        serviceHolder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(holder.getBindingAdapterPosition());
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ServiceHolder(LayoutInflater.from(context).inflate(itemLayout, parent, false));
    }

    public void selectItem(final int pos) {
        final EpgItem program = (EpgItem) getItemAtPosition(pos, true);
        final String channelName = program.description;
        // The service is set before the event fires, so listeners that read the fragment's service
        // already see the new one.
        fragment.setService(program);
        AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange(eventName, program);
    }

    @Override
    public void onPageLoaded(int page, List pageItems) {
        // Fires a fixed property with an empty string as its value once each page is loaded.
        AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange("SPINNER_SERVICE_DATA_AVAILABLE", "");
    }

    @Override
    public int getPageSize() {
        // One page of up to 10000 items; `loadPageFromCursor` returns all matches anyway.
        return 10000;
    }

    /**
     * Looks up the name text, logo image and selection line once per inflated row, for use in
     * `onBindViewHolder`.
     */
    public class ServiceHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public ImageView logoImage;
        public final View selectionLine;

        public ServiceHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.serviceText);
            logoImage = itemView.findViewById(R.id.imageButtonLogo);
            selectionLine = itemView.findViewById(R.id.layoutSelectionLine);
        }
    }
}
