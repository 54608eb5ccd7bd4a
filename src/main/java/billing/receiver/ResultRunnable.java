package billing.receiver;

import app.billing.InappPurchase;

/**
 * <p>Delivers {@link BillingResponses#NO_DETAILS} with no SKU details to the listener.</p>
 */
public final class ResultRunnable implements Runnable {
    public final SkuDetailsListener listener;

    public ResultRunnable(SkuDetailsListener listener) {
        this.listener = listener;
    }

    /**
     * Listener must be an InappPurchase; the details argument is always null, not an empty list.
     */
    @Override
    public final void run() {
        ((InappPurchase) listener).onSkuDetailsResponse(BillingResponses.NO_DETAILS, null);
    }
}
