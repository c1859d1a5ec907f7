// Stands in for MPAndroidChart 1.7.x (com.github.mikephil.charting, Apache-2.0; not served by any registry here):
// only the members the app calls, under the library's names.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/** The data of a BarChart: one label per x index and the bar sets. */
public class BarData extends ChartData<BarDataSet> {

    public BarData(String[] xVals, ArrayList<BarDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
