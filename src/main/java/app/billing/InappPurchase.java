package app.billing;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.zza;

import de.zenrotec.tvh.player.R;

import app.enigma2.AppSettings;
import app.media.player.ConfirmDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class InappPurchase implements d.b.a.a.j_2, d.b.a.a.e_2, d.b.a.a.k, d.b.a.a.b, d.b.a.a.i_2 {
    public static InappPurchase instance;
    public static boolean purchaseInProgress;
    public RestorePurchasesTask restoreTask;
    public final String sku;
    public d.b.a.a.c_2 billingClient;
    public Activity activity;
    public SkuDetails skuDetails;
    public int flowState = 0;

    public InappPurchase(Activity activity, String sku) {
        this.activity = activity;
        this.sku = sku;

        connectToBillingService();
    }

    public static InappPurchase getInstance(Activity activity, String sku) {
        if (instance == null) {
            AppSettings.log("BILLING: new InappPurchase", false, false, false);
            instance = new InappPurchase(activity, sku);
        } else {
            instance.activity = activity;

            if (instance.billingClient == null) {
                instance.connectToBillingService();
            } else if (instance.billingClient.a()) {
                AppSettings.log("BILLING: new restore purchases", false, false, false);
                instance.restorePurchases();
            }
        }
        return instance;
    }

    public void buyPremium() {
        AppSettings.log("BILLING: BUY PREMIUM", false, false, false);

        SkuDetails details = this.skuDetails;
        if (details != null && billingClient != null) {
            purchaseInProgress = true;

            ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
            skuDetailsList.add(details);

            if (skuDetailsList.isEmpty()) {
                throw new IllegalArgumentException("SkuDetails must be provided.");
            }
            int count = skuDetailsList.size();
            for (int i = 0; i < count; i++) {
                if (skuDetailsList.get(i) == null) {
                    throw new IllegalArgumentException("SKU cannot be null.");
                }
            }
            if (skuDetailsList.size() > 1) {
                SkuDetails first = skuDetailsList.get(0);
                String type = first.b();
                int typeCount = skuDetailsList.size();
                for (int i = 0; i < typeCount; i++) {
                    if (!type.equals(skuDetailsList.get(i).b())) {
                        throw new IllegalArgumentException("SKUs should have the same type.");
                    }
                }
                String packageName = first.c();
                int packageCount = skuDetailsList.size();
                for (int i = 0; i < packageCount; i++) {
                    if (!packageName.equals(skuDetailsList.get(i).c())) {
                        throw new IllegalArgumentException("All SKUs must have the same package name.");
                    }
                }
            }

            d.b.a.a.f_2 flowParams = new d.b.a.a.f_2();
            flowParams.a = !skuDetailsList.get(0).c().isEmpty();
            flowParams.b = null;
            flowParams.e = null;
            flowParams.c = null;
            flowParams.d = null;
            flowParams.f = 0;
            flowParams.g = skuDetailsList;
            flowParams.h = false;

            Activity currentActivity = activity;
            d.b.a.a.d_2 client = (d.b.a.a.d_2) billingClient;
            d.b.a.a.g_2 result;
            // Launches the billing flow and leaves the outcome in result
            launch: {
                if (!client.a()) {
                    result = d.b.a.a.u.m;
                    client.e(result);
                } else {
                    ArrayList<SkuDetails> items = new ArrayList<>();
                    items.addAll(flowParams.g);
                    SkuDetails firstItem = items.get(0);
                    String itemType = firstItem.b();
                    if (itemType.equals("subs") && !client.i) {
                        zza.zzb("BillingClient", "Current client doesn't support subscriptions.");
                        result = d.b.a.a.u.o;
                        client.e(result);
                    } else {
                        String oldSku = flowParams.c;
                        if (oldSku != null && !client.j) {
                            zza.zzb("BillingClient", "Current client doesn't support subscriptions update.");
                            result = d.b.a.a.u.p;
                            client.e(result);
                        } else if ((flowParams.h || flowParams.b != null || flowParams.e != null || flowParams.f != 0
                                || flowParams.a) && !client.l) {
                            zza.zzb("BillingClient", "Current client doesn't support extra params for buy intent.");
                            result = d.b.a.a.u.g;
                            client.e(result);
                        } else if (items.size() > 1 && !client.o) {
                            zza.zzb("BillingClient", "Current client doesn't support multi-item purchases.");
                            result = d.b.a.a.u.q;
                            client.e(result);
                        } else {
                            String skuText = "";
                            for (int i = 0; i < items.size(); i++) {
                                skuText = skuText + items.get(i);
                                if (i < items.size() - 1) {
                                    skuText = skuText + ", ";
                                }
                            }
                            zza.zza("BillingClient", "Constructing buy intent for " + skuText + ", item type: " + itemType);

                            Future<?> future;
                            if (client.l) {
                                Bundle extraParams = zza.zzg(flowParams, client.m, client.q, client.b);
                                ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                ArrayList<String> offerIdTokens = new ArrayList<>();
                                ArrayList<String> offerIds = new ArrayList<>();
                                ArrayList<Integer> offerTypes = new ArrayList<>();
                                int itemCount = items.size();
                                boolean hasOfferIdToken = false;
                                boolean hasOfferId = false;
                                boolean hasOfferType = false;
                                for (int i = 0; i < itemCount; i++) {
                                    SkuDetails item = items.get(i);
                                    if (!item.b.optString("skuDetailsToken").isEmpty()) {
                                        skuDetailsTokens.add(item.b.optString("skuDetailsToken"));
                                    }
                                    String offerIdToken = "";
                                    try {
                                        offerIdToken = new JSONObject(item.a).optString("offer_id_token");
                                    } catch (JSONException e) {
                                    }
                                    String offerId = item.b.optString("offer_id");
                                    int offerType = item.b.optInt("offer_type");
                                    offerIdTokens.add(offerIdToken);
                                    hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                                    offerIds.add(offerId);
                                    hasOfferId |= !TextUtils.isEmpty(offerId);
                                    offerTypes.add(Integer.valueOf(offerType));
                                    hasOfferType |= offerType != 0;
                                }
                                if (!skuDetailsTokens.isEmpty()) {
                                    extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                }
                                if (hasOfferIdToken) {
                                    if (!client.o) {
                                        result = d.b.a.a.u.h;
                                        client.e(result);
                                        break launch;
                                    }
                                    extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                }
                                if (hasOfferId) {
                                    extraParams.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                                }
                                if (hasOfferType) {
                                    extraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                }
                                boolean hasSkuPackageName;
                                if (!TextUtils.isEmpty(firstItem.c())) {
                                    extraParams.putString("skuPackageName", firstItem.c());
                                    hasSkuPackageName = true;
                                } else {
                                    hasSkuPackageName = false;
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    extraParams.putString("accountName", null);
                                }
                                if (items.size() > 1) {
                                    ArrayList<String> additionalSkus = new ArrayList<>(items.size() - 1);
                                    for (int i = 1; i < items.size(); i++) {
                                        additionalSkus.add(items.get(i).a());
                                    }
                                    extraParams.putStringArrayList("additionalSkus", additionalSkus);
                                }
                                if (!TextUtils.isEmpty(currentActivity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                    String proxyPackage = currentActivity.getIntent().getStringExtra("PROXY_PACKAGE");
                                    extraParams.putString("proxyPackage", proxyPackage);
                                    try {
                                        extraParams.putString("proxyPackageVersion",
                                                client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        extraParams.putString("proxyPackageVersion", "package not found");
                                    }
                                }
                                int apiVersion = client.p && hasSkuPackageName ? 15 : client.m ? 9 : flowParams.h ? 7 : 6;
                                future = client.f(new d.b.a.a.j0(client, apiVersion, firstItem, itemType, flowParams, extraParams), 5000L, null);
                            } else {
                                future = oldSku != null ? client.f(new d.b.a.a.k0(client, flowParams, firstItem), 5000L, null)
                                        : client.f(new d.b.a.a.l(client, firstItem, itemType), 5000L, null);
                            }

                            try {
                                Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                int responseCode = zza.zzd(buyIntentBundle, "BillingClient");
                                String debugMessage = zza.zze(buyIntentBundle, "BillingClient");
                                if (responseCode != 0) {
                                    zza.zzb("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                                    result = new d.b.a.a.g_2();
                                    result.a = responseCode;
                                    result.b = debugMessage;
                                    client.e(result);
                                } else {
                                    Intent intent = new Intent(currentActivity, ProxyBillingActivity.class);
                                    intent.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                                    currentActivity.startActivity(intent);
                                    result = d.b.a.a.u.l;
                                }
                            } catch (TimeoutException | CancellationException e) {
                                zza.zzb("BillingClient", "Time out while launching billing flow: ; for sku: " + skuText
                                        + "; try to reconnect");
                                result = d.b.a.a.u.n;
                                client.e(result);
                            } catch (Exception e) {
                                zza.zzb("BillingClient", "Exception while launching billing flow: ; for sku: " + skuText
                                        + "; try to reconnect");
                                result = d.b.a.a.u.m;
                                client.e(result);
                            }
                        }
                    }
                }
            }

            AppSettings.log("BILLING: BUY PREMIUM Result " + result.a, false, false, false);
            if (result.a != 0 && result.a != 7)
                showError("0 - " + result.a, result.b);

        } else {
            AppSettings.log("BILLING: BUY PREMIUM ERROR SkuDetails null", false, false, false);
            showError("1 - Not available", "");
        }
    }

    public final void onBuyComplete() {
        Prefs.initialize(activity).setBooleanPref("564E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9", true);
        AppSettings.getInstanceWithContext(activity).firePropertyChange("BUY_COMPLETE", null);
        InappPurchase.purchaseInProgress = false;
    }

    public final void connectToBillingService() {
        if (billingClient == null) {
            AppSettings.log("BILLING: connectToBillingService 1", false, false, false);
            if (activity == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            billingClient = new d.b.a.a.d_2(null, activity, this);
        }
        if (!billingClient.a()) {
            AppSettings.log("BILLING: connectToBillingService 2", false, false, false);
            final d.b.a.a.d_2 client = (d.b.a.a.d_2) billingClient;
            if (client.a()) {
                zza.zza("BillingClient", "Service connection is valid. No need to re-initialize.");
                f(d.b.a.a.u.l);
            } else if (client.a == 1) {
                zza.zzb("BillingClient", "Client is already in the process of connecting to billing service.");
                f(d.b.a.a.u.d);
            } else if (client.a == 3) {
                zza.zzb("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                f(d.b.a.a.u.m);
            } else {
                client.a = 1;
                // Register the receiver for purchase updates once
                d.b.a.a.y broadcastManager = client.d_4;
                d.b.a.a.x receiver = broadcastManager.b;
                Context context = broadcastManager.a;
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                if (!receiver.b) {
                    context.registerReceiver(receiver.c.b, filter);
                    receiver.b = true;
                }
                zza.zza("BillingClient", "Starting in-app billing setup.");
                client.h = new d.b.a.a.s(client, this);

                final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                final List<ResolveInfo> intentServices = client.f.getPackageManager().queryIntentServices(serviceIntent, 0);
                if (intentServices != null && !intentServices.isEmpty()) {
                    final ResolveInfo resolveInfo = intentServices.get(0);
                    if (resolveInfo.serviceInfo != null) {
                        final String packageName = resolveInfo.serviceInfo.packageName;
                        final String className = resolveInfo.serviceInfo.name;
                        if (!"com.android.vending".equals(packageName) || className == null) {
                            zza.zzb("BillingClient", "The device doesn't have valid Play Store.");
                        } else {
                            final ComponentName component = new ComponentName(packageName, className);
                            final Intent serviceIntent2 = new Intent(serviceIntent);
                            serviceIntent2.setComponent(component);
                            serviceIntent2.putExtra("playBillingLibraryVersion", client.b);
                            if (client.f.bindService(serviceIntent2, client.h, 1)) {
                                zza.zza("BillingClient", "Service was bonded successfully.");
                                return;
                            }
                            zza.zzb("BillingClient", "Connection to Billing service is blocked.");
                        }
                    }
                }
                client.a = 0;
                zza.zza("BillingClient", "Billing service unavailable on device.");
                f(d.b.a.a.u.c);
            }
        }
    }

    @Override
    public void e(d.b.a.a.g_2 billingResult) {
        AppSettings.log("BILLING: Acknowledge purchase result " + billingResult.a, false, false, false);
        if (billingResult.a != 0 && billingResult.a != 7)
            showError("3 - " + billingResult.a, billingResult.b);
        else
            onBuyComplete();
    }

    @Override
    public void f(d.b.a.a.g_2 billingResult) {
        AppSettings.log("BILLING: onBillingSetupFinished " + ((billingResult != null) ? String.valueOf(billingResult.a) : ""), false, false, false);
        if (billingResult.a == 0) {
            AppSettings.log("BILLING: READY", false, false, false);

            AppSettings.log("BILLING: Query SKUs", false, false, false);
            List<String> skuList = new ArrayList<>();
            skuList.add(sku);
            List<String> consumeSKUs = new ArrayList<>(skuList);
            if (billingClient != null) {
                d.b.a.a.d_2 client = (d.b.a.a.d_2) billingClient;

                if (!client.a()) {
                    i(d.b.a.a.u.m, null);
                } else if (TextUtils.isEmpty("inapp")) {
                    zza.zzb("BillingClient", "Please fix the input params. SKU type can't be empty.");
                    i(d.b.a.a.u.f, null);
                } else {
                    ArrayList<d.b.a.a.w> skusWithTypesList = new ArrayList<>();
                    List<String> skuList2 = consumeSKUs;
                    for (String str : skuList2) {
                        if (TextUtils.isEmpty(str)) {
                            throw new IllegalArgumentException("SKU must be set.");
                        }
                        skusWithTypesList.add(new d.b.a.a.w(str));
                    }
                    final Future<?> task = client.f(new d.b.a.a.o(client, "inapp", skusWithTypesList, this), 30000L, new d.b.a.a.z(this));
                    if (task == null) {
                        i(client.c(), null);
                    }
                }
            }

            restorePurchases();
        }
    }

    @Override
    public void g(d.b.a.a.g_2 billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        AppSettings.log("BILLING: onPurchaseHistoryResponse " + ((purchaseHistoryRecordList != null) ? purchaseHistoryRecordList.size() : ""), false, false, false);
        if (purchaseHistoryRecordList != null) {
            for (PurchaseHistoryRecord record : purchaseHistoryRecordList)
                AppSettings.log("BILLING: onPurchaseHistoryResponse " + record.a, false, false, false);
        }
    }

    public final void onPurchasesUpdated(d.b.a.a.g_2 result, @Nullable List<Purchase> purchases, boolean cached) {
        AppSettings.log("BILLING: Purchases updated", false, false, false);
        int responseCode = result.a;
        if ((responseCode == 0 || responseCode == 7) && purchases != null && billingClient != null)
            processPurchases(purchases);
        else if (responseCode == 1)
            AppSettings.log("BILLING: User cancelled", false, false, false);
        else if (responseCode != 7) {
            AppSettings.log("BILLING: Error " + result.a, false, false, false);
            showError("2 - Response code: " + result.a + " BC: " + ((billingClient != null) ? "1" : "0") + " P: " + ((purchases != null) ? purchases.size() : "0"), result.b);
        }
    }

    @Override
    public void i(d.b.a.a.g_2 billingResult, List<SkuDetails> skuDetailsList) {
        AppSettings.log("BILLING: Received SKU details", false, false, false);
        int responseCode = billingResult.a;
        if ((responseCode == 0 || responseCode == 7) && skuDetailsList != null) {
            for (SkuDetails details : skuDetailsList) {
                String sku = details.a();
                if (this.sku.equals(sku)) {
                    AppSettings.log("BILLING: SKU details found " + details.b.optString("title"), false, false, false);
                    skuDetails = details;

                    // Let's check whether the user has already purchased this and restore if necessary
                    restorePurchases();
                    return;
                }
            }
        }
    }

    public final void processPurchases(@NonNull List<Purchase> purchases) {
        AppSettings.log("BILLING: processPurchases " + ((purchases != null) ? String.valueOf(purchases.size()) : ""), false, false, false);

        for (Purchase purchase : purchases) {
            AppSettings.log("BILLING: Purchase: " + purchase.toString(), false, false, false);
            if (sku.equalsIgnoreCase(purchase.a())) {
                AppSettings.log("BILLING: Purchase SKU found " + purchase.a(), false, false, false);

                final int state = purchase.c.optInt("purchaseState", 1);
                if (1 == ((state != 4) ? 1 : 2)) {
                    AppSettings.log("BILLING: Purchased SKU " + purchase.a(), false, false, false);
                    if (!purchase.c.optBoolean("acknowledged", true)) {
                        AppSettings.log("BILLING: Acknowledging purchase", false, false, false);

                        String purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
                        if (purchaseToken == null) {
                            throw new IllegalArgumentException("Purchase token must be set");
                        }

                        d.b.a.a.a acknowledgeParams = new d.b.a.a.a();
                        acknowledgeParams.a = purchaseToken;

                        d.b.a.a.d_2 client = (d.b.a.a.d_2) billingClient;

                        if (!client.a()) {
                            e(d.b.a.a.u.m);
                        } else if (TextUtils.isEmpty(acknowledgeParams.a)) {
                            zza.zzb("BillingClient", "Please provide a valid purchase token.");
                            e(d.b.a.a.u.j);
                        } else if (!client.m) {
                            e(d.b.a.a.u.b);
                        } else {
                            final Future<?> task = client.f(new d.b.a.a.f0(client, acknowledgeParams, this), 30000L, new d.b.a.a.g0(this));
                            if (task == null) {
                                e(client.c());
                            }
                        }
                    } else {
                        onBuyComplete();
                    }
                    return;
                } else if (state == 4) {
                    AppSettings.log("BILLING: Pending SKU state " + ((state == 4) ? 2 : 1), false, false, false);
                }
            }
        }
    }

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
            Purchase.a restored = outer.billingClient.b("inapp");
            AppSettings.log("BILLING: RestorePurchasesAsyncTask 1", false, false, false);
            if (restored != null && restored.a != null) {
                AppSettings.log("BILLING: RestorePurchasesAsyncTask 2", false, false, false);
                outer.onPurchasesUpdated(restored.b, restored.a, true);
            }
            AppSettings.log("BILLING: RestorePurchasesAsyncTask 3", false, false, false);
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            outer.restoreTask = null;
        }
    }

    public final void restorePurchases() {
        AppSettings.log("BILLING: RESTORE PURCHASES", false, false, false);
        if (billingClient == null || !billingClient.a() || restoreTask != null || purchaseInProgress) {
            AppSettings.log("BILLING: RESTORE PURCHASES IGNORED " + InappPurchase.purchaseInProgress, false, false, false);
            return;
        }
        restoreTask = new RestorePurchasesTask(this);
        restoreTask.executeOnExecutor(new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(2, true)));
    }

    public final void showError(final String error, String details) {
        InappPurchase.purchaseInProgress = false;

        AppSettings.log("BILLING: Error purchasing: " + error + " Details: " + details, false, false, false);

        if (AppSettings.getInstanceWithContext(activity).dreamPlayerAlt || AppSettings.getInstanceWithContext(activity).build12to17 || AppSettings.getInstanceWithContext(activity).checking) {
            Activity currentActivity = activity;
            String storeErrorTitle = currentActivity.getString(R.string.store_na_title);
            String storeErrorText = activity.getString(R.string.store_na_msg) + "\nDetails: " + error;
            ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
            dialogFragment.activity = currentActivity;
            dialogFragment.listener = null;
            dialogFragment.title = storeErrorTitle;
            dialogFragment.message = storeErrorText;
            dialogFragment.positiveButtonText = "OK";
            dialogFragment.neutralButtonText = null;
            dialogFragment.negativeButtonText = null;
            dialogFragment.cancelable = false;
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
