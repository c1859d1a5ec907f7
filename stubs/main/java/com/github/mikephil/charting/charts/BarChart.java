// Stands in for MPAndroidChart 1.7.x (com.github.mikephil.charting, Apache-2.0; not served by any registry here):
// only the members the app calls, under the library's names.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

/**
 * Bars grouped by x index: for each x index the bars of every data set stand side by side, in their set's colour,
 * from the zero line up (or down, for negative values), with y labels, horizontal grid lines and the x labels.
 */
public class BarChart extends Chart<BarData> {
    private static final int Y_LABEL_COUNT = 6;
    /** The share of an x index's width left free around its group of bars. */
    private static final float GROUP_SPACE = 0.2f;

    private final XLabels mXLabels = new XLabels();
    private final YLabels mYLabels = new YLabels();
    private boolean mDrawXLabels = true;
    private boolean mDrawYLabels = true;
    private boolean mDrawBarShadow = true;
    private boolean mDrawValueAboveBar = true;
    private boolean mDrawVerticalGrid = true;
    private boolean mDrawGridBackground = true;
    private boolean mDrawHighlightArrow = false;
    private boolean mHighlightIndicatorEnabled = true;
    private final Paint mGridPaint = new Paint();
    private final RectF mContent = new RectF();
    private float mAxisMin, mAxisMax, mAxisStep;

    public BarChart(Context context) {
        super(context);
        mGridPaint.setColor(Color.GRAY);
        mGridPaint.setStrokeWidth(1f);
    }

    public XLabels getXLabels() {
        return mXLabels;
    }

    public YLabels getYLabels() {
        return mYLabels;
    }

    public void setDrawXLabels(boolean enabled) {
        mDrawXLabels = enabled;
        invalidate();
    }

    public void setDrawYLabels(boolean enabled) {
        mDrawYLabels = enabled;
        invalidate();
    }

    /** Whether a grey bar the full height of the chart stands behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
        invalidate();
    }

    /** Whether a value is written above its bar (true) or inside its top end (false). */
    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
        invalidate();
    }

    /** Only stacked bars have a stack total to write; this subset has no stacked entries, so there is nothing to set. */
    public void setDrawValuesForWholeStack(boolean enabled) {
    }

    public void setDrawVerticalGrid(boolean enabled) {
        mDrawVerticalGrid = enabled;
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
        invalidate();
    }

    /** Whether a small arrow points at the highlighted bar. */
    public void setDrawHighlightArrow(boolean enabled) {
        mDrawHighlightArrow = enabled;
        invalidate();
    }

    /** Whether the highlighted bar is drawn darkened. */
    public void setHighlightIndicatorEnabled(boolean enabled) {
        mHighlightIndicatorEnabled = enabled;
        invalidate();
    }

    /** Works out the axis range (always including zero) in round steps, and the rectangle the bars fill. */
    private void prepare() {
        // The y range here always takes in zero, with no setting to change that, whereas
        // MPAndroidChart's bar-line charts let the axis start away from zero through
        // setStartAtZero.
        float min = 0f, max = 0f;
        for (BarDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() > 0) {
                min = Math.min(min, set.getYMin());
                max = Math.max(max, set.getYMax());
            }
        }
        if (max - min <= 0f) {
            max = min + 1f;
        }
        double raw = (max - min) / (Y_LABEL_COUNT - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = magnitude;
        for (double m : new double[] {1, 2, 2.5, 5, 10}) {
            step = m * magnitude;
            if (step >= raw) {
                break;
            }
        }
        mAxisStep = (float) step;
        mAxisMin = (float) (Math.floor(min / step) * step);
        mAxisMax = (float) (Math.ceil(max / step) * step);

        float text = mLabelPaint.getTextSize();
        float labelWidth = Math.max(mLabelPaint.measureText(mFormat.format(mAxisMax)),
                mLabelPaint.measureText(mFormat.format(mAxisMin))) + dp(6f);
        boolean left = mDrawYLabels && mYLabels.getPosition() == YLabels.YLabelPosition.LEFT;
        boolean right = mDrawYLabels && mYLabels.getPosition() == YLabels.YLabelPosition.RIGHT;
        boolean top = mDrawXLabels && mXLabels.getPosition() == XLabels.XLabelPosition.TOP;
        boolean bottom = mDrawXLabels && mXLabels.getPosition() == XLabels.XLabelPosition.BOTTOM;
        mContent.set(left ? labelWidth : dp(10f), top ? text * 2f : text,
                getWidth() - (right ? labelWidth : dp(10f)), getHeight() - getLegendHeight() - (bottom ? text * 2f : text * 0.5f));
    }

    private float yPixel(float value) {
        return mContent.bottom - (value - mAxisMin) / (mAxisMax - mAxisMin) * mContent.height();
    }

    private float groupWidth() {
        return mContent.width() / Math.max(1, mData.getXValCount());
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (mData == null || getWidth() == 0) {
            return;
        }
        prepare();
        int setCount = mData.getDataSetCount();
        float groupWidth = groupWidth();
        float barWidth = groupWidth * (1f - GROUP_SPACE) / Math.max(1, setCount);

        if (mDrawGridBackground) {
            mRenderPaint.setColor(Color.rgb(240, 240, 240));
            c.drawRect(mContent, mRenderPaint);
        }
        // horizontal grid lines and y labels
        mLabelPaint.setTextAlign(mYLabels.getPosition() == YLabels.YLabelPosition.LEFT ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (float v = mAxisMin; v <= mAxisMax + mAxisStep / 2f; v += mAxisStep) {
            float y = yPixel(v);
            c.drawLine(mContent.left, y, mContent.right, y, mGridPaint);
            if (mDrawYLabels) {
                float x = mYLabels.getPosition() == YLabels.YLabelPosition.LEFT ? mContent.left - dp(3f) : mContent.right + dp(3f);
                c.drawText(mFormat.format(v), x, y + mLabelPaint.getTextSize() / 3f, mLabelPaint);
            }
        }
        if (mDrawVerticalGrid) {
            for (int i = 0; i <= mData.getXValCount(); i++) {
                float x = mContent.left + i * groupWidth;
                c.drawLine(x, mContent.top, x, mContent.bottom, mGridPaint);
            }
        }

        // bars
        float zero = yPixel(0f);
        for (int s = 0; s < setCount; s++) {
            BarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getYVals().get(i);
                float left = mContent.left + e.getXIndex() * groupWidth + groupWidth * GROUP_SPACE / 2f + s * barWidth;
                float right = left + barWidth;
                if (mDrawBarShadow) {
                    mRenderPaint.setColor(Color.rgb(215, 215, 215));
                    c.drawRect(left, mContent.top, right, mContent.bottom, mRenderPaint);
                }
                float top = yPixel(e.getVal() * mPhaseY);
                mRenderPaint.setColor(set.getColor(i));
                c.drawRect(left, Math.min(top, zero), right, Math.max(top, zero), mRenderPaint);
                if (isHighlighted(e.getXIndex(), s)) {
                    drawHighlight(c, left, right, Math.min(top, zero), Math.max(top, zero));
                }
                if (mDrawYValues) {
                    // outside the bar's far end, or just inside it
                    float offset = mValuePaint.getTextSize() * 1.2f;
                    float y;
                    if (e.getVal() >= 0) {
                        y = mDrawValueAboveBar ? Math.min(top, zero) - offset / 4f : Math.min(top, zero) + offset;
                    } else {
                        y = mDrawValueAboveBar ? Math.max(top, zero) + offset : Math.max(top, zero) - offset / 4f;
                    }
                    c.drawText(mFormat.format(e.getVal()), (left + right) / 2f, y, mValuePaint);
                }
            }
        }
        c.drawLine(mContent.left, zero, mContent.right, zero, mGridPaint);

        if (mDrawXLabels) {
            drawXLabels(c, groupWidth);
        }
        String[] labels = new String[setCount];
        int[] colors = new int[setCount];
        for (int s = 0; s < setCount; s++) {
            labels[s] = mData.getDataSetByIndex(s).getLabel();
            colors[s] = mData.getDataSetByIndex(s).getColor();
        }
        drawLegend(c, labels, colors);
    }

    private void drawHighlight(Canvas c, float left, float right, float top, float bottom) {
        if (mHighlightIndicatorEnabled) {
            mRenderPaint.setColor(Color.argb(120, 0, 0, 0));
            c.drawRect(left, top, right, bottom, mRenderPaint);
        }
        if (mDrawHighlightArrow) {
            float size = (right - left) / 2f;
            Path arrow = new Path();
            arrow.moveTo((left + right) / 2f, top - dp(2f));
            arrow.lineTo((left + right) / 2f - size / 2f, top - dp(2f) - size / 2f);
            arrow.lineTo((left + right) / 2f + size / 2f, top - dp(2f) - size / 2f);
            arrow.close();
            mRenderPaint.setColor(Color.argb(150, 0, 0, 0));
            c.drawPath(arrow, mRenderPaint);
        }
    }

    /** Draws the x labels, skipping every label that would run into the one before it. */
    private void drawXLabels(Canvas c, float groupWidth) {
        float widest = 0f;
        for (String label : mData.getXVals()) {
            widest = Math.max(widest, mLabelPaint.measureText(label != null ? label : ""));
        }
        widest += mXLabels.getSpaceBetweenLabels() * mLabelPaint.measureText("h");
        int modulus = Math.max(1, (int) Math.ceil(widest / groupWidth));
        boolean center = mXLabels.isCenterXLabelTextEnabled();
        mLabelPaint.setTextAlign(center ? Paint.Align.CENTER : Paint.Align.LEFT);
        float y = mXLabels.getPosition() == XLabels.XLabelPosition.TOP
                ? mContent.top - mLabelPaint.getTextSize() / 2f
                : mContent.bottom + mLabelPaint.getTextSize() * 1.5f;
        for (int i = 0; i < mData.getXValCount(); i += modulus) {
            String label = mData.getXVals().get(i);
            float x = mContent.left + i * groupWidth + (center ? groupWidth / 2f : 0f);
            c.drawText(label != null ? label : "", x, y, mLabelPaint);
        }
    }

    /** The bar whose column holds this point: its x index, and the set by the position inside the group. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (getWidth() == 0) {
            return null;
        }
        prepare();
        if (!mContent.contains(x, y) || mData.getDataSetCount() == 0) {
            return null;
        }
        float groupWidth = groupWidth();
        // A touch is mapped straight onto the unscaled content rectangle, because this stub has no
        // zooming or dragging, whereas MPAndroidChart's BarChart can be pinch-zoomed and dragged
        // and takes that into account when it finds the touched bar.
        int xIndex = (int) ((x - mContent.left) / groupWidth);
        float barWidth = groupWidth * (1f - GROUP_SPACE) / mData.getDataSetCount();
        float inGroup = x - mContent.left - xIndex * groupWidth - groupWidth * GROUP_SPACE / 2f;
        int dataSet = Math.max(0, Math.min(mData.getDataSetCount() - 1, (int) Math.floor(inGroup / barWidth)));
        return new Highlight(xIndex, dataSet);
    }
}
