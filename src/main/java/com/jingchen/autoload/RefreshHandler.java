/*
 * Moves the header of a PullToRefreshLayout one step back per message, reading and writing the
 * layout's fields directly. It either parks the header at refreshHeight or brings it to 0, and in
 * both cases cancels the layout's scroller so no more messages come.
 */
package com.jingchen.autoload;

import android.os.Handler;
import android.os.Message;

/**
 * One step of the header's return per message from RefreshScroller. While refreshing it stops at
 * the refresh height, otherwise it goes back to 0 and resets the header.
 */
class RefreshHandler extends Handler {
	private final PullToRefreshLayout layout;

	RefreshHandler(PullToRefreshLayout layout) {
		this.layout = layout;
	}

	/**
	 * At pullDistance 0 the step is just pullLimit; at half the measured height tan(π/4) is 1, so
	 * the step is pullLimit plus 5, and it grows without bound as the distance nears the full
	 * height.
	 */
	@Override
	public void handleMessage(Message msg) {
		// The step grows with the pull, so a long pull returns faster.
		float step = (float) (layout.pullLimit + 5 * Math.tan(Math.PI / 2
				/ layout.getMeasuredHeight() * layout.pullDistance));
		if (!layout.refreshing && layout.state == PullToRefreshLayout.REFRESHING
				&& layout.pullDistance <= layout.refreshHeight) {
			// 正在刷新，且没有往上推的话则悬停，显示"正在刷新..."
			layout.pullDistance = layout.refreshHeight;
			layout.scroller.cancel();
		} else if (layout.pullDistance > 0) {
			layout.pullDistance -= step;
		}
		if (layout.pullDistance <= 0) {
			layout.pullDistance = 0;
			layout.arrowView.clearAnimation();
			// A layout still in REFRESHING keeps that state; only a header that was not refreshing
			// goes back to INIT.
			if (layout.state != PullToRefreshLayout.REFRESHING) {
				layout.setState(PullToRefreshLayout.INIT);
			}
			layout.scroller.cancel();
		}
		// A layout pass is requested after every message, since each one may have changed
		// pullDistance.
		layout.requestLayout();
	}
}
