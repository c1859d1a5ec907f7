package com.ralmetro.util.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralmetro.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * One horizontal bar made of coloured parts drawn side by side, left to right. Each part takes its
 * percentage of the width; what the parts leave of 100 % stays empty.
 */
public class HStackedChartView extends View {

	public static class Bar {
		final int color;
		final float percentage;

		public Bar(int color, float percentage) {
			this.color = color;
			this.percentage = percentage;
		}
	}

	protected List<Bar> bars = new ArrayList<Bar>();
	protected Paint paint = new Paint();

	public HStackedChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.FILL);
	}

	public void clearBars() {
		bars.clear();
		invalidate();
	}

	public void addBar(Bar bar) {
		bars.add(bar);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a height from the layout the bar is 6dp high.
		int height = (int) Util.dpToPx(6, getContext()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float top = getPaddingTop();
		float bottom = getHeight() - getPaddingBottom();
		float width = right - left;
		float x = left;

		for (Bar bar : bars) {
			if (x >= right)
				break;
			// Negative or NaN shares draw nothing; a share past the end is cut at the right edge.
			if (!(bar.percentage > 0))
				continue;
			float end = Math.min(right, x + width * bar.percentage / 100f);
			paint.setColor(bar.color);
			canvas.drawRect(x, top, end, bottom, paint);
			x = end;
		}
	}
}
