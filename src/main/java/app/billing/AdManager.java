/*
 * Places Google Mobile Ads banners and interstitials unless the user is premium. isPremium reads
 * the purchase flag through ProfilePreferences, and both show methods check it before doing any ad
 * work. Both show methods call initialize, which runs the SDK setup once per AdManager, and both
 * log any exception instead of passing it on. One shared instance is created on first use by
 * getInstance.
 */
package app.billing;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import app.enigma2.AppSettings;

/**
 * Shows the banner and interstitial ads of the free version through Google Mobile Ads. Premium is
 * the purchase flag that InappPurchase stores once the billing reports the purchase; without it
 * the user is not premium and ads are shown.
 */
public class AdManager {
    /**
     * Created on the first getInstance call and kept for later calls.
     */
    public static AdManager instance;

    /**
     * Key of the purchase flag, as InappPurchase.onBuyComplete writes it.
     */
    public static final String PURCHASE_KEY = "564E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9";

    /**
     * Guards initialize so that MobileAds.initialize runs only once for this object.
     */
    public boolean initialized = false;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public boolean isPremium() {
        ProfilePreferences prefs = ProfilePreferences.getInstance();
        // If the preferences are not initialized yet, this returns false, so ads are shown.
        return prefs != null && prefs.getBooleanPref(PURCHASE_KEY, false);
    }

    public void initialize(Activity activity) {
        if (!initialized) {
            initialized = true;
            // The application context is passed so the SDK setup is not tied to the lifetime of
            // this activity.
            MobileAds.initialize(activity.getApplicationContext());
        }
    }

    /**
     * Adds a banner to the layout and loads it. Premium users get no banner: the layout is hidden
     * and null is returned.
     */
    public AdView showBanner(String unitId, LinearLayout layout, Activity activity) {
        // A null layout returns before the premium check, so nothing is hidden or added.
        if (layout == null) {
            return null;
        }
        if (isPremium()) {
            layout.setVisibility(View.GONE);
            return null;
        }
        try {
            initialize(activity);
            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(unitId);
            // Existing children are removed first, so calling this again replaces the banner
            // instead of adding a second one.
            layout.removeAllViews();
            layout.addView(adView);
            layout.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
            return adView;
        } catch (Exception e) {
            // On any failure the banner is logged and null is returned; the layout may already be
            // visible by then.
            AppSettings.logError("Ads: banner failed", e);
            return null;
        }
    }

    /**
     * Loads a full screen ad and shows it once it is loaded. Premium users get none.
     */
    public void showInterstitial(Activity activity, String unitId) {
        if (isPremium()) {
            return;
        }
        try {
            initialize(activity);
            final InterstitialAd interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(unitId);
            // show is called only from onAdLoaded, so nothing appears if the ad fails to load.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    interstitialAd.show();
                }
            });
            interstitialAd.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            AppSettings.logError("Ads: interstitial failed", e);
        }
    }
}
