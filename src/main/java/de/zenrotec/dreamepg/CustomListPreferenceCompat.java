/*
 * Adds nothing to ListPreference; its two constructors let the preference be built in code or
 * inflated from XML with its attributes.
 */
package de.zenrotec.dreamepg;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference whose entries the settings screens fill at run time (the channels of the first
 * bouquet, the audio delay steps) instead of from the XML.
 */
public class CustomListPreferenceCompat extends ListPreference {

    public CustomListPreferenceCompat(Context context) {
        super(context);
    }

    public CustomListPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
