// Stand-in for MPAndroidChart's LineData (v2 API), which no registry here serves: the x values
// (labels) and the data sets of a LineChart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    public final List<String> xVals = new ArrayList<>();
    public final List<LineDataSet> dataSets = new ArrayList<>();

    public int getXValCount() {
        return xVals.size();
    }

    public void addXValue(String xVal) {
        xVals.add(xVal);
    }

    public void addDataSet(LineDataSet set) {
        dataSets.add(set);
    }

    /** The data set at index, or null. */
    public LineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public void addEntry(Entry entry, int dataSetIndex) {
        // An index out of range throws here, whereas MPAndroidChart logs an error and adds
        // nothing.
        dataSets.get(dataSetIndex).entries.add(entry);
    }

    /** Sets the value text colour of the data sets already added. */
    public void setValueTextColor(int color) {
        for (LineDataSet set : dataSets) {
            set.setValueTextColor(color);
        }
    }
}
