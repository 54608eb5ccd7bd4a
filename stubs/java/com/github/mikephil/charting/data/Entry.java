// Stand-in for MPAndroidChart's Entry (v2 API), which no registry here serves: a value at an index
// of the chart's x values.
package com.github.mikephil.charting.data;

public class Entry {
    public final float val;
    public final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }
}
