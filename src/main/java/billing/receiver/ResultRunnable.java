/*
 * Wraps a SKU details listener so a timeout can be reported later from whatever thread runs it;
 * the listener is cast to InappPurchase in run, so any other listener type throws
 * ClassCastException there. The list passed is null, not empty, so the receiver must check for
 * null.
 */
package billing.receiver;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.billing.InappPurchase;

/**
 * <p>Delivers a {@link BillingClient.BillingResponseCode#SERVICE_TIMEOUT} result with no SKU details to the listener.</p>
 */
public final class ResultRunnable implements Runnable {
    public final SkuDetailsResponseListener listener;

    public ResultRunnable(SkuDetailsResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        ((InappPurchase) listener).onSkuDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_TIMEOUT).build(), null);
    }
}
