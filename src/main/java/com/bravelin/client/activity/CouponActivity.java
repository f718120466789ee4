/*
 * Lists the user's coupons in one of two modes chosen by the flag extra. With flag 202 it loads
 * all coupons and shows a button back to the main tab. With flag 201 it adds a "no coupon" header
 * row and loads only coupons valid for an order. When orderType is 0 or 1 it queries by route,
 * price and times and sends the choice as a send_coupon_message broadcast holding the coupon as
 * JSON, or an empty string for none. For other order types it queries by line and passenger count
 * and returns the choice through setResult. Each loader refills the shared coupons list, sets the
 * status layout state and routes failures to ErrorHandler with a reload listener.
 */
package com.bravelin.client.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.CouponAdapter;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.entity.CouponEntity;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.StatusLayoutManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CouponActivity extends HeaderActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private Button goBuyButton;
    private CouponAdapter adapter;
    /**
     * Check box of the "no coupon" header row. It is only assigned when flag is 201.
     */
    private CheckBox checkBox;

    /**
     * Rows shown by the adapter. The loaders clear and refill this same list object.
     */
    private List<CouponEntity> coupons = new ArrayList<CouponEntity>();
    private String startCounty;
    private String startPoi;
    private String arriveCounty;
    private String arrivePoi;
    private String orderPrice;
    private long startTime;
    private long endTime;
    private String lineBcId;
    private int passengerNum;
    /**
     * Coupon the caller already chose for a line order. It is checked in the adapter again after
     * the line query returns.
     */
    private CouponEntity checkedCoupon;
    /**
     * 201 gives the selection mode, 202 the plain list. The intent extra replaces this default.
     */
    private int flag = 202;
    private StatusLayoutManager placeholderView;
    /**
     * 0 or 1 selects the route query with broadcast delivery. Any other value, including the
     * default 99, selects the line query with setResult delivery.
     */
    private int orderType;
    /**
     * Id of the coupon the caller currently has applied, in the 0/1 case. Null means none, and
     * then the "no coupon" row starts checked.
     */
    private String couponId;
    /**
     * JSON of the chosen coupon, or an empty string for no coupon, sent by sendCouponBroadcast.
     */
    private String couponData;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // flag, orderType and couponId must be set before initViews, because initViews chooses the
        // header row, its check, the listener and the buy button from them.
        flag = getIntent().getIntExtra("flag",202);
        orderType=getIntent().getIntExtra("orderType", 99);
        couponId =getIntent().getStringExtra("couponId");
        context=this;
        MobclickAgent.onEvent(context,"CouponActivity");
        initViews();
        couponData="";

        // Only mode 201 reads order details. A flag other than 201 or 202 starts no load at all.
        if(flag == 201) {
            if (orderType == 0 || orderType == 1) {
                startCounty = getIntent().getStringExtra("startCounty");
                startPoi = getIntent().getStringExtra("startPoi");
                arriveCounty = getIntent().getStringExtra("arriveCounty");
                arrivePoi = getIntent().getStringExtra("arrivePoi");
                orderPrice = getIntent().getStringExtra("orderPrice");
                // Missing time extras fall back to 0 and are sent as 0.
                startTime = getIntent().getLongExtra("startTime", 0L);
                endTime = getIntent().getLongExtra("endTime", 0L);
                loadValidCoupons();
            } else {
                lineBcId = getIntent().getStringExtra("lineBcId");
                passengerNum = getIntent().getIntExtra("passengerNum", 0);
                checkedCoupon = (CouponEntity) getIntent().getSerializableExtra("checkedCoupon");
                loadValidCouponsByLine();
            }
        } else if (flag==202) {
            loadCoupons();
        }
    }
    /**
     * Sets the layout and wires the buy button. For flag 201 it also builds the selection listener
     * and the header row before creating the adapter, because the adapter takes the listener. The
     * header is added before setAdapter is called.
     */
    public void initViews() {
        setContentView(R.layout.activity_coupon);
        goBuyButton = (Button) findViewById(R.id.btn_goBuy);
        goBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CouponActivity.this, MainTabActivity.class);
                // CLEAR_TOP together with SINGLE_TOP returns to an existing main tab activity and
                // removes the screens above it, instead of stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                startActivity(intent);
            }
        });

        listView = (ListView)findViewById(R.id.listview_coupon);
        // Stays null in mode 202, so the adapter gets no selection callback there.
        CouponAdapter.CouponSelectListener listener = null;
        if( flag == 201) {
            goBuyButton.setVisibility(View.GONE);
            listener = new CouponAdapter.CouponSelectListener() {
                @Override
                public void onCouponCleared() {
                }

                @Override
                public void onCouponChecked(CouponEntity coupon) {
                    Intent intent = new Intent();
                    if (orderType==0 || orderType==1) {
                       if(coupon.getCanUse()==1){
                           couponData = JSON.toJSONString(coupon);
                           sendCouponBroadcast();
                           checkBox.setChecked(false);
                       }
                    } else {
                        intent.putExtra("coupon", coupon);
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                }
            };
        } else if(flag == 202){
            goBuyButton.setVisibility(View.VISIBLE);
        }
        if ( flag == 201 ){
            // Inflated with no parent and added as a list header at position 0, so coupon rows
            // start at position 1.
            ViewGroup clearLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.item_coupon_notcheck, null);
            checkBox = (CheckBox) clearLayout.findViewById(R.id.checkbox);
            if (orderType==0 || orderType==1){
                // When no coupon is applied, "no coupon" starts checked.
                if( couponId==null ) checkBox.setChecked(true);
            } else {
                // For line orders the box takes no focus and handles no clicks itself. Its checked
                // state changes only through code and the row listener.
                checkBox.setFocusable(false);
                checkBox.setClickable(false);
            }
            // Tapping the row while the box is checked only unchecks it and the screen stays open.
            // Tapping it while unchecked clears the adapter's selection, checks the box, sends "no
            // coupon" (an empty broadcast, or an empty RESULT_OK intent for line orders) and
            // finishes.
            clearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(checkBox.isChecked()) checkBox.setChecked(false);
                    else {
                        adapter.clearChecked();
                        adapter.notifyDataSetChanged();
                        checkBox.setChecked(true);
                        if (orderType==0 || orderType==1) {
                            couponData = ""; // 不使用优惠券
                            sendCouponBroadcast();
                        } else {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    }
                }
            });
            // Runs the same steps as the row listener. A CompoundButton toggles itself before
            // calling its click listener, so isChecked here reports the state after the tap.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(checkBox.isChecked()) checkBox.setChecked(false);
                    else {
                        adapter.clearChecked();
                        adapter.notifyDataSetChanged();
                        checkBox.setChecked(true);
                        if (orderType==0 || orderType==1) {
                            couponData = ""; // 不使用优惠券
                            sendCouponBroadcast();
                        } else {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    }
                }
            });
            listView.addHeaderView(clearLayout);
        }
        adapter = new CouponAdapter(this, coupons, listener);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        setHeaderTitle("我的优惠券");
        // The status layout wraps layout_content and is built with the application context.
        placeholderView=new StatusLayoutManager(getApplicationContext(),findViewById(R.id.layout_content));
    }

    @Override
    public void rightBtnClick(View view) {
        super.rightBtnClick(view);
    }

    /**
     * Fetches every coupon with flag "1". Code "0" refills the list and shows either the content
     * or the empty state. Any other code goes to ErrorHandler with request code 1110, a callback
     * that runs this load again, and reloadCouponsClick. Exceptions and network failures also end
     * at ErrorHandler with the same reload listener.
     */
    public void loadCoupons() {
        placeholderView.showLoading();
        RequestParams params = HttpHelper.createDefaultParams(this);
        params.put("flag","1");
        HttpHelper.get(this, "activity/getCoupons.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.i("coupons", response.toString());
                    String code = response.getString("code");
                    if ("0".equals(code)) {
                        // Parsed into a new list before the field is cleared, so a parse error
                        // leaves the old rows in place.
                        List<CouponEntity> coupons = JSON.parseArray(response.getString("data"), CouponEntity.class);
                        CouponActivity.this.coupons.clear();
                        CouponActivity.this.coupons.addAll(coupons);
                        CouponActivity.this.adapter.notifyDataSetChanged();
                        // An empty reply shows the empty state, with its own icon and message,
                        // instead of an empty list.
                        if(CouponActivity.this.coupons.size() < 1){
                            placeholderView.setEmptyIconRes(R.drawable.ic_no_coupon);
                            placeholderView.setEmptyMessage("手里没券，心里发慌");
                            placeholderView.showEmpty();
                        }else {
                            placeholderView.showContent();
                        }
                    } else {
                        String msg = response.optString("msg");
                        ErrorHandler.handleError(code, msg, CouponActivity.this, 1110, new ErrorHandler.ResultCallback() {
                            @Override
                            public void onResult(String errorCode) {
                                loadCoupons();
                            }
                        }, placeholderView, reloadCouponsClick);
                    }
                } catch (Exception e) {
                    Log.e("CouponActivity", "Exception: " + Log.getStackTraceString(e));
                    ErrorHandler.showServerError(e, getApplicationContext(), placeholderView, reloadCouponsClick);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request gives the status layout a reload action instead of leaving it
                // in the loading state.
                ErrorHandler.showNetworkError(throwable,getApplication(), placeholderView, reloadCouponsClick);
                Log.e("CouponActivity", "Exception: " + Log.getStackTraceString(throwable));
            }
        });
    }
    /**
     * Reload action for mode 202. It shows the loading state, then fetches all coupons again.
     */
    private View.OnClickListener reloadCouponsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            placeholderView.showLoading();
            loadCoupons();
        }
    };

    /**
     * Line-order query by lineBcId and passengerNum. After a code "0" reply it checks the coupon
     * the caller passed in again, or checks the "no coupon" row when there is none. The error
     * paths match loadCoupons but use reloadValidClick.
     */
    public void loadValidCouponsByLine(){
        placeholderView.showLoading();
        RequestParams params = HttpHelper.createDefaultParams(this);
        params.put("lineBcId", lineBcId);
        params.put("passengerNum", passengerNum);
        HttpHelper.get(this, "activity/validCoupons.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.i("coupons", response.toString());
                    String code = response.getString("code");
                    if ("0".equals(code)) {
                        List<CouponEntity> coupons = JSON.parseArray(response.getString("data"), CouponEntity.class);
                        CouponActivity.this.coupons.clear();
                        CouponActivity.this.coupons.addAll(coupons);
                        CouponActivity.this.adapter.notifyDataSetChanged();
                        if(CouponActivity.this.coupons.size()<1){
                            // This mode uses a different empty-state icon from the other two
                            // loaders.
                            placeholderView.setEmptyIconRes(R.drawable.img_coupon_empty);
                            placeholderView.setEmptyMessage("手里没券，心里发慌");
                            placeholderView.showEmpty();
                        }else {
                            placeholderView.showContent();
                        }
                        if (checkedCoupon != null) {
                            CouponActivity.this.adapter.checkCoupon(checkedCoupon);
                        } else {
                            // checkBox exists here because this loader only runs in mode 201,
                            // where initViews creates the header row.
                            checkBox.setChecked(true);
                        }
                    } else {
                        String msg = response.optString("msg");
                        ErrorHandler.handleError(code, msg, CouponActivity.this, 1110, new ErrorHandler.ResultCallback() {
                            @Override
                            public void onResult(String errorCode) {
                                loadValidCouponsByLine();
                            }
                        }, placeholderView, reloadValidClick);
                    }
                } catch (Exception e) {
                    Log.e("CouponActivity", "Exception: " + Log.getStackTraceString(e));
                    ErrorHandler.showServerError(e, getApplicationContext(), placeholderView, reloadValidClick);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ErrorHandler.showNetworkError(throwable,getApplication(), placeholderView, reloadValidClick);
                Log.e("CouponActivity", "Exception: " + Log.getStackTraceString(throwable));
            }
        });
    }

    /**
     * Route-order query by both end points, order price, start and end times, and orderType. Error
     * handling matches loadValidCouponsByLine.
     */
    private void loadValidCoupons(){
        placeholderView.showLoading();
        RequestParams params = HttpHelper.createDefaultParams(this);
        params.put("startCounty", startCounty);
        params.put("startPoi", startPoi);
        params.put("arriveCounty", arriveCounty);
        params.put("arrivePoi", arrivePoi);
        params.put("orderPrice", orderPrice);
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        params.put("orderType", orderType);
        HttpHelper.get(this, "activity/validCoupons.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.i("coupons", response.toString());
                    String code = response.getString("code");
                    if ("0".equals(code)) {
                        List<CouponEntity> coupons = JSON.parseArray(response.getString("data"), CouponEntity.class);
                        CouponActivity.this.coupons.clear();
                        CouponActivity.this.coupons.addAll(coupons);
                        CouponActivity.this.adapter.notifyDataSetChanged();
                        if(CouponActivity.this.coupons.size()<1){
                            placeholderView.setEmptyIconRes(R.drawable.ic_no_coupon);
                            placeholderView.setEmptyMessage("手里没券，心里发慌");
                            placeholderView.showEmpty();
                        }else {
                            placeholderView.showContent();
                        }
                        // When the caller had a coupon applied, the first coupon in the reply with
                        // the same id is broadcast again, checked in the adapter, and the header
                        // row is unchecked. If no coupon matches, nothing is checked and nothing
                        // is broadcast.
                        if (couponId!=null){
                            for (int i=0;i<coupons.size();i++){
                                CouponEntity coupon=coupons.get(i);
                                if(couponId.equals(coupon.getCouponId())){
                                    couponData = JSON.toJSONString(coupon);
                                    sendCouponBroadcast();
                                    CouponActivity.this.adapter.checkCoupon(coupon);
                                    checkBox.setChecked(false);
                                    break;
                                }
                            }
                        } else checkBox.setChecked(true);
                    } else {
                        String msg = response.optString("msg");
                        ErrorHandler.handleError(code, msg, CouponActivity.this, 1110, new ErrorHandler.ResultCallback() {
                            @Override
                            public void onResult(String errorCode) {
                                loadValidCoupons();
                            }
                        }, placeholderView, reloadValidClick);
                    }
                } catch (Exception e) {
                    Log.e("CouponActivity", "Exception: " + Log.getStackTraceString(e));
                    ErrorHandler.showServerError(e, getApplicationContext(), placeholderView, reloadValidClick);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ErrorHandler.showNetworkError(throwable,getApplication(), placeholderView, reloadValidClick);
                Log.e("CouponActivity", "Exception: " + Log.getStackTraceString(throwable));
            }
        });
    }
    /**
     * Chooses the valid-coupon loader by orderType, using the same rule as onCreate.
     */
    View.OnClickListener reloadValidClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (orderType==0 || orderType==1)
                loadValidCoupons();
            else
                loadValidCouponsByLine();
        }
    };

    /**
     * 1110 is the request code passed to ErrorHandler. When that screen returns RESULT_OK, the
     * loader for the current mode runs again. Results that are not OK, and other request codes,
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        if(resultCode != RESULT_OK) return;
        switch (requestCode){
            case 1110:
                if(flag == 201) {
                    if (orderType==0 || orderType==1)
                        loadValidCoupons();
                    else
                        loadValidCouponsByLine();
                }
                else if(flag == 202){
                    loadCoupons();
                }
                break;
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each coupon row keeps its CouponViewHolder as its tag. A click on an enabled row is
        // forwarded to that row's check box through performClick.
        CouponAdapter.CouponViewHolder holder = (CouponAdapter.CouponViewHolder) view.getTag();
        if(holder.rootLayout.isEnabled()){
            holder.checkBox.performClick();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Page end and pause are reported to the analytics agent, matching the page start and
        // resume calls in onResume.
        MobclickAgent.onPageEnd("CouponActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("CouponActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Broadcasts couponData under the action send_coupon_message, where an empty value means no
     * coupon. It does nothing for line orders, which return their choice through setResult.
     */
    public void sendCouponBroadcast(){
        if (orderType==0 || orderType==1) {
            Intent intent = new Intent();
            intent.putExtra("couponData", couponData);
            intent.setAction("send_coupon_message");
            CouponActivity.this.sendBroadcast(intent);
        }
    }
}
