/*
 * Sends one message to the handler on a fixed period from a single Timer thread until cancelled;
 * each message makes the handler move the header one step.
 */
package com.jingchen.autoload;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the header of a PullToRefreshLayout back: every period it posts one message to the
 * handler, which moves the header a step. Only one task runs at a time.
 */
class RefreshScroller {
	private final Handler handler;
	private final Timer timer = new Timer();
	private TimerTask task;

	RefreshScroller(PullToRefreshLayout layout, Handler handler) {
		this.handler = handler;
	}

	/**
	 * Cancels any running task and starts a new one: the first tick comes at once, then one every
	 * periodMs.
	 */
	void schedule(long periodMs) {
		// Cancelling first keeps at most one task posting, so the steps never come at twice the
		// rate.
		cancel();
		task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer's thread; the handler does the work on its own thread.
				handler.obtainMessage().sendToTarget();
			}
		};
		timer.schedule(task, 0, periodMs);
	}

	void cancel() {
		if (task != null) {
			// TimerTask.cancel stops future runs but not one already running, so one last message
			// may still arrive after cancel.
			task.cancel();
			task = null;
		}
	}
}
