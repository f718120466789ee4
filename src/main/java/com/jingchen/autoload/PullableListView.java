/*
 * Extends ListView with a load-more footer and the canPullDown check that PullToRefreshLayout
 * calls. Every constructor inflates and adds the footer, and setFooterState switches it among
 * ready (0), loading (1) and error (3). checkLoadMore runs on scroll changes and on finger lift.
 * It starts a load only when auto-loading is on, the list is at its bottom, a listener is set, no
 * load is running and the finger has lifted. A footer tap starts a load without regard to the
 * auto-load flag. The caller ends each load with finishLoad.
 */
package com.jingchen.autoload;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravelin.client.R;

/**
 * 可上拉加载的ListView。
 */
public class PullableListView extends ListView implements Pullable {

	private View footerView;

	// 加载更多文本 和 加载动画
    private TextView footerText;

	private ImageView footerImage;

	private OnLoadListener loadListener;
	// 加载动画
	private AnimationDrawable loadingAnimation;

    // 当前状态
	int state = 0;
	/**
	 * False from touch-down until the finger lifts, so scrolling under the finger does not trigger
	 * loads.
	 */
	boolean canAutoLoad = true;
	boolean autoLoadEnabled = false;

	// 与footerview内容对应
	private void setFooterState( int state ) {
		this.state = state;
		// Values other than 0, 1 and 3 are stored but change no views.
		switch (state) {
		case 0:
			// 一切准备就绪。等待加载
			loadingAnimation.stop();
			footerImage.setVisibility( View.INVISIBLE );
			footerText.setVisibility( View.VISIBLE );
			footerText.setText( R.string.load_more );
			break;

		case 1:
			// 加载中
			footerImage.setVisibility( View.VISIBLE );
			loadingAnimation.start();
			footerText.setVisibility( View.VISIBLE );
			footerText.setText( R.string.loading_more );
			break;

		case 3:
			// 非正常加载结束
			loadingAnimation.stop();
			footerImage.setVisibility( View.INVISIBLE );
			footerText.setVisibility( View.VISIBLE );
			footerText.setText( R.string.load_error );
			break;
		}
	}

	public PullableListView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		initFooter( context );
	}

	public PullableListView( Context context ) {
		super( context );
		initFooter( context );
	}

	public PullableListView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		initFooter( context );
	}

	private void initFooter( Context context ) {
		footerView = LayoutInflater.from( context ).inflate(
				R.layout.pull_footer_view, null );
		footerView.setOnClickListener( new FooterClickListener(this));
		footerImage = (ImageView) footerView
				.findViewById( R.id.pull_to_load_image );
		footerText = (TextView) footerView
				.findViewById( R.id.pull_to_load_text );
		footerImage.setImageResource( R.drawable.load_animation );
		loadingAnimation = (AnimationDrawable) footerImage.getDrawable();

		// Added as non-selectable with no data. Because it is already present,
		// setAutoLoadEnable(true) finds a footer and does not add it again.
		this.addFooterView( footerView, null, false );
	}

	/**
	 * 加载完毕时调用
	 * 
	 * @param success
     *            加载是否成功
	 */
	public void finishLoad( boolean success ) {
		// A failure also turns auto-loading off, so later loads come only from footer taps or from
		// calling setAutoLoadEnable(true).
		if (success) {
			setFooterState( 0 );
		} else {
			setFooterState( 3 );
			autoLoadEnabled = false;
		}
	}

	@Override
	public boolean canPullDown() {
		// An empty list always allows pulling. Otherwise, position 0 must be visible with its top
		// at or below the list's top edge.
		if (getCount() == 0) {
			// 没有item的时候也可以下拉刷新
			return true;
		} else if (getFirstVisiblePosition() == 0
				&& getChildAt( 0 ).getTop() >= 0) {
			// 滑到ListView的顶部了
			return true;
		} else
			return false;
	}

	/**
	 * The last item must be visible, and its child view must exist and start above the list's
	 * bottom edge.
	 */
	public boolean isAtBottom() {
		if (getCount() == 0) {
			// 没有item的时候也可以上拉加载
			return true;
		} else if (getLastVisiblePosition() == getCount() - 1
				&& getChildAt( getLastVisiblePosition() - getFirstVisiblePosition() ) != null
				&& getChildAt( getLastVisiblePosition() - getFirstVisiblePosition() )
						.getTop() < this.getMeasuredHeight()) {
			// 滑到底部了
			return true;
		} else
			return false;
	}

	/**
	 * The footer switches to loading before the listener is called, so a listener that finishes
	 * at once resets it. state 1 blocks repeat calls until finishLoad resets it.
	 */
	final void checkLoadMore() {
		if (autoLoadEnabled && isAtBottom() && loadListener != null
				&& state != 1 && canAutoLoad) {
			setFooterState( 1 );
			loadListener.onLoad( this );
		}
	}

	@Override
	protected void onScrollChanged( int l, int t, int oldl, int oldt ) {
		super.onScrollChanged( l, t, oldl, oldt );
		// Every scroll movement re-checks, so a fling that settles at the bottom after the finger
		// lifts starts a load.
		checkLoadMore();
	}

	@Override
	public boolean onTouchEvent( android.view.MotionEvent ev ) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 当刚一碰到屏幕，不可自动加载
			canAutoLoad = false;
			break;
		case MotionEvent.ACTION_UP:
			// 手抬起后进行列表底部检查，可自动加载
			canAutoLoad = true;
			checkLoadMore();
			break;
		}
		return super.onTouchEvent( ev );
	}

	// 允许加载更多
	public void setAutoLoadEnable( boolean enable ) {
		autoLoadEnabled = enable;
		if (autoLoadEnabled) {
			// The footer is re-added only when the list has no footer views, so this never adds a
			// second one.
			if (this.getFooterViewsCount() < 1) {
				this.addFooterView( footerView );
			}

		} else {
			if (this.getFooterViewsCount() > 0) {
				this.removeFooterView( footerView );
			}
		}
	}

	public void setOnLoadListener( OnLoadListener listener ) {
		this.loadListener = listener;
	}

	/**
	 * A tap on the footer loads the next page, unless a load is already running.
	 */
	static class FooterClickListener implements View.OnClickListener {
		private final PullableListView listView;

		FooterClickListener( PullableListView listView ) {
			this.listView = listView;
		}

		@Override
		public void onClick( View v ) {
			if (listView.state != 1 && listView.loadListener != null) {
				listView.setFooterState( 1 );
				listView.loadListener.onLoad( listView );
			}
		}
	}
}
