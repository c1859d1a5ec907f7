// Stands in for MPAndroidChart 1.7.x (com.github.mikephil.charting, Apache-2.0; not served by any registry here):
// only the members the app calls, under the library's names.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;

/** A labelled series of entries drawn in its colours (one colour per entry, repeated when there are fewer). */
public abstract class DataSet<T extends Entry> {
    protected ArrayList<T> mYVals;
    protected String mLabel;
    protected ArrayList<Integer> mColors = new ArrayList<Integer>();

    public DataSet(ArrayList<T> yVals, String label) {
        mYVals = yVals != null ? yVals : new ArrayList<T>();
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
    }

    public ArrayList<T> getYVals() {
        return mYVals;
    }

    public int getEntryCount() {
        return mYVals.size();
    }

    public String getLabel() {
        return mLabel;
    }

    /** The first entry at this x index, or null. */
    public T getEntryForXIndex(int xIndex) {
        for (T e : mYVals) {
            if (e.getXIndex() == xIndex) {
                return e;
            }
        }
        return null;
    }

    /** Draws every entry of this set in this one colour. */
    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    public void setColors(ArrayList<Integer> colors) {
        mColors = colors;
    }

    /** The colour of the entry at this index. */
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public int getColor() {
        return mColors.get(0);
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T e : mYVals) {
            min = Math.min(min, e.getVal());
        }
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T e : mYVals) {
            max = Math.max(max, e.getVal());
        }
        return max;
    }

    /** The sum of the absolute values, the whole of a pie. */
    public float getYValueSum() {
        float sum = 0f;
        for (T e : mYVals) {
            sum += Math.abs(e.getVal());
        }
        return sum;
    }
}
