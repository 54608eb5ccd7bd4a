/*
 * Base for fragments that supply a layout id and optional hooks, and that need an activity,
 * resources or screen width even when the static WizardActivityMaterial.instance is not set.
 * getWizardActivity and getWizardActivityOrNew resolve that instance with logged fallbacks, and
 * getResourcesSafe and getDisplayWidth both go through getWizardActivity. getView falls back to a
 * view cache keyed by dataHolder.key.
 */
package app.ui.base;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.zenrotec.dreamepg.WizardActivityMaterial;

import app.dialog.DreamFragment;
import app.epg.core.wizard.pages.IntroSlide;
import app.enigma2.AppSettings;

public abstract class BaseFragment extends Fragment {
    /**
     * Its key selects the cached view in getView; while it is null, getView returns only the
     * fragment's own view, which may be null.
     */
    public IntroSlide dataHolder;

    public abstract int getLayoutId();

    public void onViewReady(View v) {
    }

    public boolean allowsBack() {
        return true;
    }

    public boolean allowsSwipe() {
        return true;
    }

    /**
     * Never returns null: it tries the static instance first, then DreamFragment.mainActivity, and
     * last a newly constructed WizardActivityMaterial. A missing instance is logged even when
     * mainActivity is then used.
     */
    public Activity getWizardActivity() {
        WizardActivityMaterial mActivity = WizardActivityMaterial.instance;
        if (mActivity == null)
            AppSettings.log("WizardActivity.getActivitySafe() is null", true, true, false);
        if (mActivity == null && DreamFragment.mainActivity != null) {
            return DreamFragment.mainActivity;
        }
        if (mActivity == null)
            mActivity = new WizardActivityMaterial();

        return mActivity;
    }

    @Nullable
    @Override
    public View getView() {
        View view = super.getView();
        // Fall back to the view cached for this fragment
        if(view == null && dataHolder != null) {
            view = IntroSlide.SlideFragment.fragmentCache.get(dataHolder.key);
        }

        return view;
    }

    public Resources getResourcesSafe() {
        try {
            // Any exception thrown while reading the activity's resources is swallowed, so control
            // falls through to the fragment's own getResources().
            if (getWizardActivity() != null) {
                return getWizardActivity().getResources();
            }
        } catch (Exception e) {

        }
        return getResources();
    }

    public int getDisplayWidth() {
        WindowManager windowManager = getWizardActivity().getWindowManager();
        try {
            // getRawWidth is looked up by reflection; getSize is the fallback
            return (Integer) Display.class.getMethod("getRawWidth").invoke(windowManager
                    .getDefaultDisplay());
        } catch (Exception ignored) {
            Point size = new Point();
            Display display = windowManager.getDefaultDisplay();
            display.getSize(size);
            return size.x;
        }
    }

    /**
     * Unlike getWizardActivity, this skips the mainActivity fallback, so the result is always a
     * WizardActivityMaterial.
     */
    public WizardActivityMaterial getWizardActivityOrNew() {
        WizardActivityMaterial mActivity = WizardActivityMaterial.instance;
        if (mActivity == null)
            AppSettings.log("WizardActivity.getActivitySafe() is null", true, true, false);
        if (mActivity == null)
            mActivity = new WizardActivityMaterial();

        return mActivity;
    }

    public void clearState() {
    }
}
