/*
 * Applies one property event to an EpgSinglePagerAdapter, with both the adapter and the event
 * fixed at construction. A data-available event re-shows the current page when that page holds the
 * updated service; otherwise it refreshes the page at that service's index. Any other event
 * scrolls the current page to the static currentPosition.
 */
package app.epg.single;

import app.data.EpgItem;
import app.enigma2.AppSettings;
import app.util.MessageUtils;

import java.beans.PropertyChangeEvent;

public final class PropertyUpdateTask
  implements Runnable
{
  public final EpgSinglePagerAdapter presenter;
  public final PropertyChangeEvent event;

  public PropertyUpdateTask(EpgSinglePagerAdapter presenter, PropertyChangeEvent event)
  {
    this.presenter = presenter;
    this.event = event;
  }

  @Override
  public final void run()
  {
    EpgSinglePagerAdapter presenter = this.presenter;
    PropertyChangeEvent event = this.event;

    if ("EPG_SINGLE_DATA_AVAILABLE".equals(event.getPropertyName()))
    {
      EpgItem epgvalue = (EpgItem)event.getNewValue();

      if (presenter.getCurrent() != null)
      {
        EpgItem epgContent = ((SingleEpgAdapter) presenter.getCurrent()).channel;
        // Services are matched by service reference. A null value or a missing reference on either
        // side falls through to refreshPage, with the index found for that value.
        if ((epgContent != null) && (epgContent.getServiceRef() != null) && (epgvalue != null) && (epgContent.getServiceRef().equals(epgvalue.getServiceRef())))
        {
          AppSettings.log(MessageUtils.startBuilder("DEBUG: EPGSinglePager: Update received for service ").append(epgvalue.description).toString(), false, false, false);
          presenter.showPage(true, false);
        }
        else
        {
          presenter.refreshPage(presenter.findServiceIndex(epgvalue));
        }
      }
      else
      {
        presenter.refreshPage(presenter.findServiceIndex(epgvalue));
      }
    }
    else if (presenter.getCurrent() != null)
    {
      // The scroll target is the adapter's static position, not anything carried in the event.
      presenter.getCurrent().scrollTo(EpgSinglePagerAdapter.currentPosition);
    }
  }
}
