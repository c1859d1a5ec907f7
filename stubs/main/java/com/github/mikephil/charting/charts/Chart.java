// Stands in for MPAndroidChart 1.7.x (com.github.mikephil.charting, Apache-2.0; not served by any registry here):
// only the members the app calls, under the library's names.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import java.text.DecimalFormat;

/**
 * What every chart shares: its data, the description and legend, value labels, the y animation, and tapping a value
 * (the tapped value is highlighted and the listener told; tapping it again or tapping beside the values clears it).
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    protected T mData;
    protected String mDescription = "";
    protected boolean mDrawLegend = true;
    protected boolean mDrawYValues = true;
    protected boolean mHighlightEnabled = true;
    protected Highlight[] mIndicesToHightlight;
    protected OnChartValueSelectedListener mSelectionListener;
    /** 0..1, how far the values have grown during animateY. */
    protected float mPhaseY = 1f;
    protected final DecimalFormat mFormat = new DecimalFormat("#,##0.##");
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mDownX, mDownY;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mValuePaint.setColor(Color.rgb(63, 63, 63));
        mValuePaint.setTextSize(dp(9f));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setColor(Color.BLACK);
        mLabelPaint.setTextSize(dp(10f));
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHightlight = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** The text drawn in the chart's lower right corner. */
    public void setDescription(String desc) {
        mDescription = desc;
        invalidate();
    }

    public void setDrawLegend(boolean enabled) {
        mDrawLegend = enabled;
        invalidate();
    }

    /** Whether each value is written on its bar or slice. */
    public void setDrawYValues(boolean enabled) {
        mDrawYValues = enabled;
        invalidate();
    }

    /** Whether a tap highlights a value and tells the listener. */
    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    /** Highlights these values; null clears every highlight. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHightlight = highs;
        invalidate();
    }

    protected boolean isHighlighted(int xIndex, int dataSetIndex) {
        if (mIndicesToHightlight != null) {
            for (Highlight h : mIndicesToHightlight) {
                if (h != null && h.getXIndex() == xIndex && h.getDataSetIndex() == dataSetIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Grows the values from zero to their height in this many milliseconds. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mPhaseY = 0f;
        animator.start();
    }

    /** The value under this point of the view, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || !mHighlightEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
                    highlightTouch(getHighlightByTouchPoint(event.getX(), event.getY()));
                }
                return true;
            default:
                return true;
        }
    }

    /** Highlights the tapped value and tells the listener; a tap on nothing or on the highlighted value clears. */
    protected void highlightTouch(Highlight h) {
        Entry e = h == null ? null : mData.getEntryForHighlight(h);
        boolean again = e != null && mIndicesToHightlight != null && mIndicesToHightlight.length == 1
                && h.equalTo(mIndicesToHightlight[0]);
        if (e == null || again) {
            highlightValues(null);
            if (mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
        } else {
            highlightValues(new Highlight[] {h});
            if (mSelectionListener != null) {
                mSelectionListener.onValueSelected(e, h.getDataSetIndex());
            }
        }
    }

    /** The height the legend row and the description take at the bottom. */
    protected float getLegendHeight() {
        return mDrawLegend || (mDescription != null && mDescription.length() > 0) ? mLabelPaint.getTextSize() * 2f : 0f;
    }

    /** Draws a coloured square and a label for each item along the bottom, then the description at the right. */
    protected void drawLegend(Canvas c, String[] labels, int[] colors) {
        float size = mLabelPaint.getTextSize();
        float baseline = getHeight() - size * 0.6f;
        if (mDrawLegend) {
            float x = dp(5f);
            mLabelPaint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < labels.length; i++) {
                mRenderPaint.setColor(colors[i]);
                c.drawRect(x, baseline - size * 0.8f, x + size * 0.8f, baseline, mRenderPaint);
                x += size * 1.2f;
                String label = labels[i] != null ? labels[i] : "";
                c.drawText(label, x, baseline, mLabelPaint);
                x += mLabelPaint.measureText(label) + size;
            }
        }
        if (mDescription != null && mDescription.length() > 0) {
            mLabelPaint.setTextAlign(Paint.Align.RIGHT);
            c.drawText(mDescription, getWidth() - dp(5f), baseline, mLabelPaint);
        }
    }
}
