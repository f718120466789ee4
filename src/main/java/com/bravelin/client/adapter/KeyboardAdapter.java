/*
 * Fills a virtual keypad grid from a list of maps, with each key's label under "name". A view
 * holder caches the label and the delete layout for recycled cells. Positions 9 and 11 are fixed
 * special slots: 9 shows its label on a grey background, and 11 shows the delete image in place of
 * a label.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.client.R;

import java.util.ArrayList;
import java.util.Map;

public class KeyboardAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Map<String, String>> keys;

	public KeyboardAdapter(Context context,
			ArrayList<Map<String, String>> virtualKeys) {
		this.context = context;
		// The list is kept by reference, so its order decides which entries land in slots 9 and
		// 11.
		this.keys = virtualKeys;
	}

	@Override
	public int getCount() {
		return keys.size();
	}

	@Override
	public Object getItem(int position) {
		return keys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KeyboardViewHolder holder = null;
		// The holder is built only when a view is inflated; recycled cells take it back from the
		// tag.
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.grid_item_virtual_keyboard, null);
			holder = new KeyboardViewHolder();
			holder.tvKey = (TextView) convertView.findViewById(R.id.btn_keys);// 获取控件对象
			holder.deleteLayout = (RelativeLayout) convertView
					.findViewById(R.id.imgDelete);// 获取控件对象
			convertView.setTag(holder);// 保存控件对象
		} else {
			holder = (KeyboardViewHolder) convertView.getTag();// 取出保存的控件对象
		}
		// Slot 9 keeps its label visible and also gets a solid grey background.
		if (position == 9) {
			holder.deleteLayout.setVisibility(View.INVISIBLE);// 隐藏图片
			holder.tvKey.setVisibility(View.VISIBLE);// 显示控件
			holder.tvKey.setText(keys.get(position).get("name"));// 显示文本
			holder.tvKey.setBackgroundColor(Color.parseColor("#e0e0e0"));// 背景颜色
		} else if (position == 11) {
			holder.tvKey.setBackgroundResource(R.drawable.keyboard_delete_img);
			holder.deleteLayout.setVisibility(View.VISIBLE);
			holder.tvKey.setVisibility(View.INVISIBLE);
		} else {
			holder.deleteLayout.setVisibility(View.INVISIBLE);
			holder.tvKey.setVisibility(View.VISIBLE);
			holder.tvKey.setText(keys.get(position).get("name"));
		}
		return convertView;
	}

	public final class KeyboardViewHolder {
		public TextView tvKey;
		public RelativeLayout deleteLayout;
	}
}
