/*
 * Lets the user pick a departure or arrival city and hands it back to the caller as the "station"
 * extra with RESULT_OK. onCreate reads the launch flag, binds views and listeners, and loads
 * cached cities plus history and hot names from the local stores. It then wraps those lists in
 * adapters, and either fetches all cities from the server when the cache is empty or refreshes the
 * grids. In departure mode the last known location drives a hot-lines request and a location
 * lookup. Typing rebuilds searchResults as parent-city groups with matching stations beneath, and
 * every pick path records the choice before finishing.
 */
package com.bravelin.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.bravelin.client.DbApplication;
import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.CityAdapter;
import com.bravelin.client.adapter.HotLineAdapter;
import com.bravelin.client.adapter.CityExpandableAdapter;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.CityEntity;
import com.bravelin.client.beans.HotLine;
import com.bravelin.client.beans.SearchCityEntity;
import com.bravelin.client.db.ArrivePlaceStore;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.CityStore;
import com.bravelin.client.db.StartPlaceStore;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.FormatUtils;
import com.bravelin.client.widget.ClearEditText;
import com.bravelin.client.widget.NotScrollGridView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseCityActivity extends DbBaseActivity {

    /**
     * Comes from the "city" extra and is only used to mark the selected entry in the history grid.
     */
    private String currentCity;
    private ClearEditText searchEdit;
    private NotScrollGridView historyCityGrid;
    private NotScrollGridView hotCityGrid;
    /**
     * Searchable city list: loadCityLists replaces it, requestAllCities appends to it, and
     * filterCities scans it on each keystroke.
     */
    private List<CityEntity> cityList = new ArrayList<CityEntity>();
    /**
     * This list and the history list are captured by their adapters in setupAdapters, so
     * reassigning either field after that would not reach the grids.
     */
    private List<String> hotCityNames = new ArrayList<String>();
    private List<String> historyCityNames = new ArrayList<String>();
    /**
     * Shared with searchAdapter; filterCities clears and refills this same object so the adapter
     * sees the new contents.
     */
    private List<SearchCityEntity> searchResults = new ArrayList<SearchCityEntity>();
    private CityAdapter hotCityAdapter;
    private CityAdapter historyCityAdapter;
    private ExpandableListView searchList;
    private NotScrollGridView hotLinesGrid;

    private CityExpandableAdapter searchAdapter;
    private TextView historyLabel;
    private TextView hotLabel;
    private TextView locLabel;
    private TextView cancelSearch;
    private ViewGroup chooseCityLayout;
    private ViewGroup cityLocLayout;
    private TextView cityLocDesc;
    private TextView locCityText;
    private TextView hotLinesLabel;
    /**
     * Stays null until a location arrives with city, district and address all present; the
     * location panel is disabled until then, which keeps its click handler from reading null.
     */
    private CityEntity locatedCity;
    private BroadcastReceiver receiver;
    DbApplication dbApplication;

    private HotLineAdapter hotLinesAdapter;

    /**
     * Backing list of hotLinesAdapter, refilled in place by requestHotLines.
     */
    List<HotLine> hotLines = new ArrayList<HotLine>();

    /**
     * When false, the next text change skips filtering and sets the flag back to true.
     */
    boolean searchEnabled = true;

    /**
     * Key used by ArrivePlaceStore in arrival mode for reachable cities, history, hot names and
     * recorded picks.
     */
    private String startStation; //出发站
    /**
     * Defaults to 0 (departure mode) when the intent has no "flag" extra.
     */
    private int launchFlag = 0;

    private final String tag = this.getClass().getSimpleName();
    private Context context;

    /**
     * The call order matters: initViews must come before loadCityLists, which sets label text and
     * visibility, and loadCityLists must come before setupAdapters, which wraps the lists it
     * loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbApplication = (DbApplication) this.getApplication();
        com.umeng.analytics.MobclickAgent.onEvent(context, this.className);
        Intent intent = this.getIntent();
        if (intent != null) {
            //根据跳转原因展示界面：0为选择出发站，其他为选择到达站
            launchFlag = intent.getIntExtra("flag", 0);
            currentCity = intent.getStringExtra("city");
            startStation = intent.getStringExtra("start");
        }
        // Assigned before setupAdapters, which passes it to both CityAdapter instances.
        context = this;
        this.setContentView(R.layout.choose_city);
        initViews();
        loadCityLists();
        setupAdapters();
        // An empty cache triggers a network fetch that fills cityList and refreshes the grids
        // itself; otherwise the grids are refreshed at once.
        if (cityList.size() == 0) {   //获取城市列表
            requestAllCities();
        } else {//刷新列表
            refreshAdapters();
        }
    }

    /**
     * Fills cityList, historyCityNames and hotCityNames for the current mode and shows or hides
     * the mode-specific sections.
     */
    public void loadCityLists() {
        if (launchFlag == 0) {  //出发
            // Departure mode searches only the type "1" cities from the local store.
            cityList = CityStore.getInstance(this).getCitiesByType("1");
            historyCityNames = StartPlaceStore.getInstance(this).getStartPlaces(this);
            hotCityNames = AppPreferences.getHotStart(this);
            historyLabel.setText("历史记录");
            hotLabel.setText("热门出发");
            // Only the cached last known location is read, with no fresh fix; a null result is
            // passed on and handled as a failure by onLocationReceived.
            AMapLocationClient mAMapLocationClient = new AMapLocationClient(getApplicationContext());
            AMapLocation aMapLocation = mAMapLocationClient.getLastKnownLocation();
            // The client serves this one read, so it is released at once.
            mAMapLocationClient.onDestroy();
            onLocationReceived(aMapLocation);
        } else {  //到达
            List<CityEntity> reachableCities = ArrivePlaceStore.getInstance(this).getCanArriveCities(startStation);
            List<CityEntity> arrivalCities = CityStore.getInstance(this).getCitiesByType("2");
            // With no reachable cities for the start station, the type "2" list is used alone;
            // otherwise the reachable cities come first, so findCityByName's first-match search
            // prefers them over a same-named later entry.
            if (reachableCities.size() < 1) {
                cityList = arrivalCities;
            } else {
                cityList = reachableCities;
                cityList.addAll(arrivalCities);
            }
            historyCityNames = ArrivePlaceStore.getInstance(this).getRecordArrivals(startStation);
            hotCityNames = ArrivePlaceStore.getInstance(this).getHotArrivals(startStation);
            historyLabel.setText("历史记录");
            hotLabel.setText("热门到达");
            // Arrival mode hides the location and hot-lines sections, so locatedCity stays null
            // and no hot lines are requested.
            locLabel.setVisibility(View.GONE);
            cityLocLayout.setVisibility(View.GONE);
            hotLinesLabel.setVisibility(View.GONE);
            hotLinesGrid.setVisibility(View.GONE);
        }

        // Sets the history label from the loaded names; refreshAdapters later sets the label and
        // grid together from the adapter count.
        if (historyCityNames.size() == 0) {
            historyLabel.setVisibility(View.GONE);
        } else {
            historyLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the three list adapters over the current list objects and attaches them; the history
     * adapter also marks currentCity as selected.
     */
    private void setupAdapters() {
        searchAdapter = new CityExpandableAdapter(this, searchResults);
        searchList.setAdapter(searchAdapter);

        hotCityAdapter = new CityAdapter(context, hotCityNames);
        hotCityGrid.setAdapter(hotCityAdapter);

        historyCityAdapter = new CityAdapter(context, historyCityNames);
        historyCityAdapter.setSelectedCity(currentCity);
        historyCityGrid.setAdapter(historyCityAdapter);
    }

    /**
     * A fix counts as usable when it is not null and its error code is 0. The panel is enabled
     * only if city, district and address are all non-empty. In departure mode it then requests hot
     * lines keyed by city plus district, e.g. city "A" and district "B" give locCounty "AB". Every
     * other case shows the failure text and, in departure mode, requests the "common" hot lines.
     */
    public void onLocationReceived(AMapLocation amapLocation) {
        if (amapLocation != null && amapLocation.getErrorCode() == 0) {
            Log.i("loc_city", "locsuccess");
            amapLocation.getProvince();
            amapLocation.getCityCode();
            String city = amapLocation.getCity();
            String address = amapLocation.getAddress();
            String area = amapLocation.getDistrict();

            // Coordinates are sent as decimal strings built by Double.toString.
            String lat = Double.toString(amapLocation.getLatitude());
            String lng = Double.toString(amapLocation.getLongitude());

            if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(area) && !TextUtils.isEmpty(address)) {
                locCityText.setText(city);
                cityLocLayout.setEnabled(true);
                //保存定位城市
                locatedCity = new CityEntity();
                // The stored name has every 市 character removed, and this name is what the
                // location panel returns as "station".
                locatedCity.setName(city.replace("市", ""));
                // The letter fields are left empty because a located city is never searched, only
                // returned by name.
                locatedCity.setFirstLetter("");
                locatedCity.setLetter("");
                locatedCity.setSpell("");

                if (launchFlag == 0) {
                    requestHotLines(city + area, address, lng, lat);
                }
            } else {
                locCityText.setText("定位失败");
                if (launchFlag == 0)
                    requestHotLines("common", "common", "", "");
            }
            // Runs for any successful fix, even when the name fields were empty and the panel
            // stayed disabled.
            requestLocationPoi(lng, lat);
        } else {
            if (launchFlag == 0)
                requestHotLines("common", "common", "", "");
            locCityText.setText("定位失败");
        }

    }

    /**
     * Posts the coordinates and, on code "0", replaces the location text with the returned name.
     * locatedCity is not changed, so a tap still returns the located city name. When that name
     * differs from the returned county, the description view is shown.
     */
    public void requestLocationPoi(String lng, String lat) {
        RequestParams params = HttpHelper.createParams(this, "locPoi.json");
        params.put("lon", lng);
        params.put("lat", lat);
        HttpHelper.post(this, "user/area/locPoi.json",
                params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int
                                  statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("user_loc_station", response.toString());
                    String code = response.optString("code");
                    if (code.equals("0")) {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            String area = data.optString("name");
                            String county_in = data.optString("county");
                            locCityText.setText(area);
                            // Only ever turns the description on here; nothing in this class hides
                            // it again.
                            if (!area.equals(county_in)) {
                                cityLocDesc.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Non-zero codes go to ErrorHandler with the same 1110 argument that the
                        // other requests pass.
                        ErrorHandler.handleError(code, response.optString("msg"),
                                ChooseCityActivity.this, 1110);
                    }
                } catch (Exception e) {
                    // Any failure while reading the response or updating views shows a server
                    // error rather than crashing the callback.
                    ErrorHandler.showServerError(e, ChooseCityActivity.this);
                    Log.e(className, "Exception: "
                            + Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFailure(int statusCode,
                          Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ErrorHandler.showNetworkError(throwable, ChooseCityActivity.this);
                Log.e(className, "Exception: " + Log.getStackTraceString(throwable));
            }
        });
    }

    /**
     * Hides the label first so a previous result is not shown while the request runs. On code "0"
     * it clears and refills hotLines in place, shows the label only if the list is non-empty,
     * redraws the grid and stores the refresh time in seconds.
     */
    public void requestHotLines(String locCounty, String locKey, String lng, String lat) {
        //热门的清掉一次
        hotLinesLabel.setVisibility(View.GONE);
        RequestParams params = HttpHelper.createParams(this, "hotLines.json");
        params.put("locCounty", locCounty);
        params.put("locKey", locKey);
        params.put("lng", lng);
        params.put("lat", lat);
        HttpHelper.post(this, "user/bcLine/hotLines.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("HOTLINES", response.toString());
                try {
                    String code = response.optString("code");
                    if (code.equals("0")) {
                        hotLines.clear();
                        // Parses the "data" string with fastjson; a parse error goes to the catch
                        // below and leaves hotLines empty.
                        List<HotLine> list = JSON.parseArray(response.optString("data"), HotLine.class);
                        if (list.size() > 0) {
                            hotLinesLabel.setVisibility(View.VISIBLE);
                        }
                        hotLines.addAll(list);
                        hotLinesAdapter.notifyDataSetChanged();
                        // Whole seconds since the epoch, e.g. 12,345 ms gives 12.
                        long startTime = System.currentTimeMillis() / 1000;
                        AppPreferences.setHotlineTime(ChooseCityActivity.this, startTime);
                    } else {
                        ErrorHandler.handleError(code, response.optString("msg"), ChooseCityActivity.this, 1110);
                    }
                } catch (Exception e) {
                    Log.e("app HOTLIENS", "Exception: " + Log.getStackTraceString(e));
                    ErrorHandler.showServerError(e, ChooseCityActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("app HOTLINES", "Exception: " + Log.getStackTraceString(throwable));
                ErrorHandler.showNetworkError(throwable, ChooseCityActivity.this);
            }
        });

    }

    /**
     * Shows a loading indicator and posts the all-cities request. This endpoint signals success
     * with code "100" instead of "0", and getString/getInt throw when a key is missing, which
     * lands in the catch.
     */
    public void requestAllCities() {
        showLoading("加载中...");
        HttpHelper.post(this, "common/area/allCity.json", HttpHelper.createParams(this, "allCity.json"),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int
                                          statusCode, Header[] headers, JSONObject response) {
                        try {
                            Log.i("citys", response.toString());
                            String code = response.getString("code");
                            if ("100".equals(code)) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                String cityVersion = jsonObject.getString("cityVersion");
                                int defaultPresell = jsonObject.getInt("defaultPreSell");
                                // The default presell value and city version from the response are
                                // stored in preferences before the city list is parsed.
                                AppPreferences.setDefaultPresell(ChooseCityActivity.this, defaultPresell);
                                AppPreferences.setCityVersion(getApplicationContext(), cityVersion);

                                List<CityEntity> list = JSON.parseArray(
                                        jsonObject.getString("cities"),
                                        CityEntity.class);
                                // cityList is empty at this point because onCreate only calls this
                                // method when the cache was empty, so the appended list is the
                                // full server list.
                                cityList.addAll(list);
                                // Only the hot and history grids are redrawn; search reads
                                // cityList directly on the next keystroke.
                                refreshAdapters();
                                CityStore cityStore = CityStore.getInstance(getApplication());
                                // Caches the list so the next launch can skip this request.
                                cityStore.saveCities(cityList);
                            } else {
                                ErrorHandler.handleError(code, response.optString("msg"),
                                        ChooseCityActivity.this, 1110);
                            }
                        } catch (Exception e) {
                            Log.e(className, "Exception: "
                                    + Log.getStackTraceString(e));
                            ErrorHandler.showServerError(e, getApplicationContext());
                        } finally {
                            // In finally so the indicator closes on success, on an error code and
                            // after an exception.
                            hideLoading();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                  Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        hideLoading();
                        ErrorHandler.showNetworkError(throwable, getApplication());
                        Log.e(className, "Exception: " + Log.getStackTraceString(throwable));
                    }
                });
    }

    /**
     * Analytics page end and pause are reported before the superclass pause, matching the
     * start/resume pair in onResume.
     */
    @Override
    protected void onPause() {
        com.umeng.analytics.MobclickAgent.onPageEnd(className);
        com.umeng.analytics.MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Looks up every view, attaches all click, focus and text listeners, and creates the hot-lines
     * adapter; loadCityLists relies on these fields being set.
     */
    public void initViews() {

        locLabel = (TextView) findViewById(R.id.tv_lable_loc);
        locCityText = (TextView) findViewById(R.id.tv_cityloc);
        cityLocLayout = (ViewGroup) findViewById(R.id.rlayout_city_loc);
        cityLocDesc = (TextView) findViewById(R.id.tv_cityloc_desc);
        // The panel is enabled only by onLocationReceived, once locatedCity holds a value.
        cityLocLayout.setEnabled(false); //未定位时不可点
        // Records the located city in the store for the current mode, then returns its name and
        // closes.
        cityLocLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (launchFlag == 0) { //出发站
                    StartPlaceStore.getInstance(getApplicationContext()).addStartPlace(locatedCity.getName());
                } else { //到达站
                    ArrivePlaceStore.getInstance(getApplicationContext()).addRecord(locatedCity.getName(), startStation);
                }
                Intent intent = new Intent();
                intent.putExtra("station", locatedCity.getName());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        chooseCityLayout = (LinearLayout) findViewById(R.id.choose_city_layout);

        hotLinesLabel = (TextView) findViewById(R.id.tv_label_hotlines);
        hotLinesGrid = (NotScrollGridView) findViewById(R.id.nscroll_gridview_hotlines);
        // Opens the line list for the tapped hot line's start and arrival keys. The date is today
        // before 20:00 and tomorrow from 20:00 on, e.g. 19:59 sends today and 20:15 sends the next
        // day, formatted as yyyy-MM-dd.
        hotLinesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the grid's own adapter, which is hotLinesAdapter wrapping
                // hotLines.
                HotLineAdapter hotLineAdapter = (HotLineAdapter) parent.getAdapter();
                HotLine hotLine = hotLineAdapter.getItem(position);

                Intent intent = new Intent(ChooseCityActivity.this, LinelistActivity.class);
                intent.putExtra("startStation", hotLine.getStartKey());
                intent.putExtra("endStation", hotLine.getArriveKey());

                Calendar calendar = Calendar.getInstance();
                if (calendar.get(Calendar.HOUR_OF_DAY) >= 20) {
                    calendar.add(Calendar.DATE, 1);
                }
                intent.putExtra("startDate", DateFormatter.formatDate(calendar.getTime()
                        , "yyyy-MM-dd"));
                startActivity(intent);
            }
        });
        historyLabel = (TextView) findViewById(R.id.label_citys_history);
        hotLabel = (TextView) findViewById(R.id.label_citys_hot);
        cancelSearch = (TextView) findViewById(R.id.cancle_serch);

        searchEdit = (ClearEditText) findViewById(R.id.choose_filter_citysearch);
        // Every edit runs filterCities through the watcher, subject to searchEnabled.
        searchEdit.addTextChangedListener(new SearchTextWatcher(searchEdit));

        // Focusing the search box only logs an analytics event; filtering is driven by the
        // watcher.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    com.umeng.analytics.MobclickAgent.onEvent(ChooseCityActivity.this, "track_ser_city");
                }
            }
        });
        // 退出
        ImageButton hrButton = (ImageButton) findViewById(R.id.choose_city_hrbtn);
        hrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseCityActivity.this.finish();
            }
        });
        historyCityGrid = (NotScrollGridView) findViewById(R.id.gridview_citys_history);
        hotCityGrid = (NotScrollGridView) findViewById(R.id.gridview_citys_hot);

        searchList = (ExpandableListView) findViewById(R.id.listview_citys_serched);
        // The empty view is inflated without a parent, added to the list's parent and registered
        // as the list's empty view, so it appears whenever the search adapter has no groups. Its
        // feedback link sends the trimmed search text.
        ViewGroup emptyView = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.empty_view_choosecity, null);
        final TextView feedbackText = (TextView) emptyView.findViewById(R.id.tv_feedback);
        feedbackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback(searchEdit.getText().toString().trim());
            }
        });

        ((ViewGroup) searchList.getParent()).addView(emptyView);
        searchList.setEmptyView(emptyView);

        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher with an empty string, which empties the
                // results, hides this button and restores the 21 dp margin.
                searchEdit.setText("");
            }
        });
        // Shared by the history and hot grids. The name is read only when the grid's adapter is a
        // CityAdapter; otherwise the empty string is recorded and returned. The pick is stored for
        // the current mode, returned as "station" and the screen closes.
        AdapterView.OnItemClickListener cityItemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter adapter = parent.getAdapter();
                String city = "";
                if (adapter instanceof CityAdapter) {
                    city = (String) parent.getItemAtPosition(position);
                }
                if (launchFlag == 0) { //出发站
                    StartPlaceStore.getInstance(getApplicationContext()).addStartPlace(city);
                } else { //到达站
                    ArrivePlaceStore.getInstance(getApplicationContext()).addRecord(city, startStation);
                }
                Intent intent = new Intent();
                intent.putExtra("station", city);
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        historyCityGrid.setOnItemClickListener(cityItemListener);
        hotCityGrid.setOnItemClickListener(cityItemListener);
        // A group row is a parent city and picking it returns that city; returning true consumes
        // the click, so the group does not collapse or expand.
        searchList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int index, long id) {
                CityExpandableAdapter adapter = (CityExpandableAdapter) parent.getExpandableListAdapter();
                CityEntity city = adapter.getGroupItem(index);
                if (launchFlag == 0) { //出发站
                    StartPlaceStore.getInstance(getApplicationContext()).addStartPlace(city.getName());
                } else { //到达站
                    ArrivePlaceStore.getInstance(getApplicationContext()).addRecord(city.getName(), startStation);
                }
                Intent intent = new Intent();
                intent.putExtra("station", city.getName());
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
        });
        // A child row is a station under a parent city and is returned by its own name; returning
        // true marks the click as handled.
        searchList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                CityExpandableAdapter adapter = (CityExpandableAdapter) parent.getExpandableListAdapter();
                CityEntity city = adapter.getChildItem(groupPosition, childPosition);
                if (launchFlag == 0) { //出发站
                    StartPlaceStore.getInstance(getApplicationContext()).addStartPlace(city.getName());
                } else { //到达站
                    ArrivePlaceStore.getInstance(getApplicationContext()).addRecord(city.getName(), startStation);
                }
                Intent intent = new Intent();
                intent.putExtra("station", city.getName());
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
        });

        // Created here over hotLines so the grid exists before requestHotLines, called from
        // onLocationReceived, notifies it.
        hotLinesAdapter = new HotLineAdapter(this, hotLines);
        hotLinesGrid.setAdapter(hotLinesAdapter);
    }

    /**
     * Reports a search keyword that found nothing; code "0" shows a thank-you toast, other codes
     * go to ErrorHandler, and a missing "code" or "msg" key throws JSONException, which shows a
     * server error.
     */
    private void submitFeedback(String keyword) {
        RequestParams params = HttpHelper.createDefaultParams(this);
        params.put("keyWord", keyword);
        HttpHelper.post(this, "/area/logUnknownKeyWord.json", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode,
                                  Header[] headers, JSONObject response) {
                        try {
                            String code = response.getString("code");
                            if (code.equals("0")) {
                                showToast("感谢您的反馈，我们会尽快确认");
                            } else {
                                ErrorHandler.handleError(code, response.getString("msg"),
                                        ChooseCityActivity.this, 1110);
                            }

                        } catch (JSONException e) {
                            Log.e(tag, e.getMessage());
                            ErrorHandler.showServerError(e, ChooseCityActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                  Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // String.valueOf turns a null message into the text "null", so the log
                        // call gets a non-null string.
                        Log.e(tag, String.valueOf(throwable.getMessage()));
                        ErrorHandler.showNetworkError(throwable, ChooseCityActivity.this);
                    }
                });
    }

    /**
     * Expands every group after each filter, so stations are visible without a tap on their
     * parent, since a group tap selects the parent instead of expanding it.
     */
    private void expandAllGroups() {
        int size = searchAdapter.getGroupCount();
        int i = 0;
        while (i < size) {
            searchList.expandGroup(i);
            i++;
        }
    }

    /**
     * Compares by name against the parent of each current group; filterCities sets a parent on
     * every group it adds, so getParentCity is non-null here.
     */
    private boolean containsParentCity(CityEntity city) {
        for (SearchCityEntity searchCity : searchResults) {
            if (searchCity.getParentCity().getName().equals(city.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stations of a county: entries whose county matches and whose own name differs,
     * so the county entry itself is left out.
     */
    private ArrayList<CityEntity> findStationsInCounty(String county) {
        ArrayList<CityEntity> result = new ArrayList<CityEntity>();
        for (CityEntity city : cityList) {
            if (city.getCounty().equals(county) && !city.getName().equals(county)) {
                result.add(city);
            }
        }
        return result;
    }

    /**
     * Linear search returning the first entry with that exact name, or null when none matches.
     */
    private CityEntity findCityByName(String name) {
        CityEntity result = null;
        for (int i = 0; i < cityList.size(); i++) {
            CityEntity city = cityList.get(i);
            if (name.equals(city.getName())) {
                result = city;
                break;
            }
        }
        return result;
    }

    /**
     * Rebuilds searchResults from a prefix match on name, letter or spell, all compared in upper
     * case. A matching county entry adds a group with all its stations unless that group already
     * exists. A matching station is added to its parent's existing group without duplicates, or
     * starts a new group holding just itself. Example: with cityList [X, X1] where X1's county is
     * X, a keyword matching both adds group X with [X1], then skips X1 as already listed.
     */
    private void filterCities(String keyWords) {
        // With no cities loaded, it returns before clearing results or changing views, so typing
        // has no effect until the list arrives.
        if (cityList == null || cityList.size() == 0) {
            return;
        }
        // Cleared for every keyword, including empty, so erasing the text also empties the result
        // list.
        searchResults.clear();
        CityEntity city;
        keyWords = keyWords.toUpperCase();
        if (!TextUtils.isEmpty(keyWords)) {
            cancelSearch.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams parms_rb = (RelativeLayout.LayoutParams) searchEdit
                    .getLayoutParams();
            // While searching, the right margin is 0 dp and the results layout and cancel button
            // are shown.
            parms_rb.rightMargin = FormatUtils.dipToPx(this, 0);
            searchEdit.setLayoutParams(parms_rb);
            chooseCityLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < cityList.size(); i++) {
                city = cityList.get(i);
                String citySpell = city.getSpell().toUpperCase();
                String cityLetter = city.getLetter().toUpperCase();
                String cityName = city.getName();
                String county = city.getCounty();
                // Built for every city but only added when a new group is needed.
                SearchCityEntity model = new SearchCityEntity();
                if (cityName.startsWith(keyWords) || cityLetter.startsWith(keyWords)
                        || citySpell.startsWith(keyWords)) {
                    // A city whose name equals its county is treated as a parent, not a station.
                    if (city.getName().equals(county)) {
                        if (!containsParentCity(city)) {
                            model.setParentCity(city);
                            model.setStations(findStationsInCounty(county));
                            searchResults.add(model);
                        }
                    } else {
                        CityEntity parentCity = findCityByName(county);
                        List<CityEntity> stationsList = new ArrayList<CityEntity>();
                        boolean needAddModel = true;
                        // A station whose county has no entry in cityList has no parent and is
                        // left out of the results.
                        if (parentCity != null) {
                            //判断某区域有没有城市了
                            for (SearchCityEntity cityEntity : searchResults) {
                                if (cityEntity.getParentCity().getName().equals(parentCity.getName())) {
                                    // This is the existing group's own list, so adding to it
                                    // updates that group in place.
                                    stationsList = cityEntity.getStations();
                                    needAddModel = false;
                                    boolean isExistInList = false;

                                    for (CityEntity entity : stationsList) {
                                        if (entity.getName().equals(city.getName())) {
                                            isExistInList = true;
                                            break;
                                        }
                                    }
                                    if (!isExistInList)
                                        stationsList.add(city);
                                    break;
                                }
                            }
                            if (needAddModel) {
                                stationsList.add(city);
                                model.setStations(stationsList);
                                model.setParentCity(parentCity);
                                searchResults.add(model);
                            }
                        }
                    }
                }

            }
        } else {
            chooseCityLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams parms_rb = (RelativeLayout.LayoutParams) searchEdit
                    .getLayoutParams();
            // With no keyword the results layout is hidden and the margin returns to 34 - 13 = 21
            // dp.
            parms_rb.rightMargin = FormatUtils.dipToPx(this, 34 - 13);
            searchEdit.setLayoutParams(parms_rb);
            cancelSearch.setVisibility(View.GONE);
        }
        // The adapter is notified before expanding, so expandAllGroups sees the new group count.
        searchAdapter.notifyDataSetChanged();
        expandAllGroups();
    }

    /**
     * Redraws the hot and history grids and hides each label with its grid when the adapter has no
     * items, or shows both otherwise.
     */
    private void refreshAdapters() {
        hotCityAdapter.notifyDataSetChanged();
        if (hotCityAdapter.getCount() == 0) {
            hotLabel.setVisibility(View.GONE);
            hotCityGrid.setVisibility(View.GONE);
        } else {
            hotLabel.setVisibility(View.VISIBLE);
            hotCityGrid.setVisibility(View.VISIBLE);
        }

        historyCityAdapter.notifyDataSetChanged();
        if (historyCityAdapter.getCount() == 0) {
            historyLabel.setVisibility(View.GONE);
            historyCityGrid.setVisibility(View.GONE);
        } else {
            historyLabel.setVisibility(View.VISIBLE);
            historyCityGrid.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics page start and resume are reported after the superclass resume.
        com.umeng.analytics.MobclickAgent.onPageStart(className);
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver field before the superclass teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Only afterTextChanged acts; it filters on the trimmed text of the field passed to the
     * constructor.
     */
    class SearchTextWatcher implements TextWatcher {

        private TextView searchEditText;

        public SearchTextWatcher(TextView editText) {
            this.searchEditText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // When searchEnabled is false, this change is skipped and the flag is reset, so only
            // that one change goes unfiltered.
            if (searchEnabled) {
                filterCities(searchEditText.getText().toString().trim());
            } else {
                searchEnabled = true;
            }
        }
    }
}
