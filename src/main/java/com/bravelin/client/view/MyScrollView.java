/*
 * A ScrollView that passes its new vertical scroll offset to one optional listener every time its
 * scroll position changes.
 */
package com.bravelin.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
    /**
     * Holds only one listener; setting another replaces it, and null turns reporting off.
     */
    private ScrollListener scrollListener;

    public interface ScrollListener {
        void onScrolled(int y);
    }

    public MyScrollView(Context context) {
        this(context, null);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Only the new top offset is passed; the horizontal and previous offsets are dropped.
            scrollListener.onScrolled(t);
        }
    }
}
