/*
 * Shows the bus lines found for a start city, end city and date, and lets the user step the date,
 * filter by station or time of day, sort by departure time and start a purchase. queryLines posts
 * the query as XML, and QueryCallback hands the reply to handleQueryResponse. That method replaces
 * allLines, rebuilds displayLines through applyTimeFilter and sortLines, and redraws the list
 * through updateListView. displayLines is the very list the LineAdapter wraps, so it is only
 * cleared, filled and sorted in place. A one-shot timer posts to PageHandler after thirty minutes
 * so the main thread can show the expired-data dialog, and the filter and calendar screens return
 * their choices through onActivityResult.
 */
package com.bravelin.client.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.LineAdapter;
import com.bravelin.client.beans.FilterStation;
import com.bravelin.client.beans.QueryBcline;
import com.bravelin.client.data.UserSession;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.entity.ResponseBc;
import com.bravelin.client.entity.ResultEntity;
import com.bravelin.client.http.HttpRequest;
import com.jingchen.autoload.OnLoadListener;
import com.jingchen.autoload.OnRefreshListener;
import com.jingchen.autoload.PullToRefreshLayout;
import com.jingchen.autoload.PullableListView;
import com.bravelin.client.util2.CalendarUtils;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.StatusLayoutManager;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import cz.msebera.android.httpclient.Header;
import org.xmlpull.v1.XmlPullParser;

public class BcListActivity extends HeaderActivity implements
		AdapterView.OnItemClickListener, OnRefreshListener, OnLoadListener {

	private String startCity;
	private String endCity;
	String startDate;
	private TextView hintText;
	TextView dateText;
	private LineAdapter adapter;
	PullToRefreshLayout refreshLayout;
	PullableListView listView;
	StatusLayoutManager statusView;
	private CheckedTextView sortCheck, filterCheck;
	private ViewGroup nextDayButton, prevDayButton;
	private LinearLayout footerLayout;
	/**
	 * Set once in initData by getStationDayRange; updateDateButtons and the calendar screen both
	 * use it as the upper bound of the dates that can be chosen.
	 */
	private int dayRange;// 最多可购票天数

	/**
	 * Replaced, not merged, by each successful response; applyTimeFilter copies from it, so a
	 * change of time filter can be reapplied without a new request.
	 */
	private List<QueryBcline> allLines = new ArrayList<QueryBcline>();// 保存全部查询结果
	/**
	 * This is the same list object the LineAdapter holds, so it must be changed in place and
	 * followed by notifyDataSetChanged; assigning a new list here would leave the adapter showing
	 * the old one.
	 */
	private List<QueryBcline> displayLines = new ArrayList<QueryBcline>();// 列表中需要显示的结果

	/**
	 * Reset to 1 before each fresh query and increased after each successful response.
	 */
	private int pageNo = 1;// 第几页
	private String totalCount = "";// 总数量
	/**
	 * All start and arrival stations on offer, filled from the first successful response only and
	 * passed to the station filter screen as JSON.
	 */
	List<FilterStation> startStationList = new ArrayList<FilterStation>();
	List<FilterStation> arriveStationList = new ArrayList<FilterStation>();

	/**
	 * Stations the user picked in the filter screen; the station XML builders send them with every
	 * query, and an empty list sends no station elements.
	 */
	List<FilterStation> selectedStartStations = new ArrayList<FilterStation>();
	List<FilterStation> selectedArriveStations = new ArrayList<FilterStation>();

	private int timeFilter = 0;// 时间过滤：0全部，1早上，2下午，3晚上

	private Context activityContext;

	/**
	 * The pending expiry task and its timer; RefreshListener replaces expireTask with a new task,
	 * and onDestroy cancels both.
	 */
	ExpireTask expireTask;
	Timer timer;
	PageHandler pageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bc_list);
		activityContext = this;

		// initViews must run first because initData writes to the date label and list view it
		// finds; the handler is created before the task is scheduled, since ExpireTask.run reads
		// pageHandler.
		initViews();
		initData();
		timer = new Timer();
		pageHandler = new PageHandler(this);
		expireTask = new ExpireTask(this);
		// 1 * 30 * 60 * 1000 is 1,800,000 ms, so the expired-data dialog appears thirty minutes
		// after the page opens unless the activity is destroyed first.
		timer.schedule(expireTask, 1 * 30 * 60 * 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the task keeps it from firing against an activity that has already been
		// destroyed, and cancelling the timer ends its thread.
		if (expireTask != null) {
			expireTask.cancel();
		}
		timer.cancel();
	}

	/**
	 * Builds the departure warning with the hour and minute parts in orange and the surrounding
	 * text in grey; hourStr is empty for less than one hour, so a 45-minute wait shows only the
	 * minute part.
	 */
	public static Spanned buildWaitMessage(String hourStr, int minutes) {
		String hourPart = "<font color=\"#fe9b38\">" + hourStr + "</font>";
		String minutePart = "<font color=\"#fe9b38\">" + minutes + "分钟"
				+ "</font>";
		StringBuilder builder = new StringBuilder(
				"<font color=\"#666666\">\n该车次还有</font>");
		builder.append(hourPart);
		builder.append(minutePart);
		builder.append("<font color=\"#666666\">")
				.append("就要发车了 ,你确定要继续购买吗？\n</font>");
		return Html.fromHtml(builder.toString());
	}

	/**
	 * Without a login the user is sent to the login screen and no order is started; with one, an
	 * analytics event records the route, date and user id, and the chosen line goes to the order
	 * screen as the extra bcline.
	 */
	private void buyTicket(QueryBcline line) {
		if (!AppUtils.isLoggedIn(this)) {
			Intent intent = new Intent(BcListActivity.this,
					LoginActivity.class);
			startActivity(intent);
		} else {
			HashMap<String, String> tempmap = new HashMap<String, String>();
			tempmap.put("startcity", line.getStartcity());
			tempmap.put("arriveCity", line.getEndcity());
			tempmap.put("startdate", line.getStartdate());
			tempmap.put("userId", AppUtils.getUserInfo(this).getUserid());
			MobclickAgent.onEvent(this, "bclist_btn_buy", tempmap);
			Intent intent = new Intent(BcListActivity.this,
					EditOrderActivity.class);
			intent.putExtra("bcline", line);
			startActivity(intent);
		}
	}

	/**
	 * 弹框提示 提示车次即将发车
	 */
	private void showDepartureWarning(String hourStr, int minutes,
			QueryBcline line) {
		// The dialog cannot be dismissed by back or an outside tap, so the user must pick
		// continue, which buys the line, or reselect, which only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(buildWaitMessage(hourStr, minutes));
		builder.setNegativeButton("继续", new ContinueBuyListener(this, line));
		builder.setPositiveButton("重新选择", new ReselectListener(this));
		AlertDialog alert = builder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * Turns a yyyy-MM-dd date into its MM-dd part (characters 5 to 9) plus a label: today,
	 * tomorrow and the day after get words, and any other day gets its weekday.
	 */
	final String formatDateLabel(String date) {
		String dateStr = date.substring(5, 10);
		Date selectedDate = DateFormatter.parseDate(date, "yyyy-MM-dd");
		Date today = DateFormatter.normalizeDate(new Date(), "yyyy-MM-dd");

		// java.util方便做加减
		Calendar selectedDay = Calendar.getInstance();
		Calendar day = Calendar.getInstance();

		selectedDay.clear();
		day.clear();

		selectedDay.setTime(selectedDate);// 选择的日期
		day.setTime(today);// 当前日期

		// Calendar.compareTo compares exact instants, so equality depends on both values being
		// plain dates; selectedDate is parsed with a date-only pattern and today is normalized
		// with that same pattern.
		if (selectedDay.compareTo(day) == 0) {
			return dateStr + "  今天";
		} else {
			// day is advanced one day at a time, so each comparison checks the next calendar day
			// from today.
			day.add(Calendar.DAY_OF_MONTH, 1);
			if (selectedDay.compareTo(day) == 0) {
				return dateStr + "  明天";
			} else {
				day.add(Calendar.DAY_OF_MONTH, 1);
				if (selectedDay.compareTo(day) == 0) {
					return dateStr + "  后天";
				}
			}
		}
		// Reached for dates before today or three or more days ahead; DAY_OF_WEEK runs from 1 for
		// Sunday to 7 for Saturday and is handed to CalendarUtils for the numeral.
		return dateStr + "  星期" + CalendarUtils.getChineseNumeral(this, selectedDay.get(Calendar.DAY_OF_WEEK));
	}

	private void showSaleStoppedDialog(String stopMinutes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("该车次距离发车时间较近，已停止网上售票，换个车次吧！");
		builder.setNegativeButton("确定", new DismissListener(this));
		AlertDialog alert = builder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * Called by PageHandler when the thirty-minute task fires; back closes the page, and refresh
	 * re-arms the timer and reloads.
	 */
	final void showExpiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("\n您在当前页面停留时间过长，数据已过期！\n");
		builder.setNegativeButton("返回", new BackListener(this));
		builder.setPositiveButton("刷新", new RefreshListener(this));
		AlertDialog alert = builder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * Keeps the previous and next day buttons between today and the last bookable day. With
	 * dayRange 3, for example, the last day is today plus 2: on that day next is disabled, and on
	 * today previous is disabled.
	 */
	final void updateDateButtons() {
		Date cDay = DateFormatter.parseDate(startDate, "yyyy-MM-dd");// 当前选择的日期
		Date tDay = DateFormatter.normalizeDate(new Date(), "yyyy-MM-dd");// 今天的日期

		// 今天之前没有前一天
		if (cDay.compareTo(tDay) <= 0) {
			prevDayButton.setEnabled(false);
			prevDayButton.setClickable(false);
		} else {
			prevDayButton.setEnabled(true);
			prevDayButton.setClickable(true);
		}

		// 最后一天的后一天（可预订天数）无下一天
		if (cDay.compareTo(DateFormatter.addDays(tDay, dayRange - 1)) >= 0) {
			nextDayButton.setEnabled(false);
			nextDayButton.setClickable(false);
		} else {
			nextDayButton.setEnabled(true);
			nextDayButton.setClickable(true);
		}
	}

	/**
	 * Shows the empty view when no line passes the filters; otherwise the hint follows the isbuy
	 * value of the first line only, the adapter is told the list changed and the list scrolls back
	 * to the top.
	 */
	private void updateListView() {
		if (displayLines.size() < 1) {// 未有列表，显示【未查询到相关班次】
			statusView.setEmptyMessage("未查询到相关班次！");
			statusView.showEmpty();
			hintText.setVisibility(View.GONE);
		} else {
			if (displayLines.get(0).getIsbuy().equals("1")) {
				hintText.setVisibility(View.VISIBLE);
			} else {
				hintText.setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
			listView.setSelection(0);
			statusView.showContent();
		}
	}

	/**
	 * Wraps each selected start station name in a fromstation element, one after another; an empty
	 * selection yields an empty string, so the stationlist element is sent empty.
	 */
	private String buildStartStationXml() {
		StringBuffer sb = new StringBuffer();
		if (selectedStartStations.size() > 0) {
			for (FilterStation f : selectedStartStations) {
				sb.append("<fromstation>");
				sb.append(f.getStationname());
				sb.append("</fromstation>");
			}
		} else {
			sb.append("");
		}
		return sb.toString();
	}

	/**
	 * Works like buildStartStationXml for the selected arrival stations, using arrivestation
	 * elements.
	 */
	private String buildArriveStationXml() {
		StringBuffer sb = new StringBuffer();
		if (selectedArriveStations.size() > 0) {
			for (FilterStation f : selectedArriveStations) {
				sb.append("<arrivestation>");
				sb.append(f.getStationname());
				sb.append("</arrivestation>");
			}
		} else {
			sb.append("");
		}
		return sb.toString();
	}

	/**
	 * Builds the request body from the current cities, date and selected stations; timeflag,
	 * pstart, psize and total are always sent empty, and stationreturnflag is fixed at 1.
	 */
	private String buildQueryXml() {
		StringBuffer querySB = new StringBuffer()
				.append("<startcity>").append(startCity).append("</startcity>")
				.append("<endcity>").append(endCity).append("</endcity>")
				.append("<startdate>").append(startDate).append("</startdate>")
				.append("<timeflag>").append("").append("</timeflag>")
				.append("<stationlist>").append(buildStartStationXml())
				.append("</stationlist>").append("<arrivestationlist>")
				.append(buildArriveStationXml()).append("</arrivestationlist>")
				.append("<pstart>").append("").append("</pstart>")
				.append("<psize>").append("").append("</psize>")
				.append("<total>").append("").append("</total>")
				.append("<stationreturnflag>").append("1")
				.append("</stationreturnflag>");

		return querySB.toString();
	}

	/**
	 * 按照当前排序标识对查询结果进行排序
	 */
	private void sortLines() {
		// 按出发时间排序
		if (sortCheck.isChecked()) {
			// The tag set by onClickSortDate holds the direction, down for late to early and up
			// for early to late; any other tag, or an unchecked sort view, keeps the order of the
			// response.
			String tag = (String) sortCheck.getTag();
			if (tag.equals("down")) {
				Collections.sort(displayLines,
						new LineTimeComparator(BcListActivity.this, false)); // 晚到早
			} else if (tag.equals("up")) {
				Collections.sort(displayLines,
						new LineTimeComparator(BcListActivity.this, true)); // 早到晚
			}
		}
	}

	@Override
	public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
		// A pull-down refresh starts again from the first page and tells handleQueryResponse to
		// report its result to the refresh layout.
		pageNo = 1;
		queryLines(false, true);
	}

	@Override
	public void onLoad(PullableListView lv) {
		// A load-more keeps pageNo and only marks the request as load-more, so a failure does not
		// replace the list with the error view.
		queryLines(true, false);
	}

	/**
	 * 处理查询结果的XML信息
	 * 
	 * @param isLoadMore
	 * @param responseXml
	 * @param isPullToRefresh
	 */
	public void handleQueryResponse(boolean isLoadMore, int statusCode,
			Header[] headers, String responseXml, boolean isPullToRefresh) {
		try {
			Log.i("bclines", responseXml);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(responseXml));

			// Any parse error or missing field here lands in the catch below, which ends the
			// loading indicators the same way a failed status does.
			ResponseBc response = ResponseBc.parseXmlToEntity(parser);
			ResultEntity result = response.getResult();
			// "100" is the only status treated as success. Only then is the visible list emptied
			// and refilled; a failure keeps the list the adapter shows.
			if (result.getStatuscode().equals("100")) {
				displayLines.clear();
				// allLines is replaced rather than extended, so after a load-more the list shows
				// only the newest response.
				allLines = response.getLineBcs(); // 查询结果都放在allLines中，并不显示。
				for (QueryBcline line : allLines) {
					// Each line is stamped with the date of this query, so it carries the searched
					// date to the order screen.
					line.setStartdate(startDate);
				}
				totalCount = response.getTotal();
				pageNo++;

				// 保存站点信息用来筛选
				if (startStationList.size() == 0) {
					startStationList.addAll(response.getStartStationList());
				}
				if (arriveStationList.size() == 0) {
					arriveStationList.addAll(response.getArriveStationList());
				}
				// displayLines was cleared above, which is required because applyTimeFilter only
				// appends.
				applyTimeFilter(); // 时间过滤

				// 如果有排序标识：根据排序标识排序
				sortLines();

				updateListView();

				// finishLoad(true) and showResult(0) mark success; the failure paths pass false
				// and 1 instead.
				listView.finishLoad(true);// 数据加载完毕,通知加载结束
				if (isPullToRefresh) {
					refreshLayout.showResult(0);
				}
			} else {
				listView.finishLoad(false);// 数据加载完毕,通知加载结束
				if (isPullToRefresh)
					refreshLayout.showResult(1);
				if (!isLoadMore) {
					statusView.setErrorMessage("查询数据出错了");
					statusView.showError();
				}
				ErrorHandler.handleResultStatus(result, this, 1110);
			}
		} catch (Exception e) {
			listView.finishLoad(false);// 数据加载完毕,通知加载结束
			if (isPullToRefresh) {
				refreshLayout.showResult(1);
			}
			Log.e("page_results_list", "Exception: " + Log.getStackTraceString(e));
			if (!isLoadMore) {
				// A failing first or refreshed load shows the server error in the status view; a
				// failing load-more is only reported to analytics and leaves the list visible.
				ErrorHandler.showServerError(e, getApplicationContext(), statusView, null);
			} else {
				MobclickAgent.reportError(getApplicationContext(), e);
			}
		}
	}

	/**
	 * Posts the query to user/bcLine/queryBcLine.do with a request head built for that action; the
	 * two flags travel in QueryCallback and decide how the reply or the failure is shown.
	 */
	public void queryLines(boolean isLoadMore, boolean isPullToRefresh) {
		HttpRequest.post("user/bcLine/queryBcLine.do",
				UserSession.getRequestHead(this, "queryBcLine.do"), buildQueryXml(),
				new QueryCallback(this, isLoadMore, isPullToRefresh));
	}

	/**
	 * Looks the start city up in the stored map of open cities and falls back to the default
	 * presale days when the map is missing or has no entry for the city.
	 */
	public int getStationDayRange(String startCity) {
		// 默认最多可购票天数
		int startRange = AppPreferences.getDefaultPresell(this);
		
		// 读取始发站的最多可购票天数
		Map<String, Integer> stationDayRange = AppPreferences.getOpenCities(this);
		if (stationDayRange != null) {
			Integer range = stationDayRange.get(startCity);
			if (range != null) {
				startRange = range;
			}
		}
		return startRange;
	}

	/**
	 * Reads the route and date from the launch intent, sets the title, date label and date
	 * buttons, and starts the first query behind the loading view; startDate must be present,
	 * since trim is called on it.
	 */
	public void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			startCity = intent.getStringExtra("startStation");
			endCity = intent.getStringExtra("endStation");
			startDate = intent.getStringExtra("startDate").trim();
			setHeaderTitle(startCity + "-" + endCity);
			dayRange = getStationDayRange(startCity);
			dateText.setText(formatDateLabel(startDate));
			updateDateButtons();

			statusView.showLoading();
			queryLines(false, false);
		}
		// The adapter wraps displayLines itself, which is why that list is only ever changed in
		// place.
		adapter = new LineAdapter(this, displayLines);
		listView.setAdapter(adapter);
	}

	public void initViews() {
		initHeaderViews();
		sortCheck = (CheckedTextView) findViewById(R.id.bc_list_sort);
		filterCheck = (CheckedTextView) findViewById(R.id.bc_list_filter);
		nextDayButton = (ViewGroup) findViewById(R.id.btn_next_date);
		prevDayButton = (ViewGroup) findViewById(R.id.btn_prev_date);
		dateText = (TextView) findViewById(R.id.bc_list_date);
		hintText = (TextView) findViewById(R.id.bc_list_hint);
		footerLayout = (LinearLayout) findViewById(R.id.footerview);

		refreshLayout = (PullToRefreshLayout) findViewById(R.id.bc_list_refresh_view);
		refreshLayout.setOnRefreshListener(this);
		listView = (PullableListView) findViewById(R.id.content_view);
		listView.setOnLoadListener(this);
		listView.setAutoLoadEnable(false);
		listView.setOnItemClickListener(this);

		// statusView wraps listView, so the loading, empty and error states take the list's place.
		statusView = new StatusLayoutManager(getApplicationContext(), listView);
	}

	/**
	 * 时间过滤：0全部，1早上，2下午，3晚上
	 */
	public void applyTimeFilter() {
		// Appends to displayLines without clearing it, so callers clear it first. The bounds are
		// inclusive on both sides: a line at 12:00 passes both the morning and afternoon filters,
		// and one at 18:00 passes both afternoon and evening.
		if (timeFilter == 0) {
			displayLines.addAll(allLines);
		} else { // 时间过滤
			Date noon = DateFormatter.parseDate(startDate + " 12:00",
					"yyyy-MM-dd HH:mm");
			Date end = DateFormatter.parseDate(startDate + " 18:00", "yyyy-MM-dd HH:mm");
			for (QueryBcline line : allLines) {
				Date lineStartTime = line.getStartDateTime();
				// bc and ec are negative, zero or positive as the start time is before, at or
				// after 12:00 and 18:00 of the searched date.
				int bc = lineStartTime.compareTo(noon);
				int ec = lineStartTime.compareTo(end);
				if (timeFilter == 1) { // 上午 00:00-12:00
					if (bc <= 0)
						displayLines.add(line);
				} else if (timeFilter == 2) { // 下午 12:00-18:00
					if (bc >= 0 && ec <= 0)
						displayLines.add(line);
				} else if (timeFilter == 3) { // 晚上 18:00-24:00
					if (ec >= 0)
						displayLines.add(line);
				}
			}
		}
	}

	/**
	 * Moves the search one day forward, refreshes the label and buttons and reloads from page 1;
	 * the button is disabled on the last bookable day, so the date stays within dayRange.
	 */
	public void nextdayOnclick(View view) {
		MobclickAgent.onEvent(activityContext, "bclist_btn_nextday)");
		Date date = DateFormatter.parseDate(startDate, "yyyy-MM-dd");
		date = DateFormatter.addDays(date, 1);
		startDate = DateFormatter.formatDate(date, "yyyy-MM-dd");

		dateText.setText(formatDateLabel(startDate));
		updateDateButtons();

		statusView.showLoading();
		pageNo = 1;// 查询列表的页码
		queryLines(false, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only RESULT_OK replies are handled; 122 reloads the current query behind the loading
		// view, and the other codes match the calendar, station and time screens started from this
		// page.
		if (resultCode == RESULT_OK) {
			if (requestCode == 122) {
				statusView.showLoading();
				queryLines(false, false);
			} else if (requestCode == 119) {// 日历选择
				// An empty calendar reply keeps startDate and only resets the label to today's
				// date, without a new query.
				String selectDate = intent.getStringExtra("date");
				if (!TextUtils.isEmpty(selectDate)) {
					startDate = selectDate;
					dateText.setText(formatDateLabel(startDate));
					updateDateButtons();
					queryLines(false, false);
				} else {
					String today = DateFormatter.formatDate(new Date(), "yyyy-MM-dd");
					dateText.setText(formatDateLabel(today));
				}
			} else if (requestCode == 120) {// 始发站/终点站筛选
				if (intent != null) {
					String sList = intent.getStringExtra("cStartList");
					String aList = intent.getStringExtra("cArriveList");

					// The picked stations replace the previous selection and are sent with the new
					// query from page 1.
					selectedStartStations = JSON.parseArray(sList,
							FilterStation.class);
					selectedArriveStations = JSON.parseArray(aList,
							FilterStation.class);
					statusView.showLoading();
					pageNo = 1;
					queryLines(false, false);
				}
			} else if (requestCode == 121) {// 时间筛选
				if (intent != null) {
					timeFilter = intent.getIntExtra("time", 0);
					// A change of time filter needs no request: displayLines is rebuilt from the
					// allLines already held.
					displayLines.clear();
					applyTimeFilter();
					updateListView();
				}
			}
		}
	}

	/**
	 * Mirrors nextdayOnclick one day back; the button is disabled on today, so the date never goes
	 * before it.
	 */
	public void predayOnclick(View view) {
		MobclickAgent.onEvent(activityContext, "bclist_btn_lastday)");
		Date date = DateFormatter.parseDate(startDate, "yyyy-MM-dd");
		date = DateFormatter.addDays(date, -1);
		startDate = DateFormatter.formatDate(date, "yyyy-MM-dd");

		dateText.setText(formatDateLabel(startDate));
		updateDateButtons();

		statusView.showLoading();
		pageNo = 1;// 查询列表的页码
		queryLines(false, false);
	}

	/**
	 * The calendar opens on the current date and is limited to dayRange days; its reply comes back
	 * under request code 119.
	 */
	public void onClickDate(View view) {
		Intent intent = new Intent(this, CalenderViewActivity.class);
		intent.putExtra("key_init_day", startDate);// 初始化选择日期
		intent.putExtra("key_day_range", dayRange);// 可选择日期范围
		startActivityForResult(intent, 119);
	}

	public void onClickFilterBc(View view) {
		// The station filter opens only once both station lists have been filled by a successful
		// response; it receives all stations and the current selection as JSON and replies under
		// 120.
		if (startStationList.size() != 0 && arriveStationList.size() != 0) {
			Intent intent = new Intent(this, FilterStationActivity.class);
			intent.putExtra("startList", JSON.toJSONString(startStationList));
			intent.putExtra("arriveList", JSON.toJSONString(arriveStationList));
			intent.putExtra("cStartList",
					JSON.toJSONString(selectedStartStations));
			intent.putExtra("cArriveList",
					JSON.toJSONString(selectedArriveStations));
			startActivityForResult(intent, 120);
		}
	}

	public void onClickFilterTime(View view) {
		// The time filter opens only when the last response had lines, and it receives the current
		// filter value.
		if (allLines != null && allLines.size() >= 1) {
			Intent intent = new Intent(this, FilterTimeActivity.class);
			intent.putExtra("time", timeFilter);
			startActivityForResult(intent, 121);
		}
	}

	/**
	 * Each click marks the sort active and flips the direction held in the tag: down becomes up
	 * and sorts early to late, while up becomes down and sorts late to early. sortLines reads the
	 * same tag after later reloads.
	 */
	public void onClickSortDate(View view) {
		MobclickAgent.onEvent(this, "bclist_btn_sortbytime");
		if (displayLines != null && displayLines.size() >= 1) {
			sortCheck.setChecked(true);
			if (sortCheck.isChecked()) {
				String tag = (String) sortCheck.getTag();
				if (tag.equals("down")) {
					sortCheck.setTag("up");
					sortCheck.setText("从早到晚");
					sortCheck.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources().getDrawable(R.drawable.up), null,
							null);
					Collections.sort(displayLines,
							new LineTimeComparator(BcListActivity.this, true)); // 早到晚
				} else if (tag.equals("up")) {
					sortCheck.setTag("down");
					sortCheck.setText("从晚到早");
					sortCheck.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources().getDrawable(R.drawable.down), null,
							null);
					Collections.sort(displayLines,
							new LineTimeComparator(BcListActivity.this, false)); // 晚到早
				}
			}
			adapter.notifyDataSetChanged();
			listView.setSelection(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("page_results_list");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("page_results_list");
		MobclickAgent.onResume(this);
	}

	/**
	 * The checks run in order, and the first one that fails stops the purchase: isbuy must be 2,
	 * departure must be after now, isStartSaleTicket must not be 2, and the remaining tickets must
	 * be above zero. A ticket count that cannot be parsed is only logged, and the purchase goes
	 * on.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		QueryBcline line = (QueryBcline) parent.getItemAtPosition(position);
		if (!line.getIsbuy().equals("2")) {
			Toast.makeText(getApplication(), "此线路暂时不可购买！", Toast.LENGTH_SHORT)
					.show();
		} else {
			// Now is taken through the yyyy-MM-dd HH:mm pattern before it is compared with the
			// departure time.
			Date curDate = DateFormatter.normalizeDate(new Date(), "yyyy-MM-dd HH:mm");
			Date ldate = line.getStartDateTime();
			int comp = ldate.compareTo(curDate);
			if (comp <= 0) {
				Toast.makeText(getApplication(), "此车次已发车，购买别的吧！",
						Toast.LENGTH_SHORT).show();
			} else {
				if (line.getIsStartSaleTicket().equals("2")) {// 已停止网上售票
					showSaleStoppedDialog(line.getStartSaleMin());
				} else {
					try {
						int rt = Integer.parseInt(line.getRemainticket()
								.trim()); // 剩余票
						if (rt <= 0) {
							Toast.makeText(getApplication(), "此车次已售完，购买别的吧！",
									Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (Exception e) {
						Log.e("bcline", Log.getStackTraceString(e));
					}
					Long ldl = ldate.getTime() - new Date().getTime();
					// Within an hour of departure a confirmation dialog comes first. With 45
					// minutes left, ldl is 2,700,000 ms, h is 0 and m is 45, so hourStr is empty;
					// with exactly 60 minutes, h is 1 and m is 0.
					if (ldl <= 60 * 60 * 1000) {// 是否快到发车时间
						int h = (int) (ldl / 1000 / 60 / 60);
						int m = (int) (ldl % (60 * 60 * 1000) / 1000 / 60);
						String hourStr = (h == 0 ? "" : h + "小时");
						showDepartureWarning(hourStr, m, line);
					} else {
						buyTicket(line);
					}
				}
			}
		}
	}

	/**
	 * One-shot timer task; it runs on the timer thread, so it only posts to pageHandler.
	 */
	static class ExpireTask extends TimerTask {
		private final BcListActivity activity;

		ExpireTask(BcListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.pageHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Created on the main thread in onCreate, so handleMessage runs there and may show a dialog;
	 * any message it receives shows the expired-data dialog.
	 */
	static class PageHandler extends Handler {
		private final BcListActivity activity;

		PageHandler(BcListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			activity.showExpiredDialog();
		}
	}

	/**
	 * Closes the warning and carries on with the purchase of the line it was built with.
	 */
	static class ContinueBuyListener implements DialogInterface.OnClickListener {
		private final BcListActivity activity;
		private final QueryBcline line;

		ContinueBuyListener(BcListActivity activity, QueryBcline line) {
			this.activity = activity;
			this.line = line;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.buyTicket(line);
		}
	}

	/**
	 * Only closes the dialog, leaving the user on the list to pick another line.
	 */
	static class ReselectListener implements DialogInterface.OnClickListener {
		ReselectListener(BcListActivity activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	static class DismissListener implements DialogInterface.OnClickListener {
		DismissListener(BcListActivity activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Closes the expired-data dialog and finishes the activity, returning to the previous screen.
	 */
	static class BackListener implements DialogInterface.OnClickListener {
		private final BcListActivity activity;

		BackListener(BcListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.finish();
		}
	}

	/**
	 * A TimerTask runs only once, so the expiry is re-armed with a new task before reloading.
	 */
	static class RefreshListener implements DialogInterface.OnClickListener {
		private final BcListActivity activity;

		RefreshListener(BcListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The new task goes on the existing timer for another 1,800,000 ms.
			activity.expireTask = new ExpireTask(activity);
			activity.timer.schedule(activity.expireTask, 1 * 30 * 60 * 1000);
			activity.statusView.showLoading();
			activity.queryLines(false, false);
		}
	}

	/**
	 * Orders lines by departure time, early to late when ascending.
	 */
	static class LineTimeComparator implements Comparator<QueryBcline> {
		private final boolean ascending;

		LineTimeComparator(BcListActivity activity, boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(QueryBcline l1, QueryBcline l2) {
			// Descending order negates the comparison; both lines need a start time, or compareTo
			// throws.
			int result = l1.getStartDateTime().compareTo(l2.getStartDateTime());
			return ascending ? result : -result;
		}
	}

	/**
	 * Receives the XML text of queryBcLine.do and hands it to handleQueryResponse.
	 */
	static class QueryCallback extends TextHttpResponseHandler {
		private final BcListActivity activity;
		private final boolean isLoadMore;
		private final boolean isPullToRefresh;

		QueryCallback(BcListActivity activity, boolean isLoadMore,
				boolean isPullToRefresh) {
			this.activity = activity;
			this.isLoadMore = isLoadMore;
			this.isPullToRefresh = isPullToRefresh;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			// Any HTTP success is passed on, and handleQueryResponse decides from the status code
			// inside the XML whether the query itself succeeded.
			activity.handleQueryResponse(isLoadMore, statusCode, headers,
					responseString, isPullToRefresh);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			Log.e("page_results_list", "Exception: " + Log.getStackTraceString(throwable));
			activity.listView.finishLoad(false);
			if (isPullToRefresh) {
				activity.refreshLayout.showResult(1);
			}
			// As in handleQueryResponse, only the initial and refresh queries switch to the
			// error view; a failed load-more keeps the list and shows a toast.
			if (!isLoadMore) {
				ErrorHandler.showNetworkError(throwable, activity.getApplicationContext(),
						activity.statusView, null);
			} else {
				ErrorHandler.showNetworkError(throwable, activity.getApplicationContext());
			}
		}
	}
}
