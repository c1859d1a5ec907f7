// Stands in for MPAndroidChart 1.7.x (com.github.mikephil.charting, Apache-2.0; not served by any registry here):
// only the members the app calls, under the library's names.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Highlight;

/**
 * A pie of the one PieDataSet of its PieData: entry i is a slice in the set's colour i, its size the entry's share of
 * the sum of absolute values, clockwise from the top. A highlighted slice stands out from the pie; the legend names each
 * slice by its x label.
 */
public class PieChart extends Chart<PieData> {
    private boolean mDrawXValues = true;
    private boolean mUsePercentValues = false;
    private float mHoleRadiusPercent = 50f;
    private String mCenterText = null;
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBox = new RectF();

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mValuePaint.setColor(Color.WHITE);
        mHolePaint.setColor(Color.WHITE);
        mCenterTextPaint.setColor(Color.BLACK);
        mCenterTextPaint.setTextSize(dp(12f));
        mCenterTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Whether each slice carries its x label under its value. */
    public void setDrawXValues(boolean enabled) {
        mDrawXValues = enabled;
        invalidate();
    }

    /** Whether slices show their share in percent instead of their value. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
        invalidate();
    }

    /** The hole's radius in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
        invalidate();
    }

    /** The text in the middle of the hole. */
    public void setCenterText(String text) {
        mCenterText = text;
        invalidate();
    }

    private void prepare() {
        float shift = dp(8f);
        float height = getHeight() - getLegendHeight();
        float diameter = Math.min(getWidth(), height) - 2f * shift;
        float cx = getWidth() / 2f, cy = height / 2f;
        mCircleBox.set(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        PieDataSet set = mData != null ? mData.getDataSet() : null;
        if (set == null || getWidth() == 0) {
            return;
        }
        prepare();
        float total = set.getYValueSum();
        float radius = mCircleBox.width() / 2f;
        float holeRadius = radius * mHoleRadiusPercent / 100f;
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount() && total > 0f; i++) {
            Entry e = set.getYVals().get(i);
            float sweep = Math.abs(e.getVal()) / total * 360f * mPhaseY;
            double middle = Math.toRadians(angle + sweep / 2f);
            float dx = 0f, dy = 0f;
            if (isHighlighted(e.getXIndex(), 0)) {
                dx = (float) Math.cos(middle) * dp(6f);
                dy = (float) Math.sin(middle) * dp(6f);
            }
            mRenderPaint.setColor(set.getColor(i));
            RectF box = new RectF(mCircleBox);
            box.offset(dx, dy);
            c.drawArc(box, angle, sweep, true, mRenderPaint);
            if (mDrawYValues || mDrawXValues) {
                float r = (radius + holeRadius) / 2f;
                float x = mCircleBox.centerX() + dx + (float) Math.cos(middle) * r;
                float y = mCircleBox.centerY() + dy + (float) Math.sin(middle) * r;
                if (mDrawYValues) {
                    String value = mUsePercentValues ? mFormat.format(Math.abs(e.getVal()) / total * 100f) + " %"
                            : mFormat.format(e.getVal());
                    c.drawText(value, x, y, mValuePaint);
                    y += mValuePaint.getTextSize() * 1.2f;
                }
                if (mDrawXValues && e.getXIndex() < mData.getXValCount()) {
                    c.drawText(mData.getXVals().get(e.getXIndex()), x, y, mValuePaint);
                }
            }
            angle += sweep;
        }
        c.drawCircle(mCircleBox.centerX(), mCircleBox.centerY(), holeRadius, mHolePaint);
        if (mCenterText != null) {
            c.drawText(mCenterText, mCircleBox.centerX(), mCircleBox.centerY() + mCenterTextPaint.getTextSize() / 3f,
                    mCenterTextPaint);
        }

        String[] labels = new String[set.getEntryCount()];
        int[] colors = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            int x = set.getYVals().get(i).getXIndex();
            labels[i] = x < mData.getXValCount() ? mData.getXVals().get(x) : "";
            colors[i] = set.getColor(i);
        }
        drawLegend(c, labels, colors);
    }

    /** The slice at this point's angle, if the point lies inside the pie. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        PieDataSet set = mData.getDataSet();
        if (set == null || getWidth() == 0) {
            return null;
        }
        prepare();
        float dx = x - mCircleBox.centerX(), dy = y - mCircleBox.centerY();
        float total = set.getYValueSum();
        if (Math.hypot(dx, dy) > mCircleBox.width() / 2f || total <= 0f) {
            return null;
        }
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) - 270d + 720d) % 360d;
        float start = 0f;
        for (Entry e : set.getYVals()) {
            start += Math.abs(e.getVal()) / total * 360f;
            if (angle < start) {
                return new Highlight(e.getXIndex(), 0);
            }
        }
        return null;
    }
}
