/*
 * Show listener that puts the shown dialog, cast to BottomSheetDialog, into the owning
 * GenreSelectionSheet's sheetDialog field once it appears.
 */
package app.dialog2;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class SheetShowListener implements DialogInterface.OnShowListener {

   public final GenreSelectionSheet owner;

   @Override
   public final void onShow(DialogInterface dialog) {
      GenreSelectionSheet strings = this.owner;
      strings.getClass();
      strings.sheetDialog = (BottomSheetDialog) dialog;
   }

   public SheetShowListener(GenreSelectionSheet strings) {
      this.owner = strings;
   }
}
