/*
 * Supplies a single-page list of genre chips: an "All" entry with no genre code followed by one
 * entry per genre from AppSettings, filtered by hidden state and search text. The entry whose code
 * equals the page count of genreSource's pager adapter is drawn bold with a selection background,
 * with null matching "All". Clicks fire a property change named by settingKey carrying the chosen
 * entry, and each finished page load announces SPINNER_GENRE_AVAILABLE.
 */
package app.dialog2;

import android.app.Activity;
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
import app.data.SizeSpec;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.list.BaseEpgPagerAdapter;
import app.epg.list.EpgView;
import app.epg.list.EventListAdapter;
import app.livetv.BouquetsPagerAdapter;
import app.livetv.LiveTvFragment;
import app.spinner.ItemDiffAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link EpgView} implementation which lists the available genres,
 * so they can be selected in spinner elements.
 */
public class GenreSelectionAdapter extends ItemDiffAdapter<GenreSelectionAdapter.GenreViewHolder> implements EpgView
{
	public String searchText;
	public final int itemLayoutRes;
	public final LiveTvFragment genreSource;
	public final String settingKey;
	
	public GenreSelectionAdapter(Activity a, int itemLayout, RecyclerView recyclerView, String id, BaseEpgPagerAdapter pagerAdapter, int positionIndex, LiveTvFragment genreSource , String settingKey ) 
	{
		super(a, recyclerView, new GenreDiffCallback(), null, positionIndex);
		listName = "GenreSelection";
		this.settingKey = settingKey;

		AppSettings.getInstanceWithContext(a).getThemeDrawable(R.attr.chipSelectedDrawable);

		this.itemLayoutRes = itemLayout;
		this.genreSource = genreSource;
				
		// Runs after all fields are assigned, since loadPageFromCursor reads genreSource.
		loadFirstVisiblePage(null,null,false);
	}
	
	public class GenreViewHolder extends RecyclerView.ViewHolder 
	{
		public TextView nameView;
        public final View selectionLine;
		
		public GenreViewHolder(@NonNull View view) 
		{
			super(view);
			this.nameView = view.findViewById(R.id.genreText);
			ImageView logoView = view.findViewById(R.id.imageButtonLogo);	
			this.selectionLine = view.findViewById(R.id.layoutSelectionLine);						
		}
	}
	
	@Override
	public boolean isSelectionMode() 
	{
		return false;
	}
	
	/**
	 * pos and pageCount are ignored: every call rebuilds the whole list and returns it as page 0,
	 * with total equal to the number of entries kept. A null genreSource gives an empty page.
	 */
	@Override
	public EventListAdapter.PageResult loadPageFromCursor(int pos, int pageCount, ServiceList b, EpgItem currentEvent) 
	{
		EventListAdapter.PageResult result = new EventListAdapter.PageResult();
		List<Program> subList = new ArrayList<>();
		List<String> serviceRefs = new ArrayList<>();
		if (genreSource != null)
		{
			ArrayList<EpgItem> mList = new ArrayList<>();

			EpgItem i = new EpgItem();
			i.setServiceName(DreamFragment.mainActivity.getString(R.string.all));
			i.sortIndex = null;
			mList.add(i);

			// Each SizeSpec supplies a string resource id in max for the label and the genre code
			// in min, which becomes sortIndex.
			for (SizeSpec item : AppSettings.getInstance().getGenres(true))
			{
				i = new EpgItem();
				i.setServiceName(DreamFragment.mainActivity.getString(item.max));
				i.sortIndex = item.min;
				mList.add(i);
			}

			// go through all
			for (EpgItem p : mList)
			{
				// check if hide is activated
				if (p.hidden)
				{
					continue;
				}

				// Search is a case-insensitive substring test on description; null or
				// whitespace-only text keeps every entry, and "NEWS" would keep an entry described
				// "News Magazine".
				if (searchText != null && searchText.trim().length() != 0)
				{
					if (!p.description.toLowerCase().contains(searchText.toLowerCase()))
					{
						continue;
					}
				}
				subList.add(p);
				serviceRefs.add(p.getServiceRef());
			}
		}
		
		result.items = subList;
		result.total = subList.size();
		result.page = 0;
		return result;
	}
	
	@Override
	public int getPageSize() 
	{
		// Large enough that one page holds the whole genre list.
		return 10000;
	}
	
	@Override
	public void scrollTo(int groupPosition) 
	{
		loadFirstVisiblePage(null,null,false);
	}
	
	@Override
	public void setFilter(String filterText) 
	{
		searchText = filterText;
		loadFirstVisiblePage(null,null,false);
	}
	
	
	@Override
	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) 
	{
		final GenreViewHolder typedHolder = (GenreViewHolder) holder;
		EpgItem s = (EpgItem) getItemAtPosition(position, true);

		typedHolder.nameView.setText(s.description);

		// Rows exist only when genreSource was non-null at load, and its pageAdapter must be a
		// BouquetsPagerAdapter for this cast. Example: pageCount 5 highlights the entry with
		// sortIndex 5, and a null pageCount highlights "All".
		Integer selectedGenre = ((BouquetsPagerAdapter) genreSource.pageAdapter).pageCount;
		if ((selectedGenre == null && s.sortIndex == null) || (selectedGenre != null && s.sortIndex != null && selectedGenre.intValue() == s.sortIndex.intValue())) 
		{
			if (AppSettings.getInstanceWithContext(DreamFragment.mainActivity).isDarkTheme())
			{
				typedHolder.selectionLine.setBackgroundResource(R.drawable.chip_selection_dark);
			}
			else
			{
				typedHolder.selectionLine.setBackgroundResource(R.drawable.chip_selection);
			}

			typedHolder.nameView.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			// Typeface and background are both reset for unselected rows because holders are
			// reused and may still carry an earlier highlight.
			typedHolder.nameView.setTypeface(null, Typeface.NORMAL);
			typedHolder.selectionLine.setBackgroundDrawable(null);
		}
		
		typedHolder.itemView.setOnClickListener(new GenreViewClickListener(this, holder));
		typedHolder.nameView.setOnClickListener(new GenreItemClickListener(this, holder));
	}

	public void onGenreClicked(final int position) 
	{
		EpgItem item = (EpgItem) getItemAtPosition(position, true);
		String serviceRef = item.description;

		// Listeners registered for settingKey receive the EpgItem itself; for "All" its sortIndex
		// is null.
		AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange(settingKey, item);
	}

	@Override
	public void onPageLoaded(int page, List items) 
	{
		AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange("SPINNER_GENRE_AVAILABLE", "");	
	}
	
	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) 
	{
		return new GenreViewHolder(LayoutInflater.from(context).inflate(itemLayoutRes, parent, false));
	}
}
