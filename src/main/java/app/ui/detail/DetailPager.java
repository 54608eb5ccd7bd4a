/*
 * Search pager for the repeats of one program: getReferenceEvent returns the program passed in,
 * and the inherited dvbPlayerActive and busy flags choose between three tabs and one. The selected
 * tab lives in the static currentPosition, shared by every instance, while setCurrentIndex keeps
 * the search pager's defaultTab unchanged. Lists use the listitem_movie_details layout with a
 * header, a footer and vertical dividers.
 */
package app.ui.detail;

import android.app.Activity;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.zenrotec.dreamepg.ui.StatefulRecyclerView;
import de.zenrotec.tvh.player.R;

import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import app.data.Program;
import app.dialog.DreamFragment;
import app.epg.search.MultiSearchPager;

public class DetailPager extends MultiSearchPager implements PropertyChangeListener {
    public static final Map<Integer, RecyclerView.Adapter> adapterCache = new HashMap<>();
    /**
     * Starts at 1, the EPG tab in full mode; getPosition reports it, and setCurrentIndex is its
     * only writer in this class.
     */
    public static int currentPosition = 1;
    public Program item;

    public DetailPager(Activity mActivity, DreamFragment fragment, String searchString, Program item) {
        super(mActivity, fragment, searchString);
        this.item = item;
    }

    @Override
    public void setCurrentIndex(int currentIndex) {
        // super stores the tab as the search pager's defaultTab; the old value is put back, so
        // paging through repeats does not change the tab the search screen opens on.
        int oldCurrentIndex = MultiSearchPager.defaultTab;
        super.setCurrentIndex(currentIndex);
        currentPosition = currentIndex;
        MultiSearchPager.defaultTab = oldCurrentIndex;
    }

    @Override
    public String getTitle() {
        return this.activity.getString(R.string.repeats);
    }

    @Override
    public Program getReferenceEvent() {
        return item;
    }

    /**
     * Full mode means neither dvbPlayerActive nor busy: 3 tabs, timers 0, EPG 1 and movies 2.
     * Otherwise there is only the EPG tab, at 0; the other tabs are -1.
     */
    @Override
    public int getEpgTabIndex() {
        return !dvbPlayerActive && !busy ? 1 : 0;
    }

    @Override
    public int getMoviesTabIndex() {
        return !dvbPlayerActive && !busy ? 2 : -1;
    }

    @Override
    public int getTimerTabIndex() {
        return !dvbPlayerActive && !busy ? 0 : -1;
    }

    @Override
    public RecyclerView.Adapter createAdapter(RecyclerView recyclerView, final int position) {
        ((StatefulRecyclerView) recyclerView).setSaveState(false);

        return super.createAdapter(recyclerView, position);
    }

    @Override
    @NonNull
    public RecyclerView.ItemDecoration createItemDecoration(RecyclerView recyclerView) {
        return new DividerDecoration(recyclerView.getContext(), LinearLayout.VERTICAL);
    }

    @Override
    public int getTabCount() {
        // Matches the index methods: three tabs (timers, EPG, movies) in full mode, otherwise a
        // single tab holding the EPG list.
        return !dvbPlayerActive && !busy ? 3 : 1;
    }

    @Override
    public int getPosition() {
        return currentPosition;
    }

    @Override
    public int getServicesTabIndex() {
        // -1 marks a tab as absent, the same value the movie and timer indices use outside full
        // mode, so this pager never has a services tab.
        return -1;
    }

    @Override
    public String getPagerName() {
        return "DetailPager";
    }

    @Override
    public int getLayoutResource() {
        return R.layout.listitem_movie_details;
    }

    @Override
    public int getTitleId() {
        return R.id.textViewSearchEmpty;
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    @Override
    public boolean hasFooter() {
        return true;
    }

    @Override
    public boolean hasTimerSearchResult() {
        return false;
    }

    @Override
    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }
}
