/*
 * Binds each passenger row of an order detail: name, masked ID card number, and, when the
 * passenger has an e-ticket string, a barcode image of it plus a check button. initView caches the
 * row's views in a holder tag that bindView reads back. Taps on the check button go to an
 * OnTicketCheckListener set through setCheckListener.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.OrderPerson;
import com.bravelin.client.util2.FormatUtils;
import com.erliang.lib.zxing.code.BarcodeCreator;

import java.util.List;

public class OrderPersonAdapter extends BaseListAdapter<OrderPerson> {

    /**
     * Stays null until setCheckListener is called; taps before then are ignored by the null check
     * in the click handler.
     */
    private OnTicketCheckListener listener;

    public OrderPersonAdapter(Context context, List<OrderPerson> items, int resource) {
        super(context, items, resource);
    }

    /**
     * Uses the item_orderdetail_pasger row layout.
     */
    public OrderPersonAdapter(Context context, List<OrderPerson> items) {
        this(context, items, R.layout.item_orderdetail_pasger);
    }

    @Override
    public void initView(View convertView, int position,
            BaseListAdapter<OrderPerson> adapter) {
        OrderPersonViewHolder holder = new OrderPersonViewHolder();
        holder.nameView = (TextView) convertView.findViewById(R.id.myorder_name);
        holder.cardIdView = (TextView) convertView.findViewById(R.id.myorder_cardid);
        holder.barCodeView = (ImageView)convertView.findViewById(R.id.imv_barCode);
        holder.checkButton = (Button)convertView.findViewById(R.id.btn_tiket_check);
        convertView.setTag(holder);
    }

    @Override
    public void bindView(View convertView, final int position,
            BaseListAdapter<OrderPerson> adapter) {
        OrderPersonViewHolder holder = (OrderPersonViewHolder) convertView.getTag();
        OrderPerson orderperson = adapter.getItem(position);
        holder.nameView.setText(orderperson.getUsername());
        holder.cardIdView.setText(FormatUtils.maskIdCard(orderperson.getUsercard()));
        //如果有条形码
        int pxWidth = FormatUtils.dipToPx(context, 260.0f);
        // The barcode is 260dp wide and a quarter of that high; if dipToPx gives 520 px, the
        // height is 130 px.
        int pxHeight = pxWidth /4;
        // An empty or null eTicket hides both the barcode and the check button; otherwise the
        // barcode bitmap is generated again on every bind.
        if (!TextUtils.isEmpty(orderperson.geteTicket())) {
            Bitmap bm = BarcodeCreator.createBarcode(context, orderperson.geteTicket(), pxWidth, pxHeight, true);
            holder.barCodeView.setImageBitmap(bm);
            holder.barCodeView.setVisibility(View.VISIBLE);
            holder.checkButton.setVisibility(View.VISIBLE);
        }else {
            holder.checkButton.setVisibility(View.GONE);
            holder.barCodeView.setVisibility(View.GONE);
        }
        // position is final so the handler can pass it on; the listener gets the row index plus
        // the adapter's whole items list, not just this person.
        holder.checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener!=null) {
                    listener.checkTicket(position,items);
                }
            }
        });

    }

    public void  setCheckListener(OnTicketCheckListener listener){
        this.listener = listener;
    }

    public interface OnTicketCheckListener{
        void checkTicket(int index,List<OrderPerson> persons);
    }


    /**
     * Holds one row's views; built in initView and read from the view tag in bindView.
     */
    class OrderPersonViewHolder {
        // 姓名
        TextView nameView;
        // 身份证
        TextView cardIdView;
        ImageView barCodeView;
        Button checkButton;
    }

}
