/*
 * Callback contract for a dialog, with one method for each outcome: positive, negative, neutral or
 * cancelled.
 */
package app.media.player;

import android.content.DialogInterface;

/**
 * Receives callbacks for a dialog.
 */
public interface DialogActionListener {

    void onPositive(DialogInterface result);

    void onNegative(DialogInterface result);

    void onNeutral(DialogInterface result);

    void onCancel(DialogInterface result);
}
