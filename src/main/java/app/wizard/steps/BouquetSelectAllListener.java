/*
 * Turns the "select all" checkbox into a bulk toggle, setting every bouquet checkbox held in
 * BouquetsWizardStep's static map to the new checked state.
 */
package app.wizard.steps;

import android.widget.CompoundButton;

import app.data.ServiceList;

public class BouquetSelectAllListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * The owner is not kept; all work goes through the static map.
     */
    public BouquetSelectAllListener(BouquetsWizardStep owner) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            for (ServiceList bouquet : BouquetsWizardStep.bouquetCheckBoxes.keySet()) {
                BouquetsWizardStep.bouquetCheckBoxes.get(bouquet).setChecked(true);
            }
        } else {
            for (ServiceList bouquet : BouquetsWizardStep.bouquetCheckBoxes.keySet()) {
                BouquetsWizardStep.bouquetCheckBoxes.get(bouquet).setChecked(false);
            }
        }

    }
}
