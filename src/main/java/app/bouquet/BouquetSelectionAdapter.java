/*
 * Shows all bouquets from the settings as a single-page RecyclerView list, optionally followed by
 * two entries standing for all TV and all radio services. Loading goes through the ItemDiffAdapter
 * paging, with BouquetDiffCallback matching rows by channel name. The row whose title equals the
 * host's current bouquet is drawn bold on a theme-dependent highlight. Choosing a row stores it on
 * the host and fires it under eventKey, and each finished load fires SPINNER_BQ_AVAILABLE.
 */
package app.bouquet;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import app.epg.list.EventListAdapter.PageResult;
import app.spinner.ItemDiffAdapter;

import java.util.ArrayList;
import java.util.List;

public class BouquetSelectionAdapter extends ItemDiffAdapter<BouquetSelectionAdapter.BouquetViewHolder> implements EpgView {

	public final int itemLayoutRes;
	public final DreamFragment host;
	public final String eventKey;
	/**
	 * When true, loadPageFromCursor appends the ALL_TV and ALL_RADIO entries.
	 */
	public final boolean showAll;

	public final Drawable tvIcon;
	public final Drawable radioIcon;

	public BouquetSelectionAdapter(final Activity a, final int itemLayout, final RecyclerView rv, final String filter,
								   final BaseEpgPagerAdapter adapter, final int hashId, final DreamFragment listener, final String eventKey, final boolean showAll) {
		super(a, rv, new BouquetDiffCallback(), null, hashId);

		listName = "BouquetSelection";
		this.eventKey = eventKey;
		this.showAll = showAll;

		AppSettings.getInstanceWithContext(a).getThemeDrawable(R.attr.chipSelectedDrawable);
		tvIcon = AppSettings.getInstanceWithContext(a).getThemeDrawable(R.attr.icon_bq_tv);
		radioIcon = AppSettings.getInstanceWithContext(a).getThemeDrawable(R.attr.icon_bq_radio);
		itemLayoutRes = itemLayout;
		host = listener;
		// Loads immediately, so the list fills without an extra call.
		loadFirstVisiblePage(null, null, false);
	}

	@Override
	public boolean sameEvent(final Program a, final Program b) {
		// Also treats two entries with equal, non-null channel names as the same, matching
		// BouquetDiffCallback.
		return super.sameEvent(a, b)
				|| (a != null && b != null && a.getChannelName() != null && a.getChannelName().equals(b.getChannelName()));
	}

	@Override
	public void scrollTo(final int position) {
		// The position is ignored and the whole list is reloaded.
		loadFirstVisiblePage(null, null, false);
	}

	@Override
	public int getPageSize() {
		// Large enough for every bouquet to arrive in page 0, the only page loadPageFromCursor
		// returns.
		return 10000;
	}

	@Override
	public PageResult loadPageFromCursor(final int page, final int pageSize, final ServiceList anchor, final EpgItem anchorProgram) {
		final PageResult result = new PageResult();
		final List<Program> list = new ArrayList<>();
		// Items come from the settings' bouquet list, not from a cursor.
		final AppSettings settings = AppSettings.getInstanceWithContext(DreamFragment.mainActivity);

		for (final ServiceList e : settings.getBouquets()) {
			list.add(e);
		}
		if (showAll) {
			// The pseudo-entries are told apart by their titles, ALL_TV and ALL_RADIO, which is
			// what the highlight check in onBindViewHolder compares.
			final ServiceList allTv = new ServiceList(0);
			allTv.setChannelName(DreamFragment.mainActivity.getString(R.string.all_services_tv));
			allTv.title = "ALL_TV";
			list.add(allTv);

			final ServiceList allRadio = new ServiceList(0);
			allRadio.setChannelName(DreamFragment.mainActivity.getString(R.string.all_services_radio));
			allRadio.title = "ALL_RADIO";
			list.add(allRadio);
		}

		result.items = list;
		result.total = list.size();
		result.page = 0;
		return result;
	}

	@NonNull
	@Override
	public BouquetViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
		return new BouquetViewHolder(LayoutInflater.from(context).inflate(itemLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
		final BouquetViewHolder vh = (BouquetViewHolder) holder;
		final ServiceList e = (ServiceList) getItemAtPosition(position, true);

		vh.label.setText(e.groupName);
		if (e.radio2) {
			vh.icon.setImageDrawable(radioIcon);
		} else {
			vh.icon.setImageDrawable(tvIcon);
		}

		// The comparison is by title, so a host bouquet titled ALL_TV highlights the matching
		// pseudo-entry.
		if (e.title.equals(host.getBouquet().title)) {
			if (AppSettings.getInstanceWithContext(DreamFragment.mainActivity).isDarkTheme()) {
				vh.background.setBackgroundResource(R.drawable.chip_selection_dark);
			} else {
				vh.background.setBackgroundResource(R.drawable.chip_selection);
			}
			vh.label.setTypeface(null, Typeface.BOLD);
		} else {
			// Style and background are both reset because holders are reused for other rows.
			vh.label.setTypeface(null, Typeface.NORMAL);
			vh.background.setBackgroundDrawable(null);
		}

		vh.itemView.setOnClickListener(new RowClickListener(this, holder));
		vh.label.setOnClickListener(new RowTapListener(this, holder));
	}

	/**
	 * Sets the host's bouquet before firing eventKey with the chosen bouquet as the new value.
	 */
	public void onItemChosen(final int position) {
		final ServiceList c = (ServiceList) getItemAtPosition(position, true);
		final String name = c.groupName;

		host.setBouquet(c);
		AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange(eventKey, c);
	}

	@Override
	public void onPageLoaded(final int page, final List events) {
		// Fires after each load with an empty value to announce that the bouquet list is
		// available.
		AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange("SPINNER_BQ_AVAILABLE", "");
	}

	@Override
	public boolean isSelectionMode() {
		return false;
	}

	/**
	 * Holds the label, icon and highlight background views of one row.
	 */
	public class BouquetViewHolder extends RecyclerView.ViewHolder {
		public TextView label;
		public ImageView icon;
		public RelativeLayout background;

		public BouquetViewHolder(@NonNull final View view) {
			super(view);
			label = view.findViewById(R.id.bouquetText);
			icon = view.findViewById(R.id.imageButtonLogo);
			background = view.findViewById(R.id.layoutSelectionLine);
		}
	}
}
