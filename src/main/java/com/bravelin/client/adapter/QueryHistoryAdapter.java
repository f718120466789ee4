/*
 * Shows past searches as rows of a start and an arrival station, each item being a map read by its
 * "start" and "arrive" keys. BaseListAdapter inflates the layout, query_history by default, and
 * calls initView and bindView.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bravelin.client.R;

import java.util.List;
import java.util.Map;

public class QueryHistoryAdapter extends BaseListAdapter<Map<String, String>> {
	private String className = this.getClass().getSimpleName();
	
	public QueryHistoryAdapter(Context context, List<Map<String, String>> list,
			int layout) {
		super(context, list, layout);
	}
	
	public QueryHistoryAdapter(Context context, List<Map<String, String>> list) {
		this(context, list, R.layout.query_history);
	}

	@Override
	public void initView(View convertView, int position, BaseListAdapter<Map<String, String>> adapter) {
		HistoryHolder holder = new HistoryHolder();
		holder.from = (TextView) convertView.findViewById(R.id.history_from);
		holder.end = (TextView) convertView.findViewById(R.id.history_end);
		// Caching the holder in the tag lets every later bindView on this recycled view skip the
		// findViewById lookups.
		convertView.setTag(holder);
	}

	@Override
	public void bindView(View convertView, int position, BaseListAdapter<Map<String, String>> adapter) {
		HistoryHolder holder = (HistoryHolder) convertView.getTag();
		Map<String, String> tempStationMap = adapter.getItem(position);
		// A key missing from the map gives null, which setText shows as empty text.
		holder.from.setText(tempStationMap.get("start"));
		holder.end.setText(tempStationMap.get("arrive"));
	}

	class HistoryHolder {
		TextView from;
		TextView end;
	}
}
