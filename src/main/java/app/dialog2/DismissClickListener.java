package app.dialog2;

import android.view.View;

/**
 * Click listener that dismisses the given OwnerDialog on any click.
 */
public final class DismissClickListener
  implements View.OnClickListener
{
   public final OwnerDialog dialog;

   public DismissClickListener( OwnerDialog d )
   {
      dialog = d;
   }

   @Override
   public final void onClick( View v )
   {
      dialog.dismiss();
   }
}
