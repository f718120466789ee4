/*
 * Shows the signed-in passenger's rent orders as a paged list with pull-to-refresh and load-more.
 * refresh chooses between a login prompt and a first-page request. requestOrders posts pageNo and
 * pageSize, then either replaces or appends to the shared orders list behind the adapter, advances
 * pageNo and stores the fetch time in preferences. Requests come from view creation, visibility
 * changes, the swipe layout, the list's load-more callback and activity results, and every caller
 * that wants page one resets pageNo to 1 first. Tapping an item opens a React view with that
 * order's details.
 */
package com.bravelin.client.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.BaseFragment;
import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;
import com.bravelin.client.activity.LoginActivity;
import com.bravelin.client.activity.MainTabActivity;
import com.bravelin.client.adapter.RentOrderAdapter;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.RentOrder;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.pullToRefresh.DbSwipeRefreshLayout;
import com.bravelin.client.pullToRefresh.LoadMoreListView;
import com.bravelin.client.pullToRefresh.OnLoadMoreListener;
import com.bravelin.client.rn.KbReactViewActivity;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.StatusLayoutManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OrderListFragment extends BaseFragment   implements AdapterView.OnItemClickListener{
	private LoadMoreListView listView;
	private DbSwipeRefreshLayout refreshLayout;
    private StatusLayoutManager hintView;
	private RentOrderAdapter adapter;
	private DbBaseActivity activity;
	/**
	 * Makes the login screen open by itself only on the first logged-out refresh; later logged-out
	 * refreshes only show the error layout with its login button.
	 */
	boolean shouldShowLogin = true;
	/**
	 * pageNo is the next page to fetch: it starts at 1 and grows after each successful response
	 * that carries a data object. pageSize limits the request, and on load-more it decides whether
	 * a short page ends paging.
	 */
	private int pageNo = 1, pageSize = 15;
	/**
	 * The adapter gets this same list in initViews, so it is changed in place and never
	 * reassigned; the adapter sees changes after notifyDataSetChanged.
	 */
	private ArrayList<RentOrder> orders = new ArrayList<RentOrder>();
	private String tag = getClass().getSimpleName();
	/**
	 * onActivityResult handles this code the same way as the login code 1110.
	 */
	private final int orderRequestCode = 590;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View mainView = inflater.inflate(R.layout.fragment_rent_orderlist,
				null);
		// initViews has to run before refresh(true), because refresh and requestOrders use
		// hintView, listView and adapter.
		initViews(mainView);
		refresh(true);
		return mainView;
	}

	/**
	 * With first set, page one is always reloaded; otherwise it reloads only once
	 * refresh_ordertab_period seconds have passed since the last successful fetch. A logged-out
	 * user gets the error layout instead of a request.
	 */
	public void refresh(boolean first) {
		if (!AppUtils.isLoggedIn(getActivity())) {
            hintView.setErrorButtonShown(true);
            hintView.setErrorMessage("您还未登录");
            hintView.setErrorButtonText("立即登录");
            hintView.setErrorClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, 1110);
                }
            });
            hintView.showError();

			if (shouldShowLogin) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, 1110);
			}
			shouldShowLogin = false;

		} else {
            if (first) {
                pageNo = 1;
                requestOrders(BusTicketOrderFragment.REQUEST_TYPE_LOAD, "");
            } else {
                // Throttle example: with a period of 300 and a stored time of 1000 seconds, a call
                // at 1200 does nothing and a call at 1300 reloads page one.
                int refreshTime = getResources().getInteger(R.integer.refresh_ordertab_period);
                long now = System.currentTimeMillis()/1000;
                long lastTime = AppPreferences.getRentOrderlistRefreshTime(getActivity());
                if (now >= (refreshTime + lastTime)) {
                    pageNo = 1;
                    hintView.showLoading();
                    requestOrders(BusTicketOrderFragment.REQUEST_TYPE_LOAD,"");
                }
            }
        }
	}

    // mode: BusTicketOrderFragment.REQUEST_TYPE_LOAD (initial load), REQUEST_TYPE_LOADMORE or REQUEST_TYPE_REFRESH (pull to refresh)
    public void requestOrders(final int mode, final String type) {
        RequestParams params = HttpHelper.createDefaultParams(getActivity());
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);
        // An empty or null type is sent as "0".
        if (TextUtils.isEmpty(type)) {
            params.put("type", "0");
        }
        else {
            params.put("type", type);
        }
        // Only an initial load swaps in the loading layout; refresh and load-more keep the list
        // visible while the spinner or list footer shows progress.
        if (BusTicketOrderFragment.REQUEST_TYPE_LOAD == mode) {
            hintView.showLoading();
        }

        HttpHelper.postH5(getActivity(), "osapi/rent/passenger/listOrder.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                          JSONObject response) {
                try {
                    Log.i("rent_orders",response.toString());
                    String code = response.getString("code");
                    // Any code other than "0" goes to ErrorHandler. A "0" response with no data
                    // object ends load-more or shows the empty view.
                    if (code.equals("0")) {
                        JSONObject json = response.optJSONObject("data");
                        if (json == null) {
                            if (mode == BusTicketOrderFragment.REQUEST_TYPE_LOADMORE)
                                listView.setLoadState(4);
                            else
                                showEmptyView();
                        }
                        else {
                            List<RentOrder> appendOrders = JSON.parseArray(json.optString("orders"), RentOrder.class);
                            // pageNo advances after any response with data, even one holding fewer
                            // orders than pageSize.
                            pageNo++;

                            // Load and refresh replace the list and load-more appends. Example:
                            // after two full pages (30 orders), a pull-to-refresh sets pageNo to
                            // 1, clears all 30, shows page one's 15 and leaves pageNo at 2.
                            if (mode != BusTicketOrderFragment.REQUEST_TYPE_LOADMORE) {
                                orders.clear();
                            }
                            orders.addAll(appendOrders);
                            adapter.notifyDataSetChanged();

                            if (mode == BusTicketOrderFragment.REQUEST_TYPE_LOADMORE) {
                               // A short page, such as 9 of 15, sets load state 4. A full page
                               // sets state 0, so the next scroll can load again.
                               if (appendOrders.size() < pageSize) {
                                    listView.setLoadState(4);
                                } else {
                                    listView.setLoadState(0);
                                }
                            } else {
                                if (orders.size() < 1) {
                                    showEmptyView();
                                } else {
                                    hintView.showContent();
                                }
                                listView.setLoadState(0);
                                // After the list is replaced, the view scrolls back to the first
                                // order.
                                listView.setSelection(0);
                            }
                            // Record last refresh time
                            long time =System.currentTimeMillis()/1000; //秒
                            // refresh(false) compares against this value, which is stored in
                            // seconds.
                            AppPreferences.setRentOrderlistRefreshTime(getActivity(), time);
                        }
                    } else {
                        String msg = response.optString("msg");
                        // Error UI is skipped once the fragment is detached, because ErrorHandler
                        // needs the host activity.
                        if (isAdded()) {
                            if (mode == BusTicketOrderFragment.REQUEST_TYPE_LOADMORE){
                                listView.setLoadState(3);
                                ErrorHandler.handleError(code, msg, getActivity(), 1110);
                            }else
                                ErrorHandler.handleError(code, msg, getActivity(), 1110, new ErrorHandler.ResultCallback() {
                                    @Override
                                    public void onResult(String result) {
                                        requestOrders(mode, type);
                                    }
                                }, hintView, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        requestOrders(mode, type);
                                    }
                                });
                        }
                    }
                } catch (Exception e) {
                    // A missing "code" key or a bad orders array lands here, and the error is
                    // routed by mode in the same way as a failed code.
                    Log.e(tag, "Exception: " + Log.getStackTraceString(e));
                    if (mode == BusTicketOrderFragment.REQUEST_TYPE_LOADMORE){
                        listView.setLoadState(3);
                        ErrorHandler.showServerError(e, getActivity());
                    }else
                        ErrorHandler.showServerError(e, getActivity(), hintView, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestOrders(mode, type);
                            }
                        });
                } finally {
                    // This runs after every success path, including exceptions, so the swipe
                    // spinner always stops.
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode,
                          Header[] headers, Throwable e,
                          JSONObject errorResponse) {
                Log.e(tag, "Exception: " + Log.getStackTraceString(e));
                // On a network failure, load-more sets footer state 3 and shows a message. Other
                // modes stop the spinner and show a retry in hintView.
                if (mode == BusTicketOrderFragment.REQUEST_TYPE_LOADMORE){
                    listView.setLoadState(3);
                     ErrorHandler.showNetworkError(e, getActivity());
                }else {
                     refreshLayout.setRefreshing(false);
                      ErrorHandler.showNetworkError(e, getActivity(), hintView, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestOrders(mode, type);
                            }
                        });
                }
            }
        });
    }

    /**
     * Shows the empty layout. Its button returns to MainTabActivity and clears the activities
     * stacked above it.
     */
    private void showEmptyView() {
        hintView.setEmptyIconRes(R.drawable.ic_no_order);
        hintView.setEmptyMessage("你还没有约车出行过呢\n跨城出行，请提前两小时预约");
        hintView.setEmptyButtonText("我要买票");
        hintView.setEmptyClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainTabActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        hintView.showEmpty();
    }

	void initViews(View mainView) {
		listView = (LoadMoreListView) mainView.findViewById(R.id.pullview);
        refreshLayout = (DbSwipeRefreshLayout) mainView.findViewById(R.id.refresh_view);
		refreshLayout.setColorSchemeResources(R.color.main_yellow);
        refreshLayout.setOnRefreshListener(new DbSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh starts again from page one. Load-more below sends the current
                // pageNo, which the last success has already advanced.
                pageNo = 1;
                requestOrders(BusTicketOrderFragment.REQUEST_TYPE_REFRESH, "");
            }
        });
		listView.setAutoLoadEnable(true);
		listView.setOnItemClickListener(this);
        listView.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                requestOrders(BusTicketOrderFragment.REQUEST_TYPE_LOADMORE, "");
            }
        });
        // The status layout wraps the whole swipe area, so the loading, empty and error layouts
        // cover both the list and the refresh gesture.
        hintView = new StatusLayoutManager(getActivity(), mainView.findViewById(R.id.refresh_view));
		adapter = new RentOrderAdapter(getActivity(), orders, new RentOrderAdapter.OnRentOrderListener() {
		});
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onAttach(Context context) {
		Log.i("orderFragment", "onAttach");
		// Requires the host to be a DbBaseActivity, or the cast throws. The host is read before
		// super.onAttach runs.
		activity = (DbBaseActivity) getActivity();
		super.onAttach(context);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// 登录
		case 1110:
			if (resultCode == Activity.RESULT_OK) {
				// After a login or an order result, the stored order-list refresh time is set to 0
				// and page one is reloaded.
				AppPreferences.setOrderlistRefreshTime(getActivity(), 0);
				pageNo = 1;
				requestOrders(BusTicketOrderFragment.REQUEST_TYPE_LOAD, "");
			}
			break;
		case orderRequestCode:
			if (resultCode == Activity.RESULT_OK) {
				AppPreferences.setOrderlistRefreshTime(getActivity(), 0);
				pageNo = 1;
				requestOrders(BusTicketOrderFragment.REQUEST_TYPE_LOAD, "");
			}
			break;
		default:
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter is expected to come wrapped in a HeaderViewListAdapter, so it is unwrapped
		// to reach RentOrderAdapter. The position is passed through unchanged.
		RentOrder order = ((RentOrderAdapter) ((HeaderViewListAdapter) parent
				.getAdapter()).getWrappedAdapter()).getItem(position);  
        Intent intent = new Intent(getActivity(), KbReactViewActivity.class);
        intent.putExtra("orderId", order.getOrderId());
        intent.putExtra("key_title", "订单详情");
        intent.putExtra("key_component_name", "OrderContainer");
        startActivity(intent);

	}

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the fragment again runs the throttled refresh, so quick tab switches do not send
        // a request each time.
        if (!hidden) {
            refresh(false);
        }
    }
}
