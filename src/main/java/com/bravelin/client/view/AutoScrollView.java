/*
 * Shows a list of notices one row at a time and scrolls up by one row every few seconds, wrapping
 * around. A Timer fires after 2 s and then every 4 s on its own thread; AutoScrollTask posts each
 * tick to a handler on the main looper, which calls scrollToNext to animate one row height over
 * 400 ms. A copy of the first notice is appended after the last, so the final step lands on a row
 * that looks like the first, and the next tick jumps back to offset 0 without a visible change.
 * Touches pause the stepping through userTouching, and the current page survives instance state
 * saving.
 */
package com.bravelin.client.view;

import android.annotation.SuppressLint;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.activity.WebViewActivity;
import com.bravelin.client.beans.NoticeEntity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class AutoScrollView extends ScrollView {

	private LinearLayout container;
	private AutoScrollTask scrollTask;
	/**
	 * True while no finger is down; dispatchTouchEvent clears it on down and move, and the handler
	 * skips ticks while it is false.
	 */
	boolean userTouching = true;
	private Timer scrollTimer = new Timer();

	private boolean dataReady = false;
	/**
	 * Counts the notices without the appended copy; page numbers run from 0 up to this count, the
	 * last being the copy.
	 */
	private int noticeCount = 0; // 通告数量
	private int currentPage = 0; // 当前页
	private int itemHeight = 0;

	private List<NoticeEntity> notices;

	Handler handler = new AutoScrollHandler(this, Looper.getMainLooper());

	LayoutInflater inflater;
	Context context;
	/**
	 * Cleared by stopAutoScroll so ticks already queued in the handler do nothing.
	 */
	private boolean running = false;

	public AutoScrollView(Context context) {
		this(context, null);
	}

	public AutoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflater = LayoutInflater.from(context);
		this.context = context;
		this.setVerticalScrollBarEnabled(false);

		container = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(params);
		this.addView(container);

		// 获取itemHeight
		ViewGroup tempView = (ViewGroup) inflater.inflate(
				R.layout.listitem_notice_view, container, false);
		// Taken from the item layout's declared height, so that layout needs a fixed height;
		// MATCH_PARENT or WRAP_CONTENT would yield the negative constants -1 or -2.
		itemHeight = tempView.getLayoutParams().height;
		Log.d("scrollHeight", itemHeight + "");
	}

	/**
	 * 设置notices数据
	 */
	public void setNotices(List<NoticeEntity> notices) {
		this.notices = notices;
		// Read before fillNotices appends the copy, so it stays the real count: three notices give
		// noticeCount 3 and four rows.
		noticeCount = notices.size();
		container.removeAllViews();
		fillNotices(notices);
		dataReady = true;

		startAutoScroll();
	}

	/**
	 * 填充数据
	 */
	public void fillNotices(List<NoticeEntity> notices) {

		// Appends to the caller's own list, so an empty list throws IndexOutOfBoundsException here
		// and each further call with the same list adds another copy.
		notices.add(notices.get(0));
		for (NoticeEntity notice : notices) {
			LinearLayout itemView = (LinearLayout) inflater.inflate(
					R.layout.listitem_notice_view, container, false);

			TextView titleView = (TextView) itemView
					.findViewById(R.id.text_tv);
			ImageView clickButton = (ImageView) itemView
					.findViewById(R.id.view_details);

			// 为每个视图重新分配Id
			itemView.setId(View.generateViewId());
			titleView.setId(View.generateViewId());
			clickButton.setId(View.generateViewId());

			titleView.setText(notice.getNotice());
			final String url = notice.getUrl();
			if (TextUtils.isEmpty(url)) {
				clickButton.setVisibility(View.INVISIBLE);
			} else {
				clickButton.setVisibility(View.VISIBLE);
			}

			itemView.setOnClickListener(new NoticeClickListener(this, url));

			container.addView(itemView);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A tap or drag pauses stepping; lifting the finger lets the next tick step again, while a
		// cancelled gesture resumes and takes a step at once.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			userTouching = false;
			break;
		case MotionEvent.ACTION_UP:
			userTouching = true;
			break;
		case MotionEvent.ACTION_CANCEL:
			userTouching = true;
			handler.sendEmptyMessage(0);
			break;
		}

		return super.dispatchTouchEvent(ev);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Claiming the down event keeps the rest of the gesture coming to this view.
			return true;
		default:
			return super.onTouchEvent(ev);
		}
	}

	public void scrollToNext() {

		if (!running)
			return;

		// Once on the appended copy of the first notice, it jumps back to the top without
		// animation, then animates from there.
		if (currentPage >= noticeCount) {
			scrollTo(0, 0);
			currentPage = 0;
		}

		// Example: with itemHeight 60 and currentPage 2 the animation moves the offset from 120 to
		// 180.
		final int startValue = currentPage * itemHeight;

		ValueAnimator animator = ValueAnimator.ofInt(0, itemHeight)
				.setDuration(400);
		animator.addUpdateListener(new ScrollAnimatorListener(this, startValue));
		// 设置插值器
		animator.setInterpolator(new LinearInterpolator());
		animator.start();

		currentPage++;
	}

	public void stopAutoScroll() {

		// Clearing userTouching also makes any queued tick skip; a cancelled Timer cannot be
		// restarted, so startAutoScroll builds a new one.
		userTouching = false;

		if (scrollTask != null) {
			scrollTask.cancel();
		}

		if (scrollTimer != null) {
			scrollTimer.cancel();
		}

		running = false;
	}

	/**
	 * 开启timer
	 * 
	 */
	public void startAutoScroll() {
		// The list already holds the appended copy, so the size test needs at least two real
		// notices: one notice gives size 2 and no scrolling.
		if (notices == null || notices.size() <= 2 || !dataReady) {
			return;
		}

		userTouching = true;

		if (scrollTask != null) {
			scrollTask.cancel();
		}

		if (scrollTimer != null) {
			scrollTimer.cancel();
		}

		scrollTask = new AutoScrollTask(this);
		scrollTimer = new Timer();
		running = true;
		// Restores the offset of the saved or current page before ticks start.
		scrollTo(0, currentPage * itemHeight);
		// The first step comes after 2000 ms, then one every 4000 ms, each longer than the 400 ms
		// animation.
		scrollTimer.schedule(scrollTask, 2000, 4000);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the state built by onSaveInstanceState below; any other Parcelable fails the
		// cast.
		AutoScrollSavedState ss = (AutoScrollSavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		currentPage = ss.page;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		AutoScrollSavedState ss = new AutoScrollSavedState(superState);
		ss.page = currentPage;
		return ss;
	}

	/**
	 * Takes one step on each message, unless a finger is on the view.
	 */
	static class AutoScrollHandler extends Handler {
		private final AutoScrollView view;

		AutoScrollHandler(AutoScrollView view, Looper looper) {
			super(looper);
			this.view = view;
		}

		@Override
		public void handleMessage(Message msg) {
			if (view.userTouching) {
				view.scrollToNext();
			}
		}
	}

	/**
	 * Runs on the timer's thread and hands each tick to the view's handler.
	 */
	static class AutoScrollTask extends TimerTask {
		private final AutoScrollView view;

		AutoScrollTask(AutoScrollView view) {
			this.view = view;
		}

		@Override
		public void run() {
			view.handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Opens the notice's page, if it has one.
	 */
	static class NoticeClickListener implements View.OnClickListener {
		private final AutoScrollView view;
		private final String url;

		NoticeClickListener(AutoScrollView view, String url) {
			this.view = view;
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			if (!TextUtils.isEmpty(url)) {
				Intent intent = new Intent(view.getContext(), WebViewActivity.class);
				intent.putExtra("key_webview_url", url);
				intent.putExtra("key_edit_item", "通知");
				view.getContext().startActivity(intent);
			}
		}
	}

	/**
	 * Moves the view to the step's start offset plus the animated distance.
	 */
	static class ScrollAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
		private final AutoScrollView view;
		private final int startValue;

		ScrollAnimatorListener(AutoScrollView view, int startValue) {
			this.view = view;
			this.startValue = startValue;
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			view.scrollTo(0, startValue + (Integer) animation.getAnimatedValue());
		}
	}

	/**
	 * Keeps the current page across instance state saving.
	 */
	static class AutoScrollSavedState extends BaseSavedState {
		int page;

		AutoScrollSavedState(Parcelable superState) {
			super(superState);
		}

		private AutoScrollSavedState(Parcel in) {
			super(in);
			page = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The page is written after the superclass state and read back in the same order by
			// the Parcel constructor.
			super.writeToParcel(out, flags);
			out.writeInt(page);
		}

		/**
		 * The framework uses this creator to rebuild the saved state from a Parcel.
		 */
		public static final Parcelable.Creator<AutoScrollSavedState> CREATOR = new Parcelable.Creator<AutoScrollSavedState>() {
			@Override
			public AutoScrollSavedState createFromParcel(Parcel in) {
				return new AutoScrollSavedState(in);
			}

			@Override
			public AutoScrollSavedState[] newArray(int size) {
				return new AutoScrollSavedState[size];
			}
		};
	}
}
