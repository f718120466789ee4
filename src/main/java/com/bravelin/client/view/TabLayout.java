/*
 * Lays out a row of equal-width tabs, each tied to one fragment in a container, and switches which
 * fragment is visible when a tab is clicked. setUp must supply the FragmentManager and container
 * id before addTab, which adds each fragment hidden. A click, or setCurrentTab, unchecks the old
 * tab, hides its fragment, shows the new one and reports both indices to TabSwitchListener.
 * tabViews and fragments are filled in the same order, so a tab's index is also its fragment's
 * index.
 */
package com.bravelin.client.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.client.R;
import com.flyco.roundview.RoundTextView;

import java.util.ArrayList;

public class TabLayout extends LinearLayout{
    /**
     * Index into both tabViews and fragments. It starts at 0 even though tab 0 is neither checked
     * nor shown until a tab is selected.
     */
    public int currentIndex = 0;//当前位置

    private ArrayList<TabItemView> tabViews = new ArrayList<TabItemView>();

    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    private FragmentManager fragmentManager;

    private int containerId;

    private Context context;

    private TabSwitchListener tabListener;

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        init(context);
    }

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public void init(Context context){
        setOrientation(LinearLayout.HORIZONTAL);

        this.context = context;
    }

    public void setTabViewListener(TabSwitchListener tabListener) {
        this.tabListener = tabListener;
    }

    public void setUp(FragmentManager fm, int containerId){
        this.fragmentManager = fm;
        this.containerId = containerId;
    }

    public void addTab(final TabInfo info, final Fragment fragment){
        // A weight of 1 on every tab shares the width equally.
        LayoutParams params = new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;

        TabItemView tabView = new TabItemView(context);
        // The index is the list size before adding, which matches the position the fragment gets
        // in fragments.
        tabView.setTabindex(tabViews.size());
        tabView.setTabData(info);
        tabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // tabListener must be set before any tab is clicked, because it is called here
                // without a check.
                TabItemView tabItemView = (TabItemView)v;

                tabListener.onTabUnselected(currentIndex);

                tabViews.get(currentIndex).setChecked(false);
                tabItemView.setChecked(true);
                int oldIndex = currentIndex;
                currentIndex = tabItemView.getTabindex();
                // Clicking the tab that is already current still runs the whole sequence, hiding
                // and showing the same fragment and firing both callbacks with one index.
                // commitAllowingStateLoss lets the switch go through even after the host's state
                // has been saved.
                fragmentManager.beginTransaction().hide(fragments.get(oldIndex)).show(fragments.get(currentIndex)).commitAllowingStateLoss();

                tabListener.onTabSelected(currentIndex);
            }
        });
        addView(tabView, params);
        tabViews.add(tabView);

        fragments.add(fragment);
        // Each fragment is attached under the tab's tag and hidden at once, so only the click
        // handler ever makes one visible.
        fragmentManager.beginTransaction().add(containerId,fragment,info.getTag()).hide(fragment).commitAllowingStateLoss();

    }

    public void setTabMsgTipHide(int position) {
        // Passes a count of 0 to setRtvMsgTip.
        tabViews.get(position).setRtvMsgTip(0);
    }

    public void setTabMsgTipShow(int position) {
        tabViews.get(position).setRtvMsgTip();
    }

    public void setTabMsgTipShow(int position, int num) {
        tabViews.get(position).setRtvMsgTip(num);
    }

    public void setCurrentTab(int index) {
        // Goes through the same click handler as a tap, so both listener callbacks fire.
        tabViews.get(index).performClick();
    }

    public String getCurrentTabTag() {
        // setTabData takes the title text from TabInfo.getTag, so this returns the tag the tab was
        // added with.
        return tabViews.get(currentIndex).titleView.getText().toString();
    }

    public Fragment getCurrentFragment() {
        return fragments.get(currentIndex);
    }

    public static class TabItemView extends FrameLayout implements Checkable {

        private TextView titleView;
        private ImageView iconView;

        private RoundTextView msgTip;

        private Context context;
        private boolean checked = false;

        private int tabIndex;

        public TabItemView(Context context) {
            super(context);
            this.context = context;
            LayoutInflater.from(context).inflate(R.layout.tab_item, this,true);

            titleView = (TextView)findViewById(R.id.tv_tab_title);
            iconView = (ImageView)findViewById(R.id.iv_tab_icon);
            msgTip = (RoundTextView) findViewById(R.id.rtv_msg_tip);
        }

        public void setTabName(String titleName){
            titleView.setText(titleName);
        }

        public void setTabIcon(int iconName){
            iconView.setBackgroundResource(iconName);
        }

        public void setRtvMsgTip(int num) {
            msgTip.getDelegate();
            BadgeHelper.setBadgeCount(context, msgTip, num);
        }

        public void setRtvMsgTip() {
            msgTip.getDelegate();
            BadgeHelper.showDot(msgTip);
        }

        public void setTabData(final TabInfo info) {
            setTabName(info.getTag());
            setTabIcon(info.getIconRes());
            setRtvMsgTip(info.getMsgCount());
        }

        public int getTabindex() {
            return tabIndex;
        }

        public void setTabindex(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        private static final int[] CHECKED_STATE = {android.R.attr.state_checked };

        @Override
        public void setChecked(boolean checked) {
            // Does nothing when the state is unchanged, so refreshDrawableState runs only on a
            // real change.
            if(checked!=this.checked){
                this.checked = checked;

                if(checked){
                    iconView.setSelected(true);
                    titleView.setSelected(true);
                }else{
                    iconView.setSelected(false);
                    titleView.setSelected(false);
                }
                refreshDrawableState();
            }
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void toggle() {
            setChecked(!checked);
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace){
            // Reserves one extra slot so state_checked can be merged in when the tab is checked,
            // letting drawables react to that state.
            int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if(isChecked()){
                mergeDrawableStates(drawableState, CHECKED_STATE);
            }
            return drawableState;
        }

    }

    /**
     * A plain data holder read once by setTabData; its tag serves as both the tab title and the
     * fragment tag.
     */
    public static class TabInfo{
        private String tag;
        private int iconRes;
        private int msgCount;
        public TabInfo(String tag,int iconRes,int msgCount){
            this.tag = tag;
            this.iconRes = iconRes;
            this.msgCount = msgCount;
        }

        public String getTag() {
            return tag;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getMsgCount() { return msgCount; }
    }


    public interface TabSwitchListener {
        public void onTabSelected(int position);

        public void onTabUnselected(int position);
    }
}
