/*
 * Fills each row of a train-ticket order list from a MyOrder bean and wires up its action buttons.
 * initView looks up the row's child views once and stores them in a MyOrderViewHolder set as the
 * view's tag. bindView must run after that on the same view, since it reads the tag back. It
 * writes price, cities, stations and departure time, then maps the status string to a label, a
 * color, and which buttons are shown with what text. One click handler shared by the three buttons
 * picks its action from the tapped button's text, so the labels set per status decide whether a
 * tap rebuys, pays, cancels or refunds through the OrderActionListener.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.activity.LinelistActivity;
import com.bravelin.client.beans.MyOrder;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.FormatUtils;

import java.util.Calendar;
import java.util.List;

public class MyOrderAdapter extends BaseListAdapter<MyOrder> {
    /**
     * Button labels; the click handler compares a tapped button's text against these, so each
     * label doubles as the key for its action.
     */
    private final String rebuyText = "重新购票";
    private final String continueBuyText = "继续购票";
    private final String cancelOrderText = "取消订单";
    private final String payText = "去支付";
    private final String repayText = "重新支付";
    private final String refundText = "申请退票";

    /**
     * Status labels written into statusView by the status branches in bindView.
     */
    private final String waitPayText = "等待支付";
    private final String issuingText = "正在出票";
    private final String payFailedText = "支付失败";
    private final String issueSuccessText = "出票成功";
    private final String issueFailedText = "出票失败";
    private final String canceledText = "已取消";

    /**
     * Receives pay, cancel and refund taps; only the constructor that takes a listener assigns it.
     */
    private OrderActionListener listener;


    public MyOrderAdapter(Context context, List<MyOrder> items,
                          int resource) {
        super(context, items, resource);
    }

    /**
     * Uses the myorder_listadapter row layout and keeps the listener for button actions.
     */
    public MyOrderAdapter(Context context, List<MyOrder> items,OrderActionListener listener) {
        this(context, items, R.layout.myorder_listadapter);
        this.listener = listener;
    }

    /**
     * Runs the findViewById lookups for one row and stores the results as the view's tag, so
     * bindView can use them without searching again.
     */
    @Override
    public void initView(View convertView, int position,
            BaseListAdapter<MyOrder> adapter) {
        MyOrderViewHolder holder = new MyOrderViewHolder();
        holder.orderLayout = (ViewGroup) convertView.findViewById(R.id.llyout_order);
        holder.statusView = (TextView) convertView.findViewById(R.id.myorder_trainstatus);
        holder.startCityView = (TextView) convertView
                .findViewById(R.id.myorder_aboutkb_startstation);
        holder.startStationView = (TextView) convertView
                .findViewById(R.id.myorder_startstation_describe);
        holder.startPriceView = (TextView) convertView.findViewById(R.id.myorder_startstation_price);

        holder.endCityView = (TextView) convertView
                .findViewById(R.id.myorder_aboutkb_endstation);
        holder.endStationView = (TextView) convertView
                .findViewById(R.id.myorder_endstation_describe);
        holder.startTimeView = (TextView) convertView
                .findViewById(R.id.myorder_starting_time);
        holder.leftButton = (TextView)convertView.findViewById(R.id.btn_left);
        holder.rightButton = (TextView)convertView.findViewById(R.id.btn_right);
        holder.fullButton = (TextView)convertView.findViewById(R.id.btn_full);

        holder.actionsLayout = (ViewGroup)convertView.findViewById(R.id.llayout_actions);
        convertView.setTag(holder);
    }

    @Override
    public void bindView(View convertView, int position,
            BaseListAdapter<MyOrder> adapter) {
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // Only the first row gets a 13dp top gap; the else branch resets padding to zero so a view
        // bound earlier as row 0 does not keep the gap.
        if (position == 0) {
            convertView.setPadding(0, FormatUtils.dipToPx(context, 13.0f), 0, 0);
        }else {
            convertView.setPadding(0,0,0,0);
        }

        // The cast requires that initView already tagged this view with a MyOrderViewHolder.
        MyOrderViewHolder holder = (MyOrderViewHolder) convertView.getTag();
        // Final so the click handler below can capture it. The departure text takes the first five
        // characters of the start time, e.g. 08:30:00 gives 08:30, so that string needs at least
        // five characters.
        final MyOrder order = adapter.getItem(position);
        // 支付金额
        holder.startPriceView.setText(
                "¥" + AppUtils.trimTrailingZeros(order.getPaymoney()));
        // 出发、到达城市
        holder.startCityView.setText(order.getStartcity());
        holder.endCityView.setText(order.getEndcity());
        //站点
        holder.startStationView.setText("  "+order.getStartstation());
        holder.endStationView.setText("  "+order.getEndstation());
        //出发时间
        holder.startTimeView.setText(order.getStartdate()+ "  " +
                order.getStarttime().subSequence(0, 5));

        // One listener serves all three buttons and reads the tapped button's current text, so the
        // action follows whatever label the status branch below set.
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String text  = ((TextView)v).getText().toString();
                // Rebuy opens the line list for the same start and end cities, dated today, or
                // tomorrow once the local hour is 20 or later: at 19:59 today's date is sent, at
                // 20:00 the next day's.
                if (text.equals(rebuyText)|| text.equals(continueBuyText)) {
                    Intent i = new Intent(context, LinelistActivity.class);
                    i.putExtra("startStation", order.getStartcity());
                    i.putExtra("endStation", order.getEndcity());
                    Calendar calendar = Calendar.getInstance();
                    if (calendar.get(Calendar.HOUR_OF_DAY) >= 20) {
                        calendar.add(Calendar.DATE, 1);
                    }
                    i.putExtra("startDate",
                            DateFormatter.formatDate(calendar.getTime(), "yyyy-MM-dd"));
                    context.startActivity(i);
                } else if (text.equals(payText) || text.equals(repayText)) {
                    // Pay, cancel and refund go to the listener with this row's order; a label
                    // matching none of the keys does nothing.
                    listener.pay(order);
                } else if (text.equals(cancelOrderText)) {
                    listener.cancel(order);
                } else if (text.equals(refundText)) {
                    listener.refund(order);
                }
            }
        };
        holder.rightButton.setOnClickListener(clickListener);
        holder.leftButton.setOnClickListener(clickListener);
        holder.fullButton.setOnClickListener(clickListener);

        // The status is a string code, and equals is called on the literals, so a null status
        // reaches the final else and shows an empty label.
        String status = order.getStatus();
        // Set on every bind so the full-width button has the same background whichever branch
        // runs.
        holder.fullButton.setBackgroundResource(R.drawable.sel_btn_white_bottom_round);
        // Every branch sets the label text, its color and the visibility of both fullButton and
        // actionsLayout, because a reused row view carries these over from its previous order.
        // Codes 1, 2 and 4 show the cancel and pay pair, which the labels route to listener.cancel
        // and listener.pay.
        if ("1".equals(status) || "2".equals(status) || "4".equals(status)) {
            holder.statusView.setTextColor(context.getResources().getColor(R.color.red_light));
            holder.statusView.setText(waitPayText);
            holder.fullButton.setVisibility(View.GONE);
            holder.actionsLayout.setVisibility(View.VISIBLE);
            holder.leftButton.setText(cancelOrderText);
            holder.rightButton.setText(payText);
        }else if ("3".equals(status) || "6".equals(status) || "7".equals(status)
                || "9".equals(status)) { // 正在出票
            // Codes 3, 6, 7 and 9 show the issuing label and hide all actions.
            holder.statusView.setTextColor(context.getResources().getColor(R.color.blue));
            holder.statusView.setText(issuingText);
            holder.fullButton.setVisibility(View.GONE);
            holder.actionsLayout.setVisibility(View.GONE);
        }else if ("5".equals(status)) { //已取消
            holder.statusView.setTextColor(context.getResources().getColor(R.color.gray_dark));
            holder.statusView.setText(canceledText);
            // The rebuy label on fullButton routes a tap to the line-list search in the click
            // handler.
            holder.fullButton.setText(rebuyText);
            holder.fullButton.setVisibility(View.VISIBLE);
            holder.actionsLayout.setVisibility(View.GONE);
        } else if ("10".equals(status)) { // 出票成功
            holder.statusView.setTextColor(context.getResources().getColor(R.color.green_light));
            holder.statusView.setText(issueSuccessText);
            holder.actionsLayout.setVisibility(View.GONE);
            holder.fullButton.setVisibility(View.VISIBLE);
            // The refund label routes a tap to listener.refund.
            holder.fullButton.setText(refundText);
        }else if ("13".equals(status) || "14".equals(status)) {
            holder.statusView.setTextColor(context.getResources().getColor(R.color.blue));
            holder.statusView.setText("已申请退票");
            holder.fullButton.setVisibility(View.GONE);
            holder.actionsLayout.setVisibility(View.GONE);

        }else if ("15".equals(status)) {    //退票成功
            holder.statusView.setTextColor(context.getResources().getColor(R.color.green_light));
            holder.statusView.setText("退票成功");
            holder.actionsLayout.setVisibility(View.GONE);
            holder.fullButton.setVisibility(View.GONE);
        }else if ("11".equals(status) || "8".equals(status)) { // 出票失败
            holder.statusView.setTextColor(context.getResources().getColor(R.color.red_light));
            holder.statusView.setText(issueFailedText);
            holder.actionsLayout.setVisibility(View.GONE);
            holder.fullButton.setVisibility(View.GONE);
        }else if ("12".equals(status)) {
            holder.statusView.setTextColor(context.getResources().getColor(R.color.green_light));
            holder.statusView.setText("已经取票");
            holder.actionsLayout.setVisibility(View.GONE);
            holder.fullButton.setVisibility(View.GONE);
        }else if ("16".equals(status) || "17".equals(status) || "18".equals(status)) {
            holder.statusView.setTextColor(context.getResources().getColor(R.color.red_light));
            // Codes 16 to 18 share the red refund-failed label; 18 adds a checked-in suffix.
            if ("18".equals(status)) {
                holder.statusView.setText("退票失败-已检票");
            }else {
                holder.statusView.setText("退票失败");
            }
            holder.actionsLayout.setVisibility(View.GONE);
            holder.fullButton.setVisibility(View.GONE);
        }else {
            // Any code not listed above, including null, clears the label and hides all buttons.
            holder.statusView.setTextColor(context.getResources().getColor(R.color.gray_dark));
            holder.statusView.setText("");
            holder.actionsLayout.setVisibility(View.GONE);
            holder.fullButton.setVisibility(View.GONE);
        }
    }

    /**
     * Caches a row's child views; created in initView and fetched from the view tag in bindView.
     */
    class MyOrderViewHolder {

        ViewGroup orderLayout;
        TextView statusView;
        // 起始城市
        TextView startCityView;
        // 起始站
        TextView startStationView;
        TextView startPriceView;
        // 到达城市
        TextView endCityView;
        // 到达站
        TextView endStationView;
        // 发车时间
        TextView startTimeView;

        TextView leftButton;
        TextView rightButton;
        TextView fullButton;
        ViewGroup actionsLayout;
    
    }


    /**
     * Implemented by the screen that owns the list; each method receives the MyOrder of the row
     * whose button was tapped.
     */
    public interface OrderActionListener{
        void pay(MyOrder order);
        void cancel(MyOrder order);
        void refund(MyOrder order);
    }
}
