/*
 * Manages the purchase of a single in-app product. It connects a billing client, looks up the
 * details for one SKU, launches the purchase flow, acknowledges new purchases and restores earlier
 * ones in the background. Finishing the connection starts a details query and a restore, and the
 * details response starts another restore. Store updates and restore results both pass through
 * onPurchasesUpdated into processPurchases, which either acknowledges a purchase or completes it.
 * The static instance and the static purchaseInProgress flag are shared across activities, and a
 * running restoreTask blocks any further restores until it finishes.
 */
package app.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;
import app.media.player.ConfirmDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own listener for every billing callback, so all results come back to this one object
 * and share its fields.
 */
public class InappPurchase implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener, PurchaseHistoryResponseListener {
    /**
     * Singleton held by getInstance, which keeps whichever activity was passed in last.
     */
    public static InappPurchase instance;
    /**
     * Set when a purchase flow is launched and cleared by onBuyComplete or showError;
     * restorePurchases does nothing while it is set.
     */
    public static boolean purchaseInProgress;
    /**
     * Non-null while a restore is running and cleared in onPostExecute, which lets the next
     * restore start.
     */
    public RestorePurchasesTask restoreTask;
    public final String sku;
    public BillingClient billingClient;
    public Activity activity;
    /**
     * Filled only by onSkuDetailsResponse when the returned SKU matches sku, so buyPremium cannot
     * launch a flow before then.
     */
    public SkuDetails skuDetails;
    public int flowState = 0;

    public InappPurchase(Activity activity, String sku) {
        this.activity = activity;
        this.sku = sku;

        // Starts connecting at once; the result arrives later through onBillingSetupFinished.
        connectToBillingService();
    }

    /**
     * Creates the shared instance on first use; the sku argument counts only then. Later calls
     * rebind the activity and then reconnect if there is no client, or recheck ownership if the
     * client is ready. If the client exists but is not ready, nothing is started.
     */
    public static InappPurchase getInstance(Activity activity, String sku) {
        if (instance == null) {
            AppSettings.log("BILLING: new InappPurchase", false, false, false);
            instance = new InappPurchase(activity, sku);
        } else {
            // Rebinding matters because dialogs and the billing flow are launched from this
            // activity.
            instance.activity = activity;

            if (instance.billingClient == null) {
                instance.connectToBillingService();
            } else if (instance.billingClient.isReady()) {
                AppSettings.log("BILLING: new restore purchases", false, false, false);
                instance.restorePurchases();
            }
        }
        return instance;
    }

    /**
     * The outcome of the purchase arrives later in onPurchasesUpdated, not from this call.
     */
    public void buyPremium() {
        AppSettings.log("BILLING: BUY PREMIUM", false, false, false);

        SkuDetails details = this.skuDetails;
        if (details != null && billingClient != null) {
            // Set before launching so that any restore triggered while the user is in the flow is
            // ignored.
            purchaseInProgress = true;

            BillingResult result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());

            AppSettings.log("BILLING: BUY PREMIUM Result " + result.getResponseCode(), false, false, false);
            // Codes 0 (OK) and 7 (item already owned) are not treated as launch errors; any other
            // code shows the error dialog, so code 3, for example, gives the detail '0 - 3'.
            if (result.getResponseCode() != 0 && result.getResponseCode() != 7)
                showError("0 - " + result.getResponseCode(), result.getDebugMessage());

        } else {
            // Reached when the details have not arrived yet or setup failed, so the user sees '1 -
            // Not available'.
            AppSettings.log("BILLING: BUY PREMIUM ERROR SkuDetails null", false, false, false);
            showError("1 - Not available", "");
        }
    }

    /**
     * Final step of a new or restored purchase: stores a flag in the profile preferences, sends
     * BUY_COMPLETE to listeners and releases the in-progress flag.
     */
    public final void onBuyComplete() {
        ProfilePreferences.initialize(activity).setBooleanPref("564E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9", true);
        AppSettings.getInstanceWithContext(activity).firePropertyChange("BUY_COMPLETE", null);
        InappPurchase.purchaseInProgress = false;
    }

    /**
     * Builds the client only once and starts a connection only when it is not ready, so repeated
     * calls never create extra clients.
     */
    public final void connectToBillingService() {
        if (billingClient == null) {
            AppSettings.log("BILLING: connectToBillingService 1", false, false, false);
            // Without an activity there is no context for the builder, so this fails at once
            // instead of creating the client.
            if (activity == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        }
        if (!billingClient.isReady()) {
            AppSettings.log("BILLING: connectToBillingService 2", false, false, false);
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        // Success or code 7 completes the purchase; any other code shows error '3 - <code>'.
        AppSettings.log("BILLING: Acknowledge purchase result " + billingResult.getResponseCode(), false, false, false);
        if (billingResult.getResponseCode() != 0 && billingResult.getResponseCode() != 7)
            showError("3 - " + billingResult.getResponseCode(), billingResult.getDebugMessage());
        else
            onBuyComplete();
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Only code 0 counts as a working connection; on any other result nothing is queried and
        // nothing is retried here.
        AppSettings.log("BILLING: onBillingSetupFinished " + ((billingResult != null) ? String.valueOf(billingResult.getResponseCode()) : ""), false, false, false);
        if (billingResult.getResponseCode() == 0) {
            AppSettings.log("BILLING: READY", false, false, false);

            AppSettings.log("BILLING: Query SKUs", false, false, false);
            List<String> skuList = new ArrayList<>();
            skuList.add(sku);
            if (billingClient != null) {
                // The details query and the restore below run independently. The details response
                // starts one more restore, which the restoreTask guard ignores if a restore is
                // still running.
                billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType("inapp").build(), this);
            }

            restorePurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logs; a new connection starts only when connectToBillingService is called again.
        AppSettings.log("BILLING: Service disconnected", false, false, false);
    }

    @Override
    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        // History records are only logged; whether the product is owned is decided in
        // processPurchases.
        AppSettings.log("BILLING: onPurchaseHistoryResponse " + ((purchaseHistoryRecordList != null) ? purchaseHistoryRecordList.size() : ""), false, false, false);
        if (purchaseHistoryRecordList != null) {
            for (PurchaseHistoryRecord record : purchaseHistoryRecordList)
                AppSettings.log("BILLING: onPurchaseHistoryResponse " + record.getOriginalJson(), false, false, false);
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        // Updates from the store pass false for cached; the restore task calls the three-argument
        // form with true.
        onPurchasesUpdated(result, purchases, false);
    }

    public final void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases, boolean cached) {
        AppSettings.log("BILLING: Purchases updated", false, false, false);
        int responseCode = result.getResponseCode();
        // Codes 0 and 7 with a list go to processPurchases. Code 1 (user cancelled) is only
        // logged, and code 7 without a list is dropped. Every other case shows error '2 - ...'
        // with the client presence and list size; code 6 with no list, for example, reads 'BC: 1
        // P: 0'.
        if ((responseCode == 0 || responseCode == 7) && purchases != null && billingClient != null)
            processPurchases(purchases);
        else if (responseCode == 1)
            AppSettings.log("BILLING: User cancelled", false, false, false);
        else if (responseCode != 7) {
            AppSettings.log("BILLING: Error " + result.getResponseCode(), false, false, false);
            showError("2 - Response code: " + result.getResponseCode() + " BC: " + ((billingClient != null) ? "1" : "0") + " P: " + ((purchases != null) ? purchases.size() : "0"), result.getDebugMessage());
        }
    }

    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        AppSettings.log("BILLING: Received SKU details", false, false, false);
        int responseCode = billingResult.getResponseCode();
        if ((responseCode == 0 || responseCode == 7) && skuDetailsList != null) {
            for (SkuDetails details : skuDetailsList) {
                String sku = details.getSku();
                // Stops at the first entry whose SKU equals this.sku exactly; if none matches,
                // skuDetails keeps its previous value.
                if (this.sku.equals(sku)) {
                    AppSettings.log("BILLING: SKU details found " + details.getTitle(), false, false, false);
                    skuDetails = details;

                    // Let's check whether the user has already purchased this and restore if necessary
                    restorePurchases();
                    return;
                }
            }
        }
    }

    /**
     * Handles only the first purchase whose first SKU matches sku, ignoring case, and then
     * returns. A purchase with no SKUs gives null and never matches.
     */
    public final void processPurchases(@NonNull List<Purchase> purchases) {
        AppSettings.log("BILLING: processPurchases " + ((purchases != null) ? String.valueOf(purchases.size()) : ""), false, false, false);

        for (Purchase purchase : purchases) {
            AppSettings.log("BILLING: Purchase: " + purchase.toString(), false, false, false);
            String purchaseSku = purchase.getSkus().isEmpty() ? null : purchase.getSkus().get(0);
            if (sku.equalsIgnoreCase(purchaseSku)) {
                AppSettings.log("BILLING: Purchase SKU found " + purchaseSku, false, false, false);

                final int state = purchase.getPurchaseState();
                // A purchased item is acknowledged once. Items already acknowledged complete
                // straight away, which is how a restore grants the product again.
                if (state == Purchase.PurchaseState.PURCHASED) {
                    AppSettings.log("BILLING: Purchased SKU " + purchaseSku, false, false, false);
                    if (!purchase.isAcknowledged()) {
                        AppSettings.log("BILLING: Acknowledging purchase", false, false, false);

                        String purchaseToken = purchase.getPurchaseToken();

                        // For a new purchase, completion waits for onAcknowledgePurchaseResponse.
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(), this);
                    } else {
                        onBuyComplete();
                    }
                    return;
                } else if (state == Purchase.PurchaseState.PENDING) {
                    AppSettings.log("BILLING: Pending SKU state " + state, false, false, false);
                }
            }
        }
    }

    /**
     * Runs the owned-purchases query off the main thread and feeds the result through the same
     * path that store updates take.
     */
    public static class RestorePurchasesTask extends AsyncTask<Void, Object, Object> {

        public final InappPurchase outer;

        public RestorePurchasesTask(InappPurchase outer) {
            this.outer = outer;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(Void... params) {
            // Queries the inapp purchases known to the client; a null result or a null list skips
            // processing.
            Purchase.PurchasesResult restored = outer.billingClient.queryPurchases("inapp");
            AppSettings.log("BILLING: RestorePurchasesAsyncTask 1", false, false, false);
            if (restored != null && restored.getPurchasesList() != null) {
                AppSettings.log("BILLING: RestorePurchasesAsyncTask 2", false, false, false);
                outer.onPurchasesUpdated(restored.getBillingResult(), restored.getPurchasesList(), true);
            }
            AppSettings.log("BILLING: RestorePurchasesAsyncTask 3", false, false, false);
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            // Runs after doInBackground and clears the guard so that restorePurchases can run
            // again.
            outer.restoreTask = null;
        }
    }

    /**
     * Starts a restore only when the client is ready, no restore is running and no purchase flow
     * is active; otherwise the call is dropped, not queued.
     */
    public final void restorePurchases() {
        AppSettings.log("BILLING: RESTORE PURCHASES", false, false, false);
        if (billingClient == null || !billingClient.isReady() || restoreTask != null || purchaseInProgress) {
            AppSettings.log("BILLING: RESTORE PURCHASES IGNORED " + InappPurchase.purchaseInProgress, false, false, false);
            return;
        }
        restoreTask = new RestorePurchasesTask(this);
        // Each restore gets its own executor, with one core thread, at most two threads and a
        // two-slot fair queue.
        restoreTask.executeOnExecutor(new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(2, true)));
    }

    public final void showError(final String error, String details) {
        // Cleared first so that every failure path frees later restores and purchases.
        InappPurchase.purchaseInProgress = false;

        AppSettings.log("BILLING: Error purchasing: " + error + " Details: " + details, false, false, false);

        // These settings choose a fragment dialog; otherwise a themed AlertDialog is used. Both
        // show the same title and the same message with the error code appended.
        if (AppSettings.getInstanceWithContext(activity).dreamPlayerAlt || AppSettings.getInstanceWithContext(activity).build12to17 || AppSettings.getInstanceWithContext(activity).checking) {
            Activity currentActivity = activity;
            String storeErrorTitle = currentActivity.getString(R.string.store_na_title);
            String storeErrorText = activity.getString(R.string.store_na_msg) + "\nDetails: " + error;
            ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
            dialogFragment.activity = currentActivity;
            dialogFragment.listener = null;
            dialogFragment.title = storeErrorTitle;
            dialogFragment.message = storeErrorText;
            dialogFragment.positiveText = "OK";
            dialogFragment.neutralText = null;
            dialogFragment.negativeText = null;
            dialogFragment.setCancelable(false);
            // Exceptions from showing the dialog are swallowed, so the error path never throws to
            // its caller.
            try {
                dialogFragment.show(currentActivity.getFragmentManager(), "fragment_dialog");
            } catch (Exception e) {
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppSettings.getInstanceWithContext(activity).getAlertDialogTheme());

            builder.setTitle(R.string.store_na_title);
            builder.setMessage(activity.getString(R.string.store_na_msg) + "\nDetails: " + error);
            builder.setPositiveButton(R.string.ok, null);
            builder.setCancelable(false);
            final Dialog dialog = builder.create();
            try {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });
                dialog.show();
            } catch (Exception e) {
            }
        }
    }
}
