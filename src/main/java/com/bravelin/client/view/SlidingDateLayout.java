/*
 * Shows a horizontally scrolling row of day labels starting today, keeps one selected, and keeps
 * the selected label centred. fillDates builds the labels and tags each with its yyyy-MM-dd
 * string. Clicks and setCheckedDateView move the selection, and scrollToItem does the centring.
 * The centring is repeated after each layout, so it also works before the labels have been
 * measured.
 */
package com.bravelin.client.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.FormatUtils;

import java.util.Date;

public class SlidingDateLayout extends HorizontalScrollView {

	private LinearLayout container;
	/**
	 * Index of the selected child in container, or -1 before any match; used to deselect the
	 * previous label.
	 */
	private int selectedIndex = -1;
	private OnDateSelectedListener dateListener;
	private int dateViewCount;
	private int itemSpacing;
	private boolean canClick = true;

	public SlidingDateLayout(Context context) {
		this(context, null);
	}

	public SlidingDateLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingDateLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setHorizontalScrollBarEnabled(false);
		this.setFillViewport(true);

		itemSpacing = FormatUtils.dipToPx(context, 10.0F);

		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Labels have no position until they are laid out, so the centring is redone after each
		// layout pass.
		if (selectedIndex != -1) {
			scrollToItem(this.selectedIndex);
		}
	}

	/**
	 * Selects the label whose tag equals tag, without consulting canClick or notifying the
	 * listener.
	 */
	public void setCheckedDateView(String tag) {
		int count = container.getChildCount();
		if (count == 0 || TextUtils.isEmpty(tag)) {
			return;
		}

		for (int i = 0; i < count; i++) {
			TextView itemView = (TextView) container.getChildAt(i);
			// Tags are compared as strings, so tag must use the same yyyy-MM-dd form that
			// fillDates writes. With no match, the selection is left as it was.
			if (itemView != null
					&& ((String) itemView.getTag()).equals(tag)) {
				// getChildAt returns null for -1 or any out-of-range index, which the null check
				// covers.
				View preView = container.getChildAt(selectedIndex);
				if (preView != null) {
					preView.setSelected(false);
				}
				itemView.setSelected(true);
				selectedIndex = i;
				scrollToItem(this.selectedIndex);
				break;
			}
		}
	}

	public void setCustomDateView(int count, int selectedIndex) {
		this.dateViewCount = count;
	}

	public void fillDates(String selectedDate, int count) {
		container.removeAllViews();

		DateFormatter.parseDate(selectedDate, "yyyy-MM-dd");
		Date today = DateFormatter.normalizeDate(new Date(), "yyyy-MM-dd");
		TextView tv;
		// Label i shows today plus i days, so the row always starts at today whatever selectedDate
		// is. A selectedDate outside that range leaves no label marked selected.
		for (int i = 0; i < count; i++) {
			tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.layout_date_slide, container, false);
			String dateStr = DateFormatter.formatDate(
					DateFormatter.addDays(today, i), "yyyy-MM-dd");
			if (dateStr.equals(selectedDate)) {
				selectedIndex = i;
				tv.setSelected(true);
			}
			tv.setTag(dateStr);
			tv.setText(AppUtils.formatDateLabel(getContext(), dateStr));
			final int index = i;
			tv.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// When canClick is false, taps change nothing and fire no callback.
					if (canClick) {
						TextView tv = (TextView) v;
						View preView = container.getChildAt(selectedIndex);
						if (preView != null) {
							preView.setSelected(false);
						}
						selectedIndex = index;
						tv.setSelected(true);
						scrollToItem(selectedIndex);
						if (dateListener != null) {
							dateListener.onDateSelected((String) tv.getTag());
						}
					}
				}
			});

			container.addView(tv);
		}
	}

	public void setCanClick(boolean canClick) {
		this.canClick = canClick;
	}

	private void scrollToItem(int selectedIndex) {
		int count = container.getChildCount();
		if (count == 0 || selectedIndex < 0 || selectedIndex >= count) {
			return;
		}

		View v = container.getChildAt(selectedIndex);
		if (v == null) {
			return;
		}
		int x = v.getLeft();
		// Centres the label in the viewport: left 300, width 100 and viewport width 400 give a
		// target of 300 + 50 - 200 = 150.
		int targetScrollX = x + v.getWidth() / 2 - getWidth() / 2;
		smoothScrollTo(targetScrollX, 0);
	}

	public void setDateViewListener(OnDateSelectedListener dateViewListener) {
		this.dateListener = dateViewListener;
	}

	public interface OnDateSelectedListener {
		void onDateSelected(String date);
	}

}
