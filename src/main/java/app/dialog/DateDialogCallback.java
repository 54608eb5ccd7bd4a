/*
 * Receives date picker results; caller is the picker fragment's tag parsed as an integer.
 */
package app.dialog;

import java.util.Date;

public interface DateDialogCallback {
    public void onDateSelected(Date date, int caller);

    public void onClearClicked(int caller);

    public void onRemoveClicked(int caller);
}
