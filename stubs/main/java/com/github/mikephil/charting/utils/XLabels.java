// Stands in for MPAndroidChart 1.7.x (com.github.mikephil.charting, Apache-2.0; not served by any registry here):
// only the members the app calls, under the library's names.
package com.github.mikephil.charting.utils;

/** How a bar chart draws its x labels. */
public class XLabels {

    public enum XLabelPosition {
        TOP, BOTTOM
    }

    private XLabelPosition mPosition = XLabelPosition.TOP;
    private boolean mCenterXLabelText = false;
    private int mSpaceBetweenLabels = 4;

    public void setPosition(XLabelPosition pos) {
        mPosition = pos;
    }

    public XLabelPosition getPosition() {
        return mPosition;
    }

    /** If true, a label is centred under its x index, otherwise it starts at the index's left edge. */
    public void setCenterXLabelText(boolean enabled) {
        mCenterXLabelText = enabled;
    }

    public boolean isCenterXLabelTextEnabled() {
        return mCenterXLabelText;
    }

    /** The room, in characters, kept free between two labels; labels that don't fit are skipped. */
    public void setSpaceBetweenLabels(int spaceCharacters) {
        mSpaceBetweenLabels = spaceCharacters;
    }

    public int getSpaceBetweenLabels() {
        return mSpaceBetweenLabels;
    }
}
