// Stands in for MPAndroidChart 1.7.x (com.github.mikephil.charting, Apache-2.0; not served by any registry here):
// only the members the app calls, under the library's names.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/** The slices of a pie: entry i is drawn in colour i (see setColors). */
public class PieDataSet extends DataSet<Entry> {

    public PieDataSet(ArrayList<Entry> yVals, String label) {
        super(yVals, label);
    }
}
