/*
 * Receives purchase broadcasts, turns each intent into a BillingResult and a purchase list through
 * zza, and hands both to the listener. The listener is cast to InappPurchase on every broadcast,
 * so any other PurchasesUpdatedListener passed in makes onReceive throw ClassCastException.
 */
package billing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.internal.play_billing.zza;

import app.billing.InappPurchase;

import java.util.List;

/**
 * <p>Broadcast receiver listening for new purchases.</p>
 */
public final class PurchaseReceiver extends BroadcastReceiver {
    public final BillingClient manager;
    public final PurchasesUpdatedListener listener;
    public boolean registered;

    public PurchaseReceiver(BillingClient manager, PurchasesUpdatedListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The result is read from the intent itself and the purchases from its extras bundle; both
        // go to the listener with a false third argument.
        BillingResult responseCode = zza.zzg(intent, "BillingBroadcastManager");
        List<Purchase> purchases = zza.zzi(intent.getExtras());
        ((InappPurchase) listener).onPurchasesUpdated(responseCode, purchases, false);
    }
}
