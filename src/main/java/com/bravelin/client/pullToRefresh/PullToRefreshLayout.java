/*
 * Container that lets the user drag its content down to reveal a PullHeadLayout and trigger a
 * refresh. Touch handling turns the drag into pullDistance and steps the header through NORMAL,
 * UP_REFRESH and REFRESHING. onLayout then puts the header's bottom and the content's top at
 * pullDistance. On release, a RefreshTimer posts a message every 5 ms to handler, which shrinks
 * pullDistance on each tick and requests layout until it reaches zero. Pulling only starts after
 * setPullDownEnabled(true), and only while the content cannot scroll further up.
 */
package com.bravelin.client.pullToRefresh;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * integrate PullHeadLayout and your view that you wish to refresh
 * 
 */
public class PullToRefreshLayout extends ViewGroup {
	private static final String TAG = PullToRefreshLayout.class.getSimpleName();
	private static final int REFRESH_STATE_REFRESHING = 2;

	private RefreshTimer timer;
	private View targetView;
	protected PullHeadLayout headLayout;
	private OnRefreshListener refreshListener;
	private float dragStartY, downY;
	private int activePointerId, refreshState, touchSlop;
	private boolean isDragging;
	/**
	 * Current downward offset of the header and content in pixels. Touch moves write it, clamped
	 * between 0 and the measured height, and the retract ticks write it too. onLayout reads it.
	 */
	public float pullDistance = 0f;
	private float baseOffset = 0f;
	/**
	 * Threshold for arming a refresh. The 200 default is replaced by the header's first child
	 * height on every layout.
	 */
	private float refreshHeight = 200.0f;
	/**
	 * Pixels removed on each retract tick. It is recomputed on every tick from pullDistance.
	 */
	public float dragRate = 8.0f;
	private boolean isAnimating = false, isRefreshing = false, pullDownEnabled = false;

	public PullToRefreshLayout(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		this.refreshListener = l;
	}

	/**
	 * With no looper argument, the Handler uses the looper of the thread that constructs this
	 * view. The timer's background ticks are therefore handled on that thread, where pullDistance
	 * and layout are changed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The step grows as the header sits lower. The angle is pullDistance over the height
			// times pi/2. At pullDistance 0 the step is 8 px. At half the height, tan(pi/4) = 1
			// gives 13 px. Near the full height the tangent grows very large, so the first steps
			// are big.
			dragRate = (float) (8.0 + 5.0 * Math.tan((Math.PI / 2) / getMeasuredHeight() * pullDistance));
			if (isRefreshing == false && refreshState == REFRESH_STATE_REFRESHING && pullDistance <= refreshHeight) {
				pullDistance = refreshHeight;
				timer.cancel();
			}
			// A step that overshoots below zero is clamped here. Reaching zero ends the retract,
			// clears the arrow's flip and stops the ticks.
			if (pullDistance <= 0f) {
				pullDistance = 0f;
				headLayout.clearIconAnimation();
				if (refreshState != REFRESH_STATE_REFRESHING)
					headLayout.setState(PullHeadLayout.STATE_NORMAL);
				timer.cancel();
			} else {
				pullDistance -= dragRate;
			}
			// Each tick reruns onLayout, which moves the header and content to the new
			// pullDistance.
			requestLayout();
		};
	};

	private void init(Context context) {
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		timer = new RefreshTimer(handler);
		headLayout = new PullHeadLayout(getContext());
		addView(headLayout);
	}

	private void startTimer() {
		// Ticks every 5 ms with no initial delay.
		timer.schedule(5);
	}

	/**
	 * Below API 14, lists are checked by hand. A list can scroll up when a row above the first is
	 * hidden or the first row's top sits above the padding. For example, first visible position 0
	 * with top -10 and padding 0 gives true.
	 */
	public boolean canScrollUp() {
		if (Build.VERSION.SDK_INT < 14)
			if (targetView instanceof AbsListView) {
				final AbsListView absListView = (AbsListView) targetView;
				return absListView.getChildCount() > 0
						&& (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0).getTop() < absListView.getPaddingTop());
			} else
				return ViewCompat.canScrollVertically(targetView, -1) || targetView.getScrollY() > 0;
		else
			return ViewCompat.canScrollVertically(targetView, -1);
	}

	private float getPointerY(MotionEvent ev, int pointerId) {
		final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
		// -1 marks a pointer id that is no longer in the event. Callers then stop intercepting.
		if (activePointerIndex < 0) return -1;
		return MotionEventCompat.getY(ev, activePointerIndex);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		findTargetView();
		int action = MotionEventCompat.getActionMasked(event);
		// While the content can still scroll up, events pass through so it scrolls normally. The
		// drag is only claimed at its top.
		if (!isPullDownEnabled() || canScrollUp()) return false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any retract that is in progress.
			timer.cancel();
			activePointerId = MotionEventCompat.getPointerId(event, 0);
			isDragging = false;
			float downY = getPointerY(event, activePointerId);
			if (downY == -1) return false;
			this.downY = downY;
			break;
		case MotionEventCompat.ACTION_POINTER_UP:
			onPointerUp(event);
			break;
		case MotionEvent.ACTION_MOVE: {
			if (activePointerId == -1) return false;
			final float y = getPointerY(event, activePointerId);
			if (y == -1) return false;
			final float dy = y - this.downY;
			// Interception starts once the finger moves more than touchSlop down. dragStartY is
			// shifted by touchSlop so the pull starts at 0 instead of jumping by the slop.
			// Example: downY 100, slop 16 and the finger at 150 give dragStartY 116, and then
			// onTouchEvent computes pullDistance (150 - 116) * 0.5 = 17.
			if (dy > touchSlop && !isDragging) {
				dragStartY = this.downY + touchSlop;
				isDragging = true;
			}
		}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			isDragging = false;
			activePointerId = -1;
			break;
		}
		return isDragging;
	}

	/**
	 * When the tracked finger lifts, tracking moves to another pointer: index 1 if the lifted one
	 * was index 0, otherwise index 0.
	 */
	private void onPointerUp(MotionEvent ev) {
		int pointerIndex = MotionEventCompat.getActionIndex(ev);
		int newPointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
		if (newPointerId == activePointerId)
			activePointerId = MotionEventCompat.getPointerId(ev, pointerIndex == 0 ? 1 : 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event);
		if (!isPullDownEnabled() || canScrollUp()) return false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = MotionEventCompat.getPointerId(event, 0);
			isDragging = false;
			break;
		case MotionEventCompat.ACTION_POINTER_DOWN: {
			final int index = MotionEventCompat.getActionIndex(event);
			if (index < 0) {
				Log.e(TAG, "Got ACTION_POINTER_DOWN event but have an invalid action index.");
				return false;
			}
			activePointerId = MotionEventCompat.getPointerId(event, index);
		}
			break;
		case MotionEventCompat.ACTION_POINTER_UP:
			onPointerUp(event);
			break;
		case MotionEvent.ACTION_MOVE: {
			final int index = MotionEventCompat.findPointerIndex(event, activePointerId);
			if (index < 0) {
				Log.e(TAG, "Got ACTION_MOVE event but have an invalid active pointer id.");
				return false;
			}
			if (isDragging) {
				// The 0.5 factor makes the header move at half the finger's speed.
				pullDistance = (MotionEventCompat.getY(event, index) - dragStartY) * .5f;
				if (pullDistance < 0)
					pullDistance = 0;
				else if (pullDistance > getMeasuredHeight())
					pullDistance = getMeasuredHeight();
				if (headLayout.getState() == PullHeadLayout.STATE_REFRESHING) isRefreshing = true;
				requestLayout();
				// Crossing refreshHeight in either direction flips the header between NORMAL and
				// UP_REFRESH. At exactly refreshHeight from UP_REFRESH, the first check sets
				// NORMAL and the second sets UP_REFRESH again.
				if (pullDistance <= refreshHeight && headLayout.getState() == PullHeadLayout.STATE_UP_REFRESH)
					headLayout.setState(PullHeadLayout.STATE_NORMAL);
				if (pullDistance >= refreshHeight && headLayout.getState() == PullHeadLayout.STATE_NORMAL)
					headLayout.setState(PullHeadLayout.STATE_UP_REFRESH);
				if (pullDistance > 8) {//pull down some distance,make ListView cancel its selectors
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
		}
			break;
		case MotionEvent.ACTION_CANCEL:
			return false;
		case MotionEvent.ACTION_UP:
			if (MotionEventCompat.findPointerIndex(event, activePointerId) < 0) {
				Log.e(TAG, "Got ACTION_UP event but don't have an active pointer id.");
				return false;
			}
			if (pullDistance > refreshHeight) {
				isRefreshing = false;
			}
			// Releasing in UP_REFRESH starts a refresh and notifies the listener. In every state
			// that reaches this point, the timer then retracts the header.
			if (headLayout.getState() == PullHeadLayout.STATE_UP_REFRESH) {
				headLayout.setState(PullHeadLayout.STATE_REFRESHING);
				if (refreshListener != null) refreshListener.onRefresh2();
			}
			startTimer();
			isDragging = false;
			activePointerId = -1;
			return false;
		}
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	/**
	 * The result is cached after the first match: the first child that is not the header becomes
	 * the content. With no such child, targetView stays null and measure and layout return early.
	 */
	private void findTargetView() {
		if (targetView == null) {
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				View v = getChildAt(i);
				if (v != headLayout) {
					targetView = v;
					return;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		findTargetView();
		if (targetView == null) return;
		// Every child (header, target and any status views added beside it) gets this size.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingRight() - getPaddingLeft(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (getChildCount() == 0) return;
		findTargetView();
		if (targetView == null) return;
		// The refresh threshold equals the height of the header's visible content.
		refreshHeight = headLayout.getChildAt(0).getMeasuredHeight();
		// The header's bottom and the content's top share this y. At pullDistance 0 the header
		// sits fully above the view, and it slides in as pullDistance grows. Example: pullDistance
		// 60 with a header height of 300 places the header from -240 to 60 and the content from 60
		// down.
		int left = 0, top = (int) (pullDistance + baseOffset);
		headLayout.layout(left, top - headLayout.getMeasuredHeight(), headLayout.getMeasuredWidth(), top);
		// Every non-header child is stacked at the same top, and the positions ignore padding.
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v != headLayout) v.layout(left, top, v.getMeasuredWidth(), top + v.getMeasuredHeight());
		}
	}

	public interface OnRefreshListener {
		void onRefresh2();
	}

	//this timer refresh the state of PullToRefreshView every 5 ms.
	class RefreshTimer {
		private Timer timer;
		private Handler handler;
		private RefreshTickTask tickTask;

		public RefreshTimer(Handler handler) {
			this.handler = handler;
			timer = new Timer();
		}

		/**
		 * The previous task is cancelled before a new one is scheduled, so one RefreshTimer never
		 * has two tasks posting ticks at once.
		 */
		public void schedule(long time) {
			if (tickTask != null) {
				tickTask.cancel();
				tickTask = null;
			}
			tickTask = new RefreshTickTask(handler);
			timer.schedule(tickTask, 0, time);
		}

		/**
		 * Stops ticking but keeps the Timer for later schedule calls. With no task pending, it
		 * does nothing.
		 */
		public void cancel() {
			if (tickTask != null) {
				tickTask.cancel();
				tickTask = null;
			}
		}

		class RefreshTickTask extends TimerTask {
			private Handler handler;

			public RefreshTickTask(Handler handler) {
				this.handler = handler;
			}

			@Override
			public void run() {
				// This runs on the Timer's background thread, so it only posts an empty message
				// and leaves all the work to handler.
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	public boolean isPullDownEnabled() {
		return pullDownEnabled;
	}

	/**
	 * This only gates touch handling. A retract that is already running still finishes.
	 */
	public void setPullDownEnabled(boolean enabled) {
		this.pullDownEnabled = enabled;
	}
}
