/*
 * Lays out a header view above the content views and shifts both down by pullDistance, which
 * dispatchTouchEvent grows from finger movement while the content view reports canPullDown.
 * Crossing refreshHeight moves the state between INIT and RELEASE_TO_REFRESH through setState,
 * which updates the header's arrow, hint text and loading views. Lifting the finger in
 * RELEASE_TO_REFRESH enters REFRESHING and calls the listener, and every lift then schedules the
 * scroller. Callers end a refresh with showResult. The header views are looked up on the first
 * onLayout, so setState and showResult need a layout pass to have run first.
 */
package com.jingchen.autoload;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.client.R;

/**
 * 自定义的布局，用来管理两个子控件，其中一个是下拉头，一个是包含内容的pullableView（可以是
 * 实现Pullable接口的的任何View）
 * 
 */
public class PullToRefreshLayout extends RelativeLayout {

	// 初始状态
	public final static int INIT = 0;
	// 释放刷新
	public final static int RELEASE_TO_REFRESH = 1;
	// 正在刷新
	public final static int REFRESHING = 2;
	// 当前状态
	int state = INIT;
	// 刷新回调接口
	private OnRefreshListener refreshListener;
	// 下拉的距离
    public float pullDistance = 0;
	// 下来达到一定距离时，显示释放刷新
	float refreshHeight = 200;
    public float pullLimit = 8;
	// 刷新成功
	public final static int SUCCEED = 0;
	// 刷失败
	public final static int FAIL = 1;
	/**
	 * Set on the first onLayout so that the header and content views are looked up, and
	 * refreshHeight measured, only once.
	 */
	private boolean initialized = false;
	// 第一个个触摸点的
	private float startY;
	// 上次移动的最后一个点的getY();
	private float lastY;
	// 刷新中
	boolean refreshing = false;

	// 手指滑动距离与下拉头的滑动距离比，中间会随正切函数变化
	private float damping = 2;
	// 下拉箭头的转180°动画
	private RotateAnimation rotateUpAnim;
	// 均匀旋转动画
	private RotateAnimation rotateDownAnim;

	/**
	 * Created in init with the shared handler. ACTION_DOWN cancels it and startScrollBack
	 * schedules it.
	 */
	RefreshScroller scroller;

	private View headerView;

	// 下拉箭头
	View arrowView;

	// 刷新的progressBar
	private View loadingView;

	// 刷新结果图标
	private View resultView;

	// 刷新的文字
	private TextView hintText;

	// 实现了Pullable接口的View
	private View pullableView;
	/**
	 * Is 0 while one pointer is tracked. ACTION_POINTER_UP sets it to -1, so the next move adds no
	 * distance and only re-syncs lastY to the remaining finger.
	 */
	private int touchState;

	Handler handler;

	public PullToRefreshLayout( Context context ) {
		super( context );
		init( context );
	}

	public PullToRefreshLayout( Context context, AttributeSet attrs ) {
		super( context, attrs );
		init( context );
	}

	public PullToRefreshLayout( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		init( context );
	}

	final void startScrollBack() {
		this.scroller.schedule( 5 );
	}

	/**
	 * Both animations get a linear interpolator so the arrow and the loading icon rotate at a
	 * constant speed.
	 */
	private void init( Context context ) {
		handler = new RefreshHandler( this );
		scroller = new RefreshScroller( this, handler );
		// 初始化动画
		rotateUpAnim = (RotateAnimation) AnimationUtils.loadAnimation( context,
				R.anim.pulltoupdate );
		rotateDownAnim = (RotateAnimation) AnimationUtils.loadAnimation( context,
				R.anim.release2update );
		LinearInterpolator lir = new LinearInterpolator();
		rotateUpAnim.setInterpolator( lir );
		rotateDownAnim.setInterpolator( lir );
	}

	private void findViews() {
		arrowView = headerView.findViewById( R.id.pull_icon );
		hintText = (TextView) headerView.findViewById( R.id.state_tv );
		loadingView = headerView.findViewById( R.id.refreshing_icon );
		resultView = headerView.findViewById( R.id.state_iv );

	}

	/**
	 * Any value other than the three states is stored but leaves the header views unchanged.
	 */
	final void setState( int state ) {
		this.state = state;

		switch (this.state) {
		case INIT:
			resultView.setVisibility( View.GONE );
			hintText.setText( R.string.pull_to_refresh );
			arrowView.clearAnimation();
			arrowView.setVisibility( View.VISIBLE );
			break;

		case RELEASE_TO_REFRESH:
			hintText.setText( R.string.release_to_refresh );
			arrowView.startAnimation( rotateUpAnim );
			break;

		case REFRESHING:

			arrowView.clearAnimation();
			loadingView.setVisibility( View.VISIBLE );
			arrowView.setVisibility( View.INVISIBLE );
			loadingView.startAnimation( rotateDownAnim );
			hintText.setText( R.string.refreshing );
			break;
		}
	}

	/**
	 * 完成刷新操作，显示刷新结果。注意：刷新完成后一定要调用这个方法
	 */
	public void showResult( int result ) {
		// The loading view is stopped first. Any result other than SUCCEED takes the failure
		// branch.
		loadingView.clearAnimation();
		loadingView.setVisibility( View.GONE );
		switch (result) {
		case SUCCEED:
			// 刷新成功
			resultView.setVisibility( View.VISIBLE );
			hintText.setText( R.string.refresh_succeed );
			resultView.setBackgroundResource( R.drawable.refresh_succeed );
			break;
		case FAIL:
		default:
			// 刷新失败
			resultView.setVisibility( View.VISIBLE );
			hintText.setText( R.string.refresh_fail );
			resultView.setBackgroundResource( R.drawable.refresh_failed );
			break;
		}
		// 刷新结果停留1秒
		new ResultHandler( this ).sendEmptyMessageDelayed( 0, 1000 );

	}

	@Override
	public boolean dispatchTouchEvent( MotionEvent event ) {

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = event.getY();
			lastY = startY;
			// Stops any scroll-back in progress, so the finger takes over from the current
			// pullDistance.
			scroller.cancel();
			// 如果按下后马上抬起，
			// move事件不会调用，touchState任为-1，会导致接下来的move拖动失败
			touchState = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == 0) {
				if (((Pullable) pullableView).canPullDown()) {
					// The finger's movement is divided by damping. At pullDistance 0, damping is
					// 2, so a 100 px move adds 50 px. The result is then clamped to the range 0 to
					// the measured height.
					pullDistance += ((event.getY() - lastY) / damping);
					if (pullDistance < 0)
						pullDistance = 0;
					if (pullDistance > this.getMeasuredHeight())
						pullDistance = getMeasuredHeight();
					if (state == REFRESHING) {
						// 正在刷新的时候触摸移动
						refreshing = true;
					}
				}
			} else {
				touchState = 0;
			}
			lastY = event.getY();
			// 根据下拉距离改变比例
			damping = (float) (2 + 2 * Math.tan( Math.PI / 2 / getMeasuredHeight()
					* pullDistance ));
			requestLayout();
			// Both checks run after every move. At exactly refreshHeight both fire in turn, and
			// the state ends as RELEASE_TO_REFRESH.
			if (pullDistance <= refreshHeight && state == RELEASE_TO_REFRESH) {
				setState( INIT );
			}
			if (pullDistance >= refreshHeight && state == INIT) {
				setState( RELEASE_TO_REFRESH );
			}

			// 下拉的时候不让listView接受事件
			if (pullDistance > 8) {
				// The rewritten event still reaches super below, so the children see ACTION_CANCEL
				// instead of the move.
				event.setAction( MotionEvent.ACTION_CANCEL );
			}
			break;

		// 手指抬起
		case MotionEvent.ACTION_UP:
			if (pullDistance > refreshHeight) {
				refreshing = false;
			}
			// 释放时进入刷新状态并回调
			if (state == RELEASE_TO_REFRESH) {
				setState( REFRESHING );
				if (refreshListener != null) {
					refreshListener.onRefresh( this );
				}
			}

			// Runs on every lift, whether or not a refresh was started.
			startScrollBack();
			break;
		// 有一只手指抬起
		case MotionEvent.ACTION_POINTER_UP:
			touchState = -1;
			break;
		}
		super.dispatchTouchEvent( event );
		// Always returns true after passing the event down, so this layout keeps receiving the
		// rest of the gesture even when no child handles it.
		return true;
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		if (!initialized) {

			headerView = this.findViewById( R.id.pull_view );

			pullableView = this.findViewById( R.id.content_view );
			initialized = true;
			findViews();
			// refreshHeight becomes the measured height of the header's first child, replacing the
			// default of 200.
			this.refreshHeight = ((ViewGroup) headerView).getChildAt( 0 )
					.getMeasuredHeight();

		}
		// 下拉头的布局
		headerView.layout( 0, (int) pullDistance - headerView.getMeasuredHeight(),
				headerView.getMeasuredWidth(), (int) pullDistance );
		// 内容栏的布局

		int top = (int) pullDistance;
		int bottom = (int) pullDistance;
		// Non-header children are stacked top to bottom, starting at pullDistance, and GONE
		// children take no space. For example, pullDistance 120 with one child 800 high gives that
		// child bounds 120 to 920.
		for (int i = 0, childCount = this.getChildCount(); i < childCount; i++) {
			// 根据测量后的结果，通过layout方法将其布局。
			if (this.getChildAt( i ) != headerView) {
				View child = this.getChildAt( i );
				if (child.getVisibility() == View.GONE) {
					continue;
				}
				bottom += child.getMeasuredHeight();
				child.layout( 0, top, child.getMeasuredWidth(), bottom );
				top += child.getMeasuredHeight();
			}

		}

	}

	public void setOnRefreshListener( OnRefreshListener listener ) {
		this.refreshListener = listener;

	}

}
