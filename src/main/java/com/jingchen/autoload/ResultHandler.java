/*
 * On any message, puts the header of its PullToRefreshLayout back to INIT and starts it scrolling
 * away; the message's content is never read.
 */
package com.jingchen.autoload;

import android.os.Handler;
import android.os.Message;

/**
 * Ends the display of a refresh result: the header goes back to its first state and scrolls away.
 */
class ResultHandler extends Handler {
	private final PullToRefreshLayout layout;

	ResultHandler(PullToRefreshLayout layout) {
		this.layout = layout;
	}

	@Override
	public void handleMessage(Message msg) {
		layout.setState(PullToRefreshLayout.INIT);
		layout.startScrollBack();
	}
}
