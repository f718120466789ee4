/*
 * Drives a station filter list in which item 0 is an "all" entry. Selecting it clears every other
 * station, and selecting any other station clears it. Selection flags live on the FilterStation
 * objects: clicks change them and refresh the list, and getSelectedStations reads the picked
 * stations back.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.FilterStation;

import java.util.ArrayList;
import java.util.List;

public class FilterStationAdapter extends BaseListAdapter<FilterStation> {
	private FilterSelectListener listener;

	public interface FilterSelectListener {
		void onSelectionChanged();
	}

	public FilterStationAdapter(Context context, List<FilterStation> items,
			int resId) {
		super(context, items, resId);
	}

	public FilterStationAdapter(Context context, List<FilterStation> items,
			FilterSelectListener listener) {
		// Uses the filter_station layout. Only this constructor sets the selection listener.
		this(context, items, R.layout.filter_station);
		this.listener = listener;
	}

	@Override
	public void initView(View convertView, int position,
			BaseListAdapter<FilterStation> adapter) {
		FilterStationViewHolder holder = new FilterStationViewHolder();
		holder.tvStation = (TextView) convertView.findViewById(R.id.tv_filter_station);
		holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_filter_checkbox);
		holder.stationLayout = (RelativeLayout) convertView
				.findViewById(R.id.rl_filter_station);

		convertView.setTag(holder);
	}

	@Override
	public void bindView(View convertView, final int position,
			BaseListAdapter<FilterStation> adapter) {
		FilterStationViewHolder holder = (FilterStationViewHolder) convertView
				.getTag();

		final FilterStation station = getItem(position);
		holder.tvStation.setText(station.getStationname());

		holder.stationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping an unselected row selects it. At position 0 selectAll first clears all
				// others; elsewhere the "all" entry is cleared. Tapping a selected row just
				// deselects it, so nothing may remain selected.
				if (!station.isSelect()) {
					if (position == 0) {
						selectAll();
					} else {
						getItem(0).setSelect(false);
					}
					station.setSelect(true);
				} else {
					station.setSelect(false);
				}
				notifyDataSetChanged();
			}
		});

		// Called on every bind, so it fires once for each row drawn, including every redraw that
		// notifyDataSetChanged causes.
		listener.onSelectionChanged();

		holder.checkBox.setChecked(station.isSelect());
	}

	/**
	 * Starts at index 1, so the "all" entry is never returned. When "all" is chosen the result is
	 * empty, because selectAll cleared the others.
	 */
	public List<FilterStation> getSelectedStations() {
		List<FilterStation> selectedStations = new ArrayList<FilterStation>();
		for (int i = 1; i < items.size(); i++) {
			FilterStation station = items.get(i);
			if (station.isSelect()) {
				selectedStations.add(station);
			}
		}

		return selectedStations;
	}

	/**
	 * Needs at least one item, since index 0 is read without a check; the list is refreshed
	 * afterwards.
	 */
	public void selectAll() {
		this.items.get(0).setSelect(true);
		for (int i = 1; i < this.items.size(); i++) {
			this.items.get(i).setSelect(false);
		}

		notifyDataSetChanged();
	}

	class FilterStationViewHolder {
		TextView tvStation;
		CheckBox checkBox;
		RelativeLayout stationLayout;
	}
}
