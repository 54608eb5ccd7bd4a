// Stand-in for MemorizingTrustManager's MemorizingActivity (de.duenndns.ssl): shows the certificate
// the trust manager could not verify and hands the user's choice (always, once, abort) back to it.
package de.duenndns.ssl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import app.ssl.CertificateContext;

public class MemorizingActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private int decisionId;

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        decisionId = intent.getIntExtra("de.duenndns.ssl.DECISION.decisionId", 0);
        int titleId = intent.getIntExtra("de.duenndns.ssl.DECISION.titleId", 0);
        // The button labels are fixed English text here, while MemorizingTrustManager's activity
        // takes them from its localized string resources.
        new AlertDialog.Builder(this)
                .setTitle(titleId != 0 ? getString(titleId) : "")
                .setMessage(intent.getStringExtra("de.duenndns.ssl.DECISION.cert"))
                .setPositiveButton("Always", this)
                .setNeutralButton("Once", this)
                .setNegativeButton("Abort", this)
                .setOnCancelListener(this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        decide(which == DialogInterface.BUTTON_POSITIVE ? CertificateContext.DECISION_ALWAYS
                : which == DialogInterface.BUTTON_NEUTRAL ? CertificateContext.DECISION_ONCE : CertificateContext.DECISION_ABORT);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        decide(CertificateContext.DECISION_ABORT);
    }

    private void decide(int choice) {
        CertificateContext.interactResult(decisionId, choice);
        finish();
    }
}
