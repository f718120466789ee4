/*
 * A ListView that draws a caller-supplied header view over its top rows, placed and faded
 * according to a state the adapter reports. The adapter must implement PinnedAdapter. onMeasure
 * sizes the header, and onLayout places it at the top and calls updateHeader with the first
 * visible position. updateHeader asks the adapter for state 0, 1 or 2, configures the header with
 * an alpha value, and moves it up when it is being pushed. dispatchDraw paints it after the rows
 * whenever headerVisible is set. updateHeader is public so it can also be called with a new first
 * visible position between layouts.
 */
package com.bravelin.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 顶部固定头部的ListView，头部随下一个section的滚动被向上推出
 */
public class PinnedHeaderListView extends ListView {
    /**
     * 实现固定头部的适配器，用于更新当前部分的头部View
     */
    public interface PinnedAdapter {
        /**
         * 配置要固定的头View
         */
        void configureHeader(View header, int position, int alpha);

        /**
         * 返回指定位置的头部状态
         *
         * @param position section位置
         * @return 0 不显示，1 显示，2 被向上推
         */
        int getHeaderState(int position);
    }

    // 固定头View
    private View headerView;
    // 头View的高
    private int headerHeight;
    // 头View的宽
    private int headerWidth;
    // headerView是否可见
    private boolean headerVisible;
    // 数据适配器
    private PinnedAdapter adapter;

    /**
     * 初始化PinnedHeaderListView
     *
     * @param context  上下文
     */
    public PinnedHeaderListView(Context context) {
        super(context);
    }

    /**
     * 初始化PinnedHeaderListView
     *
     * @param context 上下文
     * @param attrs   属性集合
     */
    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 初始化PinnedHeaderListView
     *
     * @param context  上下文
     * @param attrs    属性集合
     * @param defStyle 默认样式
     */
    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 给ListView设置头
     *
     * @param header 要固定在顶部的头
     */
    public void setPinnedHeaderView(View header) {
        headerView = header;
        if (headerView != null) {
            setFadingEdgeLength(0); // 设置顶部或底部滚动时衰落边缘长度
        }
        requestLayout(); // 执行布局
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Cast after super.setAdapter, so a non-PinnedAdapter adapter is already installed on the
        // list when the ClassCastException is thrown.
        this.adapter = (PinnedAdapter) adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) { // 如果存在头部
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec); // 测量头部
            headerWidth = headerView.getMeasuredWidth(); // 取出测量宽度
            headerHeight = headerView.getMeasuredHeight(); // 取出测量高度
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) { // 布局headerView
            // Reset to the top-left corner on every layout before updateHeader may move it; the
            // list padding is not applied.
            headerView.layout(0, 0, headerWidth, headerHeight);
            updateHeader(getFirstVisiblePosition()); // 更新固定头部
        }
    }

    // 头不显示
    private static final int PINNED_HEADER_GONE = 0;
    // 头完整显示在顶部
    private static final int PINNED_HEADER_VISIBLE = 1;
    // 头被下一个section向上推
    private static final int PINNED_HEADER_PUSHED_UP = 2;

    /**
     * 更新头View。
     * 判断头View是否可见、设置头部是否需要固定、设置头部固定到什么位置
     *
     * @param firstVisiblePosition list中第一个可视的项目
     */
    public void updateHeader(int firstVisiblePosition) {
        if (headerView == null || adapter == null) { // 如果头部View或适配器不存在
            return;
        }
        final int state = adapter.getHeaderState(firstVisiblePosition); // 得到头部的状态
        switch (state) {
            case PINNED_HEADER_GONE: { // 头部不显示
                headerVisible = false;
                break;
            }
            case PINNED_HEADER_VISIBLE: { // 头完整显示在顶部
                // 255 is fully opaque.
                adapter.configureHeader(headerView, firstVisiblePosition, 255);
                if (headerView.getTop() != 0) { // 顶部不在（0，0）位置
                    headerView.layout(0, 0, headerWidth, headerHeight); // 在顶部位置布局
                }
                headerVisible = true; // 头可见
                break;
            }
            case PINNED_HEADER_PUSHED_UP: { // 头被向上推，并随之变得透明
                // Child 0 is the first visible row, whose bottom edge sets how far the header is
                // pushed.
                View firstView = getChildAt(0);
                int bottom = firstView.getBottom();
                final int itemHeight = firstView.getHeight();
                final int headerHeight = headerView.getHeight();
                int y = 0;
                int alpha = 255; // 完全不透明
                // Shifts and fades the header by the same amount. For example, with a 40px header
                // and a row bottom at 10, y = -30 and alpha = 255 × 10 / 40 = 63 with integer
                // division.
                if (bottom < headerHeight) { // bottom小于头的高
                    y = (bottom - headerHeight);
                    alpha = 255 * (headerHeight + y) / headerHeight;
                }
                adapter.configureHeader(headerView, firstVisiblePosition, alpha);
                // Lays out again only when the header is not already at y, which avoids needless
                // layout passes while scrolling.
                if (headerView.getTop() != y) { // 判断当前的位置是否为y
                    headerView.layout(0, y, headerWidth, headerHeight + y); // 不为y时，布局
                }
                headerVisible = true; // 头View可见
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) { // 如果固定头部可视
            // The header is not a child of the list, so it is drawn by hand over the rows.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

}
