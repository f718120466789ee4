/*
 * Shows a paged list of collection records with today's total and the overall total above it,
 * loading pages from the queryStream endpoint. onCreate builds the views and adapter and then
 * requests page 1. loadRecords posts the page number and page size. On a reply with code 0 it
 * writes both totals, keeps the page's streams array and, when the overall total is positive,
 * advances pageNum and calls appendRecords, which turns each stream into a CollectionRecord in the
 * shared records list. A scroll listener asks for the next page when the last row is visible, no
 * request is pending and pageNum has not passed allPage. Tapping a row opens the detail screen
 * with that record's payStream.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.CollectionRecordAdapter;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.CollectionRecord;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.StatusLayoutManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionRecordActivity extends DbBaseActivity {
    private ListView listView;
    /**
     * Backing list handed to the adapter. Rows are only appended, so its order is page order and a
     * list position indexes it directly.
     */
    private ArrayList<CollectionRecord> records = new ArrayList<CollectionRecord>();
    private CollectionRecordAdapter adapter;
    private StatusLayoutManager placeholderView;
    private String allMoney;
    private String todayMoney;
    private TextView todayMoneyView;
    private TextView allMoneyView;
    /**
     * Next page to request, starting at 1. It advances only after a page whose overall total is
     * positive has arrived.
     */
    private int pageNum;
    /**
     * Page count from the last reply. It stays 0 until the first reply, so the scroll check
     * pageNum <= allPage (1 <= 0) cannot fire before then.
     */
    private int allPage;
    /**
     * Raw streams array of the latest page, passed from the response handler to appendRecords
     * through this field.
     */
    private JSONArray streams;
    /** 一页正在请求时为 true，其间滚动不再重复请求 */
    private boolean requesting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_record);
        initViews();
        adapter = new CollectionRecordAdapter(this, R.layout.item, records);
        listView.setAdapter(adapter);

        // Starts from page 1 with an empty list. The adapter is already attached, so rows added
        // later appear through notifyDataSetChanged.
        pageNum = 1;
        records.clear();
        loadRecords();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("CollectionRecord", "跳入详情页");
                // No header views are added to this list, so position maps straight onto records.
                CollectionRecord record = records.get(position);
                String payStream = record.getPayStream();
                Intent intent = new Intent(CollectionRecordActivity.this, CashDetailPagesActivity.class);
                intent.putExtra("payStream", payStream);
                startActivity(intent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last visible row is the last item, e.g. 10 + 8 == 18. An empty
                // list gives 0 + 0 == 0, so the check is also true then.
                boolean isLoading = (firstVisibleItem + visibleItemCount == totalItemCount);
                // With allPage 3, pages 1 to 3 are requested. After page 3 pageNum becomes 4, and
                // 4 <= 3 stops further loads.
                if (isLoading && !requesting && pageNum <= allPage) {
                    loadRecords();
                }
            }

        });
    }

    private void initViews() {
        todayMoneyView = (TextView) findViewById(R.id.tv_cash_money_today);
        allMoneyView = (TextView) findViewById(R.id.tv_cash_money_all);
        listView = (ListView) findViewById(R.id.lv_no_zero);
        placeholderView = new StatusLayoutManager(this, listView);
    }

    private void loadRecords() {
        placeholderView.showLoading();
        // Set before the post so scroll callbacks that fire while waiting do not start a second
        // request for the same page. Both success and failure clear it again.
        requesting = true;
        RequestParams params = HttpHelper.createDefaultParams(this);
        // Pages are counted from 1 and hold 20 rows each.
        params.put("page", pageNum);
        params.put("size", 20);
        Log.i("CollectionRecord", params.toString());
        HttpHelper.post(this, "/osapi/cashier/queryStream.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                requesting = false;
                Log.i("CollectionRecord", response.toString());
                try {
                    int code = response.getInt("code");
                    if (code == 0) {
                        JSONObject data = response.getJSONObject("data");
                        allMoney = data.getString("allMoney");
                        todayMoney = data.getString("todayMoney");
                        allPage =data.getInt("allPage");

                        todayMoneyView.setText(todayMoney);
                        allMoneyView.setText(allMoney);
                        streams = data.getJSONArray("streams");
                        // A positive overall total shows the list and appends this page. Otherwise
                        // the empty state is shown and pageNum is not advanced.
                        if(Double.parseDouble(allMoney)>0){
                            // Advanced before appending, so pageNum always names the next page to
                            // fetch.
                            pageNum++;
                            placeholderView.showContent();
                            appendRecords();
                        }else{
                            placeholderView.setEmptyIconRes(R.drawable.ic_no_result);
                            placeholderView.showEmpty();
                        }
                    } else {
                        // A non-zero code shows the error state and passes the code, the message
                        // and request code 1110 to ErrorHandler.
                        placeholderView.showError();
                        String msg = response.optString("msg");
                        ErrorHandler.handleError("" + code, msg, CollectionRecordActivity.this, 1110);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorHandler.showServerError(e, getApplication());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                super.onFailure(statusCode, headers, e, response);
                // Clearing the flag on failure lets a later scroll retry the same page, because
                // pageNum was not advanced.
                requesting = false;
                ErrorHandler.showNetworkError(e, getApplication());
                Log.i("CollectionRecord", "Exception: " + Log.getStackTraceString(e));
                placeholderView.showError();
            }
        });
    }

    /**
     * Converts each element of streams into a CollectionRecord, appends it to records, then
     * refreshes the adapter. A JSONException on one element ends the loop there and keeps the rows
     * already added from that page. The adapter is notified in either case.
     */
    public void appendRecords() {
        try{
            for (int i=0;i<streams.length();i++){
                JSONObject stream = (JSONObject)streams.get(i);
                CollectionRecord record = new CollectionRecord();
                record.setAmount(stream.getString("amount"));
                record.setBuyerAccount(stream.getString("buyerAccount"));
                // createTime and payTime are read as long values; the other text fields are read
                // as strings.
                record.setCreateTime(stream.getLong("createTime"));
                record.setPayMethod(stream.getInt("payMethod"));
                record.setPayStatus(stream.getInt("payStatus"));
                record.setPayStream(stream.getString("payStream"));
                record.setPayTime(stream.getLong("payTime"));
                record.setSellerAccount(stream.getString("sellerAccount"));
                record.setSellerName(stream.getString("sellerName"));
                Log.i("CollectionRecord", record.toString());
                records.add(record);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * 返回
     */
    public void leftBtnClick(View view){
        finish();
    }

}
