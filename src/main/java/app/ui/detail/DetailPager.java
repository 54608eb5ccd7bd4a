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

/**
 * Pager of repeats for one program. The current position is a static, so every instance shares it.
 */
public class DetailPager extends MultiSearchPager implements PropertyChangeListener {
    public static final Map<Integer, RecyclerView.Adapter> adapterCache = new HashMap<>();
    /**
     * Starts at 1, which is the start page in full mode.
     */
    public static int currentPosition = 1;
    public Program item;

    public DetailPager(Activity mActivity, DreamFragment fragment, String searchString, Program item) {
        super(mActivity, fragment, searchString);
        this.item = item;
    }

    @Override
    public void setCurrentIndex(int currentIndex) {
        // Read before super changes it, so lastIndex receives the previous index and not the new
        // one.
        int oldCurrentIndex = MultiSearchPager.getCurrentIndex();
        super.setCurrentIndex(currentIndex);
        currentPosition = currentIndex;
        MultiSearchPager.lastIndex = oldCurrentIndex;
    }

    @Override
    public String getTitle() {
        return this.activity.getString(R.string.repeats);
    }

    @Override
    public Program getMediaItem() {
        return item;
    }

    /**
     * Full mode means neither embedded nor simpleMode: 3 pages, starting at 1 and ending at 2.
     * Otherwise there is one page, starting at 0, with end page and span count -1.
     */
    @Override
    public int getStartPage() {
        return !embedded && !simpleMode ? 1 : 0;
    }

    @Override
    public int getEndPage() {
        return !embedded && !simpleMode ? 2 : -1;
    }

    @Override
    public int getSpanCount() {
        return !embedded && !simpleMode ? 0 : -1;
    }

    /**
     * Turns off state saving on every list before the base class builds its adapter. The cast
     * requires a StatefulRecyclerView.
     */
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
    public int getTotalCount() {
        return !embedded && !simpleMode ? 3 : 1;
    }

    @Override
    public int getPosition() {
        return currentPosition;
    }

    @Override
    public int getInitialPage() {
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
    public boolean usesGridLayout() {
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
