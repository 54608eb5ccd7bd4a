/*
 * Listener that calls the fragment's expandBottomSheet whenever the title page indicator reports a
 * selected page, whatever the index.
 */
package app.ui.detail;

import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;

public final class TitleIndicatorListener implements CustomTitlePageIndicator.OnPageSelectedListener {
    public final EventDetailFragment fragment;

    @Override
    public final void onPageSelected(int i) {
        this.fragment.expandBottomSheet();
    }

    public TitleIndicatorListener(EventDetailFragment eventDetailFragment) {
        this.fragment = eventDetailFragment;
    }
}
