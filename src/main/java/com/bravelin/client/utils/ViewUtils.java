/*
 * Maps an adapter position of a list or grid to the child view that currently draws it.
 */
package com.bravelin.client.utils;

import android.view.View;
import android.widget.AbsListView;

/**
 * Helpers for list and grid views.
 */
public class ViewUtils {

	/**
	 * The child view showing the item at this adapter position, or null when that item is not on
	 * screen.
	 */
	public static View getViewByPosition(AbsListView listView, int position) {
		int first = listView.getFirstVisiblePosition();
		// Children exist only for visible rows: with first visible position 10 and 5 children,
		// last is 14, and position 12 is child 2.
		int last = first + listView.getChildCount() - 1;
		if (position < first || position > last) {
			return null;
		}
		return listView.getChildAt(position - first);
	}
}
