/*
 * Shows the data policy as HTML in a WebView. Depending on stored consent and the premium flag, it
 * offers either accept/decline (plus a purchase button when not premium) or just Close. Accepting
 * stores consent and fires CONSENT_ACCEPTED. Declining shows an explanation whose dismissal
 * reopens the policy through AppSettings.showDataDialog, so the user comes back to it until they
 * accept. Neither the back key nor the built-in cancel can close it.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class DataPolicyDialog extends ActivityDialogFragment {
    /**
     * Passed to readLicenseHtml and showDataDialog and decides which buttons appear; defaults to
     * true.
     */
    public boolean premium = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater factory = LayoutInflater.from(getHostActivity());

        final View dialogView = factory.inflate(R.layout.fragment_dialog_datapolicy, null);

        final WebView webviewPolicy = dialogView.findViewById(R.id.webviewpolicy);

        String htmlText = "";
        try {
            // Loads the raw policy resource with a fixed white-background, black-text style; on
            // IOException the WebView stays empty and the dialog still opens.
            htmlText = AppSettings.getInstanceWithContext(getHostActivity()).readLicenseHtml(getHostActivity(), R.raw.datapolicy, "background-color:#ffffff;color:#000000", premium);
            webviewPolicy.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
        } catch (IOException e) {
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity()).setTitle(R.string.datapolicy).setView(dialogView).setCancelable(true);

        // The choice buttons appear unless consent is stored and premium is true. Example: premium
        // false with consent stored still shows accept/decline plus the purchase button; premium
        // true with consent stored shows only Close.
        if (!(AppSettings.getInstanceWithContext(getHostActivity()).isDataPolicyAccepted(getHostActivity()) && premium)) {
            builder.setPositiveButton(R.string.accept, new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppSettings.getInstanceWithContext(getHostActivity()).setDataPolicyAccepted(getHostActivity(), true);
                    AppSettings.getInstanceWithContext(getHostActivity()).firePropertyChange("CONSENT_ACCEPTED", null);
                }
            }).setNegativeButton(R.string.decline, new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getHostActivity(),
                            androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
                    builder.setTitle(R.string.need_datapolicy_title);
                    builder.setMessage(R.string.need_datapolicy_msg);
                    builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            // Runs whenever the explanation is dismissed, whichever way, and
                            // reopens the policy with the same premium flag.
                            AppSettings.getInstanceWithContext(getHostActivity()).showDataDialog(getHostActivity(), premium);
                        }

                    });

                    // Creating or showing can throw; any exception is ignored and the explanation
                    // is simply not shown.
                    try {
                        androidx.appcompat.app.AlertDialog alert = builder.create();
                        alert.show();
                    } catch (Exception e) {

                        // Do nothing
                    }
                }
            });

            if (!premium) {
                builder.setNeutralButton(R.string.buy_adfree, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only fires PURCHASE_REQUESTED; the purchase itself is left to whoever
                        // listens for that event.
                        AppSettings.getInstanceWithContext(getHostActivity()).firePropertyChange("PURCHASE_REQUESTED", null);
                    }
                });
            }
        } else {
            builder.setPositiveButton(R.string.close, new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Nothing

                }
            });
        }

        AlertDialog alert = builder.create();
        // Set on the built dialog, overriding the builder's setCancelable(true), so the dialog is
        // not cancelable.
        alert.setCancelable(false);
        alert.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Back key events are consumed so back cannot close the dialog; all other keys
                // pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        return alert;
    }

}
