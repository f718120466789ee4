/*
 * Lists DIYMoney entries as rows with a price, a count and add and minus buttons. A tap changes
 * the entry's count and total in place, reports the entry to the AmountListener, then redraws the
 * list. A holder cached in each row's tag saves repeated view lookups when rows are recycled.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.DIYMoney;

import java.util.List;

public class DiyMoneyAdapter extends
		ArrayAdapter {

	private int layoutRes;
	private LayoutInflater inflater;
	private Context context;
	private List<DIYMoney> items;
	private AmountListener listener;	

	public DiyMoneyAdapter(Context context, int layoutRes,
			List<DIYMoney> items, AmountListener l) {
		super(context, layoutRes, items);
		this.context = context;
		this.items = items;
		this.layoutRes = layoutRes;
		this.inflater = LayoutInflater.from(context);
		listener = l;
	}
	
	

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int position) {

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, null);
			DiyMoneyHolder holder = new DiyMoneyHolder();

			holder.num = (TextView) convertView.findViewById(R.id.tv_num);
			holder.prices = (TextView) convertView.findViewById(R.id.tv_prices);
			holder.addButton = (ImageButton) convertView
					.findViewById(R.id.bt_add_amount);
			holder.minusButton = (ImageButton) convertView
					.findViewById(R.id.bt_min_amount);

			convertView.setTag(holder);
		}

		// The tag was set when this view was first inflated, so a recycled view brings its holder
		// along.
		final DiyMoneyHolder holder = (DiyMoneyHolder) convertView.getTag();
		final DIYMoney money = items.get(position);

		// Prices are held in hundredths, so a price of 1250 is shown as 12.5 followed by 元.
		holder.prices.setText(money.getPrice() / 100.0 + "元");
		holder.num.setText(money.getNum() + "");

		// A count of zero or less hides both the minus button and the count, leaving only the add
		// button.
		if (money.getNum() <= 0) {
			holder.minusButton.setVisibility(View.INVISIBLE);
			holder.num.setVisibility(View.INVISIBLE);
		} else {
			holder.minusButton.setVisibility(View.VISIBLE);
			holder.num.setVisibility(View.VISIBLE);
		}

		// Listeners are attached again on every bind, so they capture the entry and holder for
		// this position rather than a recycled row's old ones.
		holder.addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				money.setNum(money.getNum() + 1);
				// The total is the count times the unit price, in the same hundredths; for
				// example, a count of 3 at 1250 gives 3750.
				money.setAllPrice(money.getNum() * money.getPrice());
				holder.minusButton.setVisibility(View.VISIBLE);
				holder.num.setVisibility(View.VISIBLE);
				listener.onIncrease(money);
				notifyDataSetChanged();
			}
		});
		holder.minusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				int num = money.getNum();
				// The count never drops below zero; a tap at zero changes nothing and skips
				// onDecrease.
				if (num > 0) {
					num--;
					money.setNum(num);
					money.setAllPrice(num * money.getPrice());
					listener.onDecrease(money);
				}
				if (num == 0) {
					holder.minusButton.setVisibility(View.INVISIBLE);
					holder.num.setVisibility(View.INVISIBLE);
				}
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	class DiyMoneyHolder {
		TextView num;
		TextView prices;
		ImageButton addButton;
		ImageButton minusButton;
	}

	/**
	 * Each tap on add or minus that changes the count makes one call, passing the entry after its
	 * count and total are updated.
	 */
	public interface AmountListener {
		public void onIncrease(DIYMoney diyMoney);

		public void onDecrease(DIYMoney diyMoney);
	}

}
