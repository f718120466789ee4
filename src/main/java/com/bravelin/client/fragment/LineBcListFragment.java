/*
 * Shows the bus trips of one route on one day in a grid, with the route's first and last
 * departures, stations, price and discount above it. The host activity supplies the route through
 * LineDataProvider. loadLineData fills the header and calls queryStations, and the JSON reply
 * handled by LineBcQueryHandler refills the entities list the adapter reads. While a request runs,
 * date taps and pull-down are off; they come back on once scrollToFirstAvailable has brought the
 * chosen trip into place, or on any error. A 30-minute timer marks the data as expired and asks
 * the user to go back or reload, and tapping a trip opens the order screen, first asking for
 * confirmation when departure is within an hour.
 */
package com.bravelin.client.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.BaseFragment;
import com.bravelin.client.DbApplication;
import com.bravelin.client.R;
import com.bravelin.client.activity.EditOrderActivity;
import com.bravelin.client.adapter.LineBcAdapter;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.entity.LineBcEntity;
import com.bravelin.client.entity.LineCommonEntity;
import com.bravelin.client.entity.LineEntity;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.pullToRefresh.PullToRefreshLayout.OnRefreshListener;
import com.bravelin.client.pullToRefresh.PullToRefreshLayout;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.FormatUtils;
import com.bravelin.client.utils.ViewUtils;
import com.bravelin.client.view.StatusLayoutManager;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.view.SlidingDateLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class LineBcListFragment extends BaseFragment implements OnRefreshListener {

	LineBcAdapter adapter;
	/**
	 * The same list object is handed to LineBcAdapter, so the query handler updates the grid by
	 * clearing and refilling it in place and then calling notifyDataSetChanged; assigning a new
	 * list here would leave the adapter showing the old one.
	 */
	List<LineBcEntity> entities = new ArrayList<LineBcEntity>();

	TextView firstBusView;
	TextView lastBusView;
	private TextView startStationView;
	private TextView arriveStationView;
	TextView priceView;
	private TextView discountView;
	private ViewGroup bodyContainer;
	private int presellDays;
	private String startCity;
	private String arriveCity;
	private SlidingDateLayout dateLayout;
	private int pageIndex;
	private View rootView;
	/**
	 * Set in onAttach by casting the activity, so any host activity must implement
	 * LineDataProvider or attaching throws ClassCastException.
	 */
	private LineDataProvider host;
	PullToRefreshLayout refreshLayout;

	/**
	 * The date currently selected; queryStations copies it into lineCommon before each request, so
	 * the order screen and the sale-time checks read the same date.
	 */
	String startDate;
	StatusLayoutManager gridHelper;
	GridView gridView;
	TextView saleTipView;

	private DbApplication app;
	LineCommonEntity lineCommon;
	LineEntity line;

	/**
	 * The pending expiry task; it is replaced whenever the expiry is re-armed, because a TimerTask
	 * cannot be scheduled a second time.
	 */
	LineBcExpireTask refreshTask;
	Timer timer;
	LineBcTimerCallback pageTask;

	int sidePadding = 0;

	View.OnClickListener clickListener = new LineBcViewClickListener(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The fields filled by findViews all come from this root, so findViews must run before
		// setListeners and before loadLineData.
		rootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_grid_list, null);

		findViews();
		setListeners();

		// schedule task after 30 minutes; a view created again replaces the earlier timer and its
		// task
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// The handler is built here on the main thread so the expiry task, which runs on the timer
		// thread, can hand its work to the UI thread; it must exist before the task is scheduled.
		pageTask = new LineBcTimerCallback(this);
		refreshTask = new LineBcExpireTask(this);

		// One-shot expiry task fires after 1000 * 60 * 30 = 1,800,000 ms (30 minutes); onDestroy
		// cancels it and the timer.
		timer.schedule(refreshTask, 1000 * 60 * 30);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		host = (LineDataProvider) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DbApplication) getActivity().getApplication();
		// 8 dp converted to pixels for the current screen density.
		sidePadding = FormatUtils.dipToPx(getActivity(), 8.0F);
	}

	/**
	 * Neither the back key nor an outside tap closes this dialog; the user must choose "返回", which
	 * finishes the activity, or "刷新", which re-arms the timer and reloads.
	 */
	final void showExpiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("\n您在当前页面停留时间过长，数据已过期！\n");
		builder.setNegativeButton("返回", new LineBcExpiredBackListener(this));

		builder.setPositiveButton("刷新", new LineBcExpiredRefreshListener(this));
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void setListeners() {
		refreshLayout.setOnRefreshListener(this);
		dateLayout.setDateViewListener(new LineBcDateListener(this));
		gridView.setOnItemClickListener(new LineBcItemClickListener(this));
	}

	private void openEditOrder(LineBcEntity entity) {

		Intent intent = new Intent();
		intent.putExtra("lineBc", entity);
		intent.putExtra("lineCommon", lineCommon);
		intent.putExtra("line", line);
		intent.setClass(getActivity(), EditOrderActivity.class);
		startActivity(intent);
	}

	/**
	 * Example: boardTime "1小时" and minute 5 give "该车次还有1小时5分钟就要发车了 ,你确定要继续购买吗？" with the time in
	 * orange and the rest in grey; an empty boardTime leaves only the minutes.
	 */
	public static Spanned buildWarningMessage(String boardTime, int minute) {
		final String formatStartTime = "<font color=\"#fe9b38\">" + boardTime
				+ "</font>";
		final String formatMinute = "<font color=\"#fe9b38\">" + minute
				+ "分钟</font>";

		return Html.fromHtml("<font color=\"#666666\">\n该车次还有</font>"
				+ formatStartTime + formatMinute
				+ "<font color=\"#666666\">就要发车了 ,你确定要继续购买吗？\n</font>");
	}

	/**
	 * The negative button "继续" goes on to the order screen for entity, while the positive "重新选择"
	 * only closes the dialog and leaves the grid as it was.
	 */
	final void showBuyConfirm(String boardTime, int minute, LineBcEntity entity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(LineBcListFragment.buildWarningMessage(boardTime,
				minute));
		builder.setNegativeButton("继续", new LineBcContinueListener(this, entity));

		builder.setPositiveButton("重新选择", new LineBcReselectListener(this));
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Needs the views from onCreateView and an attached host; each call builds a new adapter over
	 * the shared entities list and starts a fresh query with the loading state shown.
	 */
	public void loadLineData() {

		lineCommon = host.getCommonLine();
		line = host.getLine();

		adapter = new LineBcAdapter(getActivity(), entities, line, lineCommon);
		gridView.setAdapter(adapter);
		
		startCity = lineCommon.getStartCity();
		arriveCity = lineCommon.getArriveCity();
		startDate = lineCommon.getStartDate().trim();
		
		// The number of days ahead that tickets are sold for the start city; fillDates uses it
		// with startDate to lay out the selectable dates.
		presellDays = AppUtils.getPresellDays(getActivity(), startCity);

		dateLayout.fillDates(startDate, presellDays);

		String firstBus = "";
		String lastBus = "";
		// If the first time fails to parse, neither label gets a time; if only the second fails,
		// the first keeps its value, and a label without a time shows just its prefix.
		try {
			firstBus = DateFormatter.reformatDate(line.getFirstBus(), "HH:mm:ss", "HH:mm");
			lastBus = DateFormatter.reformatDate(line.getLastBus(), "HH:mm:ss", "HH:mm");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		firstBusView.setText("首班 " + firstBus);
		lastBusView.setText("末班 " + lastBus);
		startStationView.setText(line.getStartStation());
		arriveStationView.setText(line.getArriveStation());

		discountView.setText(line.getDiscount());
		priceView.setText(AppUtils.trimTrailingZeros(Double.toString(line.getPrice())));

		// The stop-sale tip for line status 2 or 4 is only considered when the city sells online;
		// otherwise the city tip is shown instead.
		if (!lineCommon.isCityOpenSale()) {
			saleTipView.setVisibility(View.VISIBLE);
			saleTipView.setText("当前线路暂不支持网上售票，易途正在努力开通中");
		} else {
			saleTipView.setVisibility(View.GONE);
			int lineStatus = line.getLineStatus();
			if (lineStatus == 2
					|| lineStatus == 4) {
				saleTipView.setVisibility(View.VISIBLE);
				saleTipView.setText("当天所有车次均已停止网售");
			}
		}

		gridHelper.showLoading();
		queryStations(false, false);
	}

	public void findViews() {
		dateLayout = (SlidingDateLayout) rootView.findViewById(R.id.date_layout);
		refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pull_refresh);
		gridView = (GridView) rootView.findViewById(R.id.grid_view);
		saleTipView = (TextView) rootView.findViewById(R.id.sale_tip);
		gridHelper = new StatusLayoutManager(getActivity(), gridView);
		bodyContainer = (ViewGroup) rootView.findViewById(R.id.container);
		firstBusView = (TextView) rootView.findViewById(R.id.first);
		lastBusView = (TextView) rootView.findViewById(R.id.last);
		startStationView = (TextView) rootView
				.findViewById(R.id.start_station);
		arriveStationView = (TextView) rootView
				.findViewById(R.id.arrived_station);
		priceView = (TextView) rootView.findViewById(R.id.price);
		discountView = (TextView) rootView.findViewById(R.id.discount);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 1110 is the request code LineBcQueryHandler passes to ErrorHandler.handleError, so a
		// screen started from there that returns RESULT_OK triggers a new query.
		switch (requestCode) {
		case 1110:
			if (resultCode == Activity.RESULT_OK) {
				gridHelper.showLoading();
				queryStations(false, false);
			}
			break;
		}
	}

	/**
	 * Turns date taps and pull-down refresh off or on together, so no second query can start while
	 * one is running or while the grid is scrolling to its target.
	 */
	private void setRefreshEnabled(boolean enable) {
		dateLayout.setCanClick(enable);
		refreshLayout.setPullDownEnabled(enable);
	}

	public void queryStations(boolean loadMore, boolean resetInvaidTime) {

		saleTipView.setVisibility(View.GONE);
		// Writes the chosen date into the shared lineCommon before it is sent, because the order
		// screen and the sale-time checks parse lineCommon's date.
		lineCommon.setStartDate(startDate);
		setRefreshEnabled(false);
		String url = "user/bcLine/queryStationLine.json";
		RequestParams params = HttpHelper
				.createDefaultParams(getActivity());
		params.put("startDate", lineCommon.getStartDate());
		params.put("startCity", lineCommon.getStartCity());
		params.put("arriveCity", lineCommon.getArriveCity());
		params.put("startStation", line.getStartStation());
		params.put("arriveStation", line.getArriveStation());
		params.put("startTime", line.getFirstBus());
		params.put("endTime", line.getLastBus());

		// The list is emptied before the reply arrives, but the adapter is not notified until
		// LineBcQueryHandler refills it.
		entities.clear();
		HttpHelper.post(
				getActivity(), url, params, new LineBcQueryHandler(this));
	}

	/**
	 * Picks the trip to bring to the top: the first one in list order still on sale with tickets
	 * left, or 0 if none qualifies. The loop stops at the first trip with tempClose 1, or at once
	 * if the line status is 1, keeping whatever target it has by then.
	 */
	final void scrollToFirstAvailable() {

		int target = 0;
		for (int i = 0; i < entities.size(); i++) {
			LineBcEntity bc = entities.get(i);

			// 不可售时，不需要滚动
			if (line.getLineStatus() == 1
					|| bc.getTempClose() == 1) {
				break;
			}

			// 可售分钟数换算为毫秒
			int m = 60 * 1000 * line.getStartSaleMin();
			// 发车时间
			Date start = DateFormatter.parseDate(lineCommon.getStartDate()
					+ " " + bc.getTime(), "yyyy-MM-dd HH:mm:ss");
			Date current = new Date();

			// 可售，有票
			if (current.getTime() < start.getTime() - m) {
				if (bc.getTickets() > 0) {
					target = i;
					break;
				}
			}
		}

		// The listener calls waitForScrollTo again whenever a scroll settles, so the loop below
		// ends only when the target is in place.
		gridView.setOnScrollListener(new LineBcScrollListener(this, target));

		waitForScrollTo(gridView, target, 300, 300);
	}

	/**
	 * Called repeatedly until the target is at the top or cannot get closer; each finishing path
	 * turns refresh back on and removes the scroll listener, so refresh stays off until one of
	 * them is reached.
	 */
	final void waitForScrollTo(final AbsListView view, final int position,
			final int maxWaitTime, final int duration) {

		final View tmp = ViewUtils.getViewByPosition(view, position);
		if (tmp != null) {
			// A top of 0 means the target already sits at the top; a positive top with no room
			// left to scroll down means the list is as close as it can get.
			if (tmp.getTop() == 0) {
				setRefreshEnabled(true);
				view.setOnScrollListener(null);
				return;
			} else if (tmp.getTop() > 0 && !view.canScrollVertically(1)) {
				setRefreshEnabled(true);
				view.setOnScrollListener(null);
				return;
			}
		}

		// Positions are taken in pairs: an even target counts as reached when it is the first
		// visible item, an odd one when the item before it is, so target 5 is reached with item 4
		// first visible.
		if (position % 2 == 0) {
			if (view.getFirstVisiblePosition() == position) {
				setRefreshEnabled(true);
				view.setOnScrollListener(null);
				return;
			}
		} else if (view.getFirstVisiblePosition() + 1 == position) {
			setRefreshEnabled(true);
			view.setOnScrollListener(null);
			return;
		}

		// Otherwise waits maxWaitTime ms, then LineBcScrollRunnable scrolls smoothly and checks
		// again.
		new Handler().postDelayed(new LineBcScrollRunnable(this, view,
				position, duration), maxWaitTime);
	}

	@Override
	public void onRefresh2() {
		pageIndex = 1;
		gridHelper.showLoading();
		queryStations(false, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both are cancelled so no expiry message can arrive after the fragment is destroyed; a
		// cancelled Timer cannot take new tasks.
		if (refreshTask != null) {
			refreshTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPageEnd in onPause so the analytics library records the time spent on this
		// page.
		MobclickAgent.onPageStart("page_results_list");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("page_results_list");
	}

	/**
	 * One-shot expiry task; it runs on the timer thread, so it only posts to pageTask.
	 */
	static class LineBcExpireTask extends TimerTask {
		private final LineBcListFragment fragment;

		LineBcExpireTask(LineBcListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void run() {
			fragment.pageTask.sendEmptyMessage(0);
		}
	}

	/**
	 * Runs on the looper of the thread that built it, the main thread in onCreateView, so the
	 * dialog is shown from the UI thread.
	 */
	static class LineBcTimerCallback extends Handler {
		private final LineBcListFragment fragment;

		LineBcTimerCallback(LineBcListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			// The fragment may already be gone when the 30 minutes are up.
			if (fragment.getActivity() != null) {
				fragment.showExpiredDialog();
			}
		}
	}

	static class LineBcViewClickListener implements View.OnClickListener {
		LineBcViewClickListener(LineBcListFragment fragment) {
		}

		@Override
		public void onClick(View v) {
		}
	}

	/**
	 * "返回" closes the dialog and finishes the host activity, leaving this screen.
	 */
	static class LineBcExpiredBackListener implements DialogInterface.OnClickListener {
		private final LineBcListFragment fragment;

		LineBcExpiredBackListener(LineBcListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			fragment.getActivity().finish();
		}
	}

	/**
	 * A TimerTask runs only once, so the expiry is re-armed with a new task before reloading.
	 */
	static class LineBcExpiredRefreshListener implements DialogInterface.OnClickListener {
		private final LineBcListFragment fragment;

		LineBcExpiredRefreshListener(LineBcListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The same Timer is reused, since only onDestroy cancels it.
			fragment.refreshTask = new LineBcExpireTask(fragment);
			fragment.timer.schedule(fragment.refreshTask, 1000 * 60 * 30);
			fragment.gridHelper.showLoading();
			fragment.queryStations(false, true);
		}
	}

	static class LineBcContinueListener implements DialogInterface.OnClickListener {
		private final LineBcListFragment fragment;
		private final LineBcEntity entity;

		LineBcContinueListener(LineBcListFragment fragment, LineBcEntity entity) {
			this.fragment = fragment;
			this.entity = entity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			fragment.openEditOrder(entity);
		}
	}

	static class LineBcReselectListener implements DialogInterface.OnClickListener {
		LineBcReselectListener(LineBcListFragment fragment) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	static class LineBcDateListener implements SlidingDateLayout.OnDateSelectedListener {
		private final LineBcListFragment fragment;

		LineBcDateListener(LineBcListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onDateSelected(String date) {
			// The chosen date replaces startDate, and the query below copies it into lineCommon.
			fragment.startDate = date;
			fragment.gridHelper.showLoading();
			fragment.queryStations(false, false);
		}
	}

	/**
	 * Stopped trips were marked by LineBcAdapter while binding. Within one hour of departure
	 * (server-corrected clock) the purchase is confirmed first.
	 */
	static class LineBcItemClickListener implements AdapterView.OnItemClickListener {
		private final LineBcListFragment fragment;

		LineBcItemClickListener(LineBcListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LineBcEntity entity = (LineBcEntity) parent.getItemAtPosition(position);
			if (fragment.line.getLineStatus() == 1) {
				CustomToast.createToast(fragment.getActivity(), "此线路暂未开通网上售票, 仅供查询！", Toast.LENGTH_LONG).show();
			} else if (entity.isStopSell()) {
				CustomToast.createToast(fragment.getActivity(), "该车次已停止网上售票！", Toast.LENGTH_LONG).show();
			} else {
				Date fromDate = DateFormatter.parseDate(fragment.lineCommon.getStartDate()
						+ " " + entity.getTime(), "yyyy-MM-dd HH:mm:ss");
				// Subtracting the stored server time difference gives the server's idea of now, so
				// the one-hour check does not follow the device clock.
				long currentTime = System.currentTimeMillis()
						- AppPreferences.getServerTimeDiff(fragment.getActivity());
				long time = fromDate.getTime() - currentTime;
				// Example: 50 minutes left is 3,000,000 ms, giving hourLeft 0, hence an empty hour
				// text, and minuteLeft 50; exactly 3,600,000 ms gives "1小时" and 0 minutes.
				if (time <= 3600000) {
					int hourLeft = (int) (time / (1000 * 3600));
					int minuteLeft = (int) (time % (1000 * 3600)) / (60 * 1000);
					fragment.showBuyConfirm(hourLeft == 0 ? "" : hourLeft + "小时", minuteLeft, entity);
				} else {
					fragment.openEditOrder(entity);
				}
			}
		}
	}

	/**
	 * Fills entities from busTripInfoSet. Refresh and date clicks were disabled by queryStations;
	 * scrollToFirstAvailable enables them again, and so do the error paths.
	 */
	static class LineBcQueryHandler extends JsonHttpResponseHandler {
		private final LineBcListFragment fragment;

		LineBcQueryHandler(LineBcListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// The reply may arrive after the fragment has left its activity; then nothing is
			// touched.
			if (fragment.getActivity() == null) {
				return;
			}
			try {
				Log.i("linebcs", response.toString());
				String code = response.getString("code");
				// Only code "0" counts as success; data.busTripInfoSet holds the trips as a JSON
				// array that fastjson maps onto LineBcEntity.
				if (code.equals("0")) {
					JSONObject data = response.getJSONObject("data");
					List<LineBcEntity> list = JSON.parseArray(
							data.getString("busTripInfoSet"), LineBcEntity.class);
					fragment.entities.clear();
					fragment.entities.addAll(list);
					fragment.adapter.notifyDataSetChanged();
					if (fragment.entities.size() > 0) {
						fragment.gridHelper.showContent();
					} else {
						fragment.gridHelper.showEmpty();
					}
					// Refresh is re-enabled when this scroll finishes, not here.
					fragment.scrollToFirstAvailable();
				} else {
					fragment.gridHelper.showError();
					fragment.setRefreshEnabled(true);
					ErrorHandler.handleError(code, response.optString("msg"),
							fragment.getActivity(), 1110);
				}
			} catch (Exception e) {
				// Missing keys or a malformed trip array end up here and are reported as a server
				// error.
				Log.e("linebcs", "Exception: " + Log.getStackTraceString(e));
				fragment.gridHelper.showError();
				fragment.setRefreshEnabled(true);
				ErrorHandler.showServerError(e, fragment.getActivity());
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable,
				JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.e("linebcs", "Exception: " + Log.getStackTraceString(throwable));
			// Network failures and replies that are not JSON objects end here; without an activity
			// there is no screen to update.
			if (fragment.getActivity() == null) {
				return;
			}
			fragment.gridHelper.showError();
			fragment.setRefreshEnabled(true);
			ErrorHandler.showNetworkError(throwable, fragment.getActivity());
		}
	}

	/**
	 * Waits for the fling started by waitForScrollTo to stop before checking the position again.
	 */
	static class LineBcScrollListener implements AbsListView.OnScrollListener {
		private final LineBcListFragment fragment;
		private final int position;

		LineBcScrollListener(LineBcListFragment fragment, int position) {
			this.fragment = fragment;
			this.position = position;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				fragment.waitForScrollTo(view, position, 300, 300);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	}

	static class LineBcScrollRunnable implements Runnable {
		private final LineBcListFragment fragment;
		private final AbsListView view;
		private final int position;
		private final int duration;

		LineBcScrollRunnable(LineBcListFragment fragment, AbsListView view, int position,
				int duration) {
			this.fragment = fragment;
			this.view = view;
			this.position = position;
			this.duration = duration;
		}

		@Override
		public void run() {
			// Offset 0 places the target at the top edge over duration ms; the check that follows
			// either finishes or schedules another attempt.
			view.smoothScrollToPositionFromTop(position, 0, duration);
			fragment.waitForScrollTo(view, position, 300, duration);
		}
	}
}
