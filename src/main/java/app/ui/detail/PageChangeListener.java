/*
 * Page listener that forwards each selected position to the static
 * EventDetailFragment.detailPagerAdapter through setCurrentItem(position, false); the scroll and
 * scroll-state callbacks do nothing.
 */
package app.ui.detail;

import androidx.viewpager.widget.ViewPager;

public class PageChangeListener implements ViewPager.OnPageChangeListener {
    public PageChangeListener(EventDetailFragment detailFragment) {
    }

    @Override
    public void onPageSelected(int position) {
        EventDetailFragment.detailPagerAdapter.setCurrentItem(position, false);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }
}
