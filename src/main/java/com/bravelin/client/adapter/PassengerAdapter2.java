/*
 * Shows chosen passengers as numbered rows ("乘客N") with the name and a formatted ID number. A tip
 * appears on the first row only. The text fields only display values, and removal is handed to the
 * registered listener by position; the adapter never changes the list itself.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.Contacts;
import com.bravelin.client.util2.FormatUtils;

import java.util.List;

public class PassengerAdapter2 extends BaseListAdapter<Contacts> {

    public static interface PassengerRemoveListener {

        void onRemove(int position);

    }

    /**
     * Set through setRemoveListener; it must be set before a remove tap is handled.
     */
    PassengerRemoveListener removeListener;

    public void setRemoveListener(PassengerRemoveListener listener) {
        this.removeListener = listener;
    }

    public PassengerAdapter2(Context context, List<Contacts> items) {
        super(context, items, R.layout.adapter_passenger_item);
    }

    /**
     * Row position doubles as the id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void initView(View convertView, int position,
            BaseListAdapter<Contacts> adapter) {
        PassengerViewHolder holder = new PassengerViewHolder();
        holder.edtName = (EditText) convertView.findViewById(R.id.edt_name);
        holder.edtIdCode = (EditText) convertView.findViewById(R.id.edt_idcode);
        holder.tvRemove = (TextView) convertView.findViewById(R.id.tv_remove);
        holder.tvTip = (TextView) convertView.findViewById(R.id.tv_tip);
        holder.tvLabelCatNum = (TextView) convertView.findViewById(R.id.tv_label_catnum);

        // TYPE_NULL stops the soft keyboard from opening, so the fields show values that cannot be
        // typed into.
        holder.edtName.setInputType(InputType.TYPE_NULL);
        holder.edtIdCode.setInputType(InputType.TYPE_NULL);

        convertView.setTag(holder);
    }

    @Override
    public void bindView(View convertView, final int position,
            BaseListAdapter<Contacts> adapter) {
        PassengerViewHolder holder = (PassengerViewHolder) convertView
                .getTag();

        Contacts item = getItem(position);

        // Only the first row shows the tip. Other rows set it to GONE, which also resets recycled
        // views.
        if (position == 0) {
            holder.tvTip.setVisibility(View.VISIBLE);
        } else {
            holder.tvTip.setVisibility(View.GONE);
        }

        holder.edtName.setText(item.getCyusername());
        // The raw card value goes through FormatUtils.formatIdCard before it is shown.
        holder.edtIdCode.setText(FormatUtils.formatIdCard(item.getCyusercard()));

        holder.tvLabelCatNum.setText("乘客" + (position + 1));

        holder.tvRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the position captured at bind time. The listener has to remove the item
                // and refresh, so the numbering is bound again.
                removeListener.onRemove(position);
            }
        });
    }

    class PassengerViewHolder {
        EditText edtName;
        EditText edtIdCode;
        TextView tvRemove;
        TextView tvTip;
        TextView tvLabelCatNum;
    }
}
