/*
 * Lists price entries as "价格N" labels with amounts converted from cents to yuan, each row with a
 * delete button. The adapter works directly on the caller's list, so a delete removes the entry
 * from that list and then refreshes.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.DIYMoney;
import com.bravelin.client.util2.PreciseMath;

import java.util.List;

public class MoneyEditAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<DIYMoney> moneyList;
    private String priceText;

    public MoneyEditAdapter(Context context, List<DIYMoney> moneyList) {
        this.context = context;
        this.moneyList = moneyList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return moneyList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the DIYMoney at it.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (null == view) {
            view = inflater.inflate(R.layout.item_edit_money, null);
            MoneyViewHolder holder = new MoneyViewHolder();
            holder.tvPriceLabel = (TextView) view.findViewById(R.id.tv_item_jiage);
            holder.tvMoney = (TextView) view.findViewById(R.id.et_item_money);
            holder.tvDelete = (TextView) view.findViewById(R.id.tv_delete);
            view.setTag(holder);
        }
        MoneyViewHolder holder = (MoneyViewHolder) view.getTag();

        // Cents divided by 100: 2550 gives "25.5", and 2500 gives "25.0", because string
        // concatenation of a double always keeps one fraction digit. priceText is a field that
        // each bind overwrites.
        priceText = "" + PreciseMath.divide(moneyList.get(position).getPrice(), 100d);
        final String priceMinus = priceText;
        holder.tvPriceLabel.setText("价格" + (position + 1));
        holder.tvMoney.setText(priceMinus);

        holder.tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 删除列表指定数据
                Log.e("...............", priceText);
                // Removes by the position captured at bind time. The refresh rebinds every row, so
                // each listener takes its current position again.
                moneyList.remove(position);
                MoneyEditAdapter.this.notifyDataSetChanged();
            }
        });

        return view;
    }

    private static class MoneyViewHolder {
        TextView tvPriceLabel;
        TextView tvMoney;
        TextView tvDelete;
    }
}
