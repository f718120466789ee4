package com.bravelin.client.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.entity.LineBcEntity;
import com.bravelin.client.entity.LineCommonEntity;
import com.bravelin.client.entity.LineEntity;
import com.bravelin.client.util2.DateFormatter;

import java.util.Date;
import java.util.List;

/**
 * One grid cell per trip of a single line. The sale state is worked out as in
 * LineExpandAdapter.getChildView, and stopped trips are marked on the entity for the click
 * handler.
 */
public class LineBcAdapter extends BaseListAdapter<LineBcEntity> {

	private LineEntity line;
	private LineCommonEntity lineCommon;

	public LineBcAdapter(Context context, List<LineBcEntity> list, LineEntity line,
			LineCommonEntity lineCommon) {
		super(context, list, R.layout.item_line_bc);
		this.line = line;
		this.lineCommon = lineCommon;
	}

	@Override
	public void initView(View convertView, int position, BaseListAdapter<LineBcEntity> adapter) {
		LineBcHolder holder = new LineBcHolder();
		holder.root = (ViewGroup) convertView.findViewById(R.id.ly_linebc_root);
		holder.time = (TextView) convertView.findViewById(R.id.tv_linebc_time);
		holder.price = (TextView) convertView.findViewById(R.id.tv_linebc_price);
		holder.status = (TextView) convertView.findViewById(R.id.tv_linebc_status);
		convertView.setTag(holder);
	}

	@Override
	public void bindView(View convertView, int position, BaseListAdapter<LineBcEntity> adapter) {
		LineBcHolder holder = (LineBcHolder) convertView.getTag();
		LineBcEntity bc = adapter.getItem(position);

		switch (line.getLineStatus()) {
		case 3:
			if (bc.getTempClose() == 1) {// 临时停售
				holder.root.setEnabled(false);
				bc.setIsStopSell(true);
				holder.status.setText("停止网售");
			} else {
				holder.root.setEnabled(true);
				int tickets = bc.getTickets();
				int startSaleMin = line.getStartSaleMin() * 60 * 1000;
				Date busTime = DateFormatter.parseDate(lineCommon.getStartDate() + " "
						+ bc.getTime(), "yyyy-MM-dd HH:mm:ss");
				// The local clock corrected by the stored server time difference.
				Long now = System.currentTimeMillis()
						- AppPreferences.getServerTimeDiff(context);

				if (now >= (busTime.getTime() - startSaleMin)) {
					holder.root.setEnabled(false);
					holder.status.setText("停止网售");
					bc.setIsStopSell(true);
				} else if (tickets < 1) {// 余票不足1张
					holder.root.setEnabled(false);
					holder.status.setText("停止网售");
					bc.setIsStopSell(true);
				} else if (tickets <= 5) {
					holder.root.setEnabled(true);
					holder.status.setText("余票紧张");
				} else {
					holder.root.setEnabled(true);
					holder.status.setText("点击购票");
				}
			}
			break;
		case 4:
		case 2:
			holder.root.setEnabled(false);
			holder.status.setText("停止网售");
			bc.setIsStopSell(true);
			break;
		case 1:
			holder.root.setEnabled(true);
			holder.status.setText("仅供查询");
			break;
		}

		holder.time.setText(DateFormatter.formatDate(DateFormatter.parseDate(bc.getTime(), "HH:mm:ss"), "HH:mm"));
		holder.price.setText("¥" + AppUtils.trimTrailingZeros(Double.toString(bc.getPrice())));
	}

	class LineBcHolder {
		ViewGroup root;
		TextView time;
		TextView price;
		TextView status;
	}
}
