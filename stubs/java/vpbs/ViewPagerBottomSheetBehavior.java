// Stand-in for ViewPagerBottomSheetBehavior, which no registry here serves: material's bottom sheet
// behaviour whose state is also kept in field i. A sheet holding a ViewPager drags with the
// scrolling view of the shown page once app.pager.PagerUtils.setupViewPager has run on the pager.
package vpbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class ViewPagerBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    /** The sheet's state, as getState(). */
    public int i = STATE_COLLAPSED;

    public ViewPagerBottomSheetBehavior() {
        init();
    }

    public ViewPagerBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addBottomSheetCallback(new BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View sheet, int state) {
                i = state;
            }

            @Override
            public void onSlide(@NonNull View sheet, float offset) {
            }
        });
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        i = getState();
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        boolean handled = super.onLayoutChild(parent, child, layoutDirection);
        i = getState();
        return handled;
    }

    /** The behaviour of a view laid out in a CoordinatorLayout with this behaviour. */
    @SuppressWarnings("unchecked")
    public static <V extends View> ViewPagerBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)
                || !(((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof ViewPagerBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view has no ViewPagerBottomSheetBehavior");
        }
        return (ViewPagerBottomSheetBehavior<V>) ((CoordinatorLayout.LayoutParams) params).getBehavior();
    }

    public static <V extends View> ViewPagerBottomSheetBehavior<V> a(V view) {
        return from(view);
    }
}
