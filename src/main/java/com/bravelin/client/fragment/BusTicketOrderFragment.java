/*
 * Shows the signed-in user's bus ticket orders as a paged list with pull-to-refresh and load-more,
 * and handles the cancel, pay, refund and detail actions of each row. checkAndRefresh is the entry
 * point from onCreateView, onResume and onHiddenChanged. It sends logged-out users to login, or
 * reloads page 1 when forced or when the stored refresh time is older than the configured period.
 * requestOrders posts to the order list endpoint and merges the result into the shared orders list
 * that the adapter renders, while the page field tracks the next page to ask for. Child activities
 * started for result trigger reloadOrders when they return RESULT_OK.
 */
package com.bravelin.client.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.BaseFragment;
import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.MyOrderAdapter;
import com.bravelin.client.activity.EditOrderActivity;
import com.bravelin.client.activity.LoginActivity;
import com.bravelin.client.activity.MainTabActivity;
import com.bravelin.client.activity.OrderDetailActivity;
import com.bravelin.client.activity.OrderPayActivity;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.MyOrder;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.pullToRefresh.DbSwipeRefreshLayout;
import com.bravelin.client.pullToRefresh.LoadMoreListView;
import com.bravelin.client.pullToRefresh.OnLoadMoreListener;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.CustomAlertDialog;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.view.StatusLayoutManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as both the list's item click listener and the adapter's OrderActionListener, so row
 * buttons call back into cancel, pay and refund here.
 */
public class BusTicketOrderFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, MyOrderAdapter.OrderActionListener {
    /**
     * Backing list shared with the adapter by reference. Load and refresh requests clear it,
     * load-more appends to it, and each path then notifies the adapter.
     */
    private List<MyOrder> orders = new ArrayList<MyOrder>();
    /**
     * Next page number to request. It is reset to 1 before load and refresh, and set to the
     * requested page plus one only after a successful response that carries data.
     */
    private int page = 1;
    private int pageSize = 15;
    MyOrderAdapter adapter;
    private LoadMoreListView listView;
    /**
     * Host activity cast to DbBaseActivity in onAttach. It provides the loading overlay in
     * cancelOrder and serves as context for analytics and error display.
     */
    private DbBaseActivity activity;
    private View rootView;
    /**
     * 支持下拉刷新的view
     */
    private DbSwipeRefreshLayout refreshLayout;
    /**
     * Switches the list area between the loading, content, empty and error states.
     */
    private StatusLayoutManager emptyView;

    /**
     * Request codes for the result-returning screens. The detail and pay codes start those screens
     * and are matched in onActivityResult, and cancelOrder hands cancelRequestCode to
     * ErrorHandler.
     */
    private final int cancelRequestCode = 110;
    private final int reserveRequestCode = 111;
    private final int detailRequestCode = 112;
    private final int payRequestCode = 113;

    /**
     * Stays true until checkAndRefresh first finds the user logged out, so the login screen opens
     * automatically only once per fragment instance.
     */
    boolean firstLoad = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case cancelRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    reloadOrders();
                }

                break;
            case detailRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    reloadOrders();
                }
                break;

            case payRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    reloadOrders();
                }
                break;
            // 1110 is the request code used to open LoginActivity and passed to ErrorHandler.
            // After a successful return, the rent order list refresh time is reset to 0 before the
            // reload.
            case 1110:
                if (resultCode == Activity.RESULT_OK) {
                    AppPreferences.setRentOrderlistRefreshTime(getActivity(), 0);
                    reloadOrders();
                }
                break;
        }
    }

    /**
     * Starts over from page 1 with the LOAD type, which shows the full-screen loading state and
     * replaces the list on success.
     */
    public void reloadOrders() {
        page = 1;
        requestOrders(REQUEST_TYPE_LOAD);
    }

    @Override
    public void onAttach(Context context) {
        Log.i("orderFragment", "onAttach");
        // Cached here because onCreate passes it to the analytics call.
        activity = (DbBaseActivity) getActivity();
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        com.umeng.analytics.MobclickAgent.onEvent(activity, "BusTicketOrderFragment");
        Log.i("orderFragment", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i("orderFragment", "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_busticket_orderlist, container, false);
        initViews(rootView);
        // The first check forces a reload, so a logged-in user always fetches page 1 when the view
        // is created.
        checkAndRefresh(true);

        return rootView;
    }

    /*
     * 检查是否需要刷新，并在必要的时刻刷新
     * 需要在不同方法（如onCreateView onHiddenChanged等）中检查登录和刷新
     */
    public void checkAndRefresh(boolean forceRefresh) {
        // Logged-out users get an error state whose button opens LoginActivity with request code
        // 1110, so onActivityResult reloads the list after login.
        if (!AppUtils.isLoggedIn(getActivity())) {
            emptyView.setErrorButtonShown(true);
            emptyView.setErrorMessage("");
            emptyView.setErrorButtonText("");
            emptyView.setErrorClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, 1110);
                }
            });
            emptyView.showError();

            if (firstLoad) {
                // 第一次打开，自动跳转到登陆页面
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 1110);
            }
            firstLoad = false;
        } else if (forceRefresh) {
            // 需要强制刷新的情况
            reloadOrders();
        } else {
            // 需要定期刷新的情况
            int period = getResources().getInteger(R.integer.refresh_ordertab_period);
            long now = System.currentTimeMillis() / 1000;
            long last = AppPreferences.getOrderlistRefreshTime(getActivity());
            if (now >= period + last) {
                reloadOrders();
            }
        }
    }

    /**
     * Wires swipe refresh to page 1 with the REFRESH type, the list bottom to LOADMORE, and row
     * taps to onItemClick. It must run before checkAndRefresh, which uses emptyView.
     */
    public void initViews(View rootView) {
        refreshLayout = (DbSwipeRefreshLayout) rootView.findViewById(R.id.refresh_view);

        refreshLayout.setColorSchemeResources(R.color.main_yellow);
        refreshLayout.setOnRefreshListener(new DbSwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                page = 1;
                requestOrders(REQUEST_TYPE_REFRESH);
            }
        });

        listView = (LoadMoreListView) rootView.findViewById(R.id.pullview);
        listView.setAutoLoadEnable(true);
        listView.setOnItemClickListener(this);
        listView.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                requestOrders(REQUEST_TYPE_LOADMORE);
            }
        });

        // Wraps the same refresh_view container, reached through the rootView field that
        // onCreateView assigns just before this call.
        emptyView = new StatusLayoutManager(activity, this.rootView.findViewById(R.id.refresh_view));

        // The adapter receives the orders list itself, so changes to that list show after
        // notifyDataSetChanged.
        adapter = new MyOrderAdapter(activity, orders, this);
        listView.setAdapter(adapter);
    }

    /**
     * Shows the empty state, whose button opens MainTabActivity with the clear-top and single-top
     * flags and a left push animation.
     */
    private void showEmptyOrders() {
        emptyView.setEmptyIconRes(R.drawable.ic_no_order);
        emptyView.setEmptyMessage("您暂时还没有出行订单哦~\n开始您的第一张车票吧");
        emptyView.setEmptyButtonText("");
        emptyView.setEmptyClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainTabActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        emptyView.showEmpty();
    }

    /**
     * LOAD shows the full-screen loading state, REFRESH relies on the swipe spinner, and LOADMORE
     * appends the next page instead of replacing the list.
     */
    public static final int REQUEST_TYPE_LOAD = 440;
    public static final int REQUEST_TYPE_LOADMORE = 441;
    public static final int REQUEST_TYPE_REFRESH = 442;

    /**
     * Posts userId and the current page to the order list endpoint. The asynchronous response then
     * updates the list, the status view and the load-more footer.
     */
    public void requestOrders(final int type) {
        RequestParams params = HttpHelper.createDefaultParams(getActivity());
        UserInfo userInfo = AppUtils.getUserInfo(getActivity());
        params.put("userId", userInfo.getUserid());
        params.put("page", page);
        // Captured so the next page is derived from the page this request asked for, not from page
        // as it stands when the response arrives. Example: a LOAD of page 1 succeeds and sets page
        // to 2, then a LOADMORE asks for 2 and sets 3.
        final int requestedPage = page;

        if (type == REQUEST_TYPE_LOAD) {
            emptyView.showLoading();
        }

        HttpHelper.post(getActivity(), "newOrder/orderList.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i("orderLists", response.toString());
                    String resultCode = response.getString("code");
                    // Code "0" is the success value. Any other code goes to ErrorHandler with
                    // request code 1110.
                    if (resultCode.equals("0")) {
                        JSONObject dataObject = response.optJSONObject("data");
                        // With no data object there is nothing to show: load-more sets footer
                        // state 4 and other types show the empty state. Page is not advanced.
                        if (dataObject == null) {
                            if (type == REQUEST_TYPE_LOADMORE) {
                                listView.setLoadState(4);
                            } else {
                                showEmptyOrders();
                            }
                            return;
                        }
                        List<MyOrder> tempOrders = JSON.parseArray(dataObject.optString("orders"), MyOrder.class);
                        page = requestedPage + 1;

                        // Load and refresh replace the list, while load-more appends to it.
                        if (type != REQUEST_TYPE_LOADMORE) {
                            orders.clear();
                        }
                        orders.addAll(tempOrders);

                        adapter.notifyDataSetChanged();
                        // For load-more, an empty page sets footer state 4 and a non-empty page
                        // sets 0. For load and refresh, an empty list shows the empty state and
                        // the list scrolls back to the top.
                        if (type == REQUEST_TYPE_LOADMORE) {
                            if (tempOrders.size() == 0) {
                                listView.setLoadState(4);
                            } else {
                                listView.setLoadState(0);
                            }
                        } else {
                            if (orders.size() < 1) {
                                showEmptyOrders();
                            } else {
                                emptyView.showContent();
                            }
                            listView.setLoadState(0);
                            listView.setSelection(0);
                        }

                        // Saved in seconds as the reference time for the periodic check in
                        // checkAndRefresh. It is written only on a successful response that
                        // carries data.
                        long currentTime = System.currentTimeMillis();
                        currentTime /= 1000;
                        AppPreferences.setOrderlistRefreshTime(getActivity(), currentTime);
                    } else {
                        String msg = response.optString("msg");
                        // Stops here once the fragment is detached, because getActivity() would
                        // then return null for ErrorHandler.
                        if (!isAdded()) return;
                        if (type == REQUEST_TYPE_LOADMORE) {
                            listView.setLoadState(3);
                            ErrorHandler.handleError(resultCode, msg, getActivity(), 1110);
                        } else {
                            // For load and refresh, ErrorHandler also receives a callback that
                            // reloads, plus the status view and the retry listener.
                            ErrorHandler.handleError(resultCode, msg, getActivity(), 1110,
                                    new ErrorHandler.ResultCallback() {
                                        @Override
                                        public void onResult(String result) {
                                            reloadOrders();
                                        }
                                    }, emptyView, retryClickListener);
                        }
                    }
                } catch (Exception e) {
                    // 网络异常走的是onFailure，onSuccess应该是后台异常
                    Log.e("BusTicketOrderFragment", "Exception: " + Log.getStackTraceString(e));
                    // Exceptions thrown while handling the response show a server error. Load-more
                    // sets footer state 3 instead of using the status view.
                    if (type == REQUEST_TYPE_LOADMORE) {
                        listView.setLoadState(3);
                        ErrorHandler.showServerError(e, activity);
                    } else {
                        ErrorHandler.showServerError(e, activity, emptyView, retryClickListener);
                    }
                } finally {
                    // Stops the swipe spinner on every path through onSuccess, including the early
                    // return for a missing data object.
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("BusTicketOrderFragment", "Exception: " + Log.getStackTraceString(throwable));
                // On network failure, only non-load-more requests stop the swipe spinner, and only
                // they route the error to the status view. Load-more sets footer state 3.
                if (type == REQUEST_TYPE_LOADMORE) {
                    // 显示底部加载错误提示
                    ErrorHandler.showNetworkError(throwable, activity);
                    listView.setLoadState(3);
                } else {
                    refreshLayout.setRefreshing(false);
                    ErrorHandler.showNetworkError(throwable, activity, emptyView, retryClickListener);
                }
            }
        });
    }

    /**
     * Retry action for the error states; it shows loading and reloads page 1.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            emptyView.showLoading();
            reloadOrders();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        com.umeng.analytics.MobclickAgent.onEvent(activity, "dbmo_item");
        // Reads the MyOrder from the adapter by position and opens the detail screen with
        // detailRequestCode, so a RESULT_OK return reloads the list.
        MyOrder order = (MyOrder) parent.getItemAtPosition(position);
        Intent intent = new Intent(activity, OrderDetailActivity.class);
        intent.putExtra("orderid", order.getOrderid());
        startActivityForResult(intent, detailRequestCode);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd("BusTicketOrderFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-runs the non-forced check, so the list reloads only after the refresh
        // period has passed, and logged-out users get the login state.
        checkAndRefresh(false);
        com.umeng.analytics.MobclickAgent.onPageStart("BusTicketOrderFragment");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void cancel(final MyOrder order) {
        com.umeng.analytics.MobclickAgent.onEvent(getActivity(), "track_list_cancel_order");
        CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
        dialog.setMessage("");
        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelOrder(order);
            }
        });
        dialog.setNegativeButton("", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void pay(MyOrder order) {
        com.umeng.analytics.MobclickAgent.onEvent(getActivity(), "track_list_pay_now");
        Intent intent = new Intent(activity, OrderPayActivity.class);
        intent.putExtra("orderId", order.getOrderid());
        intent.putExtra("from", "BusTicketOrderFragment");
        startActivityForResult(intent, payRequestCode);
    }

    @Override
    public void refund(final MyOrder order) {
        // The departure time is built from the order's start date and start time and parsed as
        // yyyy-MM-dd HH:mm:ss.
        String startDate = order.getStartdate() + " " + order.getStarttime();
        Date gettingCarTime = DateFormatter.parseDate(startDate, "yyyy-MM-dd HH:mm:ss");
        // The current time is shifted by the stored server time difference so the comparison uses
        // server time.
        Long now = System.currentTimeMillis() - AppPreferences.getServerTimeDiff(getActivity().getApplicationContext());

        final Dialog dialog = new Dialog(getActivity());
        // less than 15 minutes before departure: refund is not possible
        if ((gettingCarTime.getTime() - now) < 1000 * 60 * 15) {
            // Example: a departure at 10:00:00 and an adjusted now of 09:50:00 leave 600000 ms,
            // under the 900000 ms limit, so only this dialog with an OK button appears.
            View dialogView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.dialog_refund_not, null);
            Button btn_ok = (Button) dialogView.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.setContentView(dialogView);
        } else {
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_refund, null);
            Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancle);
            Button btn_refund = (Button) dialogView.findViewById(R.id.btn_refund);
            ViewGroup rlayout_refund_notice = (ViewGroup) dialogView.findViewById(R.id.rlayout_insurance);

            rlayout_refund_notice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditOrderActivity.showRefundDesc(getActivity(), order.getSupplierId());
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            btn_refund.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The refund request is sent before the dialog closes, and its result is
                    // handled asynchronously in refundOrder.
                    refundOrder(order);
                    dialog.dismiss();
                }
            });
            dialog.setContentView(dialogView);
        }
        dialog.show();
    }

    /**
     * Posts the refund with orderType "0". On code "0" it sets the order's status to "13" locally
     * and redraws the list instead of reloading from the server.
     */
    public void refundOrder(final MyOrder order) {
        UserInfo userInfo = AppUtils.getUserInfo(getActivity());
        RequestParams params = HttpHelper.createDefaultParams(getActivity());
        params.put("userId", userInfo.getUserid());
        params.put("orderId", order.getOrderid());
        params.put("orderType", "0");
        HttpHelper.post(getActivity(), "newOrder/refund.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.i("refund_result", response.toString());
                    String code = response.getString("code");
                    if (code.equals("0")) {
                        CustomToast.createToast(getActivity(), "退款申请已提交。", Toast.LENGTH_SHORT).show();
                        order.setStatus("13");
                        adapter.notifyDataSetChanged();
                    } else {
                        String msg = response.optString("msg");
                        ErrorHandler.handleError(code, msg, getActivity(), 1110);
                    }
                } catch (Exception e) {
                    Log.e("BusTicketOrderFragment", "Exception: " + Log.getStackTraceString(e));
                    ErrorHandler.showServerError(e, getActivity());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("BusTicketOrderFragment", "Exception: " + Log.getStackTraceString(throwable));
                ErrorHandler.showNetworkError(throwable, getActivity());
            }
        });
    }

    /**
     * Null orders are ignored. Otherwise it shows the activity's loading overlay, which is hidden
     * on success, on exception and on failure.
     */
    public void cancelOrder(final MyOrder order) {
        if (order == null) {
            return;
        }
        activity.showLoading("");
        RequestParams params = HttpHelper.createDefaultParams(getActivity());
        params.put("orderId", order.getOrderid());
        UserInfo userInfo = AppUtils.getUserInfo(getActivity());
        params.put("userId", userInfo.getUserid());
        HttpHelper.post(getActivity(), "newOrder/cancelOrder.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("cancelorder", response.toString());
                    String resultCode = response.getString("code");
                    if (resultCode.equals("0")) {
                        CustomToast.createToast(activity, "", Toast.LENGTH_LONG)
                                .show();
                        // On success the order's status is set to "5" locally and the adapter is
                        // redrawn, without a reload.
                        order.setStatus("5");
                        adapter.notifyDataSetChanged();
                    } else {
                        String msg = response.optString("msg");
                        // Non-success codes pass cancelRequestCode to ErrorHandler rather than
                        // 1110.
                        ErrorHandler.handleError(resultCode, msg, getActivity(), cancelRequestCode);
                    }
                } catch (Exception e) {
                    ErrorHandler.showServerError(e, activity);

                    Log.e("BusTicketOrderFragment", "Exception: " + Log.getStackTraceString(e));
                } finally {
                    activity.hideLoading();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                activity.hideLoading();
                Log.e("BusTicketOrderFragment", "Exception: " + Log.getStackTraceString(throwable));
                ErrorHandler.showNetworkError(throwable, activity);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            checkAndRefresh(false);
        }
    }
}
