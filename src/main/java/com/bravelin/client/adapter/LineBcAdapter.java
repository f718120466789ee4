/*
 * Fills a grid with the trips (LineBcEntity) of one line, all sharing the LineEntity and
 * LineCommonEntity given to the constructor. Each cell's views go into a
 * LineExpandAdapter.ChildHolder, so the same static bindStatus can set the status of these cells.
 * bindView then writes the departure time and the price.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.entity.LineBcEntity;
import com.bravelin.client.entity.LineCommonEntity;
import com.bravelin.client.entity.LineEntity;
import com.bravelin.client.util2.DateFormatter;

import java.util.List;

/**
 * One grid cell per trip of a single line. The sale state is shown by LineExpandAdapter's
 * bindStatus, which marks stopped trips on the entity for the click handler.
 */
public class LineBcAdapter extends BaseListAdapter<LineBcEntity> {

	/**
	 * The same for every cell; bindStatus gets this line and the start date from lineCommon.
	 */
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
		LineExpandAdapter.ChildHolder holder = new LineExpandAdapter.ChildHolder();
		// root is stored as well, because the whole holder is handed to bindStatus.
		holder.root = (ViewGroup) convertView.findViewById(R.id.ly_linebc_root);
		holder.time = (TextView) convertView.findViewById(R.id.tv_linebc_time);
		holder.price = (TextView) convertView.findViewById(R.id.tv_linebc_price);
		holder.status = (TextView) convertView.findViewById(R.id.tv_linebc_status);
		convertView.setTag(holder);
	}

	@Override
	public void bindView(View convertView, int position, BaseListAdapter<LineBcEntity> adapter) {
		LineExpandAdapter.ChildHolder holder = (LineExpandAdapter.ChildHolder) convertView.getTag();
		LineBcEntity bc = adapter.getItem(position);

		LineExpandAdapter.bindStatus(context, holder, line, lineCommon.getStartDate(), bc);

		// The time is parsed as "HH:mm:ss" and written back as "HH:mm", so "08:30:00" becomes
		// "08:30".
		holder.time.setText(DateFormatter.formatDate(DateFormatter.parseDate(bc.getTime(), "HH:mm:ss"), "HH:mm"));
		// Double.toString gives, for example, "25.0", which is then passed through
		// trimTrailingZeros.
		holder.price.setText("¥" + AppUtils.trimTrailingZeros(Double.toString(bc.getPrice())));
	}
}
