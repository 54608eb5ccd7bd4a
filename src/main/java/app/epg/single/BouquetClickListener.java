/*
 * Click handler that opens a bouquet selection sheet for an EpgSingleFragment. It stores the new
 * sheet on the owner, sets the owner as its profile and the filter to EPG_SINGLE_BOUQUET_SELECTED,
 * then shows it through the main activity's fragment manager.
 */
package app.epg.single;

import android.view.View;

import app.dialog.DreamFragment;
import app.dialog2.BouquetSelectionSheet;

public final class BouquetClickListener
  implements View.OnClickListener
{
  public final EpgSingleFragment owner;

  public BouquetClickListener(EpgSingleFragment owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(View v)
  {
    EpgSingleFragment owner = this.owner;
    BouquetSelectionSheet sheet = new BouquetSelectionSheet();
    owner.mBottomSheetDialogBouquets = sheet;
    sheet.profile = owner;
    sheet.filter = "EPG_SINGLE_BOUQUET_SELECTED";
    try {
      // The tag comes from the sheet just created, before it has been added.
      sheet.show(DreamFragment.mainActivity.getSupportFragmentManager(), owner.mBottomSheetDialogBouquets.getTag());
    } catch (Exception e) {
      // failures to show the sheet are ignored
    }
  }
}
