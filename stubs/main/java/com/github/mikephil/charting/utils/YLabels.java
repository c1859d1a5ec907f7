// Stands in for MPAndroidChart 1.7.x (com.github.mikephil.charting, Apache-2.0; not served by any registry here):
// only the members the app calls, under the library's names.
package com.github.mikephil.charting.utils;

/** Where a bar chart draws its y labels. */
public class YLabels {

    public enum YLabelPosition {
        LEFT, RIGHT
    }

    private YLabelPosition mPosition = YLabelPosition.LEFT;

    public void setPosition(YLabelPosition pos) {
        mPosition = pos;
    }

    public YLabelPosition getPosition() {
        return mPosition;
    }
}
