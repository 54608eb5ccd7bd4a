/*
 * A RecyclerView adapter that lists time slots from AppSettings.buildTimeSlots. Each slot is
 * wrapped as a Program in one page large enough to hold them all. The slot label becomes the
 * channel name, which drives the row text, the icon, the selection highlight and the diffing. A
 * tap on the title fires the selectedValue property through ItemClickListener, and a tap elsewhere
 * on the row goes to FilterItemClickListener. Every page load fires "SPINNER_TIME_AVAILABLE".
 */
package app.dialog2;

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

import app.data.DatedText;
import app.data.Program;
import app.data.EpgItem;
import app.data.ServiceList;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EpgView;
import app.epg.list.EventListAdapter;
import app.spinner.ItemDiffAdapter;
import de.zenrotec.tvh.player.R;

import java.util.ArrayList;
import java.util.List;

public class TimeSelectionAdapter extends ItemDiffAdapter<TimeSelectionAdapter.TimeViewHolder> implements EpgView
{
	/**
	 * Holds the row views looked up once per inflated row, so binding does not repeat the
	 * findViewById calls.
	 */
	public class TimeViewHolder extends RecyclerView.ViewHolder
	{
		public TextView       titleView;
		public ImageView      logoView;
		public RelativeLayout lineLayout;

		public TimeViewHolder(@NonNull View view)
		{
			super(view);

			titleView = view.findViewById(R.id.timeText);
			logoView = view.findViewById(R.id.imageButtonLogo);
			lineLayout = view.findViewById(R.id.layoutSelectionLine);
		}
	}


	public final int      layoutRes;
	public final boolean  multiSelect;
	public final Drawable bouquetIcon;
	public final Drawable timerIcon;
	/**
	 * The text of the constructor's selectedValue argument, or "" when that argument is null. It
	 * is compared with each slot label to pick the highlighted row.
	 */
	public final String   selectedName;
	/**
	 * Set from the constructor's filter argument; ItemClickListener uses it as the property name
	 * it fires.
	 */
	public final String   selectedValue;


	public TimeSelectionAdapter(Activity context, int layoutRes, RecyclerView parent, String emptyMsg, BaseEpgPagerAdapter epgAdapter,
	                            int fixedFullHeight, DreamFragment profile, String filter,
	                            CharSequence selectedValue, boolean multiSelect)
	{
		// The name-based diff callback matches rows by slot label.
		super(context, parent, new ItemNameDiffCallback(), null, fixedFullHeight);

		this.listName = "TimeSelection";
		this.selectedValue = filter;

		AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.chipSelectedDrawable);
		bouquetIcon = AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_drawer_bouquet);
		timerIcon = AppSettings.getInstanceWithContext(context).getThemeDrawable(R.attr.icon_list_timer);

		this.layoutRes = layoutRes;
		this.multiSelect = multiSelect;

		if (selectedValue != null)
		{
			this.selectedName = selectedValue.toString();
		}
		else
			this.selectedName = "";

		// First load (reset adapter)
		loadFirstVisiblePage(null, null, false);
	}


	/**
	 * The position is ignored; any scroll request reloads the first page.
	 */
	@Override
	public final void scrollTo(int scrollPos)
	{
		this.loadFirstVisiblePage(null, null, false);
	}


	@Override
	public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
	{
		TimeViewHolder viewHolder = (TimeViewHolder) holder;

		Program item = getItemAtPosition(position, true);

		viewHolder.titleView.setText(item.getChannelName());

		// The check is case-sensitive: a label containing "Prime" gets the bouquet icon, and every
		// other label gets the timer icon.
		if (item.getChannelName().contains("Prime"))
			viewHolder.logoView.setImageDrawable(bouquetIcon);
		else
			viewHolder.logoView.setImageDrawable(timerIcon);

		// The selected row is bold and gets a chip background, with a dark variant when the app
		// uses a dark theme.
		if (selectedName.equals(item.getChannelName()))
		{
			if (AppSettings.getInstance().isDarkTheme())
				viewHolder.lineLayout.setBackgroundResource(R.drawable.chip_selection_dark);
			else
				viewHolder.lineLayout.setBackgroundResource(R.drawable.chip_selection);

			viewHolder.titleView.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			// Recycled holders keep their old styling, so non-selected rows must reset the
			// typeface and background, or a reused row would stay highlighted.
			viewHolder.titleView.setTypeface(null, Typeface.NORMAL);
			viewHolder.lineLayout.setBackgroundDrawable(null);
		}

		// capture the modified holder and set on clicks
		holder.itemView.setOnClickListener(new FilterItemClickListener(this, holder));
		// The title has its own listener, so taps on the text fire the selection through
		// ItemClickListener rather than the row listener.
		viewHolder.titleView.setOnClickListener(new ItemClickListener(this, holder));
	}


	@Override
	@NonNull
	public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		return new TimeViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
	}


	@Override
	public void onPageLoaded(int p, List items)
	{
		// The event carries an empty string as its value; it only signals that the slots have
		// loaded.
		AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange("SPINNER_TIME_AVAILABLE", "");
	}


	@Override
	public boolean isSelectionMode()
	{
		return false;
	}


	@Override
	public int getPageSize()
	{
		// 10000 is large enough for every slot to fit in the single page that loadPageFromCursor
		// builds.
		return 10000;
	}

	@Override
	public EventListAdapter.PageResult loadPageFromCursor(int pageIndex, int pageSize, ServiceList filter, EpgItem contextItem)
	{
		// pageIndex, pageSize, filter and contextItem are ignored, so every request returns the
		// same full list as page 0.
		EventListAdapter.PageResult result = new EventListAdapter.PageResult();
		ArrayList<Program>          events = new ArrayList<>();

		AppSettings settings = AppSettings.getInstanceWithContext(DreamFragment.mainActivity);

		int pos = 0;
		// The adapter's multiSelect value is passed for both of the last two arguments.
		for (DatedText dt : settings.buildTimeSlots(false, true, 0, multiSelect, multiSelect))
		{
			Program p = new Program();

			p.setChannelName(dt.label);
			p.setStartTime(dt.date);
			// The rating code stores the slot's index, so the third slot gets 2.
			p.setRatingCode(pos);

			events.add(p);
			pos++;
		}

		result.items = events;
		// The total equals the number of items built, which matches a single complete page.
		result.total = events.size();
		result.page = 0;

		return result;
	}
}
