/*
 * Callback that PullToRefreshLayout fires, passing itself, when a refresh should start.
 */
package com.jingchen.autoload;

/**
 * 刷新回调：the header of PullToRefreshLayout was released past the refresh height.
 */
public interface OnRefreshListener {
	void onRefresh(PullToRefreshLayout pullToRefreshLayout);
}
