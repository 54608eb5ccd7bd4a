/*
 * Abstract base that only forwards the activity, parent fragment and total count to
 * BaseEpgPagerAdapter's constructor.
 */
package app.epg.list;

import android.app.Activity;

import app.dialog.DreamFragment;

public abstract class EpgActivityBase extends BaseEpgPagerAdapter
{

    public EpgActivityBase(Activity activity, DreamFragment parent, int totalCount)
    {
        super(activity, parent, totalCount);
    }

}
