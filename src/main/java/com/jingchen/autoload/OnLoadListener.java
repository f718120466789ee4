/*
 * Callback that a PullableListView fires, passing itself, when more items should be loaded.
 */
package com.jingchen.autoload;

/**
 * 上拉加载回调：PullableListView reached its end, or its footer was tapped.
 */
public interface OnLoadListener {
	void onLoad(PullableListView pullableListView);
}
