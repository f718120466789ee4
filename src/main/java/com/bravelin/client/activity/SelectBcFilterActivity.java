/*
 * Lets the user pick start and arrival stations to filter by and returns the picks to the caller.
 * initStations reads both station lists and the current picks as fastjson JSON extras and marks
 * each station whose name matches a pick. It puts a "不限" entry first in each list, selected only
 * when nothing matched. The radio group switches the single ListView between the two adapters, and
 * the adapters report selection changes so the clear button follows. OK returns each adapter's
 * selected stations as JSON.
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
import com.bravelin.client.R;
import com.bravelin.client.adapter.FilterStationAdapter;
import com.bravelin.client.beans.FilterStation;

import java.util.ArrayList;
import java.util.List;

public class SelectBcFilterActivity extends Activity implements
        RadioGroup.OnCheckedChangeListener {

    RadioGroup filterRadioGroup;
    ListView stationListView;
    FilterStationAdapter startAdapter;
    FilterStationAdapter arriveAdapter;

    List<FilterStation> startStations = new ArrayList<FilterStation>();
    List<FilterStation> arriveStations = new ArrayList<FilterStation>();

    List<FilterStation> selectedStartStations = new ArrayList<FilterStation>();
    List<FilterStation> selectedArriveStations = new ArrayList<FilterStation>();

    private View cancelButton;

    Button clearButton;

    /**
     * Closes without setting a result, so the caller gets RESULT_CANCELED; CancelClickListener on
     * the cancel button does the same.
     */
    public void OnClickCancle(View view) {
        finish();
    }

    /**
     * After selectAll on both adapters the clear button is disabled; updateClearButton enables it
     * again once either adapter reports a selected station.
     */
    public void OnClickClear(View view) {
        startAdapter.selectAll();
        arriveAdapter.selectAll();
        clearButton.setEnabled(false);
    }

    public void OnClickOk(View view) {
        Intent data = new Intent();
        // Result keys are the same names initStations reads the current picks from.
        data.putExtra("cStartList",
                JSON.toJSONString(startAdapter.getSelectedStations()));
        data.putExtra("cArriveList",
                JSON.toJSONString(arriveAdapter.getSelectedStations()));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public void initStations() {
        Intent intent = getIntent();
        if (intent != null) {
            String startJson = intent.getStringExtra("startList");
            String arriveJson = intent.getStringExtra("arriveList");
            // Each JSON array is parsed into FilterStation objects; these lists back the two
            // adapters.
            startStations = JSON.parseArray(startJson,
                    FilterStation.class);
            arriveStations = JSON.parseArray(arriveJson,
                    FilterStation.class);

            String cStartJson = intent.getStringExtra("cStartList");
            String cArriveJson = intent.getStringExtra("cArriveList");

            selectedStartStations = JSON.parseArray(cStartJson,
                    FilterStation.class);

            selectedArriveStations = JSON.parseArray(cArriveJson,
                    FilterStation.class);

            // "不限" entries, placed first in each list, stand for no filter
            FilterStation startFilter = new FilterStation();
            startFilter.setStationname("不限");
            FilterStation arriveFilter = new FilterStation();
            arriveFilter.setStationname("不限");

            int selectedCount = 0;
            // Stations match previous picks by name only; start stations [A, B, C] with picks [B]
            // leave only B selected and selectedCount at 1.
            for (FilterStation s : startStations) {
                s.setSelect(false);
                for (FilterStation cs : selectedStartStations) {
                    if (s.getStationname().equals(cs.getStationname())) {
                        s.setSelect(true);
                        selectedCount++;
                    }
                }
            }

            // With at least one match "不限" starts unselected; with no match it starts selected.
            if (selectedCount > 0) {
                startFilter.setSelect(false);
            } else {
                startFilter.setSelect(true);
            }

            // Inserting after the loop keeps "不限" out of the name matching and puts it on top, so
            // the example list becomes [不限, A, B, C].
            startStations.add(0, startFilter);

            // Reset so the arrival list sets its "不限" state from its own matches only.
            selectedCount = 0;
            for (FilterStation s : arriveStations) {
                s.setSelect(false);
                for (FilterStation cs : selectedArriveStations) {
                    if (s.getStationname().equals(cs.getStationname())) {
                        s.setSelect(true);
                        selectedCount++;
                    }
                }
            }

            if (selectedCount > 0) {
                arriveFilter.setSelect(false);
            } else {
                arriveFilter.setSelect(true);
            }
            arriveStations.add(0, arriveFilter);
        }

        // Each adapter gets its own listener, and both listeners only call updateClearButton.
        startAdapter = new FilterStationAdapter(this, startStations,
                new StartStationSelectListener(this));
        arriveAdapter = new FilterStationAdapter(this, arriveStations,
                new ArriveStationSelectListener(this));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the two buttons leave the current adapter shown.
        switch (checkedId) {
            case R.id.startButton:
                stationListView.setAdapter(startAdapter);
                break;
            case R.id.arriveButton:
                stationListView.setAdapter(arriveAdapter);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opt_bc_start_end_station);

        clearButton = (Button) findViewById(R.id.clearButton);
        stationListView = (ListView) findViewById(R.id.stationList);

        cancelButton = findViewById(R.id.cancelButton);

        filterRadioGroup = (RadioGroup) findViewById(R.id.filterButton);

        cancelButton.setOnClickListener(new CancelClickListener(this));

        filterRadioGroup.setOnCheckedChangeListener(this);

        // The adapters are created in initStations, so it must run before setAdapter below; the
        // start list is shown first.
        initStations();

        stationListView.setAdapter(startAdapter);
    }

    /**
     * Clear is useful only while a real station, not just "不限", is picked in either list.
     */
    final void updateClearButton() {
        clearButton.setEnabled(!startAdapter.getSelectedStations().isEmpty()
                || !arriveAdapter.getSelectedStations().isEmpty());
    }

    static class StartStationSelectListener implements FilterStationAdapter.FilterSelectListener {
        private final SelectBcFilterActivity activity;

        StartStationSelectListener(SelectBcFilterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSelectionChanged() {
            activity.updateClearButton();
        }
    }

    static class ArriveStationSelectListener implements FilterStationAdapter.FilterSelectListener {
        private final SelectBcFilterActivity activity;

        ArriveStationSelectListener(SelectBcFilterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSelectionChanged() {
            activity.updateClearButton();
        }
    }

    static class CancelClickListener implements View.OnClickListener {
        private final SelectBcFilterActivity activity;

        CancelClickListener(SelectBcFilterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }
}
