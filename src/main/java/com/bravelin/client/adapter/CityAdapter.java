/*
 * Lists city names on top of BaseListAdapter. initView stores the row's text view and divider in a
 * holder kept as the view tag, and bindView fills that holder for each position. The divider is
 * hidden on the last row, and a row is marked selected when its name equals the city given to
 * setSelectedCity.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bravelin.client.R;

import java.util.List;

public class CityAdapter extends BaseListAdapter<String> {

	private String selectedCity;
	public CityAdapter(Context context,List<String> list){
		super(context, list, R.layout.adapter_item);
	}
	
	public void setSelectedCity(String selectedCity){
		this.selectedCity = selectedCity;
	}
	@Override
	public void initView(View view, int position, BaseListAdapter<String> adapter) {
		CityHolder holder = new CityHolder();
		holder.tvCity = (TextView) view.findViewById(R.id.item_city);
		holder.line = view.findViewById(R.id.line);
		view.setTag(holder);
	}

	@Override
	public void bindView(View view, int position, BaseListAdapter<String> adapter) {
		CityHolder holder = (CityHolder) view.getTag();
		String city = adapter.getItem(position);
		holder.tvCity.setText(city);
		// INVISIBLE keeps the divider's space; with 5 cities only position 4 hides it, and other
		// rows set it visible again because rows are reused.
		if(position == this.getCount() - 1){
			holder.line.setVisibility(View.INVISIBLE);
		}else{
			holder.line.setVisibility(View.VISIBLE);
		}
		// A null selectedCity matches no row; both branches set the state so a reused row does not
		// keep an old selection.
		if(city.equals(selectedCity)){
			holder.tvCity.setSelected(true);
		}else{
			holder.tvCity.setSelected(false);
		}
	}
	
	final static class CityHolder {
		TextView tvCity;
		View line;
	}

}
