// Stand-in for MPAndroidChart's Legend (v2 API), which no registry here serves: one line sample
// and label per data set, centred below the chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendPosition { BELOW_CHART_CENTER }

    public enum LegendForm { LINE }

    public LegendPosition position = LegendPosition.BELOW_CHART_CENTER;
    /**
     * Unlike this stub, MPAndroidChart's Legend defaults to the SQUARE form.
     */
    public LegendForm form = LegendForm.LINE;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }
}
