package com.bravelin.client.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.bravelin.client.BaseFragment;
import com.bravelin.client.DbApplication;
import com.bravelin.client.R;
import com.bravelin.client.activity.EditOrderActivity;
import com.bravelin.client.adapter.LineBcAdapter;
import com.bravelin.client.entity.LineBcEntity;
import com.bravelin.client.entity.LineCommonEntity;
import com.bravelin.client.entity.LineEntity;
import com.bravelin.client.helper.LineHelper;
import com.bravelin.client.http.ApiClient;
import com.bravelin.client.pullToRefresh.OnRefreshListener;
import com.bravelin.client.pullToRefresh.PullToRefreshLayout;
import com.bravelin.client.utils.DateUtils;
import com.bravelin.client.utils.ViewUtils;
import com.bravelin.client.view.GridLoadingHelper;
import com.bravelin.client.view.SlidingDateLayout;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * Shows the bus runs of one line for one date in a grid; the hosting activity supplies the line
 * data and must implement LineDataProvider.
 */
public class LineBcListFragment extends BaseFragment implements OnRefreshListener {

	LineBcAdapter adapter;
	List<LineBcEntity> entities = new ArrayList<LineBcEntity>();

	TextView firstBusView;
	TextView lastBusView;
	private TextView startStationView;
	private TextView arriveStationView;
	TextView priceView;
	private TextView discountView;
	private ViewGroup bodyContainer;
	private int cityId;
	private String startCity;
	private String arriveCity;
	private SlidingDateLayout dateLayout;
	private int pageIndex;
	private View rootView;
	private LineDataProvider host;
	PullToRefreshLayout refreshLayout;

	String startDate;
	GridLoadingHelper gridHelper;
	GridView gridView;
	TextView saleTipView;

	private DbApplication app;
	LineCommonEntity lineCommon;
	LineEntity line;

	LineBcExpireTask refreshTask;
	Timer timer;
	LineBcTimerCallback pageTask;

	int sidePadding = 0;

	View.OnClickListener clickListener = new LineBcViewClickListener(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_grid_list, null);

		findViews();
		setListeners();

		// schedule task after 30 minutes
		timer = new Timer();
		pageTask = new LineBcTimerCallback(this);
		refreshTask = new LineBcExpireTask(this);

		// One-shot expiry task fires after 1000 * 60 * 30 = 1,800,000 ms (30 minutes); onDestroy
		// cancels it.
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
		// Throws ClassCastException if the activity does not implement LineDataProvider.
		host = (LineDataProvider) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DbApplication) getActivity().getApplication();
		sidePadding = ViewUtils.dip2px(getActivity(), 8.0F);
	}

	final void showExpiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("\n您在当前页面停留时间过长，数据已过期！\n");
		builder.setNegativeButton("返回", new LineBcExpiredBackListener(this));

		builder.setPositiveButton("刷新", new LineBcExpiredRefreshListener(this));
		AlertDialog dialog = builder.create();
		// Not cancelable, so the user has to choose back or refresh.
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
	 * The board time and minute count are shown in orange inside grey text; minute 15 renders as
	 * "15分钟".
	 */
	public static Spanned buildWarningMessage(String boardTime, int minute) {
		final String formatStartTime = "<font color=\"#fe9b38\">" + boardTime
				+ "</font>";
		final String formatMinute = "<font color=\"#fe9b38\">" + minute
				+ "分钟</font>";

		CharSequence text = Html.fromHtml("<font color=\"#666666\">\n该车次还有</font>"
				+ formatStartTime + formatMinute
				+ "<font color=\"#666666\">就要发车了 ,你确定要继续购买吗？\n</font>");
		return (Spanned) text;
	}

	final void showBuyConfirm(String boardTime, int minute, LineBcEntity entity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(LineBcListFragment.buildWarningMessage(boardTime,
				minute));
		// "继续" keeps going with the chosen run through LineBcContinueListener; "重新选择" only
		// dismisses to pick again.
		builder.setNegativeButton("继续", new LineBcContinueListener(this, entity));

		builder.setPositiveButton("重新选择", new LineBcReselectListener(this));
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Requires the host to already hold its line data, since lineCommon and line are dereferenced
	 * right away.
	 */
	public void loadLineData() {

		lineCommon = host.getLineCommon();
		line = host.getLine();

		adapter = new LineBcAdapter(getActivity(), entities, line, lineCommon);
		gridView.setAdapter(adapter);
		
		startCity = lineCommon.getStartCity();
		arriveCity = lineCommon.getArriveCity();
		startDate = lineCommon.getStartDate().trim();
		
		cityId = LineHelper.getCityId(getActivity(), startCity);

		dateLayout.setupDates(startDate, cityId);

		// If parsing fails these stay empty, so the labels show only their prefixes.
		String firstBus = "";
		String lastBus = "";
		try {
			// Trims seconds from the server times, e.g. "08:30:00" becomes "08:30".
			firstBus = DateUtils.convertFormat(line.getFirstBus(), "HH:mm:ss", "HH:mm");
			lastBus = DateUtils.convertFormat(line.getLastBus(), "HH:mm:ss", "HH:mm");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		firstBusView.setText("首班 " + firstBus);
		lastBusView.setText("末班 " + lastBus);
		startStationView.setText(line.getStartStation());
		arriveStationView.setText(line.getArriveStation());

		discountView.setText(line.getDiscount());
		priceView.setText(LineHelper.formatPrice(Double.toString(line.getPrice())));

		if (!lineCommon.isCityOpenSale()) {
			saleTipView.setVisibility(View.VISIBLE);
			saleTipView.setText("当前线路暂不支持网上售票，易途正在努力开通中");
		} else {
			saleTipView.setVisibility(View.GONE);
			int lineStatus = line.getLineStatus();
			// With sale open, a line status of 2 or 4 still shows the stopped-selling tip.
			if (lineStatus == 2
					|| lineStatus == 4) {
				saleTipView.setVisibility(View.VISIBLE);
				saleTipView.setText("当天所有车次均已停止网售");
			}
		}

		gridHelper.showLoading();
		queryStations(false, false);
	}

	/**
	 * Needs rootView inflated first; gridHelper wraps gridView, so gridView must be found before
	 * it.
	 */
	public void findViews() {
		dateLayout = (SlidingDateLayout) rootView.findViewById(R.id.date_layout);
		refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pull_refresh);
		gridView = (GridView) rootView.findViewById(R.id.grid_view);
		saleTipView = (TextView) rootView.findViewById(R.id.sale_tip);
		gridHelper = new GridLoadingHelper(getActivity(), gridView);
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

		switch (requestCode) {
		case 1110:
			// Reloads only when the activity for request 1110 returns RESULT_OK.
			if (resultCode == Activity.RESULT_OK) {
				gridHelper.showLoading();
				queryStations(false, false);
			}
			break;
		}
	}

	private void setRefreshEnabled(boolean enable) {
		dateLayout.setCanClick(enable);
		refreshLayout.setPullDownEnabled(enable);
	}

	/**
	 * Date clicks and pull-down stay disabled until waitForScrollTo finishes scrolling to the
	 * first available run.
	 */
	public void queryStations(boolean loadMore, boolean resetInvaidTime) {

		saleTipView.setVisibility(View.GONE);
		// Writes the selected date back so the request and the later departure-time parsing use
		// the same date.
		lineCommon.setStartDate(startDate);
		setRefreshEnabled(false);
		String url = "user/bcLine/queryStationLine.json";
		RequestParams params = ApiClient
				.getRequestParams(getActivity());
		params.put("startDate", lineCommon.getStartDate());
		params.put("startCity", lineCommon.getStartCity());
		params.put("arriveCity", lineCommon.getArriveCity());
		params.put("startStation", line.getStartStation());
		params.put("arriveStation", line.getArriveStation());
		params.put("startTime", line.getFirstBus());
		params.put("endTime", line.getLastBus());

		// Cleared before sending so the response fills a fresh list rather than appending.
		entities.clear();
		ApiClient.sendRequest(
				getActivity(), url, params, new LineBcQueryHandler(this));
	}

	/**
	 * Picks the first run still on sale with tickets left; if none qualifies, position 0 is used.
	 */
	final void scrollToFirstAvailable() {

		int s = 0;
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
			Date start = DateUtils.parseDate(lineCommon.getStartDate()
					+ " " + bc.getTime(), "yyyy-MM-dd HH:mm:ss");
			Date current = new Date();

			// 可售，有票
			if (current.getTime() < start.getTime() - m) {
				if (bc.getTickets() > 0) {
					s = i;
					break;
				}
			}
		}

		gridView.setOnScrollListener(new LineBcScrollListener(this, s));

		waitForScrollTo(gridView, s, 300, 300);
	}

	/**
	 * Polls until the target row settles: its top reaches 0, it can scroll no further down, or its
	 * row is the first visible one; each exit re-enables refresh and drops the scroll listener.
	 */
	final void waitForScrollTo(final AbsListView view, final int position,
			final int maxWaitTime, final int duration) {

		final View tmp = ViewUtils.getViewByPosition(view, position);
		if (tmp != null) {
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

		// Assumes two items per row: an even position starts its row, and an odd one shares the
		// row starting at position - 1.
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

		// Otherwise retries after maxWaitTime ms on a Handler for the calling thread's looper.
		new Handler().postDelayed(new LineBcScrollRunnable(this, view,
				position, duration), maxWaitTime);
	}

	@Override
	public void onRefresh() {
		pageIndex = 1;
		gridHelper.showLoading();
		queryStations(false, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (refreshTask != null) {
			refreshTask.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the onPageEnd call so the analytics session pairs up.
		MobclickAgent.onPageStart("page_results_list");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("page_results_list");
	}
}
