package com.jingchen.autoload;

/**
 * A view that PullToRefreshLayout can pull down: it tells whether it is scrolled to its top.
 */
public interface Pullable {
	/**
	 * @return true when a pull may start, i.e. the content is at its top
	 */
	boolean canPullDown();
}
