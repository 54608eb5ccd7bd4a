/*
 * A click only fires a TIMELINE_BQS_CLICKED property change through AppSettings, with no value;
 * whatever listens for that event decides what opens.
 */
package app.epg.timeline;

import android.view.View;

import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

public final class BouquetsClickListener
        implements android.view.View.OnClickListener {
    public final EpgTimelineFragment timeline;

    public BouquetsClickListener(EpgTimelineFragment epgtimelinefragment) {
        timeline = epgtimelinefragment;
    }

    @Override
    public final void onClick(View view) {
        AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange("TIMELINE_BQS_CLICKED", null);
    }
}
