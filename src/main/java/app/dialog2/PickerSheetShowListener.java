/*
 * When the dialog is shown, stores it, cast to BottomSheetDialog, in the owning
 * ServiceSelectionSheet's sheetDialog field, so the owner can reach it later.
 */
package app.dialog2;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class PickerSheetShowListener implements DialogInterface.OnShowListener {

   public final ServiceSelectionSheet owner;

   @Override
   public final void onShow(DialogInterface dialog) {
      ServiceSelectionSheet strings = this.owner;
      strings.getClass();
      strings.sheetDialog = (BottomSheetDialog) dialog;
   }

   public PickerSheetShowListener(ServiceSelectionSheet strings) {
      this.owner = strings;
   }
}
