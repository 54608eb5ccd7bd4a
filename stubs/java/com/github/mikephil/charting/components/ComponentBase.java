// Stand-in for MPAndroidChart (v2 API), which no registry here serves: what the legend and the
// axes share. LineChart reads the fields when it draws.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public abstract class ComponentBase {
    public boolean enabled = true;
    public Typeface typeface;
    public int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
