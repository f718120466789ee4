package com.bravelin.client.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that calls OnLoadMoreListener once the last row is fully on screen. Auto load must be
 * enabled, which also adds the LoadMoreLayout footer.
 */
public class LoadMoreListView extends ListView {
	private boolean canLoadMore = true;
	
	private boolean autoLoadEnabled = false;

	private OnLoadMoreListener loadMoreListener;

	protected LoadMoreLayout loadMoreLayout;
	
	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public LoadMoreListView(Context context){
		this(context, null);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
		init(context);
	}

	public void init(Context context) {
		loadMoreLayout = new LoadMoreLayout(context);
		loadMoreLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a failed load can be retried by tapping the footer. NO_MORE stays blocked
				// until the list loads its first page again.
				if (((LoadMoreLayout) view).getState() == LoadMoreLayout.STATE_LOAD_FAIL) {
					canLoadMore = true;
					tryAutoLoad();
				}
			}
		});
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		tryAutoLoad();
	}

	private void tryAutoLoad() {
		// This runs on every scroll change. The LOADING check stops repeat onLoadMore calls while
		// a load is in flight.
		if (loadMoreListener != null && isAutoLoadEnabled() && canLoadMore && loadMoreLayout.getState() != LoadMoreLayout.STATE_LOADING && isLastItemVisible()) {
			loadMoreLayout.setState(LoadMoreLayout.STATE_LOADING);
			loadMoreListener.onLoadMore();
		}
	}

	/**
	 * Callers report the result of a load here; a failed or last load stops loading more until a
	 * later report (a fresh first page) allows it again. When the list is empty, or every row
	 * including the footer fits on screen, the footer is hidden instead.
	 */
	public void setLoadState(int state) {
		if (loadMoreListener != null && isAutoLoadEnabled()) {
			canLoadMore = state != LoadMoreLayout.STATE_LOAD_FAIL && state != LoadMoreLayout.STATE_NO_MORE;
			if (getCount() == 0 || getCount() == getChildCount()) {
				loadMoreLayout.setState(LoadMoreLayout.STATE_NOTHING);
				return;
			}
			loadMoreLayout.setState(state);
		}
	}

	public boolean isLastItemVisible() {
		// If all rows fit on screen, scrolling cannot reach a hidden last row, so this counts as
		// not visible.
		if (getCount() == 0 || getChildCount() == getCount()) return false;
		if (getLastVisiblePosition() == getCount() - 1) {
			// Child indexes count from the first visible position. For example, last 12 and first
			// 9 give child 3.
			View view = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
			if (view != null && view.getBottom() <= getMeasuredHeight())
				return true;
		}
		return false;
	}

	public void setLoadMoreListener(OnLoadMoreListener listener) {
		this.loadMoreListener = listener;
	}

	public boolean isAutoLoadEnabled() {
		return autoLoadEnabled;
	}

	/**
	 * Adds the footer only when there is none yet, and removes it when disabling. This keeps
	 * loadMoreLayout attached at most once.
	 */
	public void setAutoLoadEnable(boolean enableAutoLoad) {
		this.autoLoadEnabled = enableAutoLoad;
		if (enableAutoLoad) {
			if (getFooterViewsCount() < 1)
				addFooterView(loadMoreLayout);
		} else {
			if (getFooterViewsCount() > 0)
				removeFooterView(loadMoreLayout);
		}
	}
}
