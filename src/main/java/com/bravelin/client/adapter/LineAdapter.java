/*
 * Binds QueryBcline search results into rows built on BaseListAdapter with the item_bc_line
 * layout. initView looks up the five text views and stores them in a LineHolder tag. bindView
 * reads that holder back and writes the time, stations, trimmed price and a sale status for the
 * item at the position.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.QueryBcline;
import com.bravelin.client.db.AppUtils;

import java.util.List;

/**
 * One row per bus line of BcListActivity: departure time, stations, price and sale state. Only
 * isbuy "2" is sold online; any other value is shown for lookup only.
 */
public class LineAdapter extends BaseListAdapter<QueryBcline> {

	public LineAdapter(Context context, List<QueryBcline> list) {
		super(context, list, R.layout.item_bc_line);
	}

	@Override
	public void initView(View convertView, int position, BaseListAdapter<QueryBcline> adapter) {
		LineHolder holder = new LineHolder();
		holder.time = (TextView) convertView.findViewById(R.id.tv_bc_starttime);
		holder.startStation = (TextView) convertView.findViewById(R.id.tv_bc_startstation);
		holder.arriveStation = (TextView) convertView.findViewById(R.id.tv_bc_arrivestation);
		holder.price = (TextView) convertView.findViewById(R.id.tv_bc_price);
		holder.status = (TextView) convertView.findViewById(R.id.tv_bc_status);
		convertView.setTag(holder);
	}

	@Override
	public void bindView(View convertView, int position, BaseListAdapter<QueryBcline> adapter) {
		// Relies on initView having set a LineHolder as this view's tag.
		LineHolder holder = (LineHolder) convertView.getTag();
		QueryBcline line = adapter.getItem(position);
		holder.time.setText(line.getStarttime());
		holder.startStation.setText(line.getStartstation());
		holder.arriveStation.setText(line.getArrivestation());
		// The sellprice string is passed through AppUtils.trimTrailingZeros before the ¥ sign is
		// added.
		holder.price.setText("¥" + AppUtils.trimTrailingZeros(line.getSellprice()));

		// Same order as BcListActivity.onItemClick: not buyable, sale stopped, then tickets left.
		if (!"2".equals(line.getIsbuy())) {
			holder.status.setText("仅供查询");
		} else if ("2".equals(line.getIsStartSaleTicket())) {
			holder.status.setText("停止网售");
		} else {
			holder.status.setText("余票" + line.getRemainticket() + "张");
		}
	}

	/**
	 * Holds the row's views so bindView needs no lookups.
	 */
	class LineHolder {
		TextView time;
		TextView startStation;
		TextView arriveStation;
		TextView price;
		TextView status;
	}
}
