/*
 * Refreshes the owner's adapter with refresh(false). When sReloadNeeded is set, it also fires
 * REFRESH_FINISHED, with this fragment's class name as the value.
 */
package app.epg.single;

import app.dialog.DreamFragment;
import app.enigma2.AppSettings;

public final class RefreshFinishedTask
  implements Runnable
{
  public final EpgSingleFragment owner;

  public RefreshFinishedTask(EpgSingleFragment owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.mPagerAdapter.refresh(false);
    if (this.owner.sReloadNeeded)
    {
      // The flag is cleared before the event fires, so each reload request produces one
      // notification.
      this.owner.sReloadNeeded = false;
      AppSettings.getInstanceWithContext(DreamFragment.mainActivity).firePropertyChange("REFRESH_FINISHED", EpgSingleFragment.class.toString());
    }
  }
}
