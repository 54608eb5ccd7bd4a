/*
 * Shared do-nothing dialog listener, whose single static instance can be passed wherever a button
 * needs a listener but no action.
 */
package app.billing;

import android.content.DialogInterface;

/**
 * Empty listener for dialogs
 */
public final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    public static final EmptyDialogClickListener instance = new EmptyDialogClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) { // nothing
    }
}
