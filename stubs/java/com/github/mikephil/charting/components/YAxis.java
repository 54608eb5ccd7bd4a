// Stand-in for MPAndroidChart's YAxis (v2 API), which no registry here serves: the value scale of
// the chart, from the data unless a minimum or maximum is set, with labels and grid lines.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
    public enum AxisDependency { LEFT }

    public boolean drawGridLines = true;
    public boolean startAtZero = true;
    public Float axisMinValue;
    public Float axisMaxValue;

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }
}
