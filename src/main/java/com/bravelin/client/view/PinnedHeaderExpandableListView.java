/*
 * An expandable list that draws the current group's header over the top of the list, pushes it up
 * as the next group arrives, and toggles that group when the pinned header is tapped. The adapter
 * must also implement HeaderAdapter: setAdapter casts it and takes its header view, and expansion
 * state is kept there via getGroupState and setGroupExpanded. onGroupClick and toggleGroup keep
 * that state in step with the list's own expandGroup and collapseGroup calls. onMeasure sizes the
 * header, while onLayout and onScroll find the first visible group and child and call
 * updateHeader. updateHeader uses getHeaderState to decide whether the header is hidden, at the
 * top, or shifted up. dispatchDraw paints it over the rows while headerVisible is set.
 */
package com.bravelin.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener, ExpandableListView.OnGroupClickListener {
    /**
     * Group states exchanged through this interface are 1 for expanded and 0 for collapsed.
     */
    public interface HeaderAdapter {
        /**
         * 返回指定组的展开状态
         */
        int getGroupState(int groupPosition);

        /**
         * 设置指定组的展开状态
         */
        void setGroupExpanded(int groupPosition, int expanded);

        /**
         * 配置指定组位置上的头部
         */
        void configureHeader(View header, int groupPosition, int childPosition);

        /**
         * 返回头
         */
        View getHeaderView();
    }

    // 头View
    private View headerView;
    // 头View的宽
    private int headerWidth;
    // 头View的高
    private int headerHeight;
    // 头是否可见
    private boolean headerVisible;
    // 组展开状态状态
    private static final int GROUP_EXPAND = 1;
    // 组折叠状态状态
    private static final int GROUP_COLLAPSE = 0;
    // 上次头View的状态
    private int lastHeaderState = -1;
    // 数据适配器
    private HeaderAdapter adapter;
    // 上次mouse down的X坐标
    private float downX;
    // 上次mouse down的Y坐标
    private float downY;

    /**
     * 初始化
     *
     * @param context  上下文
     * @param attrs    属性集合
     * @param defStyle 默认样式
     */
    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs,
                                          int defStyle) {
        super(context, attrs, defStyle);
        bindListeners();
    }

    /**
     * 初始化
     *
     * @param context 上下文
     * @param attrs   属性集合
     */
    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindListeners();
    }

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public PinnedHeaderExpandableListView(Context context) {
        super(context);
        bindListeners();
    }

    /**
     * 给ListView设置头
     *
     * @param header 要固定在顶部的头
     */
    private void setHeaderView(View header) {
        headerView = header;
        if (headerView != null) {
            // WRAP_CONTENT height lets measureChild in onMeasure size the header to its content; a
            // zero fading edge keeps the list edge from fading under the header.
            headerView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        // The list registers itself as its own scroll listener, so a later setOnScrollListener by
        // another caller would stop onScroll from moving the header.
        setOnScrollListener(this); // 设置listener
        setOnGroupClickListener(this); // 设置group点击listener
    }

    /**
     * 单击Header的时候折叠或展开Header所在的组
     */
    private void toggleGroup() {
        int firstVisiblePosition = getFirstVisiblePosition();
        // The first visible flat row is mapped to the group the pinned header is showing, so the
        // tap toggles that group.
        long elPos = getExpandableListPosition(firstVisiblePosition); // 显示的列表切换成区域
        int groupPosition = getPackedPositionGroup(elPos); // 得到第一个显示的组的ID
        if (adapter.getGroupState(groupPosition) == GROUP_EXPAND) { // 判断组的展开状态
            collapseGroup(groupPosition);
            adapter.setGroupExpanded(groupPosition, GROUP_COLLAPSE);
        } else {
            expandGroup(groupPosition);
            adapter.setGroupExpanded(groupPosition, GROUP_EXPAND);
        }
        // Scrolls the toggled group's row to the top so the header and list agree again.
        setSelectedGroup(groupPosition);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (headerVisible) { // 如果头是可见的
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: // 处理Touch按下事件
                    downX = ev.getX(); // 按下的X坐标
                    downY = ev.getY(); // 按下的Y坐标
                    // 如果按下的X和Y坐标都在头上，则说明点到了头上，消费该事件
                    if (downX <= headerWidth && downY <= headerHeight) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    float x = ev.getX();
                    float y = ev.getY();
                    float offsetX = Math.abs(x - downX);
                    float offsetY = Math.abs(y - downY);
                    // Both points must lie in the header area and the finger must move no more
                    // than the header's size. For example, with a 300×60 header, a down at (10,10)
                    // and an up at (290,50) give offsets of 280 and 40, which toggles the group.
                    if (x <= headerWidth && y <= headerHeight
                            && offsetX <= headerWidth && offsetY <= headerHeight) {
                        // 当按下和放开的坐标都在头上，并且按下和放开的位置距离不长时，则触发收缩或展开
                        if (headerView != null) {
                            toggleGroup(); // 单击Header的时候折叠或展开Header所在的组
                        }
                        return true;
                    }
            }
        }
        return super.onTouchEvent(ev); // 不是头上的Touch事件，则交给父类处理
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // Throws ClassCastException if the adapter does not implement HeaderAdapter. The header is
        // taken before super.setAdapter so it exists by the first layout.
        this.adapter = (HeaderAdapter) adapter;
        setHeaderView(this.adapter.getHeaderView());
        super.setAdapter(adapter);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        // Returning true suppresses the default handling, so expansion changes only here; a state
        // other than 0 or 1 changes nothing.
        if (adapter.getGroupState(groupPosition) == GROUP_COLLAPSE) { // 判断组折叠状态
            adapter.setGroupExpanded(groupPosition, GROUP_EXPAND); // 设置新的折叠状态
            parent.expandGroup(groupPosition); // ListView执行组展开
        } else if (adapter.getGroupState(groupPosition) == GROUP_EXPAND) {
            adapter.setGroupExpanded(groupPosition, GROUP_COLLAPSE);
            parent.collapseGroup(groupPosition);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) { // 如果头存在
            // The header is not a real child, so it is measured by hand with the list's own specs
            // after the list measures itself.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec); // 测量子View
            headerWidth = headerView.getMeasuredWidth(); // 头View的宽度
            headerHeight = headerView.getMeasuredHeight(); // 头View的高度
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The first visible flat row is converted to a packed group and child position; the child
        // is -1 when that row is a group row.
        long flp = getExpandableListPosition(getFirstVisiblePosition()); // 获取FirstVisiblePosition的索引
        int previousGroupPosition = getPackedPositionGroup(flp); // 获取第一个可视的位置组
        int childPosition = getPackedPositionChild(flp); // 获取第一个可视的位置子View
        int state = getHeaderState(previousGroupPosition, childPosition); // 获取Header的状态
        // lastHeaderState starts at -1, which getHeaderState never returns, so the first layout
        // always places the header; after that it is placed again only on a state change.
        if (headerView != null && adapter != null
                && state != lastHeaderState) { // 当Header存在并且Header的状态与上次的不一致时重新布局
            lastHeaderState = state;
            int paddingLeft = getPaddingLeft();
            headerView.layout(paddingLeft, 0, paddingLeft + headerWidth,
                    headerHeight);
        }
        updateHeader(previousGroupPosition, childPosition);
    }

    /**
     * 每当Header滚动时调用
     *
     * @param groupPosition  组位置
     * @param childPosition  子View位置
     */
    public void updateHeader(int groupPosition, int childPosition) {
        if (headerView == null || adapter == null
                || ((ExpandableListAdapter) adapter).getGroupCount() == 0)
            return; // 判断头是否存在，适配器是否存在，组的数量是否存在
        // Recomputed here because the header's state depends on the scroll position and not only
        // on the state saved in onLayout.
        int state = getHeaderState(groupPosition, childPosition); // 组，和组中View的位置是否为-1，判断组是不是展开的
        switch (state) {
            case PINNED_HEADER_GONE: { // Header消失
                headerVisible = false;
                break;
            }
            case PINNED_HEADER_VISIBLE: { // Header可以显示
                adapter.configureHeader(headerView, groupPosition, childPosition); // 配置头
                if (headerView.getTop() != 0) { // 当Y轴不为0时布局
                    int paddingLeft = getPaddingLeft();
                    headerView.layout(paddingLeft, 0, headerWidth + paddingLeft,
                            headerHeight);
                }
                headerVisible = true;
                break;
            }
            case PINNED_HEADER_PUSHED_UP: { // header将要被替代
                // Flat position of the next group's row, used to find how far it has climbed into
                // the header's space.
                int firstpos = getFlatListPosition(getPackedPositionForGroup(groupPosition + 1));
                int y = getChildAt(firstpos
                        - getFirstVisiblePosition()).getTop();
                int height = headerView.getHeight();
                int bottom;
                // The header's bottom is made to meet the top of the next group. For example, with
                // height 60 and the next group at y=25, bottom is -35, so the header spans -35 to
                // 25; if y is 0 or below, or at least 60, the header stays at 0.
                if (y > 0 && y < height) {
                    bottom = y - height;
                } else {
                    bottom = 0;
                }
                adapter.configureHeader(headerView, groupPosition, childPosition);
                if (headerView.getTop() != bottom) {
                    headerView.layout(getPaddingLeft(), bottom, headerWidth + getPaddingLeft(), bottom + headerHeight);
                }
                headerVisible = true;
                break;
            }
        }
        // Stored so that onLayout lays out the header again only when the state changes.
        lastHeaderState = state;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // 将顶部的头和尾绘制
            drawChild(canvas, headerView, getDrawingTime());
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Moves the header on every scroll callback, not only on layout passes.
        long flp = getExpandableListPosition(firstVisibleItem);
        updateHeader(getPackedPositionGroup(flp), getPackedPositionChild(flp));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // 头不可见
    private static final int PINNED_HEADER_GONE = 0;
    // 头可见
    private static final int PINNED_HEADER_VISIBLE = 1;
    // 头向上推
    private static final int PINNED_HEADER_PUSHED_UP = 2;

    /**
     * 返回给定组的头的状态
     */
    public int getHeaderState(int groupPosition, int childPosition) {
        // A negative group means there is no first visible item to pin a header for.
        if (groupPosition < 0) {
            return PINNED_HEADER_GONE;
        }
        // For the last group this position can fall outside the list; the range check below then
        // skips the push-up test.
        int pos = getFlatListPosition(getPackedPositionForGroup(groupPosition + 1));
        // 第一个可视项是未展开的组本身时不显示头
        if (childPosition == -1 && !isGroupExpanded(groupPosition)) {
            return PINNED_HEADER_GONE;
        }
        // 下一组的顶部进入头的范围时，头被向上推
        if (pos > 0 && pos < getCount()) {
            View view = getChildAt(pos - getFirstVisiblePosition());
            if (view != null) {
                final int bottom = view.getTop();
                final int headerHeight = headerView.getMeasuredHeight();
                // Pushed up while the next group's top is anywhere from 0 to the header's measured
                // height, both ends included.
                if ((bottom >= 0) && (bottom <= headerHeight)) {
                    return PINNED_HEADER_PUSHED_UP;
                }
            }
        }
        return PINNED_HEADER_VISIBLE;
    }
}
