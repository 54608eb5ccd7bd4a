/*
 * Base ViewPager adapter for EPG pages, where each page is an EpgView kept in a map by position.
 * instantiateItem inflates a page, gives its page view an id equal to its position and records its
 * title view, so later lookups by position find that view through pager.findViewById. The current
 * position lives in currentIndex, and most helpers (getCurrent, showPage, loadPages) start from
 * it. Subclasses supply layout ids, prepareData and bindPage, fill the fragments map and set
 * count. showPage calls prepareData and then binds the current page and, if asked, its two
 * neighbours.
 */
package app.epg.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.zenrotec.tvh.player.R;

import app.billing.MainActivity;
import app.data.Program;
import app.dialog.DreamFragment;
import app.enigma2.AppSettings;
import app.epg.search.MultiSearchPager;
import app.timer.edit.TimerDetailPager;
import app.ui.detail.DetailPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager adapter for EPG fragments
 */
public abstract class BaseEpgPagerAdapter extends PagerAdapter implements PageController {
    /**
     * Activity used for strings and, when it is a MainActivity, to reach the current
     * DreamFragment.
     */
    public final Activity activity;
    /**
     * Root view of the page most recently inflated by instantiateItem.
     */
    public View currentView;

    /**
     * Captured from the container in instantiateItem; it stays null until the first page is
     * created, so view lookups return null before then.
     */
    public ViewPager pager;

    /**
     * Position treated as current by getPosition and every lookup that uses it.
     */
    public int currentIndex = 0;

    // Pages by position
    public final Map<Integer, EpgView> fragments = new HashMap<>();
    /**
     * Title views by position, filled in instantiateItem when getTitleId() is positive; this class
     * only reads the fragments map.
     */
    public final Map<Integer, TextView> titleViews = new HashMap<>();
    public final String loadingText;
    /**
     * Returned as the page count; nothing in this class changes it, so it stays 0 until a subclass
     * sets it.
     */
    public int count = 0;

    /**
     * When a DreamFragment is given, it gets a back-reference to this adapter; the loading text is
     * read once here and reused by showPage.
     */
    public BaseEpgPagerAdapter(final Activity activity, final DreamFragment f, final int index) {
        this.activity = activity;
        setCurrentIndex(index);
        if (f != null) {
            f.pagerAdapter = this;
        }
        loadingText = activity.getString(R.string.loading_data);
    }

    public void setCurrentIndex(final int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Marks every registered page as scrolling; any exception while iterating is swallowed so
     * cancelling never propagates an error.
     */
    public void cancelLoads() {
        try {
            for (Integer i : fragments.keySet()) {
                final EpgView page = fragments.get(i);
                if (page != null) page.setScrolling(true);
            }
        } catch (final Exception e) {
            // errors while cancelling are ignored
        }
    }

    /**
     * Returns false when there is no page at the current position; otherwise returns that page's
     * isEmpty() result.
     */
    @Override
    public boolean hasData() {
        if (getCurrent() == null) return false;
        return getCurrent().isEmpty();
    }

    @Override
    public int getPosition() {
        return currentIndex;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void refresh(final boolean hasFinished) {
        showPage(hasFinished, false);
    }

    /**
     * Calls refreshView on every registered page, or only on the page whose key equals index when
     * index is non-null; the log tag and label are built but not used.
     */
    public void refreshPage(final Integer index) {
        final String logTag = getClass().getSimpleName();
        String current = "";
        if (index != null) {
            current = " Page: " + index;
        }

        for (final Integer i : fragments.keySet()) {
            // skip the index, if requested
            if (index != null) {
                if (index.intValue() != i.intValue()) {
                    continue;
                }
            }
            final EpgView page = fragments.get(i);
            if (page != null) {
                page.refreshView();
            }
        }
    }


    /**
     * Requires the activity to be a MainActivity, otherwise the cast throws; uses the fab view and
     * falls back to the fab menu when the first id is absent.
     */
    public void bindFab(final View pageView, final ViewPager pager) {
        DreamFragment frag = ((MainActivity) activity).getCurrentFragment();
        if (frag != null && frag.getView() != null) {

            View fab = frag.getView().findViewById(R.id.fab);
            if (fab == null) {
                fab = frag.getView().findViewById(R.id.fab_menu);
            }

            frag.attachScrollListeners(frag.getView(), pageView, pager, fab);
        }
    }

    @Override
    public final int getCount() {
        return count;
    }

    public void pauseCurrent() {
        if (getCurrent() != null) {
            getCurrent().refresh();
        }
    }

    /**
     * Works because instantiateItem sets each page view's id to its position.
     */
    public View getCurrentView() {
        if (pager != null) {
            return pager.findViewById(getPosition());
        }
        return null;
    }

    /**
     * The superclass ViewGroup variant forwards to the View variant further below, which does the
     * inflating.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    public abstract int getTitleId();

    public abstract int getPageViewId();

    public boolean isPreloadEnabled() {
        return true;
    }

    public final TextView getTitleView(final int index) {
        return titleViews.get(index);
    }

    public EpgView getCurrent() {
        int position = getPosition();
        return fragments.get(position);
    }


    public EpgView getFragment(final int position) {
        return fragments.get(position);
    }



    public View findPageView(final int resId) {
        if (pager != null) {
            return pager.findViewById(resId);
        } else {
            return null;
        }
    }

    public abstract int getLayoutId();

    public abstract void onPageSelected(int position);

    public Program getCurrentChannel() {
        if (getCurrent() != null) {
            return getCurrent().getSelectedEvent();
        } else {
            return null;
        }
    }

    public List<Program> getChannels() {
        if (getCurrent() != null) {
            return getCurrent().getEvents();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Compares the current fragment's class name with className; answers true when the activity is
     * not a MainActivity or has no current fragment.
     */
    public boolean isCurrentClass(String className) {
        if (activity != null && (activity instanceof MainActivity) && ((MainActivity) activity).getCurrentFragment() != null) {
            return ((MainActivity) activity).getCurrentFragment().getClass().getName().equals(className);
        }
        return true;
    }

    /**
     * The local position is not used; each step calls getPosition() again, so a change to
     * currentIndex in prepareData would shift which page gets bound.
     */
    public void showPage(final boolean refreshData, final boolean updateAll) {
        final int position = getPosition();

        // get data
        prepareData();

        // bind current page
        if (pager != null) {
            final View currentView = pager.findViewById(getPosition());
            if (currentView != null) {

                // Only multi-search pagers, excluding detail and timer detail pagers, reset the
                // current title to the loading text before rebinding.
                if (this instanceof MultiSearchPager) {
                    // don't do this for detail pager
                    if (!(this instanceof DetailPager) && !(this instanceof TimerDetailPager)) {

                        int pageIdx = getPosition();
                        if (titleViews.get(pageIdx) != null) {
                            titleViews.get(pageIdx).setText(loadingText);
                            titleViews.get(pageIdx).setVisibility(View.VISIBLE);
                        }
                    }
                }
                bindPage(currentView, refreshData, getPosition(), false);
            }
            // bind adjacent pages
            if (updateAll) {
                View leftView = pager.findViewById(getPosition() - 1);
                if (leftView != null) {
                    bindPage(leftView, refreshData, getPosition() - 1, true);
                }
                View rightView = pager.findViewById(getPosition() + 1);
                if (rightView != null) {
                    bindPage(rightView, refreshData, getPosition() + 1, true);
                }
            }
        }
    }

    public abstract void prepareData();

    public abstract void bindPage(final View page, final boolean refresh, final int index, final boolean adjacent);


    /**
     * Marks the current page, and optionally its neighbours, as selected.
     */
    public void loadPages(final boolean loadAdjacent) {
        // The current page gets false and the neighbours get true as the last argument, which
        // separates them from the page in focus.
        if (getCurrent() != null) {

            getCurrent().setChannelSelected(getPosition(), false);

            if (loadAdjacent) {
                EpgView leftPage = getFragment(getPosition() - 1);

                if (leftPage != null) {
                    leftPage.setChannelSelected(getPosition() - 1, true);
                }

                EpgView rightPage = getFragment(getPosition() + 1);

                if (rightPage != null) {
                    rightPage.setChannelSelected(getPosition() + 1, true);
                }
            }
        }
    }

    /**
     * A non-smooth move, or a move to the same position, only records the index. Otherwise the old
     * page is refreshed through pauseCurrent before the index changes, then onPageSelected runs
     * and a refresh follows when hasData() allows it.
     */
    public void setCurrentItem(int position, boolean isSmoothScroll) {
        AppSettings.log("BaseEPGPagerAdapter: setCurrentItem " + position, false, false, false);
        if (!isSmoothScroll || getPosition() == position) {
            setCurrentIndex(position);
        } else {
            pauseCurrent();
            setCurrentIndex(position);

            onPageSelected(position);

            if (hasData()) {
                refresh(true);
            }
        }
    }

    /**
     * Inflates getLayoutId() and inserts it at child index 0 of the pager, then tags the page view
     * with this adapter's simple class name.
     */
    @Override
    public Object instantiateItem(View container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        currentView = layoutInflater.inflate(getLayoutId(), null);

        pager = (ViewPager) container;
        pager.addView(currentView, 0);

        final View pageView = currentView.findViewById(getPageViewId());
        // The position becomes the view id, which getCurrentView, showPage and findPageView depend
        // on.
        pageView.setId(position);
        pageView.setTag(getClass().getSimpleName());

        // set loading text and status of title of first page
        if (getTitleId() > 0) {
            final TextView title = currentView.findViewById(getTitleId());

            if (title != null) {
                title.setText(activity.getString(R.string.loading_data));
                title.setVisibility(View.VISIBLE);
                titleViews.put(position, title);
            }
        }

        // With preload on, only the current position is bound here. Example: current 3, creating 4
        // skips binding. With preload off, 4 is bound with adjacent true.
        if (getPosition() == position || !isPreloadEnabled()) {
            bindPage(pageView, false, position, getPosition() != position);
        }

        return currentView;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated root itself as the key object, so identity
        // comparison matches a page to its view.
        return view == o;
    }
}
