// Replacement for the CommonsWare TouchListView library, written for this app: drag a row by its grabber.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import ua.com.tv24.news.R;

public class TouchListView extends ListView {
	private int grabberId = -1;
	private int dragFrom = INVALID_POSITION;
	private DropListener dropListener;
	private RemoveListener removeListener;

	public TouchListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
		grabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
		a.recycle();
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	/**
	 * This stub stores the remove listener but never calls it, and a drag shows no floating row
	 * image. The library's TouchListView draws a dragged row image and can call remove in its
	 * fling or slide remove modes.
	 */
	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				View grabber = row.findViewById(grabberId);
				if (grabber != null) {
					// The grabber's rect within the row, also when it sits in nested layouts.
					Rect r = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
					for (View v = grabber; v != row; v = (View) v.getParent()) {
						r.offset(v.getLeft(), v.getTop());
					}
					if (r.contains(x - row.getLeft(), y - row.getTop())) {
						dragFrom = position;
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP) {
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			int first = getHeaderViewsCount();
			int last = getCount() - getFooterViewsCount() - 1;
			if (to == INVALID_POSITION) {
				boolean above = getChildCount() > 0 && ev.getY() < getChildAt(0).getTop();
				to = above ? getFirstVisiblePosition() : getLastVisiblePosition();
			}
			to = Math.max(first, Math.min(last, to));
			if (to != dragFrom) {
				dropListener.drop(dragFrom, to);
			}
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			dragFrom = INVALID_POSITION;
		}
		return true;
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}
}
