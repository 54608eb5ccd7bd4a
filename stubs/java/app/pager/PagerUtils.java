// Stand-in for the ViewPagerBottomSheetBehavior library's pager helper, which no registry here
// serves. A bottom sheet drags along with the first nested-scrolling view that it finds at layout;
// in a ViewPager that must be the view of the page shown. So on every page change the other
// pages' scrolling views stop nested scrolling and the sheet is laid out again.
package app.pager;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class PagerUtils {
    private static final Set<View> paused = Collections.newSetFromMap(new WeakHashMap<>());

    private PagerUtils() {
    }

    public static void setupViewPager(final ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                viewPager.post(() -> followShownPage(viewPager));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    followShownPage(viewPager);
                }
            }
        });
        viewPager.post(() -> followShownPage(viewPager));
    }

    private static void followShownPage(ViewPager viewPager) {
        // Pages sit side by side; the shown one spans the middle of the pager's scrolled view.
        int shownX = viewPager.getScrollX() + viewPager.getWidth() / 2;
        for (int n = 0; n < viewPager.getChildCount(); n++) {
            View page = viewPager.getChildAt(n);
            setNestedScrolling(page, page.getLeft() <= shownX && shownX < page.getRight());
        }
        for (ViewParent parent = viewPager.getParent(); parent instanceof View; parent = parent.getParent()) {
            ViewGroup.LayoutParams params = ((View) parent).getLayoutParams();
            if (params instanceof CoordinatorLayout.LayoutParams
                    && ((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof BottomSheetBehavior) {
                ((View) parent).requestLayout();
                return;
            }
        }
    }

    // Turns nested scrolling off in a hidden page's views, and back on where this turned it off.
    private static void setNestedScrolling(View view, boolean shown) {
        if (shown && paused.remove(view)) {
            ViewCompat.setNestedScrollingEnabled(view, true);
        } else if (!shown && ViewCompat.isNestedScrollingEnabled(view)) {
            paused.add(view);
            ViewCompat.setNestedScrollingEnabled(view, false);
        }
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                setNestedScrolling(((ViewGroup) view).getChildAt(n), shown);
            }
        }
    }
}
