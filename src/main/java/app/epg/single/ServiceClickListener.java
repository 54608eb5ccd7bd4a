/*
 * Click handler that opens a service selection sheet for an EpgSingleFragment. It stores the sheet
 * on the owner, sets the owner as its profile and the filter to EPG_SINGLE_SERVICE_SELECTED, then
 * shows it through the main activity's fragment manager.
 */
package app.epg.single;

import android.view.View;

import app.dialog.DreamFragment;
import app.dialog2.ServiceSelectionSheet;

public final class ServiceClickListener
  implements View.OnClickListener
{
  public final EpgSingleFragment owner;

  public ServiceClickListener(EpgSingleFragment owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(View v)
  {
    EpgSingleFragment owner = this.owner;
    ServiceSelectionSheet sheet = new ServiceSelectionSheet();
    owner.mServicesDialog = sheet;
    sheet.profile = owner;
    sheet.filter = "EPG_SINGLE_SERVICE_SELECTED";
    try {
      // The tag is read from the sheet just stored on the owner, before that sheet has been added.
      sheet.show(DreamFragment.mainActivity.getSupportFragmentManager(), owner.mServicesDialog.getTag());
    } catch (Exception e) {
      // failures to show the sheet are ignored
    }
  }
}
