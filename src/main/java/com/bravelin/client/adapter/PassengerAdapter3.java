/*
 * Shows a plain list of passengers, each row with a name and an ID card number formatted by
 * FormatUtils.formatIdCard. getView inflates adapter_psg and caches its two text views in a tag
 * only when no view is given to reuse; otherwise it reads that tag back.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.OrderPerson;
import com.bravelin.client.util2.FormatUtils;

import java.util.List;

public class PassengerAdapter3 extends BaseAdapter {

    /**
     * Stored by reference as given; count, items and rows are all read directly from it.
     */
    private List<OrderPerson> persons;
    private Context context;

    public PassengerAdapter3(Context context, List<OrderPerson> persons) {
        this.persons = persons;
        this.context = context;
    }

    @Override
    public int getCount() {
        return persons.size();
    }

    @Override
    public Object getItem(int position) {
        return persons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode, so it depends on how OrderPerson defines
        // hashCode.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PassengerViewHolder holder = null;
        // Inflating with attachToRoot false lets the list add the row itself while the parent
        // still supplies its layout params.
        if (convertView == null) {
            LayoutInflater mLayoutInflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mLayoutInflater.inflate(R.layout.adapter_psg, parent,
                    false);
            holder = new PassengerViewHolder();
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.tv_contact_name);
            holder.cardIdView = (TextView) convertView
                    .findViewById(R.id.tv_contact_idcard);
            convertView.setTag(holder);
        } else {
            holder = (PassengerViewHolder) convertView.getTag();
        }
        OrderPerson person = persons.get(position);
        holder.nameView.setText(person.getUsername());
        // The order detail rows use maskIdCard, but this list formats the number with
        // formatIdCard.
        String cardId = FormatUtils.formatIdCard(person.getUsercard());

        holder.cardIdView.setText(cardId);
        return convertView;
    }

    /**
     * Holds the name and ID card views of one inflated row.
     */
    class PassengerViewHolder {
        // 姓名
        TextView nameView;
        // 身份证
        TextView cardIdView;
    }
}
