/*
 * Binds each row of a car-hire order list from a RentOrder bean. It fills in price, start and
 * arrival areas and points, trip type, car level, passenger count, a relative departure time and a
 * status label. initView caches the row's views in a RentOrderViewHolder tag and bindView reads it
 * back, so initView must have run on the view first. The status label and its color come from
 * payStatus first and then from orderStatus.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.RentOrder;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.FormatUtils;
import com.bravelin.client.util2.PreciseMath;
import com.bravelin.client.widget.DotView;

import java.util.Date;
import java.util.List;

public class RentOrderAdapter extends BaseListAdapter<RentOrder> {

    /**
     * Opaque ARGB colors applied to the status label per order status.
     */
    private final int grayColor = 0xff999999;
    private final int orangeColor = 0xfffd695a;
    private final int blueColor = 0xff74c516;

    /**
     * Button and status labels, chosen in bindView from the order and pay status codes.
     */
    private final String cancelOrderText = "取消订单";
    private final String payText = "去支付";
    private final String waitPayAndDispatchText = "等待支付(先支付，后派单)";
    private final String waitPayText = "等待支付";
    private final String closedText = "已关闭";
    private final String dispatchingText = "系统正在派单";
    private final String bookedText = "预约成功";
    private final String waitDriverCancelText = "等待司机确认取消";
    private final String waitPickupText = "等待接驾";
    private final String travelingText = "行程中";
    private final String payFailedText = "支付失败";
    private final String finishedText = "已完成";

    private OnRentOrderListener listener;

    public RentOrderAdapter(Context context, List<RentOrder> items,
                            int resource) {
        super(context, items, resource);
    }

    /**
     * Uses the item_rent_order row layout and keeps the listener.
     */
    public RentOrderAdapter(Context context, List<RentOrder> items, OnRentOrderListener listener) {
        this(context, items, R.layout.item_rent_order);
        this.listener = listener;
    }

    /**
     * Looks up each child view once and stores the holder as the view's tag for bindView.
     */
    @Override
    public void initView(View convertView, int position,
            BaseListAdapter<RentOrder> adapter) {
        RentOrderViewHolder holder = new RentOrderViewHolder();
        holder.orderLayout = (ViewGroup) convertView.findViewById(R.id.llyout_order);
        holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
        //订单时间
        holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
        //起点区
        holder.startCountyView = (TextView) convertView
                .findViewById(R.id.tv_start_county);
        //起点兴趣点
        holder.startPoiView = (TextView) convertView
                .findViewById(R.id.tv_start_poi);
        holder.amountView = (TextView) convertView.findViewById(R.id.tv_amount);
        //终点区
        holder.arriveCountyView = (TextView) convertView
                .findViewById(R.id.tv_arrive_county);
        //终点兴趣点
        holder.arrivePoiView = (TextView) convertView
                .findViewById(R.id.tv_arrive_poi);
        holder.passengerNumView = (TextView) convertView
                .findViewById(R.id.tv_pasger_num);
        //用车性质
        holder.typeView = (TextView) convertView.findViewById(R.id.tv_type);

        holder.carLevelView = (TextView)convertView.findViewById(R.id.tv_carlevel);

        holder.dotView = (DotView) convertView.findViewById(R.id.dot_carlevel);

        holder.leftButton = (TextView)convertView.findViewById(R.id.btn_left);
        holder.rightButton = (TextView)convertView.findViewById(R.id.btn_right);
        holder.fullButton = (TextView)convertView.findViewById(R.id.btn_full);

        holder.actionsLayout = (ViewGroup)convertView.findViewById(R.id.llayout_actions);
        convertView.setTag(holder);
    }

    @Override
    public void bindView(View convertView, int position,
            BaseListAdapter<RentOrder> adapter) {
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the first row gets a 13dp top gap; the else resets padding so a reused view that
        // was row 0 loses it.
        if (position == 0) {
            convertView.setPadding(0, FormatUtils.dipToPx(context, 13.0f), 0, 0);
        }else {
            convertView.setPadding(0,0,0,0);
        }

        RentOrderViewHolder holder = (RentOrderViewHolder) convertView.getTag();
        RentOrder order = adapter.getItem(position);
        // 支付金额
        String amount = Double.toString(PreciseMath.divide(order.getOrderAmount(), 100));
        // orderAmount is divided by 100 with PreciseMath, e.g. 2550 becomes 25.5 and shows as
        // ¥25.5; AppUtils then strips trailing zeros from the decimal text.
        holder.amountView.setText("¥" +AppUtils.trimTrailingZeros(amount));
        // 出发、到达城市
        holder.startCountyView.setText(order.getStartCounty());
        holder.arriveCountyView.setText(order.getArriveCounty());

        //站点
        holder.startPoiView.setText("  "+order.getStartPoi());
        holder.arrivePoiView.setText("  "+order.getArrivePoi());
        // Car level and its dot are made visible first so a reused view that last showed a carpool
        // order gets them back; only type 0 hides them.
        holder.carLevelView.setVisibility(View.VISIBLE);
        holder.dotView.setVisibility(View.VISIBLE);
        // Types 0, 1 and 2 map to the carpool, charter and airport pickup labels.
        if (order.getOrderType() == 0) {
            holder.typeView.setText("拼车");
            holder.carLevelView.setVisibility(View.GONE);
            holder.dotView.setVisibility(View.GONE);
        }else if (order.getOrderType() == 1) {
            holder.typeView.setText("包车");
        }else if (order.getOrderType() == 2) {
            holder.typeView.setText("接机");
        }

        // Car levels 0, 1 and 2 map to the economy, comfort and business labels.
        if (order.getCarLevel() == 0) {
            holder.carLevelView.setText("经济型");
        }else if (order.getCarLevel() == 1) {
            holder.carLevelView.setText("舒适型");
        }else if (order.getCarLevel() == 2) {
            holder.carLevelView.setText("商务型");
        }
        // Passenger count shown as 共N人, e.g. 3 gives 共3人.
        holder.passengerNumView.setText("共"+order.getPassengerNum()+"人");

        //出发时间
        Date startTime = new Date((order.getStartTime()+order.getEndTime())/2L);
        // startTime above is the midpoint of the order's start and end times in milliseconds, e.g.
        // 08:00 and 09:00 give 08:30. Both it and the current time are cut to their calendar day
        // so daysBetween counts whole days whatever the time of day.
        Date startDay = DateFormatter.reformatDate(startTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
        Date today = DateFormatter.reformatDate(new Date(), "yyyy-MM-dd HH:mm:ss","yyyy-MM-dd");
        int days = DateFormatter.daysBetween(today, startDay);
        // 0, 1 or 2 days ahead shows today, tomorrow or the day after plus HH:mm; any other count,
        // including a past day, shows month and day.
        if (days==0) {
            holder.timeView.setText("今天 "+DateFormatter.formatDate(startTime,"HH:mm"));
        }else if (days==1) {
            holder.timeView.setText("明天 "+DateFormatter.formatDate(startTime,"HH:mm"));
        }else if(days == 2){
            holder.timeView.setText("后天 "+DateFormatter.formatDate(startTime,"HH:mm"));
        }else {
            holder.timeView.setText(DateFormatter.formatDate(startTime,"MM月dd日 HH:mm"));
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text  = ((TextView)v).getText().toString();
            }
        };
        holder.rightButton.setOnClickListener(clickListener);
        holder.leftButton.setOnClickListener(clickListener);
        holder.fullButton.setOnClickListener(clickListener);

        //先隐藏所有按钮
        holder.fullButton.setVisibility(View.GONE);
        // All three buttons are hidden first so each status branch only has to show the ones it
        // uses.
        holder.leftButton.setVisibility(View.GONE);
        holder.rightButton.setVisibility(View.GONE);

        // Both codes are ints; payStatus -1 overrides any order status with the pay-failed label.
        int orderStatus = order.getOrderStatus();
        int payStatus = order.getPayStatus();
        if(payStatus == -1){
            holder.statusView.setText(payFailedText);
        }else {
            // For codes 0, 1 and 4, a payStatus of 2 puts the cancel label on fullButton; any
            // other value puts cancel and pay on the left and right buttons.
            switch (orderStatus){
                case 0:
                    holder.statusView.setText(dispatchingText);
                    holder.statusView.setTextColor(orangeColor);
                    if(payStatus==2){
                        holder.fullButton.setVisibility(View.VISIBLE);
                        holder.fullButton.setText(cancelOrderText);
                    }else {
                        holder.leftButton.setVisibility(View.VISIBLE);
                        holder.leftButton.setText(cancelOrderText);
                        holder.rightButton.setVisibility(View.VISIBLE);
                        holder.rightButton.setText(payText);
                    }
                    break;
                case 1:
                    holder.statusView.setText(bookedText);
                    holder.statusView.setTextColor(blueColor);
                    if(payStatus==2){
                        holder.fullButton.setVisibility(View.VISIBLE);
                        holder.fullButton.setText(cancelOrderText);
                    }else {
                        holder.leftButton.setVisibility(View.VISIBLE);
                        holder.leftButton.setText(cancelOrderText);
                        holder.rightButton.setVisibility(View.VISIBLE);
                        holder.rightButton.setText(payText);
                    }
                    break;
                case 4:
                    holder.statusView.setText(waitPickupText);
                    holder.statusView.setTextColor(orangeColor);
                    if(payStatus==2){
                        holder.fullButton.setVisibility(View.VISIBLE);
                        holder.fullButton.setText(cancelOrderText);
                    }else {
                        holder.leftButton.setVisibility(View.VISIBLE);
                        holder.leftButton.setText(cancelOrderText);
                        holder.rightButton.setVisibility(View.VISIBLE);
                        holder.rightButton.setText(payText);
                    }
                    break;
                // Code 2 labels the trip as in progress and sets the pay text only when payStatus
                // is not 2.
                case 2:
                    holder.statusView.setText(travelingText);
                    holder.statusView.setTextColor(orangeColor);
                    if(payStatus != 2){
                        holder.fullButton.setVisibility(View.VISIBLE);
                        holder.fullButton.setText("去支付");
                    }
                    break;
                case 3:
                    // Code 3 shows the finished label in gray when payStatus is 2, otherwise the
                    // wait-pay label in orange.
                    if (payStatus == 2) {
                        holder.statusView.setText(finishedText);
                        holder.statusView.setTextColor(grayColor);
                    }else {
                        holder.statusView.setText(waitPayText);
                        holder.statusView.setTextColor(orangeColor);
                    }
                    holder.fullButton.setVisibility(View.VISIBLE);
                    holder.fullButton.setText("去支付");
                    break;
                // Codes -3 and -10 only change the label; -2 and -1 share the gray closed label,
                // and unknown codes leave the label unchanged.
                case -3:
                    holder.statusView.setText(waitDriverCancelText);
                    holder.statusView.setTextColor(orangeColor);
                    break;
                case -10:
                    //待支付（先支付后派单）
                    holder.statusView.setText(waitPayAndDispatchText);
                    holder.statusView.setTextColor(orangeColor);
                    break;
                case -2:
                case -1:
                    holder.statusView.setText(closedText);
                    holder.statusView.setTextColor(grayColor);
                    break;
                default:
                    break;
            }
        }

        //全部设置为gone
        holder.fullButton.setVisibility(View.GONE);
        holder.leftButton.setVisibility(View.GONE);
        holder.rightButton.setVisibility(View.GONE);
     }

    /**
     * Caches a row's child views; created in initView and fetched from the view tag in bindView.
     */
    class RentOrderViewHolder {
        // 订单背景布局
        ViewGroup orderLayout;
        // 订单状态
        TextView statusView;
        // 时间
        TextView timeView;
        // 起始城市
        TextView startCountyView;
        // 起始POI点
        TextView startPoiView;
        TextView amountView;
        // 到达城市
        TextView arriveCountyView;
        // 到达POI点
        TextView arrivePoiView;
        // 人数
        TextView passengerNumView;
        // 用车性质
        TextView typeView;
        //车型
        TextView carLevelView;
        //车型小圆点
        DotView dotView;

        //左边按钮
        TextView leftButton;
        //右边按钮
        TextView rightButton;
        //整个布局的按钮
        TextView fullButton;

        ViewGroup actionsLayout;
    }
    public interface OnRentOrderListener{


    }
}
