/*
 * Shows a user's coin total, membership level and a paged list of coin records fetched from
 * ops/coin/getData.json. The first page loads in onCreate behind the full-screen loading view.
 * Later pages come from the list's auto load-more, which advances currentPage unless the last load
 * failed and then calls loadPoints(true). Each successful response appends its records to
 * pointsList and sets the list's load state by whether the page was full. Server error codes, bad
 * JSON and network failures each show an error through ErrorHandler with a retry that repeats the
 * same request, and a RESULT_OK reply to request code 1110 calls loadPoints(false) again.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.PointRecordAdapter;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.entity.MemberPointsEntity;
import com.bravelin.client.pullToRefresh.LoadMoreListView;
import com.bravelin.client.pullToRefresh.OnLoadMoreListener;
import com.bravelin.client.pullToRefresh.PullToRefreshLayout;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.StatusLayoutManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberPointsActivity extends HeaderActivity {

    LoadMoreListView listView;
    PointRecordAdapter adapter;
    /**
     * Backing list shared with the adapter; loadPoints only appends to it and then notifies the
     * adapter.
     */
    List<MemberPointsEntity> pointsList = new ArrayList<>();
    private TextView levelView;
    private TextView totalPointsView;
    private PullToRefreshLayout refreshLayout;
    /**
     * Wraps listView to switch between the loading, content and error views.
     */
    StatusLayoutManager pointsHelper;
    /**
     * The page number starts at 1 and is incremented before each load-more that follows a
     * successful load. On success the server's currPage replaces it.
     */
    private int currentPage=1;
    /** The last load failed: the next load-more asks for the same page again. */
    private boolean loadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_points);
        setHeaderTitle("我的金币");
        initViews();
        loadPoints(false);
    }

    private void initViews(){
        hideRightButton();
        // Inflated without a parent and added as a list header, so the rules link, level and total
        // scroll together with the records.
        View headerView= LayoutInflater.from(this).inflate(R.layout.layout_member_points_overview,null);
        headerView.findViewById(R.id.tv_label_point_rules).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MemberPointsActivity.this,WebViewActivity.class);
                intent.putExtra("key_edit_item","获取金币规则");
                intent.putExtra("key_webview_url",
                        HttpHelper.buildH5Url(MemberPointsActivity.this,"comm/core_rule.jsp")+"&isShowHead=-1");
                startActivity(intent);
            }
        });
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.ptrlayout);
        listView= (LoadMoreListView) findViewById(R.id.listview_points);
        levelView= (TextView) headerView.findViewById(R.id.tv_label_member_leval);

        adapter=new PointRecordAdapter(this,pointsList);
        totalPointsView= (TextView) headerView.findViewById(R.id.tv_point_total);
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        pointsHelper=new StatusLayoutManager(this,listView);
        View emptyView=findViewById(R.id.empty_view);
        emptyView.findViewById(R.id.but_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainTabActivity to the front and
                // hands this intent to its onNewIntent instead of creating a new one; with no
                // KEY_TAB_ID extra, tab 1 is selected.
                Intent towelcome = new Intent(MemberPointsActivity.this, MainTabActivity.class);
                towelcome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                towelcome.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                startActivity(towelcome);
            }
        });
        // ListView shows this view in place of the list while the adapter has no items.
        listView.setEmptyView(emptyView);
        // With pull-down off, new requests come only from onCreate, load-more, the retry hooks and
        // the 1110 result.
        refreshLayout.setPullDownEnabled(false);
        listView.setAutoLoadEnable(true);
        listView.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Example: page 1 loads, so load-more asks for page 2; if that fails, the next
                // load-more asks for page 2 again rather than 3.
                if (!loadFailed) {
                    currentPage++;
                }
                loadPoints(true);
            }
        });
    }

    /**
     * loadMore chooses between the full-screen loading view and silent paging. It is passed
     * unchanged into every retry, so a retried request keeps its mode.
     */
    public void loadPoints(final boolean loadMore){
        RequestParams params= HttpHelper.createDefaultParams(this);
        UserInfo userInfo= AppUtils.getUserInfo(this);
        params.put("currPage", currentPage);
        params.put("uid", userInfo.getUserid());
        if (!loadMore){
            pointsHelper.showLoading();
        }
        HttpHelper.post(this, "ops/coin/getData.json", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i("points", response.toString());
                    String code = response.getString("code");
                    if (code.equals("0")) {
                        JSONObject data = response.getJSONObject("data");
                        // The server's currPage replaces the local counter, so the next increment
                        // starts from the page it actually answered.
                        currentPage=data.getInt("currPage");
                        loadFailed = false;
                        String level = data.getString("membershipLevel");
                        // Only levels "1" and "2" change the label; any other value leaves the
                        // earlier text and icon.
                        if (level.equals("1")){
                            levelView.setText("普通会员");
                            levelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_silver_tire,0,0,0);
                        }else if (level.equals("2")){
                            levelView.setText("金轮胎会员");
                            levelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gold_tire,0,0,0);
                        }
                        //分页
                        int pageSize = data.getInt("pageSize");
                        String totalPoints = data.getString("totalCoinNum");
                        //累计的金币
                        totalPointsView.setText(totalPoints);
                        //列表数据
                        List<MemberPointsEntity> pointsArray = JSON.parseArray(data.optString("coinRecords"), MemberPointsEntity.class);
                        if (pointsArray == null) {
                            // 没有记录列表时按空页处理
                            pointsArray = new ArrayList<>();
                        }
                        // Records are appended, never replaced, so pages build up in the order
                        // they arrive.
                        pointsList.addAll(pointsArray);
                        adapter.notifyDataSetChanged();

                        if (loadMore){
                            // After a retry from the error view the list takes its place again.
                            pointsHelper.showContent();
                            // Example with pageSize 10: 7 records set load state 4, exactly 10 set
                            // state 0, and an empty page also gives 4.
                            if (pointsArray.size()<pageSize){
                                listView.setLoadState(4);
                            }else {
                                listView.setLoadState(0);
                            }
                        }else{
                            pointsHelper.showContent();
                        }
                    } else {
                        // Non-zero codes go to ErrorHandler together with request code 1110 and
                        // two retry hooks, a result callback and a click listener, both repeating
                        // this same call.
                        ErrorHandler.handleError(code, response.optString("msg"), MemberPointsActivity.this, 1110, new ErrorHandler.ResultCallback() {
                            @Override
                            public void onResult(String status) {
                                loadPoints(loadMore);
                            }
                        },pointsHelper, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadPoints(loadMore);
                            }
                        });
                        listView.setLoadState(3);
                        loadFailed = true;
                    }
                } catch (JSONException e) {
                    listView.setLoadState(3);
                    loadFailed = true;
                    Log.e(MemberPointsActivity.class.getSimpleName(), e.getMessage());
                    ErrorHandler.showServerError(e, MemberPointsActivity.this,pointsHelper, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadPoints(loadMore);
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Network failures set the same load state and failure flag as server errors, so
                // the next load-more behaves the same after either.
                listView.setLoadState(3);
                loadFailed = true;
                Log.e(MemberPointsActivity.class.getSimpleName(), throwable.getMessage());
                ErrorHandler.showNetworkError(throwable, MemberPointsActivity.this,pointsHelper, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadPoints(loadMore);
                    }
                });
            }
        });
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // className is inherited; the page start here pairs with the page end in onPause.
        MobclickAgent.onPageStart(className);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(className);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to request 1110 reloads; loadPoints(false) shows the loading view
        // and requests currentPage as it now stands.
        if (requestCode == 1110 && resultCode == RESULT_OK) {
            loadPoints(false);
        }
    }

}
