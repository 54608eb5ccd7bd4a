/*
 * Multi-select preference whose entries are group names and whose values are service references,
 * loaded for the active profile when it is constructed. Closing the dialog resets AppSettings and
 * fires BOUQUET_DATA_CHANGED.
 */
package de.zenrotec.dreamepg;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.data.ServiceList;

import java.util.ArrayList;
import java.util.List;

public class BouquetsListPreference extends MultiSelectListPreference {
  public BouquetsListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    ArrayList<String> entriesS = new ArrayList<String>();
    ArrayList<String> srefsS = new ArrayList<String>();
    AppSettings.getInstanceWithContext(getContext()).reset();
    List<ServiceList> entries = AppSettings.getInstanceWithContext(getContext()).loadEntries(ProfilePreferences.initialize(getContext()).getActiveProfileIfOther());

    // Both lists are filled in the same loop, so the label at each index matches the value at the
    // same index.
    for (ServiceList current : entries) {
      srefsS.add(current.serviceRef);
      entriesS.add(current.groupName);
    }

    setEntries(entriesS.toArray(new CharSequence[0]));
    setEntryValues(srefsS.toArray(new CharSequence[0]));
  }

  @Override
  public void onDialogClosed(boolean positiveResult) {
    // The change event fires whether the dialog was confirmed or dismissed.
    super.onDialogClosed(positiveResult);
    AppSettings.getInstanceWithContext(getContext()).reset();
    AppSettings.getInstanceWithContext(getContext()).firePropertyChange("BOUQUET_DATA_CHANGED", null);
  }
}
