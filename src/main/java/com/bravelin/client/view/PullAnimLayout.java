/*
 * Provides a scroll view whose content sits under a scaled header image. When the view is at its
 * top, vertical drags grow the header and push the content down, and releasing animates both back.
 * init builds a FrameLayout holding the header and the content with a top margin.
 * dispatchTouchEvent turns finger movement into offset, header progress and margin, and
 * HeadImagView sizes and draws its bitmap from that progress. Every touch event is still passed on
 * to ScrollView, so normal scrolling keeps working.
 */
package com.bravelin.client.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.bravelin.client.R;
import com.bravelin.client.util2.FormatUtils;

public class PullAnimLayout extends ScrollView {
	private HeadImagView headView;
	private View contentView;
	private FrameLayout.LayoutParams contentParams;
	private float lastY;
	private float deltaY;
	private int touchSlop;
	private int baseMargin;
	private int offset = 0;
	private int headHeight;
	boolean pulling = false;

	public PullAnimLayout(Context context) {
		super(context);
		init(context);
	}

	public PullAnimLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullAnimLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		FrameLayout container = new FrameLayout(context);
		container.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		View head = LayoutInflater.from(context).inflate(
				R.layout.layout_mainfragment_head, null);

		headView = (HeadImagView) head.findViewById(R.id.head_imagview);
		headView.setInitProgress(0.9f);

		contentView = LayoutInflater.from(context).inflate(
				R.layout.layout_mainfragment_main, null);

		contentParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// The unscaled bitmap height, used both for the content margin and as the pull distance
		// that changes progress by 1.
		headHeight = headView.getInitialHeight();
		touchSlop = ViewConfiguration.getTouchSlop();

		// The content starts 17 dip-units above the bitmap's full bottom. For example, headHeight
		// 400 with a 17-unit term of 34 px gives baseMargin 366.
		baseMargin = headHeight - FormatUtils.dipToPx(context, 17.0F);
		contentParams.topMargin = baseMargin;

		contentView.setLayoutParams(contentParams);

		container.addView(head);
		container.addView(contentView);

		this.addView(container);
	}

	public boolean canScrollUp() {
		// Below API 14, a nonzero scrollY also counts as being able to scroll up.
		if (Build.VERSION.SDK_INT < 14) {
			return ViewCompat.canScrollVertically(PullAnimLayout.this, -1)
					|| PullAnimLayout.this.getScrollY() > 0;
		} else {
			return ViewCompat.canScrollVertically(PullAnimLayout.this, -1);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		float maxProgress = 1.3f;

		final float curY = event.getY();

		switch (event.getActionMasked()) {

		case MotionEvent.ACTION_DOWN:
			lastY = curY;
			break;

		case MotionEvent.ACTION_MOVE:
			deltaY = curY - lastY;
			lastY = curY;

			// A drag is treated as a pull only at the top edge; otherwise the ScrollView scrolls
			// normally.
			if (!canScrollUp()) {

				pulling = true;

				// Each move adds a fifth of the finger movement, truncated per event: a 12px move
				// adds 2, while a 4px move adds 0. Upward moves make offset negative, with no
				// lower bound.
				offset += (int) (deltaY / 5);

				// With headHeight 400 and offset 40, progress is 0.9 + 0.1 = 1.0. It is capped at
				// 1.3 but has no floor.
				float progress = headView.getInitProgress() + offset
						/ (float) headHeight;
				if (progress > maxProgress) {
					progress = maxProgress;
				}
				headView.setCurrentProgress(progress);

				// The content moves twice as fast as offset, up to the view's measured height.
				contentParams.topMargin = baseMargin + (int) (2f * offset);
				if (contentParams.topMargin > getMeasuredHeight()) {
					contentParams.topMargin = getMeasuredHeight();
				}
				contentView.setLayoutParams(contentParams);
			}

			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// On release or cancel, the header scale animates from its current value back to the
			// initial one over 500ms.
			if (pulling) {
				ValueAnimator anim = ValueAnimator.ofFloat(
						headView.getCurrentProgress(),
						headView.getInitProgress());
				anim.setDuration(500);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {

						float curV = (Float) animation.getAnimatedValue();

						// Offset is rederived from the animated progress, so on the last frame it
						// is 0 again and the next pull starts from rest. Here the margin follows
						// offset one-to-one, and the header's requestLayout re-lays out the
						// container so the changed margin takes effect.
						offset = (int) ((curV - headView.getInitProgress())
								* headHeight);
						contentParams.topMargin = baseMargin + offset;
						headView.setCurrentProgress(curV);
					}
				});

				anim.start();
				// Cleared at once so that a second UP or CANCEL does not start another animation.
				pulling = false;
			}

			break;

		}

		return super.dispatchTouchEvent(event);
	}

	public static class HeadImagView extends View {

		/**
		 * currentProgress stays 0 until setInitProgress is called, and until then the view
		 * measures as 0 by 0.
		 */
		private float initProgress = 1.0f;
		private float currentProgress;
		private Bitmap bitmap;

		public HeadImagView(Context context) {
			super(context);
			loadBitmap();
		}

		public HeadImagView(Context context, AttributeSet attrs) {
			super(context, attrs);
			loadBitmap();
		}

		public HeadImagView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			loadBitmap();
		}

		public float getInitProgress() {
			return initProgress;
		}

		public float getCurrentProgress() {
			return currentProgress;
		}

		public void setInitProgress(float initProgress) {
			this.initProgress = initProgress;
			// Setting the initial scale also resets the current one, so the header starts at rest.
			this.currentProgress = initProgress;
		}

		private void loadBitmap() {
			bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.img_index_bg));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The size follows the scale: a 600x400 bitmap at progress 1.2 measures 720x480.
			setMeasuredDimension(
					(int) (bitmap.getWidth() * currentProgress),
					(int) (bitmap.getHeight() * currentProgress));
		}

		private int getInitialHeight() {
			return bitmap.getHeight();
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Scaling from the top-left corner keeps the image anchored there while it grows.
			canvas.scale(currentProgress, currentProgress, 0, 0);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}

		public void setCurrentProgress(float progress) {
			this.currentProgress = progress;
			// requestLayout is needed because the measured size changes, not just the drawing;
			// postInvalidate then repaints the view.
			requestLayout();
			postInvalidate();
		}
	}

}
