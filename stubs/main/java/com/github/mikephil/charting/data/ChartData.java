// Stands in for MPAndroidChart 1.7.x (com.github.mikephil.charting, Apache-2.0; not served by any registry here):
// only the members the app calls, under the library's names.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.Highlight;

import java.util.ArrayList;
import java.util.Arrays;

/** The x labels of a chart and its data sets. */
public abstract class ChartData<T extends DataSet<? extends Entry>> {
    protected ArrayList<String> mXVals;
    protected ArrayList<T> mDataSets;

    public ChartData(ArrayList<String> xVals, ArrayList<T> dataSets) {
        mXVals = xVals != null ? xVals : new ArrayList<String>();
        mDataSets = dataSets != null ? dataSets : new ArrayList<T>();
    }

    public ChartData(String[] xVals, ArrayList<T> dataSets) {
        this(new ArrayList<String>(Arrays.asList(xVals)), dataSets);
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public ArrayList<T> getDataSets() {
        return mDataSets;
    }

    public T getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    public ArrayList<String> getXVals() {
        return mXVals;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    /** The entry a highlight points at, or null. */
    public Entry getEntryForHighlight(Highlight highlight) {
        if (highlight.getDataSetIndex() < 0 || highlight.getDataSetIndex() >= mDataSets.size()) {
            return null;
        }
        return mDataSets.get(highlight.getDataSetIndex()).getEntryForXIndex(highlight.getXIndex());
    }
}
