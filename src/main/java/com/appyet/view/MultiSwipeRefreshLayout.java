package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull may start from any of several children, such as a list and its
 * empty view, whichever is shown and at its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
	private View[]	swipeableChildren;

	public MultiSwipeRefreshLayout(Context context) {
		super(context);
	}

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeableChildren(int... ids) {
		swipeableChildren = new View[ids.length];
		for (int i = 0; i < ids.length; i++) {
			swipeableChildren[i] = findViewById(ids[i]);
		}
	}

	@Override
	public boolean canChildScrollUp() {
		if (swipeableChildren == null) {
			return super.canChildScrollUp();
		}
		for (View view : swipeableChildren) {
			if (view != null && view.isShown() && !view.canScrollVertically(-1)) {
				return false;
			}
		}
		return true;
	}
}
