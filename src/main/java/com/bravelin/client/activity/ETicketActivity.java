/*
 * Shows electronic tickets one per page in a vertical pager, starting at the ticket index passed
 * in the Intent. The tickets arrive as a JSON array string and are parsed into OrderPerson
 * objects, which both the adapter and the arrow logic read. Up and down arrows show whether
 * another ticket lies above or below the current page. They are hidden while a finger is down and
 * recomputed when it lifts or when a page is selected.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.beans.OrderPerson;
import com.bravelin.client.fragment.ETicketFragment;
import com.erliang.lib.directionalviewpager.DirectionalViewPager;

import java.util.List;

public class ETicketActivity extends HeaderActivity {
    private DirectionalViewPager viewPager;
    private List<OrderPerson> tickets = null;
    private TextView upArrow;
    private TextView downArrow;

    /**
     * Index of the ticket shown first; it is 0 when the Intent carries none.
     */
    private int checkedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parsing runs before initViews because the adapter and updateArrows read tickets.
        parseIntent();
        initViews();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        String str_tickets = intent.getStringExtra("key_etickets");
        checkedIndex = intent.getIntExtra("key_checked_ticket", 0);
        tickets = JSON.parseArray(str_tickets, OrderPerson.class);
    }

    private void initViews() {
        setContentView(R.layout.activity_eticket);
        setHeaderTitle("扫描电子票");
        viewPager = (DirectionalViewPager) this.findViewById(R.id.pager);
        TicketPagerAdapter adapter = new TicketPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The page-change listener is attached only after this jump, and the updateArrows call
        // below sets the arrows for the starting page.
        viewPager.setCurrentItem(checkedIndex);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Same rules as updateArrows, applied to the newly selected position: a single
                // ticket hides both arrows, the first page hides up, and the last page hides down.
                if (tickets.size() == 1) {
                    upArrow.setVisibility(View.GONE);
                    downArrow.setVisibility(View.GONE);
                } else {
                    if (position == 0) {
                        upArrow.setVisibility(View.GONE);
                        downArrow.setVisibility(View.VISIBLE);
                    } else if (position == tickets.size() - 1) {
                        upArrow.setVisibility(View.VISIBLE);
                        downArrow.setVisibility(View.GONE);
                    } else {
                        upArrow.setVisibility(View.VISIBLE);
                        downArrow.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        upArrow.setVisibility(View.GONE);
                        downArrow.setVisibility(View.GONE);
                        break;
                    case MotionEvent.ACTION_UP:
                        updateArrows();
                        break;
                }
                // Returning false leaves the event to the pager, so swiping still works.
                return false;
            }
        });

        // 竖直方向翻页
        viewPager.setOrientation(DirectionalViewPager.VERTICAL);

        upArrow = (TextView) this.findViewById(R.id.tv_scan_up);
        downArrow = (TextView) this.findViewById(R.id.tv_scan_down);
        // The arrows are looked up just before this first call; the touch listener above only
        // fires once the activity is on screen.
        updateArrows();
    }

    /**
     * With three tickets, position 0 shows only down, 1 shows both and 2 shows only up.
     */
    public void updateArrows() {
        int position = viewPager.getCurrentItem();
        int len = tickets.size();
        if (len == 1) {
            upArrow.setVisibility(View.GONE);
            downArrow.setVisibility(View.GONE);
        } else if (position == 0) {
            upArrow.setVisibility(View.GONE);
            downArrow.setVisibility(View.VISIBLE);
        } else if (position == (len - 1)) {
            upArrow.setVisibility(View.VISIBLE);
            downArrow.setVisibility(View.GONE);
        } else {
            upArrow.setVisibility(View.VISIBLE);
            downArrow.setVisibility(View.VISIBLE);
        }
    }

    class TicketPagerAdapter extends FragmentPagerAdapter {

        public TicketPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Encodes where the page sits for ETicketFragment: -1 for a lone ticket, 0 for the
            // first, 2 for the last and 1 for any middle page, so two tickets get 0 and 2.
            int pos = 1;
            if (getCount() == 1) {
                pos = -1;
            } else if (position == 0) {
                pos = 0;
            } else if (position == getCount() - 1) {
                pos = 2;
            } else {
                pos = 1;
            }

            return ETicketFragment.newInstance(tickets.get(position), pos);
        }

        @Override
        public int getCount() {
            return tickets.size();
        }
    }

}
