/*
 * Removes one tag row from the editor: the row's layout is taken out of its container, and the
 * first tagRows entry whose label equals the tag the row was created with is dropped. Matching
 * uses that original text rather than the field's current content, so when tags are duplicated the
 * first entry with that label is the one removed.
 */
package app.dialog2;

import android.view.View;
import android.widget.LinearLayout;

import app.autotimer.edit.AutoTimerFormViews;

public class TagRemoveListener implements View.OnClickListener 
{

   public final String tagName;

   public final TagEditorDialog tagEditor;

   public final LinearLayout tagsLayout;

   public final LinearLayout tagRow;

   public TagRemoveListener( TagEditorDialog tef, LinearLayout linearLayoutInner, LinearLayout linearLayoutInner2, String tag )
   {
      tagEditor  = tef;
      tagsLayout = linearLayoutInner;
      tagRow     = linearLayoutInner2;
      tagName    = tag;
   }

    @Override
   public void onClick( View v )
   {
      tagsLayout.removeView(tagRow);

      // Remove the matching entry from the tag rows
      for( AutoTimerFormViews editText : tagEditor.tagRows )
      {
         if (editText.label != null && editText.label.equals(tagName))
         {
            tagEditor.tagRows.remove(editText);
            // Stopping right after removal means the loop never continues over the list it just
            // changed, and at most one entry goes.
            break;
         }
      }
   }
}
