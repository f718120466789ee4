/*
 * Renders CollectionRecord payments in a list, reading the count and items straight from the list
 * passed to the constructor. getView inflates a row and caches its views in a holder tag only when
 * no recycled view is given. It then sets the buyer name, the amount and status styling, the
 * HH:mm:ss time, and a day label. The label is today, yesterday or a month-day date, found by
 * comparing the record's day with today's day.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.CollectionRecord;
import com.bravelin.client.util2.DateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CollectionRecordAdapter extends ArrayAdapter {

    private LayoutInflater inflater;

    private int itemLayoutRes;

    private List<CollectionRecord> records;

    public CollectionRecordAdapter(Context context, int itemLayoutRes, List<CollectionRecord> records) {
        super(context, itemLayoutRes, records);
        this.records = records;
        this.itemLayoutRes = itemLayoutRes;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Count and items come from the records field, so changes to that list show once the
        // adapter is notified.
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            RecordHolder holder = new RecordHolder();
            // With a null parent the root's layout_ attributes from XML are not applied to the
            // inflated row.
            v = inflater.inflate(this.itemLayoutRes, null);
            holder.tvName = (TextView) v.findViewById(R.id.tv_name);
            holder.tvMoney = (TextView) v.findViewById(R.id.tv_money);
            holder.tvTime = (TextView) v.findViewById(R.id.tv_time);
            holder.tvTips = (TextView) v.findViewById(R.id.tv_tishi);
            holder.tvCashStatus = (TextView) v.findViewById(R.id.tv_cash_status);
            holder.rlItem = (RelativeLayout) v.findViewById(R.id.rl_item_collection_record);
            v.setTag(holder);
        }
        RecordHolder holder = (RecordHolder) v.getTag();
        CollectionRecord record = records.get(position);
        String name = record.getBuyerAccount();
        String money = record.getAmount();
        int payStatus = record.getPayStatus();
        long time = record.getPayTime();
        // Only an empty string gets the placeholder; a null name is passed on as is.
        if ("".equals(name)) {
            holder.tvName.setText("未知姓名");
        } else {
            holder.tvName.setText(name);
        }
        // Status 1 is received and shows "+". Status -2 is refunded and greyed. Every other value
        // is shown as failed. A recycled row first gets the layout's own colours back.
        holder.rlItem.setBackgroundColor(Color.parseColor("#ffffff"));
        holder.tvCashStatus.setTextColor(Color.parseColor("#fd695a"));
        if (payStatus == 1) {
            holder.tvCashStatus.setVisibility(View.INVISIBLE);
            holder.tvMoney.setText("+" + money + "元");
        } else if (payStatus == -2) {
            holder.tvCashStatus.setVisibility(View.VISIBLE);
            holder.tvCashStatus.setText("已退款");
            holder.tvCashStatus.setTextColor(Color.parseColor("#999999"));
            holder.tvMoney.setText(money + "元");
            holder.rlItem.setBackgroundColor(Color.parseColor("#f8f8f8"));
        } else {
            holder.tvCashStatus.setVisibility(View.VISIBLE);
            holder.tvCashStatus.setText("收款失败");
            holder.tvMoney.setText(money + "元");
        }

        // getPayTime is taken as epoch milliseconds by the Date constructor.
        Date timeDate = new Date(time);
        String timeStr = DateFormatter.formatDate(timeDate, "HH:mm:ss");
        holder.tvTime.setText(timeStr);

        // Formatting to yyyy-MM-dd and parsing back drops the time of day, and today goes through
        // normalizeDate with the same pattern, so both sides can be compared as whole days.
        Date tempDate = DateFormatter.parseDate(DateFormatter.formatDate(timeDate, "yyyy-MM-dd"), "yyyy-MM-dd");
        Date today = DateFormatter.normalizeDate(new Date(), "yyyy-MM-dd");

        Calendar recordDate = Calendar.getInstance();
        Calendar todayDate = Calendar.getInstance();
        todayDate.setTime(today);
        recordDate.setTime(tempDate);

        // Calendar.compareTo compares instants in milliseconds, so a match needs both values at
        // the same day start; a record at 08:00 and one at 23:59 today both get 今天.
        if (recordDate.compareTo(todayDate) == 0) {
            holder.tvTips.setText("今天");
        } else {
            // Moving todayDate back one day tests for yesterday; records two or more days old, and
            // future ones, fall through to the MM月dd日 label.
            todayDate.add(Calendar.DATE, -1);
            if (recordDate.compareTo(todayDate) == 0) {
                holder.tvTips.setText("昨天");
            } else {
                holder.tvTips.setText(DateFormatter.formatDate(timeDate, "MM月dd日"));
            }
        }
        return v;
    }

    private static class RecordHolder {
        public TextView tvName;
        public TextView tvMoney;
        public TextView tvTime;
        public TextView tvTips;
        public TextView tvCashStatus;
        public RelativeLayout rlItem;
    }
}
