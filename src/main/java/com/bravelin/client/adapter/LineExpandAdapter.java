/*
 * Shows travel lines as expandable groups with their trips as children, and also acts as the
 * header source for PinnedHeaderExpandableListView. A group row sums up a line: first and last
 * departure, trip count, stations, price and sale state. A child row shows one trip's time, price,
 * sale state and tag chips coloured from that line's tag styles. When more than one line is
 * listed, the first group is capped at three trips until the show-all link sets the shared
 * expanded flag and refreshes. The same createGroupView and bindGroupView pair builds both list
 * group rows and the floating header.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.entity.LineBcEntity;
import com.bravelin.client.entity.LineEntity;
import com.bravelin.client.entity.LineExpand;
import com.bravelin.client.entity.TagStyleEntity;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.FormatUtils;
import com.bravelin.client.view.PinnedHeaderExpandableListView;
import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineExpandAdapter extends BaseExpandableListAdapter implements
		PinnedHeaderExpandableListView.HeaderAdapter {

	private List<LineExpand> lineList;
	private LayoutInflater inflater;
	/**
	 * Maps a group position to the state value passed in by the pinned-header list; a group never
	 * recorded reads back as 0.
	 */
	private HashMap<Integer, Integer> expandStates;// 置顶分组头的分组状态

	/**
	 * These fallback tag colours are used when a tag has no id, has no matching style, or belongs
	 * to a trip that cannot be bought.
	 */
	private final int defaultBgColor = 0xfff3f3f3;
	private final int defaultFontColor = 0xff999999;
	private final int defaultFrameColor = 0xffe8e8e8;
	private Context context;
	/**
	 * Read by getChildrenCount and getChildView; only the show-all click sets it true, and nothing
	 * in this class sets it back, so the three-trip cap is lifted for good.
	 */
	private boolean expanded;

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return getLineBc(groupPosition, childPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {

		return getLineEntity(groupPosition);
	}

	public LineExpandAdapter(Context context, List<LineExpand> list) {
		expanded = false;
		this.context = context;
		this.lineList = list;
		this.inflater = LayoutInflater.from(context);
		expandStates = new HashMap<Integer, Integer>();
	}

	@Override
	public int getGroupCount() {

		return lineList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		int bcNum = getBcCount(groupPosition);
		// 多条线路时第一组最多显示3个车次，点击“显示全部”后展开
		if (getGroupCount() != 1 && groupPosition == 0 && !expanded) {
			// For example, with two lines and 7 trips in the first, group 0 reports 3 children
			// until expanded is true, then 7; with a single line, or for any later group, the full
			// count is returned.
			return (bcNum <= 3) ? bcNum : 3;
		} else {
			return bcNum;
		}

	}

	/**
	 * Gives the full trip count and ignores the cap that getChildrenCount applies.
	 */
	public int getBcCount(int groupPosition) {
		return lineList.get(groupPosition).getLineBcList().size();
	}

	public LineEntity getLineEntity(int groupPosition) {

		return lineList.get(groupPosition).getLine();
	}

	public LineBcEntity getLineBc(int groupPosition, int childPosition) {

		return lineList.get(groupPosition).getLineBcList()
				.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A child id is just the child position, so it is unique only within its group.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {

		return true;
	}

	/**
	 * Inflates a group row and caches its views in a GroupHolder tag, with the bottom section
	 * hidden until bindGroupView sets its visibility. getGroupView uses this for list rows and
	 * getHeaderView uses it for the pinned header.
	 */
	public View createGroupView() {
		View convertView = inflater.inflate(R.layout.adapter_line, null);

		GroupHolder holder = new GroupHolder();
		holder.root = (ViewGroup) convertView.findViewById(R.id.ly_root);
		holder.nearestTag = (TextView) convertView
				.findViewById(R.id.tv_tag_nearest);
		holder.count = (TextView) convertView.findViewById(R.id.tv_bcnum);
		holder.sellStopStatus = (TextView) convertView
				.findViewById(R.id.tv_status_sellstop);
		holder.startTime = (TextView) convertView
				.findViewById(R.id.start_bctime);

		holder.endTime = (TextView) convertView.findViewById(R.id.end_bctime);
		holder.startStation = (TextView) convertView
				.findViewById(R.id.tv_start);
		holder.arriveStation = (TextView) convertView
				.findViewById(R.id.tv_arrive);
		holder.price = (TextView) convertView.findViewById(R.id.tv_price);
		holder.bottomLayout = (ViewGroup) convertView
				.findViewById(R.id.rlayout_bottom);
		holder.bottomLayout.setVisibility(View.GONE);
		convertView.setTag(holder);

		return convertView;
	}

	public void bindGroupView(View convertView, int groupPosition,
			boolean isExpanded) {
		GroupHolder holder = (GroupHolder) convertView.getTag();

		// An expanded group hides its bottom summary and shows the up arrow; a collapsed group
		// shows the summary and the down arrow.
		if (isExpanded) {
			holder.bottomLayout.setVisibility(View.GONE);
			holder.sellStopStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.sel_arrow_up, 0);
		} else {
			holder.bottomLayout.setVisibility(View.VISIBLE);
			holder.sellStopStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.sel_arrow_down, 0);
		}

		LineEntity lineEntity = getLineEntity(groupPosition);

		if (TextUtils.isEmpty(lineEntity.getDistanceTag())) {
			holder.nearestTag.setVisibility(View.GONE);
		} else {
			holder.nearestTag.setVisibility(View.VISIBLE);
		}

		// With status 3 the row is enabled and shows a collapse hint or a choose-departure-time
		// hint, depending on expansion. Statuses 2 and 4 disable the row with the stopped-sales
		// label. Status 1 enables it with a query-only label.
		switch (lineEntity.getLineStatus()) {
		case 3:
			holder.root.setEnabled(true);
			if (isExpanded) {
				holder.sellStopStatus.setText("点击收起");
			} else {
				holder.sellStopStatus.setText("选择发车时间");
			}

			break;
		case 4:
		case 2:
			holder.root.setEnabled(false);
			holder.sellStopStatus.setText("停止网售");
			break;
		case 1:
			holder.root.setEnabled(true);
			holder.sellStopStatus.setText("仅查询");
			break;
		}

		String firstBus = "";
		String lastBus = "";

		// If a time fails to parse, the error is only logged. A failure on the first time also
		// leaves lastBus as an empty string, because the second call is skipped.
		try {
			firstBus = DateFormatter.reformatDate(lineEntity.getFirstBus(),
					"HH:mm:ss", "HH:mm");
			lastBus = DateFormatter.reformatDate(lineEntity.getLastBus(),
					"HH:mm:ss", "HH:mm");
		} catch (ParseException e) {

			e.printStackTrace();
		}

		holder.count.setText("共" + String.valueOf(lineEntity.getBusCount())
				+ "趟车");
		holder.startTime.setText(firstBus);
		holder.endTime.setText(lastBus);
		// With exactly one trip, only the start time is shown.
		if (lineEntity.getBusCount() == 1) {
			holder.endTime.setVisibility(View.GONE);
		} else {
			holder.endTime.setVisibility(View.VISIBLE);
		}

		holder.startStation.setText(lineEntity.getStartStation());
		holder.arriveStation.setText(lineEntity.getArriveStation());
		holder.price.setText(AppUtils.trimTrailingZeros(Double
				.toString(lineEntity.getPrice())));
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createGroupView();
		}

		bindGroupView(convertView, groupPosition, isExpanded);

		return convertView;
	}

	/**
	 * Finds the first style in this group's style list whose name equals tagId and parses its
	 * font, frame and background colour strings. With a null tagId or no match, the default
	 * colours stay. Stroke width 0.3 and corner radius 2 are applied either way, and a malformed
	 * colour string makes Color.parseColor throw.
	 */
	public void applyTagStyle(RoundTextView tv, String tagId, int groupPosition) {
		int textColor = defaultFontColor;
		int frameColor = defaultFrameColor;
		int bgColor = defaultBgColor;

		List<TagStyleEntity> styleList = lineList.get(groupPosition)
				.getStyleList();
		if (tagId != null) {
			for (TagStyleEntity style : styleList) {
				if (style.getName().equals(tagId)) {
					textColor = Color.parseColor(style.getFont());
					frameColor = Color.parseColor(style.getFrame());
					bgColor = Color.parseColor(style.getBackground());
					break;
				}
			}
		}

		tv.setTextColor(textColor);
		RoundViewDelegate delegate = tv.getDelegate();
		delegate.setBackgroundColor(bgColor);
		delegate.setStrokeWidth(0.3F);
		delegate.setStrokeColor(frameColor);
		delegate.setCornerRadius(2.0F);
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.adapter_linebc, null);

			ChildHolder holder = new ChildHolder();

			holder.tags = (LinearLayout) convertView
					.findViewById(R.id.llayout_tags);
			holder.root = (ViewGroup) convertView.findViewById(R.id.ly_root);

			holder.status = (TextView) convertView.findViewById(R.id.tv_bcstatus);
			holder.time = (TextView) convertView.findViewById(R.id.tv_bctime);
			holder.price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.showAll = (TextView) convertView
					.findViewById(R.id.tv_show_all);
			// The listener is set once per inflated view and only raises the shared flag, so it
			// works for whichever row the view is later bound to.
			holder.showAll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					expanded = true;
					notifyDataSetChanged();
				}
			});
			convertView.setTag(holder);
		}

		ChildHolder holder = (ChildHolder) convertView.getTag();

		final LineBcEntity bc = getLineBc(groupPosition, childPosition);
		LineEntity lineEntity = getLineEntity(groupPosition);

		// This is reset first because the view may be recycled. The link then appears only on
		// index 2, the third visible trip, of a capped first group that has more than three trips.
		holder.showAll.setVisibility(View.GONE);
		if (getGroupCount() != 1 && groupPosition == 0 && !expanded) {
			if (childPosition == 2 && getBcCount(groupPosition) > 3) {
				holder.showAll.setVisibility(View.VISIBLE);
			}
		}

		// 车次status
		bindStatus(context, holder, lineEntity, lineList.get(groupPosition)
				.getLineCommonEntity().getStartDate(), bc);

		String time;
		try {
			time = DateFormatter.reformatDate(bc.getTime(), "HH:mm:ss",
					"HH:mm");
			holder.time.setText(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		holder.price.setText(AppUtils.trimTrailingZeros(Double.toString(bc
				.getPrice())));

		// The last visible child gets the rounded-bottom background; while the cap is active, that
		// is the third trip, not the group's last.
		if (childPosition == getChildrenCount(groupPosition) - 1) {
			holder.root.setBackgroundResource(R.drawable.shape_round_bottom_bc);
		} else {
			holder.root.setBackgroundResource(R.drawable.shape_rect_bc);
		}

		List<Map<String, String>> tagList = bc.getTag();

		// Clears chips left from an earlier bind, then adds one RoundTextView per tag map, using
		// its "attr" value as text and its "id" value as the style key.
		holder.tags.removeAllViews();

		for (Map<String, String> tags : tagList) {
			String name = tags.get("attr");
			String styleTag = tags.get("id");
			RoundTextView text = new RoundTextView(context);
			text.setText(name);
			text.setTextSize(10);
			text.setPadding(FormatUtils.dipToPx(context, 5),
					FormatUtils.dipToPx(context, 3),
					FormatUtils.dipToPx(context, 5),
					FormatUtils.dipToPx(context, 3));

			// 不可购买的车次使用默认标签样式
			if (holder.root.isEnabled() == false) {
				// This relies on bindStatus having already set the root's enabled state for this
				// trip.
				styleTag = null;
			}

			applyTagStyle(text, styleTag, groupPosition);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			lp.rightMargin = FormatUtils.dipToPx(context, 6);
			holder.tags.addView(text, lp);

		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getHeaderView() {
		return createGroupView();
	}

	@Override
	public void configureHeader(View header, int groupPosition,
			int childPosition) {
		bindGroupView(header, groupPosition, true);

	}

	@Override
	public void setGroupExpanded(int groupPosition, int expand) {
		// Only stores the value; getGroupState is the only reader.
		expandStates.put(Integer.valueOf(groupPosition), expand);

	}

	@Override
	public int getGroupState(int groupPosition) {

		if (expandStates.containsKey(groupPosition)) {
			return expandStates.get(groupPosition).intValue();
		} else {
			return 0;
		}
	}

	/**
	 * Shows a trip's sale state; LineBcAdapter's grid cells show it the same way.
	 */
	static void bindStatus(Context context, ChildHolder holder, LineEntity lineEntity,
			String startDate, LineBcEntity bc) {
		// Only status 3 looks at the trip itself, checking in order the temporary-close flag, the
		// sale cutoff time, then the ticket count. Each of the first three disables the row and
		// marks the trip stopped. Statuses 2 and 4 stop every trip, and status 1 enables the row
		// for viewing only.
		switch (lineEntity.getLineStatus()) {
		case 3:
			if (bc.getTempClose() == 1) {// 临时停售
				holder.root.setEnabled(false);
				bc.setIsStopSell(true);
				holder.status.setText("停止网售");
			} else {
				holder.root.setEnabled(true);
				int tickets = bc.getTickets();

				// Turns the line's sale cutoff from minutes into milliseconds; for example, 30
				// becomes 1,800,000.
				int startSaleMin = lineEntity.getStartSaleMin() * 60 * 1000;

				String busDate = startDate
						+ " "
						+ bc.getTime();
				Date busTime = DateFormatter.parseDate(busDate,
						"yyyy-MM-dd HH:mm:ss");
				// Device time minus the stored server time difference, so the cutoff is compared
				// against server-aligned time.
				Long now = System.currentTimeMillis()
						- AppPreferences.getServerTimeDiff(context);

				// For example, a 14:00:00 trip with a 30-minute cutoff stops selling from 13:30
				// adjusted time onward, even if tickets remain.
				if (now >= (busTime.getTime() - startSaleMin)) {
					holder.root.setEnabled(false);
					holder.status.setText("停止网售");
					bc.setIsStopSell(true);

				} else if (tickets < 1) {// 余票不足1张
					holder.root.setEnabled(false);
					holder.status.setText("停止网售");
					bc.setIsStopSell(true);

				} else if (tickets <= 5) {
					holder.root.setEnabled(true);
					holder.status.setText("余票紧张");
				} else {
					holder.root.setEnabled(true);
					holder.status.setText("点击购票");
				}
			}
			break;
		case 4:
		case 2:
			holder.root.setEnabled(false);
			holder.status.setText("停止网售");
			bc.setIsStopSell(true);
			break;
		case 1:
			holder.root.setEnabled(true);
			holder.status.setText("仅供查询");
			break;
		}
	}

	/**
	 * Static and package-visible, so the static bindStatus can take it from callers outside this
	 * adapter.
	 */
	static class ChildHolder {
		TextView time;
		ViewGroup root;
		TextView status;
		TextView price;
		TextView showAll;
		LinearLayout tags;
	}

	/**
	 * Stored in each group view's tag by createGroupView and read back by bindGroupView.
	 */
	class GroupHolder {
		TextView nearestTag;
		TextView count;
		TextView sellStopStatus;
		TextView startTime;
		TextView endTime;
		TextView price;
		TextView startStation;
		TextView arriveStation;
		ViewGroup root;
		ViewGroup bottomLayout;
	}

}
