package app.dialog2;

import android.view.View;

/**
 * Click listener that dismisses the given ActivityDialogFragment on any click.
 */
public final class DismissClickListener
  implements View.OnClickListener
{
   public final ActivityDialogFragment dialog;

   public DismissClickListener( ActivityDialogFragment d )
   {
      dialog = d;
   }

   @Override
   public final void onClick( View v )
   {
      dialog.dismiss();
   }
}
