/*
 * Runnable that asks the user about a certificate by opening MemorizingActivity. The intent
 * carries the decision id, the certificate text and the title resource id. It first tries to start
 * the activity directly. If that throws, it posts an auto-cancelling notification whose tap opens
 * the same intent.
 */
package app.ssl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import de.zenrotec.tvh.player.R;
import de.duenndns.ssl.MemorizingActivity;

import java.util.logging.Level;

public class CertificateDecisionTask implements Runnable
{
    public final int titleId;

    public final String cert;

    public final int decisionId;

    public final CertificateContext parent;

    public CertificateDecisionTask(final CertificateContext parent, final int aDecisionId, final String certMessage, final int aTitleId)
    {
        this.parent = parent;
        decisionId = aDecisionId;
        cert = certMessage;
        titleId = aTitleId;
    }

    @Override
    public void run()
    {
        final Intent ni = new Intent(parent.context, MemorizingActivity.class);
        // Lets the activity start from a context that is not itself an activity.
        ni.setFlags(0x10000000); // 0x10000000 = Intent.FLAG_ACTIVITY_NEW_TASK

        // A data URI unique to each decision id keeps intents for different decisions distinct, so
        // the PendingIntents built from them are not merged.
        Uri data = Uri.parse(CertificateContext.class.getName() + "/" + decisionId);
        ni.setData(data);

        // Pass the decision id, certificate text and title to the activity
        ni.putExtra("de.duenndns.ssl.DECISION.decisionId", decisionId);
        ni.putExtra("de.duenndns.ssl.DECISION.cert", cert);
        ni.putExtra("de.duenndns.ssl.DECISION.titleId", titleId);

        try
        {
            // try to start an open activity with a dialog.
            parent.context.startActivity(ni);
        }
        catch (final Exception e)
        {
            // Logged at FINE because the notification below handles the failure.
            CertificateContext.logger.log(Level.FINE, "startActivity(MemorizingActivity)", e);
            // fall back to a notification that opens the activity
            final PendingIntent call = PendingIntent.getActivity(parent.context, 0, ni, 0);
            final String title = parent.context.getString(R.string.mtm_notification);
            final long when = System.currentTimeMillis();
            parent.context.getApplicationContext();
            final Notification notification = new Notification.Builder(parent.context).setContentTitle(title).setContentText(cert)
                    .setTicker(cert).setSmallIcon(android.R.drawable.ic_lock_lock).setWhen(when)
                    .setContentIntent(call).setAutoCancel(true).build();
            // The notification id is offset by the decision id. For example, decision 3 uses
            // 100512, so a repeat for the same decision replaces its notification.
            parent.notificationManager.notify(decisionId + 100509, notification);
        }
    }

}
