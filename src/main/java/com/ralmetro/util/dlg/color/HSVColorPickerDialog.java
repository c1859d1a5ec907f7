package com.ralmetro.util.dlg.color;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.ralmetro.util.Util;

/**
 * Colour picker dialog: a square picks saturation (left to right) and value (bottom to top) for
 * the hue picked on the bar beside it; below them the initial colour is shown next to the picked
 * one. OK hands the picked colour to the listener.
 */
public class HSVColorPickerDialog extends AlertDialog {

	public interface OnColorSelectedListener {
		public void onColorSelected(Integer color);
	}

	protected final OnColorSelectedListener listener;
	protected final HSVPickerView pickerView;

	public HSVColorPickerDialog(Context context, int initialColor, OnColorSelectedListener listener) {
		super(context);
		this.listener = listener;

		pickerView = new HSVPickerView(context, initialColor);
		int padding = (int) Util.dpToPx(16, context);
		pickerView.setPadding(padding, padding, padding, padding);
		setView(pickerView);

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (HSVColorPickerDialog.this.listener != null)
					HSVColorPickerDialog.this.listener.onColorSelected(getColor());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
	}

	/**
	 * The colour picked so far (opaque).
	 */
	public int getColor() {
		return Color.HSVToColor(pickerView.hsv);
	}

	protected static class HSVPickerView extends View {
		final float[] hsv = new float[3];
		final int initialColor;
		final float hueWidth, gap, previewHeight, markerRadius;
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final RectF squareRect = new RectF();
		final RectF hueRect = new RectF();
		final RectF previewRect = new RectF();
		// Which part the current touch started in: 1 the square, 2 the hue bar, 0 neither.
		int tracking = 0;

		HSVPickerView(Context context, int initialColor) {
			super(context);
			this.initialColor = initialColor | 0xff000000;
			Color.colorToHSV(this.initialColor, hsv);
			hueWidth = Util.dpToPx(32, context);
			gap = Util.dpToPx(12, context);
			previewHeight = Util.dpToPx(40, context);
			markerRadius = Util.dpToPx(6, context);
			markerPaint.setStyle(Paint.Style.STROKE);
			markerPaint.setStrokeWidth(Util.dpToPx(2, context));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = resolveSize((int) Util.dpToPx(288, getContext()), widthMeasureSpec);
			// The square is as wide as the room beside the hue bar allows.
			float square = width - getPaddingLeft() - getPaddingRight() - hueWidth - gap;
			int height = resolveSize((int) (square + gap + previewHeight) + getPaddingTop() + getPaddingBottom(),
					heightMeasureSpec);
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			float left = getPaddingLeft(), top = getPaddingTop();
			float right = w - getPaddingRight(), bottom = h - getPaddingBottom();
			float square = Math.max(1, Math.min(right - left - hueWidth - gap, bottom - top - previewHeight - gap));
			squareRect.set(left, top, left + square, top + square);
			hueRect.set(squareRect.right + gap, top, squareRect.right + gap + hueWidth, squareRect.bottom);
			previewRect.set(left, squareRect.bottom + gap, hueRect.right, squareRect.bottom + gap + previewHeight);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Saturation square: white to the pure hue across, then darkened towards the bottom.
			int hueColor = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
			paint.setShader(new LinearGradient(squareRect.left, 0, squareRect.right, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP));
			canvas.drawRect(squareRect, paint);
			paint.setShader(new LinearGradient(0, squareRect.top, 0, squareRect.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
			canvas.drawRect(squareRect, paint);

			// Hue bar, 0 to 360 degrees from top to bottom.
			int[] hues = new int[7];
			for (int i = 0; i < hues.length; i++)
				hues[i] = Color.HSVToColor(new float[] { i * 60f % 360f, 1f, 1f });
			paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
			canvas.drawRect(hueRect, paint);
			paint.setShader(null);

			// Preview: the initial colour on the left, the picked one on the right.
			float middle = previewRect.centerX();
			paint.setColor(initialColor);
			canvas.drawRect(previewRect.left, previewRect.top, middle, previewRect.bottom, paint);
			paint.setColor(Color.HSVToColor(hsv));
			canvas.drawRect(middle, previewRect.top, previewRect.right, previewRect.bottom, paint);

			// Markers, white on dark colours and black on light ones.
			float x = squareRect.left + hsv[1] * squareRect.width();
			float y = squareRect.top + (1f - hsv[2]) * squareRect.height();
			markerPaint.setColor(hsv[2] < 0.5f ? Color.WHITE : Color.BLACK);
			canvas.drawCircle(x, y, markerRadius, markerPaint);
			float hueY = hueRect.top + hsv[0] / 360f * hueRect.height();
			markerPaint.setColor(Color.BLACK);
			canvas.drawRect(hueRect.left - 2, hueY - 3, hueRect.right + 2, hueY + 3, markerPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX(), y = event.getY();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					tracking = squareRect.contains(x, y) ? 1 : hueRect.contains(x, y) ? 2 : 0;
					if (tracking != 0 && getParent() != null)
						getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					if (tracking == 0)
						return false;
					pick(x, y);
					tracking = 0;
					return true;
				case MotionEvent.ACTION_CANCEL:
					tracking = 0;
					return true;
			}
			if (tracking == 0)
				return false;
			pick(x, y);
			return true;
		}

		void pick(float x, float y) {
			if (tracking == 1) {
				hsv[1] = clamp((x - squareRect.left) / squareRect.width());
				hsv[2] = 1f - clamp((y - squareRect.top) / squareRect.height());
			} else if (tracking == 2) {
				// 360 is the same hue as 0; kept just below it so the marker stays at the bottom.
				hsv[0] = clamp((y - hueRect.top) / hueRect.height()) * 359.9f;
			}
			invalidate();
		}

		static float clamp(float value) {
			return Math.max(0f, Math.min(1f, value));
		}
	}
}
