/*
 * Shows the list of runs for one route. onCreate takes the LineCommonEntity and LineEntity passed
 * as the "lineCommon" and "line" intent extras. It titles the header "start-arrival" from the
 * common route, then asks the list fragment declared in the layout to load. The fragment reads the
 * route back through the LineDataProvider getters, so the extras have to be stored before
 * loadLineData is called.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.os.Bundle;

import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.entity.LineBcEntity;
import com.bravelin.client.entity.LineCommonEntity;
import com.bravelin.client.entity.LineEntity;
import com.bravelin.client.fragment.LineBcListFragment;
import com.bravelin.client.fragment.LineDataProvider;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 班次列表
 */
public class LineBcListActivity extends HeaderActivity implements LineDataProvider{

    private String startCity;

    private String arriveCity;

    private LineBcListFragment listFragment;

    private LineCommonEntity commonLine;

    private LineEntity line;

    private List<LineBcEntity> lineBcList = new ArrayList<LineBcEntity>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.line_bc_list_layout);
		initHeaderViews();

		// The extras are stored before the fragment lookup below because loadLineData reads them
		// straight back through getCommonLine and getLine.
		Intent intent = getIntent();
		if (intent != null) {
			commonLine = (LineCommonEntity) intent.getSerializableExtra("lineCommon");
            line = (LineEntity) intent.getSerializableExtra("line");
			startCity = commonLine.getStartCity();
			arriveCity = commonLine.getArriveCity();
			setHeaderTitle(startCity + "-" + arriveCity);
		}
		//获取listFragment
		listFragment =(LineBcListFragment) getSupportFragmentManager().findFragmentById(R.id.lineBcListFragment);
        //调用他的加载数据方法
        listFragment.loadLineData();
    	
	}
    @Override
    public LineCommonEntity getCommonLine() {
        return commonLine;
    }
    @Override
    public LineEntity getLine(){
        return line;
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
