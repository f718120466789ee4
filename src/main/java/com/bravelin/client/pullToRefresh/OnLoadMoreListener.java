/*
 * Callback the list calls to ask for its next page; it passes no page number.
 */
package com.bravelin.client.pullToRefresh;

/**
 * Called by LoadMoreListView when the list is scrolled to its end and the next page is wanted.
 */
public interface OnLoadMoreListener {
	void onLoadMore();
}
