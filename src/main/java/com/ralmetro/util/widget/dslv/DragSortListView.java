package com.ralmetro.util.widget.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ralmetro.util.R;
import com.ralmetro.util.Util;

/**
 * ListView whose rows can be dragged to another place by their handle, the visible view with id
 * R.id.drag inside the row. While a row is dragged a copy of it follows the finger and a line marks
 * where it will land; on release the DropListener gets the row's old and new adapter positions
 * (list positions less the header rows). The list itself does not move the data: the listener
 * does.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		/**
		 * from and to are adapter positions; to is the position the item has once moved.
		 */
		void drop(int from, int to);
	}

	protected DropListener dropListener = null;
	protected boolean dragEnabled = true;

	// Drag state, in list positions. dragFrom is INVALID_POSITION when no drag is going on.
	protected int dragFrom = INVALID_POSITION;
	protected int dragTo = INVALID_POSITION;
	protected int lastY;
	protected float floatTop;
	protected int floatHeight;
	protected int touchOffset;
	protected Bitmap floatBitmap;
	protected Paint floatPaint = new Paint();
	protected Paint linePaint = new Paint();

	// Keeps the list scrolling while the dragged row is held near its top or bottom edge.
	protected Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (dragFrom != INVALID_POSITION) {
				int step = scrollStep();
				if (step != 0) {
					smoothScrollBy(step, 30);
					updateTarget();
					invalidate();
				}
				postDelayed(this, 30);
			}
		}
	};

	public DragSortListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		floatPaint.setAlpha(200);
		linePaint.setColor(0xff33b5e5);
		linePaint.setStrokeWidth(Util.dpToPx(2, context));
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	/**
	 * Moves the checked state of list position from to list position to, shifting the states of
	 * the rows between by one, the way a drop moves the rows themselves.
	 */
	public void moveCheckState(int from, int to) {
		SparseBooleanArray checkedPositions = getCheckedItemPositions();
		if (checkedPositions == null || from == to)
			return;

		int low = Math.min(from, to);
		int count = Math.abs(to - from) + 1;
		boolean[] states = new boolean[count];
		boolean[] moved = new boolean[count];
		for (int i = 0; i < count; i++)
			states[i] = checkedPositions.get(low + i);

		moved[to - low] = states[from - low];
		if (from < to) {
			for (int i = from; i < to; i++)
				moved[i - low] = states[i + 1 - low];
		} else {
			for (int i = to + 1; i <= from; i++)
				moved[i - low] = states[i - 1 - low];
		}

		// Checks come before unchecks, so the checked count never falls to 0 on the way (a modal
		// choice mode would end).
		for (int i = 0; i < count; i++)
			if (moved[i] && !states[i])
				setItemChecked(low + i, true);
		for (int i = 0; i < count; i++)
			if (!moved[i] && states[i])
				setItemChecked(low + i, false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && dragEnabled
				&& startDrag((int) ev.getX(), (int) ev.getY()))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION)
			return super.onTouchEvent(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				moveFloat((int) ev.getY());
				break;
			case MotionEvent.ACTION_UP:
				moveFloat((int) ev.getY());
				stopDrag(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag(false);
				break;
		}
		return true;
	}

	protected int firstItemPosition() {
		return getHeaderViewsCount();
	}

	protected int lastItemPosition() {
		return getCount() - getFooterViewsCount() - 1;
	}

	/**
	 * Starts a drag when (x, y) falls on the visible handle of an item row.
	 */
	protected boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION || position < firstItemPosition() || position > lastItemPosition())
			return false;

		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(R.id.drag);
		if (handle == null || !handle.isShown())
			return false;

		Rect handleRect = new Rect();
		handle.getDrawingRect(handleRect);
		offsetDescendantRectToMyCoords(handle, handleRect);
		if (!handleRect.contains(x, y))
			return false;

		dragFrom = position;
		dragTo = position;
		touchOffset = y - row.getTop();
		floatHeight = row.getHeight();
		lastY = y;
		floatTop = row.getTop();
		row.setPressed(false);
		if (row.getWidth() > 0 && row.getHeight() > 0) {
			floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(floatBitmap));
		}

		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		post(scrollRunnable);
		invalidate();
		return true;
	}

	protected void moveFloat(int y) {
		lastY = y;
		floatTop = y - touchOffset;
		updateTarget();
		invalidate();
	}

	/**
	 * The target is the item row under the middle of the dragged copy (a gap between rows belongs
	 * to the row above it), kept within the item rows.
	 */
	protected void updateTarget() {
		float middle = lastY - touchOffset + floatHeight / 2f;
		int first = firstItemPosition();
		int last = lastItemPosition();
		int target = INVALID_POSITION;
		int firstVisibleItem = INVALID_POSITION;

		for (int i = 0; i < getChildCount(); i++) {
			int position = getFirstVisiblePosition() + i;
			if (position < first || position > last)
				continue;
			if (firstVisibleItem == INVALID_POSITION)
				firstVisibleItem = position;
			if (middle >= getChildAt(i).getTop())
				target = position;
		}

		if (target == INVALID_POSITION)
			target = firstVisibleItem;
		if (target != INVALID_POSITION)
			dragTo = target;
	}

	/**
	 * Pixels to scroll while the finger is near an edge: negative near the top, positive near
	 * the bottom, 0 elsewhere.
	 */
	protected int scrollStep() {
		int edge = Math.max(floatHeight, 1);
		if (lastY < edge && canScrollVertically(-1))
			return -edge / 3;
		if (lastY > getHeight() - edge && canScrollVertically(1))
			return edge / 3;
		return 0;
	}

	protected void stopDrag(boolean drop) {
		int from = dragFrom - getHeaderViewsCount();
		int to = dragTo - getHeaderViewsCount();

		dragFrom = INVALID_POSITION;
		dragTo = INVALID_POSITION;
		removeCallbacks(scrollRunnable);
		if (floatBitmap != null) {
			floatBitmap.recycle();
			floatBitmap = null;
		}
		invalidate();

		if (drop && dropListener != null)
			dropListener.drop(from, to);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// The dragged row is drawn only as its floating copy, leaving its place empty.
		if (floatBitmap != null && indexOfChild(child) + getFirstVisiblePosition() == dragFrom)
			return false;
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (dragFrom == INVALID_POSITION)
			return;

		// The line goes above the target row when moving up, below it when moving down.
		View target = getChildAt(dragTo - getFirstVisiblePosition());
		if (target != null && dragTo != dragFrom) {
			float lineY = dragTo < dragFrom ? target.getTop() : target.getBottom();
			canvas.drawLine(0, lineY, getWidth(), lineY, linePaint);
		}

		if (floatBitmap != null) {
			float top = Math.max(0, Math.min(floatTop, getHeight() - floatHeight));
			canvas.drawBitmap(floatBitmap, 0, top, floatPaint);
		}
	}
}
