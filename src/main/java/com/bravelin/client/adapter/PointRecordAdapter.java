/*
 * Fills each point-record row with the record's description, gain time and gained amount.
 * BaseListAdapter inflates the layout, which is item_point_record unless another is given, calls
 * initView once per new view and calls bindView on every display.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.entity.MemberPointsEntity;

import java.util.List;

public class PointRecordAdapter extends
		BaseListAdapter<MemberPointsEntity> {

	public PointRecordAdapter(Context context,
                              List<MemberPointsEntity> list, int layout) {
		super(context, list, layout);
	}

	public PointRecordAdapter(Context context,
                              List<MemberPointsEntity> list) {
		this(context, list, R.layout.item_point_record);
	}

	@Override
	public void initView(View convertView, int position, BaseListAdapter<MemberPointsEntity> adapter) {
		// The holder goes into the view's tag, so bindView reaches the three text views without
		// searching the layout again.
		PointRecordHolder holder = new PointRecordHolder();
		holder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
		holder.time = (TextView) convertView.findViewById(R.id.tv_time);
		holder.point = (TextView) convertView.findViewById(R.id.tv_point);
		convertView.setTag(holder);
	}

	@Override
	public void bindView(View convertView, int position, BaseListAdapter<MemberPointsEntity> adapter) {
		PointRecordHolder holder = (PointRecordHolder) convertView.getTag();
		MemberPointsEntity tempRecord = adapter.getItem(position);
		holder.desc.setText(tempRecord.getGainDesc());
		// The amount is always prefixed with a plus sign; a gain of 20 shows as +20.
		holder.point.setText("+" + tempRecord.getGainCoinNum());
		holder.time.setText(tempRecord.getGainTime());
	}

	class PointRecordHolder {
		TextView time;
		TextView point;
		TextView desc;
	}
}
