/*
 * Drives a trip-search home screen: a start place, an arrival place and a travel date, plus a
 * hot-line grid, two banner sliders and a rolling notice strip. onCreateView binds the views and
 * listeners, restores the last search and sets the default date, then configures a location client
 * that onStart starts and onStop stops. Each location fix flows through onLocationChanged into
 * onLocated, which resolves the start place and, on the first fix or after throttle intervals kept
 * in AppPreferences, posts requests for hot lines, banners and notices. The start and arrival
 * captions live in TextView text while their keys live in the view tags, and every caption change
 * is saved through text watchers.
 */
package com.bravelin.client.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bravelin.client.BaseFragment;
import com.bravelin.client.DbApplication;
import com.bravelin.client.R;
import com.bravelin.client.adapter.HotLineAdapter;
import com.bravelin.client.adapter.QueryHistoryAdapter;
import com.bravelin.client.activity.CalenderViewActivity;
import com.bravelin.client.activity.ChooseCityActivity;
import com.bravelin.client.activity.LinelistActivity;
import com.bravelin.client.activity.WebViewActivity;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.BannerEntity;
import com.bravelin.client.beans.CityEntity;
import com.bravelin.client.beans.HotLine;
import com.bravelin.client.beans.NoticeEntity;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.db.CityStore;
import com.bravelin.client.service.DownArrivesService;
import com.bravelin.client.util2.CalendarUtils;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.view.NewsRollingView;
import com.bravelin.client.widget.NotScrollGridView;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Transformers.BaseTransformer;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainFragment extends BaseFragment implements View.OnClickListener ,AMapLocationListener,BaseSliderView.OnSliderClickListener {

	private TextView queryButton;
	private ImageView reverseImage;
	private TextView  startText, arriveText;
	private TextView hotLineLabel;
	private ImageView startIcon;
	private TextView startDateText, weekDescText;
	private NewsRollingView noticeView;
	private NotScrollGridView  hotLineGrid;
	/**
	 * Filled into historyAdapter, but nothing in this class adds entries.
	 */
	List<Map<String, String>> historyList = new ArrayList<Map<String, String>>();
	/**
	 * Backing list shared with hotLineAdapter; loadHotLines mutates it in place, so the adapter
	 * sees the new rows after notifyDataSetChanged.
	 */
	List<HotLine> hotLines = new ArrayList<HotLine>();

	private QueryHistoryAdapter historyAdapter;
	private HotLineAdapter hotLineAdapter;

	private Context context;

	private View rootView;

	private ViewGroup commonBannerLayout, rentBannerLayout;
	private SliderLayout commonSlider, rentSlider;

	private PagerIndicator commonIndicator,rentIndicator;
	/**
	 * Replaced, not refilled, by loadBanners; onStart reads its size to decide whether the common
	 * slider auto-cycles.
	 */
	private List<BannerEntity> banners = new ArrayList<BannerEntity>();
	private List<BannerEntity> rentBanners = new ArrayList<BannerEntity>();

	private DbApplication app;

	/**
	 * Set by the start watcher when the chosen date had to be pulled back into the start's presell
	 * window; openLineList forwards it to the line list.
	 */
	private boolean outOfSellRange = false;
	/**
	 * True until the first location callback has been handled, success or failure; while true,
	 * onLocated skips every refresh throttle and failures load the "common" data.
	 */
	private boolean firstLocation = true;
	private ScrollView scrollView;
	/**
	 * Scroll offsets captured when the fragment is hidden and restored when it is shown again.
	 */
	private int savedScrollX = 0, savedScrollY = 0;

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (scrollView != null) {
			// 隐藏时保存滚动位置。
			if (hidden) {
				savedScrollX = scrollView.getScrollX();
				savedScrollY = scrollView.getScrollY();
			} else {
				// 重新显示时滚动回原来位置。
				scrollView.smoothScrollTo(savedScrollX, savedScrollY);
			}
		}
	}

	/**
	 * Tries four lookups in order and shows the first match: the district, the district without a
	 * trailing 区 or 县, the city, then the city without a trailing 市. For example, "海淀区" is looked
	 * up first as is and then as "海淀". The substring calls need non-empty inputs, which onLocated
	 * checks before calling.
	 */
	private void resolveCity(String district, String city) {

		CityEntity thecity = CityStore.getInstance(getActivity()).findCity(
				district, "1");
		if (thecity != null) {
			showStartCity(thecity.getName(), thecity.getCounty());
		} else {
			// Last character of the district, used to test for an administrative suffix.
			String tmp = district.substring(district.length() - 1, district.length());
			if ("区".equals(tmp) || "县".equals(tmp)) {
				district = district.substring(0, district.length() - 1);
				thecity = CityStore.getInstance(getActivity()).findCity(district, "1");

				if (thecity != null) {
					showStartCity(thecity.getName(), thecity.getCounty());
					// Return here so a district match is not overwritten by the city-level lookups
					// below.
					return;
				}
			}

			thecity = CityStore.getInstance(getActivity()).findCity(city, "1");

			if (thecity != null) {
				showStartCity(thecity.getName(), thecity.getCounty());
			} else {
				tmp = city.substring(city.length() - 1, city.length());
				if ("市".equals(tmp)) {
					city = city.substring(0, city.length() - 1);

					thecity = CityStore.getInstance(getActivity()).findCity(
							city, "1");

					if (thecity != null) {
						showStartCity(thecity.getName(), thecity.getCounty());
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless both name and county are non-empty, so a partial answer never clears a
	 * start already shown. The tag keeps the raw name as the key, while the caption is the
	 * formatted "county station" form.
	 */
	private void showStartCity(String cityName, String county) {
		if (!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(county)) {
			startText.setTag(cityName);
			startText.setText(formatStationName(cityName, county));
			// The icon marks the start as coming from location; picking a start by hand or
			// swapping hides it again.
			startIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs after bindListeners, so every setText here fires the watchers; the date tag is still
	 * unset at this point, so the start watcher skips its sell-range clamp.
	 */
	private void restoreLastSearch() {
		// Read by index: 0 and 1 are the start caption and key, 2 and 3 the arrival caption and
		// key, matching the order saveSearchState writes.
		String[] lastSearch = AppPreferences.getTripStations(getActivity());
		if (!TextUtils.isEmpty(lastSearch[0])
				&& !TextUtils.isEmpty(lastSearch[1])) {
			startText.setText(lastSearch[0]);
			startText.setTag(lastSearch[1]);
		} else {
			startText.setText("北京");
			startText.setTag("北京");
		}

		// The arrival's key is set before its caption, whose watcher saves both.
		if (!TextUtils.isEmpty(lastSearch[2])
				&& !TextUtils.isEmpty(lastSearch[3])) {
			arriveText.setTag(lastSearch[3]);
			arriveText.setText(lastSearch[2]);
		} else {
			arriveText.setTag("");
			arriveText.setText("");
		}
	}

	/**
	 * Asks the server for the station nearest the given coordinates; a non-empty name and county
	 * replace whatever resolveCity showed, since this reply arrives after that synchronous lookup.
	 */
	public void loadNearbyStation(String longitude, String latitude) {
		RequestParams params = HttpHelper.createParams(getActivity(),
				"locPoi.json");

		params.put("lon", longitude);
		params.put("lat", latitude);

		HttpHelper.post(getActivity(), "user/area/locPoi.json", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
							Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {
							Log.d("user_loc_station", response.toString());
							String code = response.optString("code");
							// Only code "0" is success; other codes go to ErrorHandler with the
							// server's message.
							if (code.equals("0")) {
								JSONObject data = response.optJSONObject("data");

								// A missing data object leaves the start place untouched.
								if (data != null) {
									String nearbyStation = data
											.optString("name");
									String county = data.optString("county");
									showStartCity(nearbyStation, county);
								}
							} else {
								ErrorHandler.handleError(code,
										response.optString("msg"),
										getActivity(), 1110);
							}
						} catch (Exception e) {
							ErrorHandler.showServerError(e, getActivity());
							Log.e("MainFragment",
									"Exception: " + Log.getStackTraceString(e));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable e, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, e, errorResponse);
						ErrorHandler.showNetworkError(e, getActivity());
						Log.e("MainFragment",
								"Exception: " + Log.getStackTraceString(e));
					}

				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: rootView is assigned before bindViews because some lookups there go
		// through the field, listeners are bound before restoreLastSearch so its captions are
		// saved, and initAdapters sets the default date last.
		super.onCreateView(inflater, container, savedInstanceState);

		app = ((DbApplication) getActivity().getApplication());
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_loc_receive");
		context = getActivity();
		rootView = inflater.inflate(R.layout.frag_main, container, false);
		bindViews(rootView);
		bindListeners();
		restoreLastSearch();
		initAdapters();
		/*
		 * -------------------高德地图----------------------
		 */
		mLocationClient=new AMapLocationClient(getActivity().getApplicationContext());
		mLocationOption=new AMapLocationClientOption();
		mLocationOption.setNeedAddress(true);
		// Asks for a fix every 10000 ms with the address filled in, which onLocated needs for its
		// city, district and address fields.
		mLocationOption.setInterval(10000);
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		mLocationClient.setLocationListener(this);
		mLocationClient.setLocationOption(mLocationOption);
		/*
		 * ----------------------统计----------------------
		 */
		com.umeng.analytics.MobclickAgent.onEvent(getActivity(), "MainFragment");
		return rootView;
	}

	// 热门线路
		public void loadHotLines(String locCounty, String locKey, String lng,
				String lat) {
			RequestParams params = HttpHelper.createParams(getActivity(),
					"hotLines.json");

			params.put("locCounty", locCounty);
			params.put("locKey", locKey);
			params.put("lng", lng);
			params.put("lat", lat);

			HttpHelper.post(getActivity(), "user/bcLine/hotLines.json", params,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONObject response) {
							Log.i("HOTLINES", response.toString());
							try {
								String code = response.optString("code");

								if (code.equals("0")) {
									// The list is cleared before parsing, so a parse failure
									// leaves the grid empty after the adapter is next refreshed.
									hotLines.clear();

									List<HotLine> items = JSON.parseArray(
											response.optString("data"),
											HotLine.class);

									// Label and grid start hidden in bindViews and are shown only
									// once a non-empty list arrives; an empty reply never hides
									// them again.
									if (items.size() > 0) {
										hotLineLabel.setVisibility(View.VISIBLE);
										hotLineGrid.setVisibility(View.VISIBLE);
									}
									hotLines.addAll(items);
									hotLineAdapter.notifyDataSetChanged();

									// Stored in seconds, the same unit onLocated compares against
									// refresh_mainpage_period.
									long now = System.currentTimeMillis() / 1000;
									AppPreferences.setHotlineTime(getActivity(), now);
								} else {
									ErrorHandler.handleError(code,
											response.optString("msg"),
											getActivity(), 1110);
								}
							} catch (Exception e) {
								Log.e("app HOTLIENS",
										"Exception: "
												+ Log.getStackTraceString(e));
								ErrorHandler.showServerError(e, getActivity());
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable e, JSONObject errorResponse) {
							Log.e("app HOTLINES",
									"Exception: " + Log.getStackTraceString(e));

							ErrorHandler.showNetworkError(e, getActivity());

						}
					});
		}
	/**
	 * Looks up all views and hides the notice strip, hot-line label, grid and both banner frames
	 * until their data arrives.
	 */
	private void bindViews(View frag) {
		scrollView = (ScrollView) frag.findViewById(R.id.pullanimlayout);
		noticeView = (NewsRollingView) frag.findViewById(R.id.sv_notice);
		noticeView.setVisibility(View.GONE);
		hotLineLabel = (TextView) frag.findViewById(R.id.tv_label_hotlines);
		hotLineLabel.setVisibility(View.GONE);
		startText = (TextView) frag.findViewById(R.id.tv_start);
		arriveText = (TextView) frag.findViewById(R.id.tv_arrive);
		startIcon = (ImageView) frag.findViewById(R.id.img_start);
		startDateText = (TextView) frag.findViewById(R.id.tv_startdate);
		queryButton = (TextView) frag.findViewById(R.id.frag_main_querybtn);
		reverseImage = (ImageView) frag.findViewById(R.id.img_reverse);
		weekDescText = (TextView) rootView.findViewById(R.id.tv_startdate_weekdesc);
		hotLineGrid=(NotScrollGridView) frag.findViewById(R.id.nscroll_gridview_hotlines);

		hotLineGrid.setVisibility(View.GONE);

		// The whole date row is clickable, not just its text, and onClick routes it by this id.
		frag.findViewById(R.id.rlayout_startdate).setOnClickListener(this);

		commonBannerLayout = (ViewGroup) frag
				.findViewById(R.id.flayout_common_banner);
		commonBannerLayout.setVisibility(View.GONE);

		commonSlider = (SliderLayout) rootView.findViewById(R.id.common_slider);
		commonIndicator = (PagerIndicator) frag.findViewById(R.id.common_indicator) ; // 指示器
		//rent banner
		rentSlider = (SliderLayout) rootView
				.findViewById(R.id.slide_rent);
		rentIndicator = (PagerIndicator) frag
				.findViewById(R.id.indicator_rentw);
		rentBannerLayout = (ViewGroup) frag
				.findViewById(R.id.flayout_rent_banner);
		rentBannerLayout.setVisibility(View.GONE);

	}

	private void bindListeners() {
		startText.setOnClickListener(this);
		// Every caption change saves the search, asks DownArrivesService for the places reachable
		// from the start's county, then keeps the chosen date inside the start's presell window.
		startText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				saveSearchState();
				// The county is the text before the first space of a "county station" caption; an
				// empty caption gives an empty first token and stops here, so the sell-range check
				// is skipped.
				String[] startCity = startText.getText().toString().split(" ");
				if (!TextUtils.isEmpty(startCity[0])) {

					Intent downIntent = new Intent(getActivity(),
							DownArrivesService.class);
					downIntent.putExtra("start", startCity[0]);
					getActivity().startService(downIntent);
				} else {
					return;
				}
				// Cleared on each start change, so the flag only reflects the most recent clamp.
				outOfSellRange = false;
				String startKey = (String) startText.getTag();
				int presellDays = AppUtils.getPresellDays(getActivity(),
						startKey);
				String startDate = (String) startDateText.getTag();
				// The date tag is empty only before resetDateToToday has run, as when
				// restoreLastSearch fires this watcher.
				if (!TextUtils.isEmpty(startDate)) {
					Date selectedDate = DateFormatter.parseDate(startDate,
							"yyyy-MM-dd");
					Date today = DateFormatter.normalizeDate(new Date(),
							"yyyy-MM-dd");
					// The window counts today as day one, so the last sellable day is today plus
					// presellDays minus 1; with 10 presell days a date 12 days ahead is moved back
					// to 9 days ahead.
					presellDays--;
					Date finalDate = DateFormatter.addDays(today,
							presellDays);
					if (selectedDate.getTime() > finalDate.getTime()) {
						String cn = DateFormatter.formatDate(finalDate,
								"MM月dd日");
						String en = DateFormatter.formatDate(finalDate,
								"yyyy-MM-dd");

						// Both the display text and the yyyy-MM-dd tag are rewritten, as the rest
						// of the class reads the date only from the tag.
						startDateText.setText(cn);
						startDateText.setTag(en);
						updateDateText();
						outOfSellRange = true;
					}
				}
			}
		});

		arriveText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Saving on every arrival change keeps AppPreferences in step, including during
				// the swap in onClick.
				saveSearchState();
			}
		});

		hotLineGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Tags are set before captions so each watcher saves a matching key and
						// caption pair.
						com.umeng.analytics.MobclickAgent.onEvent(getActivity(), "track_hot_lines");
						HotLine item = (HotLine) parent
								.getItemAtPosition(position);

						startText.setTag(item.getStartKey());
						startText.setText(item.getStartCaption());
						arriveText.setTag(item.getArriveKey());
						arriveText.setText(item.getArriveCaption());
						// The date is read after the start watcher has pulled it into the new
						// start's sell range, which outOfSellRange also reflects.
						String startDate = (String) startDateText.getTag();
						openLineList(item.getStartKey(), item.getArriveKey(),
								startDate);


					}
				});

		arriveText.setOnClickListener(this);
		queryButton.setOnClickListener(this);
		reverseImage.setOnClickListener(this);
	}

	/**
	 * Writes the captions from the text and the keys from the tags, in the order restoreLastSearch
	 * reads them back.
	 */
	private void saveSearchState() {
		String startCaption = startText.getText().toString();
		String arriveCaption = arriveText.getText().toString();
		String startKey = (String) startText.getTag();
		String arriveKey = (String) arriveText.getTag();
		AppPreferences.saveTripStations(getActivity(), startCaption, startKey,
				arriveCaption, arriveKey);
	}

	/**
	 * Sets the weekday line from the date tag, adding 今天, 明天 or 后天 when the date is zero, one or
	 * two days from today. The equality checks rely on both values being whole days in the
	 * yyyy-MM-dd format; a date three or more days ahead shows only the weekday.
	 */
	private void updateDateText() {
		String date = (String) startDateText.getTag();
		Date startdate = DateFormatter.parseDate(date, "yyyy-MM-dd");
		Date today = DateFormatter.normalizeDate(new Date(), "yyyy-MM-dd");
		Calendar startCal = Calendar.getInstance();
		Calendar todayCal = Calendar.getInstance();
		todayCal.setTime(today);
		startCal.setTime(startdate);
		String desc = "";
		if (startCal.compareTo(todayCal) == 0) {
			desc = "今天";
		} else {
			// todayCal is advanced in place, so the second test is against tomorrow and the third
			// against the day after.
			todayCal.add(Calendar.DATE, 1);
			if (startCal.compareTo(todayCal) == 0) {
				desc = "明天";
			} else {
				todayCal.add(Calendar.DATE, 1);
				if (startCal.compareTo(todayCal) == 0) {
					desc = "后天";
				}
			}
		}
		if (!TextUtils.isEmpty(desc)) {
			desc = " （" + desc + "）";
		}
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; CalendarUtils turns that number
		// into the Chinese numeral.
		weekDescText.setText("星期"
				+ CalendarUtils.getChineseNumeral(getActivity(),
				startCal.get(Calendar.DAY_OF_WEEK)) + desc);
	}

	/**
	 * Also sets the default date, which must happen before any watcher or onResume reads the date
	 * tag.
	 */
	private void initAdapters() {
		resetDateToToday();
		historyAdapter = new QueryHistoryAdapter(getActivity(), historyList);
		hotLineAdapter = new HotLineAdapter(getActivity(), hotLines);
		hotLineGrid.setAdapter(hotLineAdapter);
	}

	/**
	 * From 20:00 on the default date is tomorrow; for example, at 21:15 the field shows the next
	 * day.
	 */
	private void resetDateToToday() {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		if (hour >= 20) {
			now.add(Calendar.DATE, 1);
		}

		String startDate = DateFormatter.formatDate(now.getTime(),
				"yyyy-MM-dd");
		String displayed = DateFormatter.formatDate(now.getTime(),
				"MM月dd日");

		startDateText.setText(displayed);
		startDateText.setTag(startDate);
		updateDateText();
	}

	/**
	 * Builds "county station" captions. ("朝阳", "北京") gives "北京 朝阳". ("北京", "北京") gives "北京".
	 * ("北京西站", "北京") gives "北京 西站". ("南站(北京)", "北京") gives "北京 南站". A null or empty county is
	 * looked up by station name, and the name is returned unchanged when no city is found.
	 */
	public String formatStationName(String startStation, String county) {

		if (TextUtils.isEmpty(county)) {
			CityEntity findCity = CityStore.getInstance(getActivity())
					.getCityByName(startStation);
			if (findCity != null) {
				county = findCity.getCounty();
			} else {
				return startStation;
			}
		}

		// With a county, three shapes are handled: equal to the station, a prefix of it, or
		// neither, where a trailing county (bare or before a closing bracket) is cut and the
		// county is put in front.
		String trimStart = startStation.trim();
		String trimParent = county.trim();

		if (!TextUtils.isEmpty(trimParent)) {
			// parent or child equals
			if (trimStart.equals(trimParent)) {
				// Equal names collapse to the single name.
				trimStart = trimParent;
			} else if (!trimStart.startsWith(trimParent)) {
				String tmp = String.format("%s %s", trimParent, trimStart);
				for (String content : new String[] { trimParent,
						trimParent + ")", trimParent + "）" }) {
					if (trimStart.endsWith(content)) {
						tmp = String
								.format("%s %s",
										trimParent,
										trimStart.substring(
												0,
												trimStart.length()
														- content.length()));
						break;
					}
				}

				// Cutting the county can leave a separator at the end, which is removed once:
				// ("天津-北京", "北京") gives "北京 天津-" and then "北京 天津".
				trimStart = tmp.trim();
				for (String content : new String[] { "(", "（", "——", "--", "—",
						"-" }) {
					if (trimStart.endsWith(content)) {
						trimStart = trimStart.substring(0, trimStart.length()
								- content.length());
						break;
					}
				}
			} else {
				// Station already starts with the county: the county is split off and a space
				// inserted after it.
				trimStart = String.format("%s %s", trimParent,
						trimStart.substring(trimParent.length()));
			}
		}
		return trimStart;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// 111 is the start picker: the tag is set before the text so the start watcher
				// saves the new key, and the location icon is hidden because the choice is manual.
				case 111:
					String nationalStation = data.getStringExtra("station");
					startText.setTag(nationalStation);
					startText.setText(formatStationName(
							nationalStation, null));
					startIcon.setVisibility(View.GONE);
					break;
				// 112 is the arrival picker; the null county makes formatStationName look the
				// county up by station name.
				case 112:
					String stationName = data.getStringExtra("station");
					arriveText.setTag(stationName);
					arriveText.setText(formatStationName(stationName,
							null));
					break;
				// 113 is the calendar; an empty date leaves the current one, and a parse failure
				// only logs.
				case 113:
					String startDate = data.getStringExtra("date");
					if (!TextUtils.isEmpty(startDate)) {
						try {
							String displayed = DateFormatter.reformatDate(
									startDate, "yyyy-MM-dd",
									"MM月dd日");

							startDateText.setText(displayed);
							startDateText.setTag(startDate);
							updateDateText();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					break;

				default:
					break;
			}

		}
	}

	/**
	 * Saves the search first so the last form is restored next time, then opens the line list with
	 * both keys, the yyyy-MM-dd date and the sell-range flag.
	 */
	public void openLineList(String startKey, String arriveKey,
			String startDate) {
		saveSearchState();
		Intent intent = new Intent(getActivity(), LinelistActivity.class);

		intent.putExtra("startStation", startKey);
		intent.putExtra("endStation", arriveKey);
		intent.putExtra("startDate", startDate);
		intent.putExtra("isOutOfSellRangle", outOfSellRange);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Built for the two place pickers; the date row replaces it with the calendar intent.
		Intent intent = new Intent(getActivity(), ChooseCityActivity.class);
		String startCaption = startText.getText().toString();
		String arriveCaption = arriveText.getText().toString();
		String startKey = (String) startText.getTag();
		String arriveKey = (String) arriveText.getTag();
		String startDate = (String) startDateText.getTag();

		switch (v.getId()) {
			// The picker opens on the current start key, with flag 0 for start and 1 for arrival.
			case R.id.tv_start:
				com.umeng.analytics.MobclickAgent.onEvent(context, "track_start_pos");
				intent.putExtra("city", startKey);
				intent.putExtra("flag", 0);
				startActivityForResult(intent, 111);
				break;
			case R.id.tv_arrive:
				com.umeng.analytics.MobclickAgent.onEvent(context, "track_arrive_pos");
				intent.putExtra("flag", 1);
				intent.putExtra("city", arriveKey);
				// The county the start watcher fetched the reachable places for.
				intent.putExtra("start", startCaption.split(" ")[0]);
				startActivityForResult(intent, 112);
				break;
			case R.id.img_reverse:// 转换起点站和终点站
				com.umeng.analytics.MobclickAgent.onEvent(context, "track_switch_city");
				// The window offset between the two fields lets each swapped text start at its old
				// place and slide into its new one.
				int[] startLocation = new int[2];
				startText.getLocationInWindow(startLocation);
				// 获取终点的坐标
				int[] arriveLocation = new int[2];
				arriveText.getLocationInWindow(arriveLocation);
				int mHoffset = arriveLocation[1] - startLocation[1];
				// Swapping tags before texts keeps each watcher's saved pair consistent; the start
				// watcher also refreshes reachable places and re-clamps the date for the new
				// start.
				startText.setTag(arriveKey);
				startText.setText(arriveCaption);
				arriveText.setTag(startKey);
				arriveText.setText(startCaption);
				// The translations put each swapped text back where the other text was; the
				// animators below bring both back to 0 over 500 ms with an overshoot while the
				// arrow turns 180 degrees.
				startText.setTranslationY(mHoffset);
				arriveText.setTranslationY(-mHoffset);
				AnimatorSet set = new AnimatorSet();
				ObjectAnimator rotateAnimator = ObjectAnimator
						.ofFloat(
								reverseImage,
								"rotation",
								reverseImage.getRotation(),
								reverseImage.getRotation() + 180).setDuration(
						500);
				ObjectAnimator startAnimator = ObjectAnimator.ofFloat(startText,
						"translationY", startText.getTranslationY(), 0).setDuration(500);
				ObjectAnimator arriveAnimator = ObjectAnimator.ofFloat(arriveText,
						"translationY", arriveText.getTranslationY(), 0).setDuration(500);
				// 设置插入器
				startAnimator.setInterpolator(new OvershootInterpolator());
				arriveAnimator.setInterpolator(new OvershootInterpolator());
				set.play(rotateAnimator).with(startAnimator).with(arriveAnimator);
				set.start();
				startIcon.setVisibility(View.GONE);
				break;
			case R.id.rlayout_startdate:
				com.umeng.analytics.MobclickAgent.onEvent(context, "track_start_time");
				intent = new Intent(getActivity(), CalenderViewActivity.class);
				intent.putExtra("key_init_day", (String) startDateText.getTag());
				// The calendar gets the start's presell days as its selectable range, the same
				// window the start watcher clamps to.
				intent.putExtra("key_day_range",
						AppUtils.getPresellDays(getActivity(), startKey));
				startActivityForResult(intent, 113);
				break;
			case R.id.frag_main_querybtn:
				com.umeng.analytics.MobclickAgent.onEvent(context, "track_ser_buy");
				// Checks run in order: empty start, empty arrival, then the same key for both;
				// only a form that passes all three opens the line list.
				if (TextUtils.isEmpty(startCaption)) {
					CustomToast.createToast(getActivity(), "出发地不能为空！",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(arriveCaption)) {
					CustomToast.createToast(getActivity(), "到达地不能为空！",
							Toast.LENGTH_SHORT).show();
				} else if (startKey.equals(arriveKey)) {
					CustomToast.createToast(getActivity(), "出发地和到达地相同了！",
							Toast.LENGTH_SHORT).show();
				} else {
					openLineList(startKey, arriveKey, startDate);
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void onStart() {
		// Auto-cycling only makes sense with two or more slides; one slide or none keeps the
		// slider still.
		if (banners != null && banners.size() > 1) {
			commonSlider.startAutoCycle(4000, 4000, true);
		} else {
			commonSlider.stopAutoCycle();
		}
		noticeView.startFlipping();
		// Starts the periodic fixes that onStop stops; each fix reaches onLocationChanged.
		mLocationClient.startLocation();
		super.onStart();
	}

	@Override
	public void onResume() {

		super.onResume();
		com.umeng.analytics.MobclickAgent.onPageStart("MainFragment");
		// Runs after a return from another screen or an overnight pause: a date now in the past
		// resets to the default, otherwise only the today and tomorrow label is recomputed.
		String startDate = (String) startDateText.getTag();
		Date selectedDate = DateFormatter.parseDate(startDate, "yyyy-MM-dd");
		Date today = DateFormatter.normalizeDate(new Date(), "yyyy-MM-dd");
		if (selectedDate.getTime() < today.getTime()) {
			resetDateToToday();
		} else {
			updateDateText();
		}

	}

	/**
	 * Loads notices for a city; the strip stays hidden when the list is empty, and an empty city
	 * is sent when location failed.
	 */
	private void loadNotices(String city) {
		RequestParams params = HttpHelper.createParams(getActivity(),
				"getInfo.json");
		params.put("city", city);

		HttpHelper.post(getActivity(), "ops/notice/getInfo.json", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
							Header[] headers, JSONObject response) {
						try {
							Log.i("notices", response.toString());
							String code = response.optString("code");

							if (code.equals("0")) {

								List<NoticeEntity> items = JSON
										.parseArray(response
												.optJSONObject("data").optString(
														"notices"),
												NoticeEntity.class);

								if (items.size() > 0) {
									noticeView.showNotices(items);
									noticeView.setVisibility(View.VISIBLE);
								}
								// The refresh time is saved even when no notices came back, so
								// onLocated waits a full period before asking again.
								long now = System.currentTimeMillis() / 1000;
								AppPreferences.setNoticeTime(getActivity(), now);
							} else {
								ErrorHandler.handleError(code,
										response.optString("msg"),
										getActivity(), 1110);
							}
						} catch (Exception e) {
							Log.e("notices",
									"Exception: " + Log.getStackTraceString(e));
							ErrorHandler.showServerError(e, getActivity());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable e, JSONObject errorResponse) {
						Log.e("notices",
								"Exception: " + Log.getStackTraceString(e));

						ErrorHandler.showNetworkError(e, getActivity());
					}
				});
	}

	/**
	 * Rebuilds the common slider from scratch: each slide carries its target link in a bundle that
	 * onSliderClick reads. A null or empty list hides the whole frame.
	 */
	private void showCommonBanners(List<BannerEntity> banners) {
		if (banners != null && banners.size() != 0) {

			commonSlider.removeAllSliders();

			commonBannerLayout.setVisibility(View.VISIBLE);
			for (BannerEntity banner : banners) {

				DefaultSliderView sliderView = new DefaultSliderView(getActivity());
				// banner events.
				Bundle bundle = new Bundle();
				bundle.putString("goUrl", banner.getGoUrl());

				sliderView.image(banner.getImgUrl()).bundle(bundle)
						.setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(this);
				commonSlider.addSlider(sliderView);
			}

			commonSlider
					.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
			commonSlider.setCustomAnimation(new DescriptionAnimation());
			commonSlider.setDuration(4000);
			commonSlider.setCustomIndicator(commonIndicator);

			// With a single slide, cycling stops, the indicator is hidden and a transformer that
			// does nothing replaces the page animation.
			if (banners != null && banners.size() > 1) {
				commonSlider
						.startAutoCycle(4000, 4000, true);
				commonSlider
						.setPresetTransformer(SliderLayout.Transformer.Default);

				commonSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
			} else {
				commonSlider.stopAutoCycle();
				commonSlider
						.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
				commonSlider.setPagerTransformer(false, new BaseTransformer() {
					@Override
					protected void onTransform(View view, float v) {
					}
				});
			}

		} else {
			commonBannerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Same steps as showCommonBanners for the rent slider; cycling is decided by the rentBanners
	 * field, which loadBanners sets to this same list just before the call.
	 */
	private void showRentBanners(List<BannerEntity> banners) {
		if (banners != null && banners.size() != 0) {

			rentSlider.removeAllSliders();

			rentBannerLayout.setVisibility(View.VISIBLE);
			for (BannerEntity banner : banners) {

				DefaultSliderView sliderView = new DefaultSliderView(getActivity());

				// banner events.
				Bundle bundle = new Bundle();
				bundle.putString("goUrl", banner.getGoUrl());

				sliderView.image(banner.getImgUrl()).bundle(bundle)
						.setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(this);

				rentSlider.addSlider(sliderView);
			}

			rentSlider
					.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
			rentSlider.setCustomAnimation(new DescriptionAnimation());
			rentSlider.setDuration(4000);
			rentSlider.setCustomIndicator(rentIndicator);

			if (rentBanners != null && rentBanners.size() > 1) {
				rentSlider
						.startAutoCycle(4000, 4000, true);
				rentSlider
						.setPresetTransformer(SliderLayout.Transformer.Default);

				rentSlider
						.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
			} else {
				rentSlider.stopAutoCycle();
				rentSlider
						.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
				rentSlider.setPagerTransformer(false, new BaseTransformer() {
					@Override
					protected void onTransform(View view, float v) {
					}
				});
			}

		} else {
			rentBannerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * One request fills both sliders: data.banners feeds the common slider and data.rent the rent
	 * slider.
	 */
	private void loadBanners(String city) {
		RequestParams params = HttpHelper.createParams(getActivity(),
				"getBanners.json");
		params.put("city", city);

		HttpHelper.post(getActivity(), "ops/banner/getBanners.json", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
							Header[] headers, JSONObject response) {
						try {
							Log.i("banners", response.toString());
							String code = response.optString("code");

							if (code.equals("0")) {
								String allBanners = response
										.optJSONObject("data").optString(
												"banners");
								String rentBanners = response
										.optJSONObject("data")
										.optString("rent");
								// The fields are replaced with the parsed lists, so onStart later
								// reads the new banner count.
								MainFragment.this.banners.clear();
								MainFragment.this.banners = JSON
										.parseArray(allBanners,
												BannerEntity.class);
								showCommonBanners(MainFragment.this.banners);
								MainFragment.this.rentBanners.clear();
								MainFragment.this.rentBanners = JSON.parseArray(rentBanners, BannerEntity.class);
								showRentBanners(MainFragment.this.rentBanners);

								long now = System.currentTimeMillis() / 1000;
								AppPreferences.setBannerTime(getActivity(), now);
							} else {
								ErrorHandler.handleError(code,
										response.optString("msg"),
										getActivity(), 1110);
							}
						} catch (Exception e) {
							Log.e("MainFragment",
									"Exception: " + Log.getStackTraceString(e));
							ErrorHandler.showServerError(e, getActivity());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable e, JSONObject errorResponse) {

						Log.e("MainFragment",
								"Exception: " + Log.getStackTraceString(e));
						ErrorHandler.showNetworkError(e, getActivity());

					}

				});

	}

	@Override
	public void onPause() {
		// Closes the analytics page that onResume opened.
		Log.d("daba", "mainfragment onpause");
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd("MainFragment");
	}

	@Override
	public void onStop() {
		// Stops fixes and animations while not visible; onStart restarts them. The rent slider is
		// not stopped here.
		mLocationClient.stopLocation();
		commonSlider.stopAutoCycle();
		noticeView.stopFlipping();
		Log.d("daba", "mainfragment onstop");
		super.onStop();


	}
	@Override
	public void onDestroy() {
		Log.d("daba", "mainfragment ondestory");
		// The client is destroyed once and both references cleared; the null check makes a second
		// call do nothing.
		if (null != mLocationClient) {
			mLocationClient.onDestroy();
			mLocationClient = null;
			mLocationOption = null;
		}
		super.onDestroy();
	}
	@Override
	public void onSliderClick(BaseSliderView slider) {
		// Only slides built by the show methods carry a bundle; an empty link opens nothing.
		Bundle bundle = slider.getBundle();
		if (null != bundle) {
			String goUrl = bundle.getString("goUrl");
			if (!TextUtils.isEmpty(goUrl)) {
				Intent webViewIntent = new Intent(getActivity(),
						WebViewActivity.class);
				webViewIntent.putExtra("key_webview_url", goUrl);
				webViewIntent.putExtra("key_edit_item", "活动消息");
				startActivity(webViewIntent);
				Log.i("act_url", goUrl);
			}
		}

	}

	// region 高德地图相关参数
	private AMapLocationClient mLocationClient=null;
	private AMapLocationClientOption mLocationOption=null;

	//endregion
	@Override
	//定位监听
	public void onLocationChanged(AMapLocation location) {
		if (location!=null) {
			// Error code 0 means a usable fix; firstLocation is cleared only after onLocated has
			// used it to skip the throttles.
			if (location.getErrorCode() == 0) {
				onLocated(location);
				firstLocation = false;
			}
			else {//定位失败
				// A failed or missing first fix loads the location-independent data once; later
				// failures are ignored, and the previous data stays.
				if (firstLocation)
				{
					loadHotLines("common", "common", "", "");
					loadBanners("");
					loadNotices("");
					firstLocation=false;
				}
			}
		}
		else {
			if (firstLocation)
			{
				loadHotLines("common", "common", "", "");
				loadBanners("");
				loadNotices("");
				firstLocation=false;
			}
		}
	}
	/**
	 * Updates the start place and refreshes the remote data for the fixed position, each under its
	 * own throttle. Both interval resources are in seconds, as all saved times are; a fix lacking
	 * city, district or address falls back to the common data on the first fix only.
	 */
	public void onLocated(AMapLocation locationData) {

		String province = locationData.getProvince();
		String cityCode = locationData.getCityCode();
		String latitude = Double.toString(locationData.getLatitude());
		String longitude = Double.toString(locationData.getLongitude());
		String city = locationData.getCity();
		String district = locationData.getDistrict();
		String address= locationData.getAddress();
		if (TextUtils.isEmpty(city) || TextUtils.isEmpty(district)
				||TextUtils.isEmpty(address)) {
			// 地址信息不全时，首次定位加载通用数据
			if (firstLocation) {
				// Notices are not requested on this path.
				loadHotLines("common", "common", "", "");
				loadBanners("");}
			return;
		}

		// With a last location time of 1000 and an interval of 600, the start place is next
		// resolved at a time of 1600 or later.
		int locInterval = getResources().getInteger(R.integer.main_page_loc);

		long nowTime = System.currentTimeMillis() / 1000;
		long lastLoc = AppPreferences.getLocStartTime(getActivity());
		if (firstLocation || nowTime >= (lastLoc + locInterval)) {

			// resolveCity gives an immediate local answer and loadNearbyStation's reply then
			// replaces it, so the server's nearest station wins when it returns one.
			resolveCity(district, city);

			loadNearbyStation(longitude, latitude);

			AppPreferences.setLocStartTime(getActivity(), nowTime);
		}
		int loadInterval = getResources().getInteger(
				R.integer.refresh_mainpage_period);

		// Each refresh keeps its own last time, set only when its request succeeds, so one failed
		// request does not delay the others.
		lastLoc = AppPreferences.getHotlineTime(getActivity());
		if (firstLocation || nowTime >= (lastLoc + loadInterval)) {
			loadHotLines(city + district, address, longitude, latitude);
		}

		lastLoc = AppPreferences.getBannerTime(getActivity());
		if (firstLocation || nowTime >= (lastLoc + loadInterval)) {
			loadBanners(city);
		}

		lastLoc = AppPreferences.getNoticeTime(getActivity());
		if (firstLocation || nowTime >= (lastLoc + loadInterval)) {
			loadNotices(city);
		}
	}
}
