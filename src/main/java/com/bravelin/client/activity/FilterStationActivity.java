/*
 * Builds start and arrive station lists from JSON extras and pre-selects each station whose name
 * appears in the caller's previous picks. A "不限" entry goes at the head of each list and is
 * selected when nothing matched. A radio group swaps which of the two adapters the single list
 * view shows. The adapters' selection callbacks keep the clear button and the "不限" fallback in
 * step. OK returns both selections as JSON with RESULT_OK; cancel, or a tap outside, closes with
 * no result.
 */
package com.bravelin.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.FilterStationAdapter;
import com.bravelin.client.beans.FilterStation;

import java.util.ArrayList;
import java.util.List;

public class FilterStationActivity extends DbBaseActivity implements
		RadioGroup.OnCheckedChangeListener {
	ListView stationListView;
	RadioGroup filterGroup;
	private FilterStationAdapter startAdapter;
	private FilterStationAdapter arriveAdapter;

	private View rootView;
	private Button clearButton;

	/**
	 * The start and arrive lists come from the caller. The connect lists hold the caller's
	 * previous picks and decide which entries start selected.
	 */
	List<FilterStation> startStations = new ArrayList<FilterStation>();
	List<FilterStation> arriveStations = new ArrayList<FilterStation>();

	List<FilterStation> connectStartStations = new ArrayList<FilterStation>();
	List<FilterStation> connectArriveStations = new ArrayList<FilterStation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_station);

		clearButton = (Button) findViewById(R.id.btn_clear);

		stationListView = (ListView) findViewById(R.id.listview_right);

		rootView = findViewById(R.id.rootview);

		filterGroup = (RadioGroup) findViewById(R.id.ly_left);
		// A tap on the root area that no child consumes closes the screen without setting a
		// result, so the caller gets RESULT_CANCELED.
		rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		filterGroup.setOnCheckedChangeListener(this);

		// loadStations creates both adapters, so it has to run before setAdapter. The start list
		// is the one shown first.
		loadStations();

		stationListView.setAdapter(startAdapter);
	}

	public void loadStations() {
		Intent intent = this.getIntent();
		if (intent != null) {
			String startListInfo = intent.getStringExtra("startList");
			String arriveListInfo = intent.getStringExtra("arriveList");
			startStations = JSON.parseArray(startListInfo, FilterStation.class);
			arriveStations = JSON.parseArray(arriveListInfo,
					FilterStation.class);

			String cStartListInfo = intent.getStringExtra("cStartList");
			String cArriveListInfo = intent.getStringExtra("cArriveList");

			connectStartStations = JSON.parseArray(cStartListInfo,
					FilterStation.class);
			connectArriveStations = JSON.parseArray(cArriveListInfo,
					FilterStation.class);

			FilterStation vstartFilter = new FilterStation();
			vstartFilter.setStationname("不限");

			FilterStation varriveFilter = new FilterStation();
			varriveFilter.setStationname("不限");

			// Marks each start station selected when its name equals a name in
			// connectStartStations. For example, start [A, B] with picks [B] selects only B and
			// leaves the count at 1. A name repeated in the picks raises the count more than once,
			// which only matters through the count > 0 test.
			int startselectCount = 0;
			for (FilterStation filterStation : startStations) {
				filterStation.setSelect(false);
				for (FilterStation expFilterStation : connectStartStations) {
					if (filterStation.getStationname().equals(
							expFilterStation.getStationname())) {
						filterStation.setSelect(true);
						startselectCount++;
					}
				}
			}
			// If no pick matched, the "不限" entry starts selected; otherwise it starts cleared. It
			// is then inserted at index 0, so the example list becomes [不限, A, B].
			if(startselectCount>0){
				vstartFilter.setSelect(false);
			}
			else{
				vstartFilter.setSelect(true);
			}
			startStations.add(0, vstartFilter);

			// Arrive stations are matched the same way against connectArriveStations.
			int arriveselectCount = 0;
			for (FilterStation filterStation : arriveStations) {
				filterStation.setSelect(false);
				for (FilterStation expFilterStation : connectArriveStations) {
					if (filterStation.getStationname().equals(
							expFilterStation.getStationname())) {
						filterStation.setSelect(true);
						arriveselectCount++;
					}
				}
			}
			if(arriveselectCount>0){
				varriveFilter.setSelect(false);
			}
			else{
				varriveFilter.setSelect(true);
				
			}
			arriveStations.add(0, varriveFilter);

		}

		// The listeners keep two rules. The clear button stays enabled while either list reports a
		// selected station. A list left with none falls back to its index-0 "不限" entry, and if
		// both lists are empty, both fall back and clear is disabled.
		startAdapter = new FilterStationAdapter(this, startStations,new FilterStationAdapter.FilterSelectListener() {		
			@Override
			public void onSelectionChanged() {
				if (startAdapter.getSelectedStations().size() > 0) {
					clearButton.setEnabled(true);
				} else {
					if (arriveAdapter.getSelectedStations().size() == 0) {
						clearButton.setEnabled(false);
						startAdapter.getItem(0).setSelect(true);
						arriveAdapter.getItem(0).setSelect(true);
					}
					else{
						clearButton.setEnabled(true);
						startAdapter.getItem(0).setSelect(true);
					}

				}				
			}
		});
		// This is the start listener with the two adapters swapped.
		arriveAdapter = new FilterStationAdapter(this,
				arriveStations,new FilterStationAdapter.FilterSelectListener() {
					
					@Override
					public void onSelectionChanged() {
						if (arriveAdapter.getSelectedStations().size() > 0){
							clearButton.setEnabled(true);
						} else {
							if (startAdapter.getSelectedStations().size() == 0 ){
							clearButton.setEnabled(false);
								startAdapter.getItem(0).setSelect(true);
								arriveAdapter.getItem(0).setSelect(true);
								}
								else{
								clearButton.setEnabled(true);
								arriveAdapter.getItem(0).setSelect(true);
								}

						}
					}
				});

	}

	/**
	 * The selections go back under the same cStartList and cArriveList keys this screen reads. The
	 * caller can pass them in again to restore the picks.
	 */
	public void OnClickOk(View view) {
		Intent data = new Intent();
		data.putExtra("cStartList",
				JSON.toJSONString(startAdapter.getSelectedStations()));
		data.putExtra("cArriveList",
				JSON.toJSONString(arriveAdapter.getSelectedStations()));
		this.setResult(Activity.RESULT_OK, data);
		this.finish();
	}

	public void OnClickCancle(View view) {
		this.finish();
	}

	/**
	 * Calls selectAll on both adapters and disables clear. Like OnClickOk and OnClickCancle, it is
	 * public and takes a single View, the form Android needs for methods named in a layout onClick
	 * attribute.
	 */
	public void OnClickClear(View view) {
		startAdapter.selectAll();
		arriveAdapter.selectAll();
		clearButton.setEnabled(false);
	}

	/**
	 * Both tabs share one ListView. Switching only swaps adapters, so each list keeps its own
	 * selection state across switches.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rbtn_filter_start:
			stationListView.setAdapter(startAdapter);
			break;
		case R.id.rbtn_filter_arrive:
			stationListView.setAdapter(arriveAdapter);
			break;

		default:
			break;
		}

	}

}
