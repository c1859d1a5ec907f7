// Stands in for MPAndroidChart 1.7.x (com.github.mikephil.charting, Apache-2.0; not served by any registry here):
// only the members the app calls, under the library's names.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/** The data of a PieChart: one label per slice (x index) and the one set of slices. */
public class PieData extends ChartData<PieDataSet> {

    public PieData(ArrayList<String> xVals, PieDataSet dataSet) {
        super(xVals, toList(dataSet));
    }

    private static ArrayList<PieDataSet> toList(PieDataSet dataSet) {
        ArrayList<PieDataSet> sets = new ArrayList<PieDataSet>();
        if (dataSet != null) {
            sets.add(dataSet);
        }
        return sets;
    }

    /** The set of slices, or null. */
    public PieDataSet getDataSet() {
        return mDataSets.isEmpty() ? null : mDataSets.get(0);
    }
}
