/*
 * Shows a strip of up to three dates from a sales window that starts today and runs for dayCount
 * days, placed around a given start date. dateAt works each date out again on every call from
 * startDate and the current day. getView uses that date for the label, the status text and the
 * click callback. The row equal to startDate is shown as stopped, and the strip's outer ends get
 * rounded backgrounds.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.util2.DateFormatter;

import java.util.Date;

public class DateSelectAdapter extends BaseAdapter {

    private Context context;
    private String startDate;
    private int dayCount;
    private DateSelectListener listener;

    public interface DateSelectListener {

        void onDateSelected(String date);
    }

    public DateSelectAdapter(Context context, String startDate,
                             int dayCount, DateSelectListener listener) {
        this.context = context;
        this.startDate = startDate;
        this.dayCount = dayCount;

        this.listener = listener;
    }

    @Override
    public int getCount() {
        // dayCount below 3 is returned unchanged, so a window of one or two days gives that many
        // rows.
        return dayCount < 3 ? dayCount : 3;
    }

    @Override
    public Object getItem(int position) {
        return dateAt(position);
    }

    /**
     * Example with today T and dayCount 5, so endDate is T+4. Start T gives T, T+1, T+2. Start T+4
     * gives T+2, T+3, T+4. Start T+2 gives T+1, T+2, T+3. A start outside T..T+4 throws. With
     * dayCount 1, T equals endDate and the first branch wins.
     */
    public String dateAt(int position) {
        Date date = null;

        final Date sd = DateFormatter.parseDate(startDate, "yyyy-MM-dd");
        // Today goes through the same yyyy-MM-dd pattern as the start date, so comparing getTime
        // values on whole days can come out equal.
        final Date today = DateFormatter.normalizeDate(new Date(),
                "yyyy-MM-dd");
        final Date endDate = DateFormatter.addDays(today,
                dayCount - 1);

        if (sd.getTime() == today.getTime()) {
            date = DateFormatter.addDays(sd, position);
        } else if (sd.getTime() == endDate.getTime()) {
            date = DateFormatter.addDays(endDate, position - (getCount() - 1));
        } else if (sd.getTime() > today.getTime()
                && sd.getTime() < endDate.getTime()) {
            date = DateFormatter.addDays(sd, position - 1);
        } else {
            throw new IllegalArgumentException("startdate not in sellrange");
        }

        return DateFormatter.formatDate(date,
                "yyyy-MM-dd");
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent. The holder is created only for a new view; recycled views
            // reuse their tag.
            convertView = inflater.inflate(R.layout.adapter_date, null);
            final DateViewHolder holder = new DateViewHolder();
            holder.rootLayout = (ViewGroup) convertView.findViewById(R.id.ly_root);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);

            convertView.setTag(holder);
        }

        final DateViewHolder holder = (DateViewHolder) convertView.getTag();

        final String date = dateAt(position);
        holder.tvDate.setText(AppUtils.formatDateLabel(context, date));

        // The start date reads "已停售" with the status disabled, and every other date reads "查看".
        // The row click listener is set for all rows, including the start date.
        if (date.equals(startDate)) {
            holder.tvStatus.setText("已停售");
            holder.tvStatus.setEnabled(false);
        } else {
            holder.tvStatus.setText("查看");
            holder.tvStatus.setEnabled(true);
        }
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDateSelected(date);
            }
        });

        // The first row is rounded on the left and the last on the right. With a single row only
        // the left shape is used.
        if (position == 0) {
            holder.rootLayout.setBackgroundResource(R.drawable.shape_round_left);
        } else if (position == getCount() - 1) {
            holder.rootLayout.setBackgroundResource(R.drawable.shape_round_right);
        } else {
            holder.rootLayout.setBackgroundResource(R.drawable.shape_rect);
        }

        return convertView;
    }

    class DateViewHolder {
        ViewGroup rootLayout;
        TextView tvStatus;
        TextView tvDate;

    }
}
