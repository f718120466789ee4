/*
 * Feeds an ExpandableListView from a list of SearchCityEntity: each entry's parent city is a group
 * row and its stations are that group's child rows. The typed getGroupItem and getChildItem
 * accessors back both the Object getters and the view binding. Rows are inflated only when no
 * recycled view is given, and only the name text is reset on reuse.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.CityEntity;
import com.bravelin.client.beans.SearchCityEntity;

import java.util.List;

/**
 * City search results: one group per parent city (county), its matching stations as children.
 */
public class CityExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * The caller's list is kept, not copied; counts and items are read from it on every call.
	 */
	private List<SearchCityEntity> cities;
	private LayoutInflater inflater;

	public CityExpandableAdapter(Context context, List<SearchCityEntity> cities) {
		this.cities = cities;
		this.inflater = LayoutInflater.from(context);
	}

	public CityEntity getGroupItem(int groupPosition) {
		// Example: group row 0 is the parent city of the first entry.
		return cities.get(groupPosition).getParentCity();
	}

	public CityEntity getChildItem(int groupPosition, int childPosition) {
		return cities.get(groupPosition).getStations().get(childPosition);
	}

	@Override
	public int getGroupCount() {
		return cities.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// An entry with an empty stations list shows a group with no children.
		return cities.get(groupPosition).getStations().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupItem(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildItem(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds is false, so an id names a row only until the
		// list changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is rebound below just like a new one, so stale names never remain.
			convertView = inflater.inflate(R.layout.item_city_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_city_group_name))
				.setText(getGroupItem(groupPosition).getName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_city_child, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_city_child_name))
				.setText(getChildItem(groupPosition, childPosition).getName());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children report selectable, so child clicks reach the list's child-click listener.
		return true;
	}
}
