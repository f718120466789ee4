/*
 * Lists the insurance products the server offers for the city, station and channel passed in, and
 * returns the user's choice to the caller as an activity result. onCreate reads the extras, builds
 * the list in initViews, then calls loadProducts, which fills the shared insuranceList and either
 * preselects the caller's current insurance or checks the "not buy" footer row. Choosing a product
 * returns it under "checkedInsure", while choosing "not buy" returns RESULT_OK with no extra. The
 * product description is fetched on first request and kept in desc, so later clicks reuse it.
 * loadingView switches the content area between loading, content and error, and an error view
 * offers retryClickListener to reload.
 */
package com.bravelin.client.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.InsuranceAdapter;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.InsuranceEntity;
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

/**
 * 选择保险页面
 */
public class InsuranceActivity extends HeaderActivity {
    private ListView listView;
    private InsuranceAdapter adapter;
    private List<InsuranceEntity> insuranceList = new ArrayList<>();
    private StatusLayoutManager loadingView;
    private CheckBox checkBox;
    private String city;
    private String station;
    private String channelId;
    //调用方传入的已选保险
    InsuranceEntity checkedInsurance;
    /**
     * Plain-text description cached after the first successful fetch; it stays null until then, so
     * a failed fetch is retried on the next click.
     */
    String desc = null;
    /**
     * Given to ErrorHandler so that an error view can trigger a fresh product load.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadingView.showLoading();
            loadProducts();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance);
        setHeaderTitle("选择保险类型");
        Intent intent = getIntent();
        if (intent != null) {
            checkedInsurance = (InsuranceEntity) intent.getSerializableExtra("checkedInsure");
            city = intent.getStringExtra("city");
            station = intent.getStringExtra("station");
            channelId = intent.getStringExtra("channelId");
            // Blank or missing extras become empty strings, so the request parameters below never
            // carry null for city, station or channel.
            city = TextUtils.isEmpty(city) ? "" : city;
            station = TextUtils.isEmpty(station) ? "" : station;
            channelId = TextUtils.isEmpty(channelId) ? "" : channelId;
        }
        // Must run before loadProducts, which uses loadingView and adapter, both created in
        // initViews.
        initViews();
        loadProducts();
    }

    public void showDesc(String s) {
        View view = View.inflate(this, R.layout.dialog_insure_desc, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // builder.show() both creates and displays the dialog, and the returned reference is kept
        // final so the close button can dismiss it.
        final AlertDialog dialog = builder.show();
        TextView tvDesc = (TextView) view.findViewById(R.id.tv_desc);
        tvDesc.setText(s);
        ImageButton ibtnClose = (ImageButton) view.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    public void descOnclick(View view) {
        if (desc != null) {
            showDesc(desc);
        } else {
            showLoading("加载中...");
            // Each request sends the same four parameters as loadProducts: the fixed "sup" value
            // plus city, station and channel.
            final RequestParams params = HttpHelper.createParams(this, "getDesc.json");
            params.put("sup", "pa");
            params.put("city", city);
            params.put("station", station);
            params.put("channelId", channelId);
            HttpHelper.post(this, "ops/insure/getDesc.json", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        Log.d("TAG", response.toString());
                        String code = response.getString("code");
                        if ("0".equals(code)) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            // Html.fromHtml turns the returned markup into styled text, and
                            // String.valueOf flattens it to plain text before it is cached.
                            desc = String.valueOf(Html.fromHtml(jsonObject.getString("insDesc")));
                            showDesc(desc);
                        } else {
                            ErrorHandler.handleError(code, response.getString("msg"), InsuranceActivity.this, 1110);
                        }
                    } catch (JSONException e) {
                        ErrorHandler.showNetworkError(e, InsuranceActivity.this);
                        Log.e(className, "Exception: " + Log.getStackTraceString(e));
                    } catch (Exception e) {
                        ErrorHandler.showNetworkError(e, InsuranceActivity.this);
                        Log.e(className, "Exception: " + Log.getStackTraceString(e));
                    } finally {
                        // The finally block hides the loading dialog whether the response parsed,
                        // reported an error code or threw.
                        hideLoading();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e,
                              JSONObject response) {
                    Log.e(className, "Exception: " + Log.getStackTraceString(e));
                    ErrorHandler.showNetworkError(e, InsuranceActivity.this);
                    hideLoading();
                }

            });
        }
    }

    private void loadProducts() {
        loadingView.showLoading();
        final RequestParams params = HttpHelper.createParams(this, "listProduct.json");
        params.put("sup", "pa");
        params.put("city", city);
        params.put("station", station);
        params.put("channelId", channelId);
        HttpHelper.post(this, "ops/insure/listProduct.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("TAG", response.toString());
                    String code = response.getString("code");
                    if ("0".equals(code)) {
                        // The list is cleared before adding, so a retry or reload replaces the
                        // products instead of appending duplicates.
                        insuranceList.clear();
                        JSONObject jsonObject = response.getJSONObject("data");
                        List<InsuranceEntity> list = JSON.parseArray(jsonObject.getString("insurances"), InsuranceEntity.class);
                        insuranceList.addAll(list);
                        //有已选保险则选中它，否则默认选中不购买
                        if (checkedInsurance != null) {
                            adapter.checkInsurance(checkedInsurance);
                        } else {
                            checkBox.setChecked(true);
                        }
                        adapter.notifyDataSetChanged();
                        loadingView.showContent();
                    } else {
                        // On a non-zero code the error goes to the status layout together with the
                        // retry listener, rather than showing content.
                        ErrorHandler.handleError(code, response.getString("msg"), InsuranceActivity.this, 1110, loadingView, retryClickListener);
                    }
                } catch (JSONException e) {
                    ErrorHandler.showServerError(e, InsuranceActivity.this, loadingView, retryClickListener);
                    Log.e(className, "Exception: " + Log.getStackTraceString(e));
                } catch (Exception e) {
                    ErrorHandler.showServerError(e, InsuranceActivity.this, loadingView, retryClickListener);
                    Log.e(className, "Exception: " + Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e,
                          JSONObject response) {
                ErrorHandler.showNetworkError(e, InsuranceActivity.this, loadingView, retryClickListener);
                Log.e(className, "Exception: " + Log.getStackTraceString(e));
            }
        });
    }

    private void initViews() {
        // The footer row is inflated with no parent so it can be added to the list below as a
        // footer view.
        ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.item_insurance_notbuy, null);
        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // The checkbox only shows state; with focus and clicks disabled, the whole footer row
        // receives the tap and sets the box itself.
        checkBox.setFocusable(false);
        checkBox.setClickable(false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an already checked footer only unchecks it and stays on the page.
                // Tapping an unchecked one clears any product selection, checks the footer and
                // returns at once.
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                } else {
                    adapter.clearChecked();
                    adapter.notifyDataSetChanged();
                    checkBox.setChecked(true);
                    //选择了不购买默认可以不用传保险值回去
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        listView = (ListView) findViewById(R.id.listview_insurance);
        listView.addFooterView(view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each product row's tag must hold an InsuranceViewHolder; a row tap is forwarded
                // to that row's checkbox, which drives the adapter's selection logic.
                InsuranceAdapter.InsuranceViewHolder holder = (InsuranceAdapter.InsuranceViewHolder) view.getTag();
                holder.checkBox.performClick();
            }
        });
        adapter = new InsuranceAdapter(this, insuranceList, new InsuranceAdapter.InsuranceSelectListener() {
            @Override
            public void onCheckCleared() {
                // Only returns when the adapter still has a selection, and passes that entity back
                // under the same key the caller used for input.
                if (adapter.getCheckedInsurance() != null) { // 选中的保险回传给调用方
                    setResult(RESULT_OK, new Intent().putExtra("checkedInsure", adapter.getCheckedInsurance()));
                    finish();
                }
            }

            @Override
            public void onDetailClick(InsuranceEntity entity) {

            }
        });
        listView.setAdapter(adapter);
        // Created last, wrapping the content area, so the first loadProducts call can show its
        // loading state.
        loadingView = new StatusLayoutManager(this, findViewById(R.id.rlayout_content));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page analytics start here and end in onPause, keyed by the same className.
        MobclickAgent.onPageStart(className);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(className);
        MobclickAgent.onPause(this);
    }
}
