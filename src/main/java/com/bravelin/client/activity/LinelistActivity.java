/*
 * Shows the bus lines between two stations for a chosen date, and lets the user expand a line to
 * see its trips and then start an order. Each load takes the AMap client's last known location
 * through onLocationResult into loadLineList. That request's handler rebuilds lineExpands, sets
 * lineCommonEntity, requests an ad and fetches the first line's trips through loadLineBcs. Date
 * picks, pull-to-refresh, the error retry and the timed prompt all re-enter this same path.
 * lineExpands is shared with lineAdapter, so each change to it is followed by
 * notifyDataSetChanged. lineCommonEntity must be set before trips can be requested or a trip
 * opened.
 */
package com.bravelin.client.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.bravelin.client.DbApplication;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.DateSelectAdapter;
import com.bravelin.client.adapter.LineExpandAdapter;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.AdEntity;
import com.bravelin.client.beans.StationEntity;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.entity.LineBcEntity;
import com.bravelin.client.entity.LineCommonEntity;
import com.bravelin.client.entity.LineEntity;
import com.bravelin.client.entity.LineExpand;
import com.bravelin.client.entity.TagStyleEntity;
import com.bravelin.client.pullToRefresh.PullToRefreshLayout;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.HtmlMessages;
import com.bravelin.client.util2.ListFlingHelper;
import com.bravelin.client.view.CustomAlertDialog;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.view.SlidingDateLayout;
import com.bravelin.client.view.StatusLayoutManager;
import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LinelistActivity extends HeaderActivity implements
		PullToRefreshLayout.OnRefreshListener {
	private String startStationName;
	private String endStationName;
	/**
	 * Set by the caller; only read to choose the presale-limit message, and only when lines exist,
	 * the city sells online and at least one line has status 3.
	 */
	private boolean outOfSellRange;
	/**
	 * Number of days ahead that tickets for the start station can be bought; it bounds both date
	 * pickers and the last-sellable-day message.
	 */
	private int maxPresaleDays;
	private int pageIndex;

	/**
	 * Shared details from the last successful list response. It is null until then, and the same
	 * instance goes to every LineExpand and to the order screen.
	 */
	private LineCommonEntity lineCommonEntity;
	/**
	 * Date sent with each list query; either date picker replaces it.
	 */
	private String startDate;

	private SwipeRefreshLayout refreshLayout;
	private ViewGroup recommendDateLayout;
	private ImageView adImageView;
	private TextView noBuyMessageView;
	private TextView otherLabel;

	private GridView dateGridView;
	private View headerView;
	private TextView otherLinesLabel;
	private FloatingGroupExpandableListView listView;
	private WrapperExpandableListAdapter expandableAdapter;
	/**
	 * Backing list owned by lineAdapter, so an index into it equals a group position in listView.
	 * It is cleared and refilled on every list load.
	 */
	private List<LineExpand> lineExpands = new ArrayList<LineExpand>();
	private LineExpandAdapter lineAdapter;
	private DateSelectAdapter dateAdapter;

	private SlidingDateLayout slidingDateLayout;
	private AMapLocationClient locationClient;
	private StatusLayoutManager statusView;

	/**
	 * One-shot timer that drives the reload prompt; RefreshTask must be replaced each time because
	 * a cancelled or run task cannot be scheduled again.
	 */
	private Timer refreshTimer;
	private RefreshTask refreshTask;
	private RefreshHandler refreshHandler;

	private DbApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first: initViews reads the station names, startDate and maxPresaleDays, and
		// attaches the adapters created there.
		initIntentData();
		initViews();
		// The first query uses the cached last location, which may be null; onLocationResult then
		// sends empty coordinates and still loads.
		locationClient = new AMapLocationClient(getApplicationContext());
		AMapLocation location = locationClient.getLastKnownLocation();
		onLocationResult(location);
		refreshTimer = new Timer();
		// Created here on the main thread so its messages are handled there, while RefreshTask
		// runs on the Timer's own thread.
		refreshHandler = new RefreshHandler();
		refreshTask = new RefreshTask();
		// Fires once after 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes. It does not repeat,
		// so showRefreshDialog schedules the next one.
		refreshTimer.schedule(refreshTask, 1000 * 60 * 30);
	}

	/**
	 * Prompt shown when the timer fires; its only button restarts the 30-minute wait and reloads
	 * the list.
	 */
	private void showRefreshDialog() {
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setMessage("\n由于长时间未操作，系统将为您提供最新车次信息！\n");
		dialog.setNegativeButton("刷新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The old task is cancelled and purge drops it from the timer queue; a new
				// RefreshTask is needed because a TimerTask cannot be scheduled twice.
				refreshTask.cancel();
				refreshTimer.purge();
				refreshTask = new RefreshTask();
				refreshTimer.schedule(refreshTask, 1000 * 60 * 30);

				AMapLocation location = locationClient.getLastKnownLocation();
				onLocationResult(location);
			}
		});
		dialog.show();
	}

	/**
	 * Coordinates and city are filled only when location is non-null and its error code is 0;
	 * otherwise all three stay empty strings, and the list is loaded either way.
	 */
	public void onLocationResult(AMapLocation location) {
		String userCity = "";
		String lng = "";
		String lat = "";
		if (location != null && location.getErrorCode() == 0) {
			location.getProvince();
			location.getCityCode();
			lat = Double.toString(location.getLatitude());
			lng = Double.toString(location.getLongitude());
			userCity = location.getCity();
			location.getDistrict();
			location.getAddress();
			loadLineList(userCity, lng, lat);
		} else {
			loadLineList(userCity, lng, lat);
		}
	}

	public void initIntentData() {
		// Also builds the two adapters, which initViews attaches to the list.
		app = (DbApplication) getApplication();
		Intent intent = getIntent();
		startStationName = intent.getStringExtra("startStation");
		endStationName = intent.getStringExtra("endStation");
		// The startDate extra must be present, since trim() is called on it directly.
		startDate = intent.getStringExtra("startDate").trim();
		outOfSellRange = intent.getBooleanExtra("isOutOfSellRangle", false);// 是否已超出预售期
		// Presale days are looked up by start station name.
		maxPresaleDays = AppUtils.getPresellDays(this, startStationName);
		lineAdapter = new LineExpandAdapter(this, lineExpands);
		expandableAdapter = new WrapperExpandableListAdapter(lineAdapter);
	}

	/**
	 * Requests ad space for the station pair and shows only the first ad in the list header;
	 * lineClose is not sent. On failure nothing changes, and the views stay hidden as loadLineList
	 * left them.
	 */
	public void loadAdvertisements(List<String> supplierIdList, boolean lineClose) {
		final RequestParams params = HttpHelper.createDefaultParams(this);
		params.put("type", "1");
		params.put("st", startStationName);
		params.put("arr", endStationName);

		// Joins the ids with commas, then cuts the last character: [a, b] gives "a,b," and then
		// "a,b". An empty list sends an empty channelId.
		StringBuffer sb = new StringBuffer();
		for (String supplierid : supplierIdList) {
			sb.append(supplierid + ",");
		}
		String tmp = "";
		if (sb.length() > 0)
			tmp = sb.substring(0, sb.length() - 1);
		params.put("channelId", tmp);
		Log.i("channelid", tmp);
		HttpHelper.post(this, "ops/adSpace/getData.json", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				try {
					Log.i("lineAd", response.toString());
					// A missing code or data field throws JSONException, which is only logged.
					if (response.getString("code").equals("0")) {
						List<AdEntity> ads = JSON.parseArray(response
								.getJSONObject("data").optString("adSpace"),
								AdEntity.class);
						if (ads != null && ads.size() > 0) {
							ImageLoader.getInstance().displayImage(
									ads.get(0).getImgUrl(), adImageView);
							// The AdEntity is kept as the view's tag so the click handler can read
							// its title and link.
							adImageView.setTag(ads.get(0));
							adImageView.setVisibility(View.VISIBLE);
							otherLabel.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
			}
		});
	}

	/**
	 * Must run after initIntentData; it wires every listener that triggers a reload or opens an
	 * order.
	 */
	public void initViews() {
		setContentView(R.layout.activity_linelist);
		setHeaderTitle(startStationName + "-" + endStationName);
		hideRightButton();
		slidingDateLayout = (SlidingDateLayout) findViewById(R.id.slidedatelayout);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
		refreshLayout.setColorSchemeResources(R.color.main_yellow);
		listView = (FloatingGroupExpandableListView) findViewById(R.id.pexplistview);
		dateGridView = (GridView) findViewById(R.id.gradview_date);
		headerView = LayoutInflater.from(this).inflate(
				R.layout.linelist_headlayout, null);
		recommendDateLayout = (ViewGroup) findViewById(R.id.llayout_recom_date);
		adImageView = (ImageView) headerView.findViewById(R.id.imv_ad);
		otherLinesLabel = (TextView) headerView
				.findViewById(R.id.tv_label_otherlines);
		noBuyMessageView = (TextView) headerView
				.findViewById(R.id.txt_nobuy_msg);
		otherLabel = (TextView) headerView.findViewById(R.id.tv_label_other);
		statusView = new StatusLayoutManager(getApplicationContext(),
				findViewById(R.id.layout_content));

		refreshLayout
				.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						onRefresh2();
					}
				});

		// Hidden until loadAdvertisements finds an ad.
		adImageView.setVisibility(View.GONE);
		slidingDateLayout.fillDates(startDate, maxPresaleDays);
		// The header is added before setAdapter, as ListView requires on older platform versions.
		listView.addHeaderView(headerView);
		// The list gets the wrapper, which passes calls through to lineAdapter; this is why the
		// click handlers cast the list's adapter to WrapperExpandableListAdapter.
		listView.setAdapter(expandableAdapter);
		adImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag stays null until an ad arrives, so a click before that does nothing.
				AdEntity ad = (AdEntity) v.getTag();
				if (ad != null) {
					Intent intent = new Intent(LinelistActivity.this,
							WebViewActivity.class);
					intent.putExtra("key_edit_item", ad.getTitle());
					intent.putExtra("key_webview_url", ad.getGoUrl());
					startActivity(intent);
				}
			}
		});

		slidingDateLayout
				.setDateViewListener(new SlidingDateLayout.OnDateSelectedListener() {

					@Override
					public void onDateSelected(String date) {
						com.umeng.analytics.MobclickAgent.onEvent(
								LinelistActivity.this, "track_result1_date");
						startDate = date;
						// Keeps the current common entity in step with the picked date until the
						// reload replaces it.
						if (lineCommonEntity != null)
							lineCommonEntity.setStartDate(startDate);
						AMapLocation location = locationClient
								.getLastKnownLocation();
						onLocationResult(location);
					}
				});

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				// Returning true consumes the click, so a group is never expanded here. It opens
				// only after its trips load in LineBcResponseHandler, and every expand fetches the
				// trips again.
				if (parent.isGroupExpanded(groupPosition)) {
					parent.collapseGroup(groupPosition);
				} else {
					LineEntity group = (LineEntity) ((WrapperExpandableListAdapter) parent
							.getExpandableListAdapter())
							.getGroup(groupPosition);
					loadLineBcs(groupPosition);
				}
				return true;
			}
		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				WrapperExpandableListAdapter adapter = (WrapperExpandableListAdapter) parent
						.getExpandableListAdapter();
				final LineEntity line = (LineEntity) adapter.getGroup(groupPosition);
				final LineBcEntity lineBc = (LineBcEntity) adapter.getChild(
						groupPosition, childPosition);
				// Checks run in order: a line with status 1 can only be viewed, then a stopped
				// trip is refused, and only then is the time to departure checked.
				if (line.getLineStatus() == 1) {
					CustomToast.createToast(LinelistActivity.this, "此线路暂未开通网上售票, 仅供查询！", Toast.LENGTH_LONG).show();
				} else if (lineBc.isStopSell()) {
					CustomToast.createToast(LinelistActivity.this, "该车次已停止网上售票！", Toast.LENGTH_LONG).show();
				} else {
					// Departure is the response's date joined with the trip's time;
					// lineCommonEntity is set by now because trips only exist after a list
					// response.
					Date fromDate = DateFormatter.parseDate(
							lineCommonEntity.getStartDate() + " "
									+ lineBc.getTime(), "yyyy-MM-dd HH:mm:ss");
					// Subtracts the stored server time difference, so the comparison uses the
					// server's clock rather than the device's.
					Long currentTime = System.currentTimeMillis()
							- AppPreferences.getServerTimeDiff(LinelistActivity.this);
					Long time = fromDate.getTime() - currentTime;
					// Within 3,600,000 ms (one hour) the user must confirm. For example, 5,400,000
					// ms left opens the order at once; 2,700,000 ms gives hourLeft 0, minuteLeft
					// 45 and an empty hour text; exactly 3,600,000 gives 1 hour and 0 minutes.
					if (time <= 3600000) {
						final int hourLeft = (int) (time / (1000 * 3600));
						final int minuteLeft = (int) (time % (1000 * 3600)) / (60 * 1000);
						String left = hourLeft == 0 ? "" : hourLeft + "小时";
						showPurchaseDialog(left, minuteLeft, line, lineBc);
					} else {
						Intent intent = new Intent(LinelistActivity.this,
								EditOrderActivity.class);
						intent.putExtra("line", line);
						intent.putExtra("lineCommon", lineCommonEntity);
						intent.putExtra("lineBc", lineBc);
						startActivity(intent);
					}
				}
				return true;
			}
		});
	}

	/**
	 * Opens the order screen with the same three extras as the direct path, but only after the
	 * user confirms; the other button only closes the dialog.
	 */
	private void showPurchaseDialog(String left, int minutes,
			final LineEntity line, final LineBcEntity lineBc) {// 距离发车不足一小时时提示确认
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setMessage(HtmlMessages.buildTransferWarning(left, minutes));
		dialog.setPositiveButton("确定购买", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(LinelistActivity.this,
						EditOrderActivity.class);
				intent.putExtra("line", line);
				intent.putExtra("lineCommon", lineCommonEntity);
				intent.putExtra("lineBc", lineBc);
				startActivity(intent);
			}
		});
		dialog.setNegativeButton("重新选择", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Uses the adapter's current group count, so it must run before the backing list is cleared.
	 */
	public void collapseAllGroups() {
		for (int i = 0; i < lineAdapter.getGroupCount(); i++) {
			listView.collapseGroup(i);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		default:
			break;
		}
	}

	/**
	 * Replaces the content area with the empty state, naming the searched pair.
	 */
	public void showNoLines(String keyword) {
		statusView.setEmptyMessage("没有查询到 " + keyword + " 的网售车票");
		statusView.setEmptyIconRes(R.drawable.ic_no_lines);
		statusView.showEmpty();
	}

	/**
	 * Needs lineCommonEntity, so it is only called after a list response has set it. The line is
	 * taken from lineExpands when it is requested; its trips are dropped if the list has been
	 * reloaded before they arrive.
	 */
	public void loadLineBcs(final int position) {
		final LineEntity line = lineAdapter.getLineEntity(position);
		final RequestParams params = HttpHelper.createDefaultParams(this);
		params.put("startDate", lineCommonEntity.getStartDate());
		params.put("startCity", lineCommonEntity.getStartCity());
		params.put("arriveCity", lineCommonEntity.getArriveCity());
		params.put("startStation", line.getStartStation());
		params.put("arriveStation", line.getArriveStation());
		// The line's first and last bus times are sent as the time window for its trips.
		params.put("startTime", line.getFirstBus());
		params.put("endTime", line.getLastBus());
		HttpHelper.post(this, "user/bcLine/queryStationLine.json", params,
				new LineBcResponseHandler(position));
	}

	/**
	 * Resets the screen to loading and hides every header view that depends on the result. It then
	 * empties the list and posts the query, whose result arrives in LineListResponseHandler.
	 */
	public void loadLineList(String userCity, String lng, String lat) {
		statusView.showLoading();
		recommendDateLayout.setVisibility(View.GONE);
		otherLinesLabel.setVisibility(View.GONE);// 需根据查询结果显示
		noBuyMessageView.setVisibility(View.GONE);
		adImageView.setVisibility(View.GONE);
		otherLabel.setVisibility(View.GONE);
		// Groups are collapsed and the fling is stopped before the data goes, so the list keeps no
		// expanded or scrolling state for rows that no longer exist.
		collapseAllGroups();
		ListFlingHelper.stopFling(listView);
		lineExpands.clear();
		lineAdapter.notifyDataSetChanged();
		final RequestParams params = HttpHelper.createDefaultParams(this);
		params.put("userCity", userCity);
		params.put("lng", lng);
		params.put("lat", lat);
		params.put("start", startStationName);
		params.put("arrive", endStationName);
		params.put("startDate", startDate);
		HttpHelper.post(this, "user/bcLine/queryLineList.json", params,
				new LineListResponseHandler(this));
	}

	@Override
	public void onRefresh2() {
		pageIndex = 1;
		AMapLocation location = locationClient.getLastKnownLocation();
		onLocationResult(location);
	}

	/**
	 * Static and holding only a weak reference, so a pending request does not keep a closed
	 * activity alive; each callback returns early when the activity is gone or finishing.
	 */
	private static class LineListResponseHandler extends JsonHttpResponseHandler {
		WeakReference<LinelistActivity> activityRef;

		public LineListResponseHandler(LinelistActivity activity) {
			activityRef = new WeakReference<LinelistActivity>(activity);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error,
				JSONObject errorResponse) {
			Log.e("linelist", "Exception: " + Log.getStackTraceString(error));
			LinelistActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return;
			// Stops the swipe spinner, then lets ErrorHandler show the error state with
			// locateClickListener as the retry.
			activity.refreshLayout.setRefreshing(false);
			ErrorHandler.showNetworkError(error, activity, activity.statusView,
					activity.locateClickListener);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			Log.i("linelist", response.toString());
			final LinelistActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return;
			try {
				// Any parse failure below, including a missing key, goes to the catch, which shows
				// a server error.
				String code = response.getString("code");
				boolean lineClose = false;
				if (code.equals("0")) {
					JSONObject data = response.getJSONObject("data");
					List<StationEntity> stations = JSON.parseArray(
							data.getString("stationList"), StationEntity.class);// 暂时未用到
					List<LineEntity> lines = JSON.parseArray(
							data.getString("lineList"), LineEntity.class);
					String lineType = data.getString("lineType");
					// lineType 1 and 2 each show the no-sale message with its own text and set
					// lineClose; any other value leaves both views hidden.
					if (lineType.equals("1")) {
						activity.otherLabel.setVisibility(View.VISIBLE);
						activity.noBuyMessageView.setVisibility(View.VISIBLE);
						activity.noBuyMessageView.setText("该车站当天车票均已停止网售");
						lineClose = true;
					} else if (lineType.equals("2")) {
						activity.otherLabel.setVisibility(View.VISIBLE);
						activity.noBuyMessageView.setVisibility(View.VISIBLE);
						activity.noBuyMessageView.setText("该线路暂未开通网售");
						lineClose = true;
					} else {
						lineClose = false;
					}
					Log.i("supplierIdList",data.optString("supplierIdList"));
					List<String>  supplierIdList = JSON.parseArray(
							data.optString("supplierIdList"), String.class);
					// A null parse result is replaced by an empty list, so an ad request is still
					// sent.
					if(supplierIdList!=null)
						activity.loadAdvertisements(supplierIdList, lineClose);
					else {
						activity.loadAdvertisements(new ArrayList<String>(), lineClose);
					}
					LineCommonEntity commonEntity = new LineCommonEntity();
					commonEntity.setArriveCity(data.getString("arriveCity"));
					commonEntity.setCityOpenSale(data.getBoolean("cityOpenSale"));
					commonEntity.setStartCity(data.getString("startCity"));
					commonEntity.setStartDate(data.getString("startDate"));
					commonEntity.setTempCloseEnd(data.getString("tempCloseEnd"));
					commonEntity.setTempCloseStart(data.getString("tempCloseStart"));
					// Set before the lines are added so that loadLineBcs, called below, can read
					// it.
					activity.lineCommonEntity = commonEntity;
					for (LineEntity line : lines) {
						LineExpand lineExpand = new LineExpand();
						lineExpand.setLine(line);
						lineExpand.setLineBcList(new ArrayList<LineBcEntity>());
						lineExpand.setLineCommonEntity(activity.lineCommonEntity);
						activity.lineExpands.add(lineExpand);
					} 
					activity.lineAdapter.notifyDataSetChanged();
					// Only the first line's trips are fetched here; the others load when tapped.
					if (activity.lineAdapter.getGroupCount() > 0) {
						activity.loadLineBcs(0);
					}
					// 没有任何线路状态为 3 时视为全部不可购买
					boolean allClosed = true;
					for (LineEntity line : lines) {
						if (line.getLineStatus() == 3) {
							allClosed = false;
							break;
						}
					}
					// The branches are exclusive and checked in this order: no lines, city not
					// open for sale, no line with status 3, past the presale range, then plain
					// content.
					if (activity.lineExpands.size() < 1) {
						activity.showNoLines(activity.startStationName + "-"
								+ activity.endStationName);
						// The empty state replaces the list, so the lineType message is hidden
						// again.
						activity.noBuyMessageView.setVisibility(View.GONE);
					} else {
						// 检查单个线路状态，判断是否暂不支持购买
						if (!commonEntity.isCityOpenSale()) { // city is close
							activity.statusView.showContent();
							activity.noBuyMessageView.setVisibility(View.VISIBLE);
							activity.noBuyMessageView.setText("当前线路暂不支持网上售票，快巴正在努力开通中");
						} else if (allClosed) {
							activity.statusView.showContent();
							// Other dates are offered only when lineType has not already marked
							// the station or line closed.
							if (!lineClose) {
								activity.recommendDateLayout.setVisibility(View.VISIBLE);
								activity.dateAdapter = new DateSelectAdapter(
										activity, activity.startDate,
										activity.maxPresaleDays,
										new DateSelectAdapter.DateSelectListener() {

											@Override
											public void onDateSelected(
													String selectedDate) {
												// Choosing the date already shown only hides the
												// suggestions. Another date also moves the sliding
												// picker and reloads.
												if (selectedDate
														.equals(activity.startDate)) {
													activity.recommendDateLayout
															.setVisibility(View.GONE);
												} else {
													activity.startDate = selectedDate;
													activity.slidingDateLayout
															.setCheckedDateView(activity.startDate);
													AMapLocation location = activity.locationClient
															.getLastKnownLocation();
													activity.onLocationResult(location);
												}
											}
										});
								activity.dateGridView
										.setAdapter(activity.dateAdapter);
							}
						} else if (activity.outOfSellRange) {
							activity.statusView.showContent();
							activity.noBuyMessageView.setVisibility(View.VISIBLE);
							// The last sellable day is today, normalized to yyyy-MM-dd, plus
							// maxPresaleDays - 1, counting today as the first day; for example, 10
							// days gives today plus 9.
							String maxDay = DateFormatter.formatDate(
									DateFormatter.addDays(
											DateFormatter.normalizeDate(
													new Date(), "yyyy-MM-dd"),
											activity.maxPresaleDays - 1),
									"MM月dd日");
							activity.noBuyMessageView.setText(activity.startStationName
									+ "最大预售期为：" + maxDay);
						} else {
							activity.statusView.showContent();
						}
					}
				} else {
					// A non-zero code is passed to ErrorHandler along with the server's message.
					String msg = response.optString("msg");
					ErrorHandler.handleError(code, msg, activity, 1110,
							activity.statusView, activity.locateClickListener);
				}
			} catch (Exception e) {
				Log.e("linelist", "Exception: " + Log.getStackTraceString(e));
				ErrorHandler.showServerError(e, activity, activity.statusView,
						activity.locateClickListener);
			} finally {
				// activity is non-null here, because the null and finishing cases return before
				// the try.
				activity.refreshLayout.setRefreshing(false);

			}
		}
	}

	/**
	 * An inner class, so it uses the activity's list, adapter and view directly; lineIndex is the
	 * group position at request time.
	 */
	private class LineBcResponseHandler extends JsonHttpResponseHandler {
		private int lineIndex;
		private LineExpand lineExpand;

		public LineBcResponseHandler(int lineIndex) {
			this.lineIndex = lineIndex;
			// Keeps the LineExpand object itself so that onSuccess can compare positions.
			// ArrayList.get throws if lineIndex is outside the current list.
			this.lineExpand = lineExpands.get(lineIndex);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error,
				JSONObject errorResponse) {
			// A failed request is only logged, and the group stays collapsed.
			Log.e("linebcs", "Exception: " + Log.getStackTraceString(error));
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			Log.i("linebcs", response.toString());
			try {
				String code = response.getString("code");
				List<TagStyleEntity> styles ;
				List<LineBcEntity> lineBcList ;
				// Trips that arrive after a date change or refresh has replaced the list belong to
				// none of its lines and are dropped.
				if (code.equals("0") && lineExpands.indexOf(lineExpand) == lineIndex) {
					JSONObject data = response.getJSONObject("data");
					lineBcList = JSON.parseArray(data.getString("busTripInfoSet"), LineBcEntity.class);
					styles = JSON.parseArray(data.getString("colourList"),TagStyleEntity.class);
					lineExpand.setLineBcList(lineBcList);
					lineExpand.setStyleList(styles);
					lineAdapter.notifyDataSetChanged();
					// Expands only when the adapter reports trips, so a line with none stays
					// closed.
					if(lineAdapter.getChildrenCount(lineIndex)>0)
						listView.expandGroup(lineIndex);
				}else {
					// Other codes and responses for a replaced list fall here and change nothing.
					String msg = response.optString("msg");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the pending prompt so it cannot fire for a destroyed activity, ends the timer's
		// thread and releases the location client.
		if (refreshTask != null)
			refreshTask.cancel();
		refreshTimer.cancel();
		locationClient.onDestroy();
		// Also removes two entries from the application's shared contactsCache when this screen is
		// destroyed.
		app.contactsCache.remove("pasger");
		app.contactsCache.remove("pasgerAdded");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page timing starts here and ends in onPause.
		com.umeng.analytics.MobclickAgent.onPageStart(className);
		com.umeng.analytics.MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd(className);
		com.umeng.analytics.MobclickAgent.onPause(this);
	}

	/**
	 * Retry action handed to ErrorHandler; it reloads the list using the last known location.
	 */
	private View.OnClickListener locateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AMapLocation location = locationClient.getLastKnownLocation();
			onLocationResult(location);
		}
	};

	/**
	 * Runs on the Timer's thread, so it only posts message 0 to the main-thread handler instead of
	 * touching views.
	 */
	private class RefreshTask extends TimerTask {

		@Override
		public void run() {
			refreshHandler.sendEmptyMessage(0);
		}
	}

	@SuppressLint("HandlerLeak")
	private class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 shows the refresh prompt; any other code is ignored.
			switch (msg.what) {
			case 0:
				showRefreshDialog();
				break;
			default:
				break;
			}
		}

	}

}
