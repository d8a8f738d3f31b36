/*
 * Reports each drag on the list to an ObservableScrollViewCallbacks. onInterceptTouchEvent records
 * the scroll offset at touch-down and calls onDownMotionEvent. onTouchEvent reports every changed
 * offset during moves, and at up or cancel it compares the final offset with the touch-down one.
 * The offsets are kept in fields reset at each down, so a drag's reports rely on its down passing
 * through interception first. With no callbacks set, touches reach ListView unchanged.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that tells its callbacks about each drag: its start, each scroll while it moves, and at
 * its end which way it moved the list.
 */
public class ObservableListView extends ListView {
	private ObservableScrollViewCallbacks	callbacks;
	private int								downScrollY;
	private int								lastScrollY;
	private boolean							firstScroll;

	public ObservableListView(Context context) {
		super(context);
	}

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (callbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Both the baseline and the last reported offset start at the touch-down offset, so
			// the direction is judged against where the drag began.
			downScrollY = lastScrollY = computeVerticalScrollOffset();
			firstScroll = true;
			callbacks.onDownMotionEvent();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		if (callbacks != null) {
			int scrollY = computeVerticalScrollOffset();
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					// Moves that leave the offset unchanged report nothing, and firstScroll is
					// true only for the drag's first report.
					if (scrollY != lastScrollY) {
						callbacks.onScrollChanged(scrollY, firstScroll, true);
						firstScroll = false;
						lastScrollY = scrollY;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Example: an offset of 120 at down and 300 at up gives DOWN, because the list
					// moved toward its end; equal offsets give STOP.
					callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.DOWN
							: scrollY < downScrollY ? ScrollState.UP : ScrollState.STOP);
					break;
				default:
					break;
			}
		}
		return handled;
	}
}
