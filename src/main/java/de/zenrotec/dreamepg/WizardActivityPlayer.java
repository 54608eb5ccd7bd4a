/*
 * A player variant of the setup wizard that keeps the base flow but supplies its own page sets,
 * opens MainActivityPlayer at the end and resets AppSettings before the final data update. A
 * PURCHASE_REQUESTED property event starts a premium purchase before the base handler runs.
 */
package de.zenrotec.dreamepg;

import android.os.Bundle;

import app.billing.InappPurchase;
import app.billing.ProfilePreferences;
import app.billing.StreamingSetupPages;
import app.enigma2.AppSettings;
import app.enigma2.TvheadendProvider;
import app.wizard.core.WizardManager;
import epg.wizard.FtpWizardPages;
import epg.wizard.MainWizardPages;
import epg.wizard.PiconsWizardPages;
import epg.wizard.ProfileWizardPages;

import java.beans.PropertyChangeEvent;

public class WizardActivityPlayer extends WizardActivityMaterial {
    public WizardActivityPlayer() {
        super();
        // TvheadendProvider.getInstance is called here and again in onCreate, before the base
        // builds the pages.
        TvheadendProvider.getInstance(this);
    }

    @Override
    public Class<?> getBackgroundServiceClass() {
        return BackgroundService.class;
    }

    @Override
    public WizardManager createDefaultModel() {
        return new MainWizardPages(this);
    }

    @Override
    public WizardManager createFtpModel() {
        return new FtpWizardPages(this);
    }

    @Override
    public WizardManager createPiconModel() {
        return new PiconsWizardPages(this);
    }

    @Override
    public WizardManager createSettingsModel() {
        return new ProfileWizardPages(this);
    }

    @Override
    public WizardManager createStreamModel() {
        return new StreamingSetupPages(this);
    }

    @Override
    public void startUpdateAndFinish() {
        // The reset runs on the application context before the base starts the service and the
        // main activity.
        AppSettings.getInstanceWithContext(getApplicationContext()).reset();
        super.startUpdateAndFinish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TvheadendProvider.getInstance(this);
        // Set true on every start, before super.onCreate chooses and builds the pages.
        ProfilePreferences.getInstance().setBooleanPref("all_channels_setup", true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("PURCHASE_REQUESTED".equals(event.getPropertyName())) {
            InappPurchase.getInstance(this, "YOUR_PREMIUM_ENTITLEMENT_ID").buyPremium();
        }
        // Every event, the purchase one included, still reaches the base handler.
        super.propertyChange(event);
    }

    @Override
    public Class<?> getMainActivityClass() {
        return MainActivityPlayer.class;
    }
}
