/*
 * Adds no behaviour to SwipeRefreshLayout. The two constructors let it be created in code and
 * inflated from layout XML, which uses the one with attrs.
 */
package com.bravelin.client.pullToRefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The app's swipe-to-refresh layout for its order lists. Its OnRefreshListener is the one it
 * inherits from SwipeRefreshLayout.
 */
public class DbSwipeRefreshLayout extends SwipeRefreshLayout {

	public DbSwipeRefreshLayout(Context context) {
		super(context);
	}

	public DbSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
