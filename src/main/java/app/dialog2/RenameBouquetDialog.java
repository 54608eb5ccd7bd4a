/*
 * Dialog that renames a bouquet by queuing a PlaylistEditAction with the typed name, sourceRef,
 * parentRef and sortable. It reuses the fragment_dialog_addbouquet layout with its radio group
 * hidden, and the text field is prefilled with bouquetName. The fields are set through the setters
 * before the dialog is created; sourceRef has no setter here and clearSourceRef only resets it to
 * null.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.enigma2.AppSettings;
import app.task.PlaylistEditAction;
import app.task.Task;
import app.task.TaskManager;

import de.zenrotec.tvh.player.R;

public class RenameBouquetDialog extends ActivityDialogFragment {

   public String bouquetName;
   public String sourceRef;
   public String parentRef;
   public boolean sortable;


   public RenameBouquetDialog() {
   }

   /**
    * Sets sourceRef to null whatever the argument, and that null is what the rename action then
    * receives.
    */
   public void clearSourceRef(String currentListName) {
      this.sourceRef = null;
   }

   public void setSortable(boolean sortable) {
      this.sortable = sortable;
   }

   public void setBouquetName(String bouquetName) {
      this.bouquetName = bouquetName;
   }

   public void setParentRef(String parentRef) {
      this.parentRef = parentRef;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      LayoutInflater inflater = LayoutInflater.from(this.getHostActivity());
      View dialogView = inflater.inflate(R.layout.fragment_dialog_addbouquet, null);

      final EditText editText = (EditText) dialogView.findViewById(R.id.editTextBouquet);

      View radioGroup = dialogView.findViewById(R.id.radioGroup);
      // The radio group from the shared layout is hidden, leaving only the name field.
      radioGroup.setVisibility(View.GONE);

      AlertDialog.Builder builder = new AlertDialog.Builder(this.getHostActivity(), AppSettings.getInstanceWithContext(this.getHostActivity()).getAlertDialogTheme()).setTitle(R.string.bq_rename).setView(dialogView)
            .setCancelable(true)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  String newName = editText.getText().toString();
                  // An empty name queues nothing, yet the dialog still closes.
                  if (newName != null && newName.length() > 0) {
                     TaskManager.getInstance(RenameBouquetDialog.this.getHostActivity()).addTask(new PlaylistEditAction("Rename", Task.Priority.HIGH, newName, sourceRef, 0, parentRef, null, sortable));
                  }

               }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  // Cancel was clicked
                  dialog.cancel();
               }
            });

      AlertDialog alert = builder.create();
      // Prefilled after the dialog is built; a null bouquetName leaves the field empty.
      editText.setText(bouquetName);

      return alert;
   }

}
