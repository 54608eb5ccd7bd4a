// Stand-in for MPAndroidChart's XAxis (v2 API), which no registry here serves: the x labels below
// the chart, one every spaceBetweenLabels + 1 values, with optional vertical grid lines.
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
    public boolean drawGridLines = true;
    public boolean avoidFirstLastClipping;
    public int spaceBetweenLabels = 4;

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    /** Keeps the first and last labels inside the chart. */
    public void setAvoidFirstLastClipping(boolean avoid) {
        avoidFirstLastClipping = avoid;
    }

    public void setSpaceBetweenLabels(int space) {
        spaceBetweenLabels = space;
    }
}
