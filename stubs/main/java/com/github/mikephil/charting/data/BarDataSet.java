// Stands in for MPAndroidChart 1.7.x (com.github.mikephil.charting, Apache-2.0; not served by any registry here):
// only the members the app calls, under the library's names.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/** One series of bars; a BarChart puts the bars of all its sets for one x index side by side. */
public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(ArrayList<BarEntry> yVals, String label) {
        super(yVals, label);
    }
}
