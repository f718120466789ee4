/*
 * Adapts a list to rows in two steps over an ArrayAdapter. getView inflates the layout only when
 * no recycled view is given, calls initView once on that new view, then calls bindView on every
 * request to fill the row for its position.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends ArrayAdapter<T> {

	protected List<T> items = new ArrayList<T>();
	public Context context;
	public LayoutInflater inflater;
	private int layoutRes;

	public BaseListAdapter(Context context, List<T> list, int layout) {

		super(context, layout, list);
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = list;
		this.layoutRes = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			convertView = this.inflater.inflate(this.layoutRes, null);
			// Runs only for a freshly inflated view, so anything set up here carries over when the
			// view is recycled; bindView must therefore reset every per-row value itself.
			initView(convertView, position, this);

		}

		bindView(convertView, position, this);

		return convertView;
	}

	public abstract void initView(View convertView, int position,
			BaseListAdapter<T> adapter);

	public abstract void bindView(View convertView, int position,
			BaseListAdapter<T> adapter);

}
