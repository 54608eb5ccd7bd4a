package billing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zza;

import app.billing.InappPurchase;

import java.util.List;

/**
 * <p>Broadcast receiver listening for new purchases.</p>
 */
public final class PurchaseReceiver extends BroadcastReceiver {
    public final PurchaseBroadcastManager manager;
    public final PurchasesListener listener;
    public boolean registered;

    public PurchaseReceiver(PurchaseBroadcastManager manager, PurchasesListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Listener must be an InappPurchase, or the cast throws ClassCastException; every
        // broadcast is forwarded with false as the last argument.
        BillingResponse responseCode = zza.zzc(intent, "BillingBroadcastManager");
        List<Purchase> purchases = zza.zzf(intent.getExtras());
        ((InappPurchase) listener).onPurchasesUpdated(responseCode, purchases, false);
    }
}
