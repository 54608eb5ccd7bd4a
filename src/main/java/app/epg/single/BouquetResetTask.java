/*
 * Resets an EpgSingleFragment after a bouquet change. It clears the adapter's page, resets the
 * owner's state, then fills the bouquet and service labels from the current selection and shows
 * the page again.
 */
package app.epg.single;

import app.epg.list.BaseEpgPagerAdapter;

public final class BouquetResetTask
  implements Runnable
{
  public final EpgSingleFragment owner;

  public BouquetResetTask(EpgSingleFragment owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // The page is cleared before resetState runs, and both steps happen even when no adapter
    // exists.
    if (this.owner.pagerAdapter != null)
    {
      ((EpgSinglePagerAdapter) this.owner.pagerAdapter).refreshPage(null);
    }
    this.owner.resetState();
    // Without a pager, initPager returned early and built no labels either.
    if (this.owner.pagerAdapter == null)
    {
      return;
    }
    this.owner.tvBouquets.setText(this.owner.getBouquet() != null ? this.owner.getBouquet().groupName : "");
    this.owner.tvServices.setText(this.owner.getService() != null ? this.owner.getService().description : "");
    ((BaseEpgPagerAdapter) this.owner.pagerAdapter).showPage(true, true);
  }
}
