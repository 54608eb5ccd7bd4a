/*
 * Shows the colours of one integer-array resource as hex names in a dialog and passes the tapped
 * colour to the change listener.
 */
package de.zenrotec.dreamepg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Theme colour choice of pref_misc. It offers the colours of android:entryValues (an integer
 * array) and hands the picked colour to the change listener as an Integer; the listener stores it
 * (ThemeColorChangeListener), so this preference keeps no value of its own.
 */
public class ColorChoicePreference extends Preference {

    /**
     * Resource id read once from the android:entryValues attribute; 0 when the attribute is
     * absent.
     */
    public final int colorsRes;

    public ColorChoicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorsRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entryValues", 0);
    }

    @Override
    protected void onClick() {
        final int[] colors = getContext().getResources().getIntArray(colorsRes);
        String[] names = new String[colors.length];
        for (int i = 0; i < colors.length; i++)
            names[i] = String.format("#%06X", colors[i] & 0xFFFFFF);

        new AlertDialog.Builder(getContext()).setTitle(getTitle()).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The boolean result of callChangeListener is ignored, and nothing is persisted
                // here.
                callChangeListener(colors[which]);
            }
        }).show();
    }
}
