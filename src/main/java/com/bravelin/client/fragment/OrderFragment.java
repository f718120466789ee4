package com.bravelin.client.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravelin.client.BaseFragment;
import com.bravelin.client.R;
import com.bravelin.client.view.CustomAlertDialog;
import com.bravelin.client.widget.HeadView;

public class OrderFragment extends BaseFragment {
	public static String TAB_KEY = "key_order_tab";
	private View tabIndicator;
	private TextView rentTab, busTicketTab;
	private FragmentManager fragmentManager;
	private OrderListFragment rentFragment;
	private BusTicketOrderFragment busTicketFragment;

	private String currentTab = "tab_rent_orders";
	private String pendingTab = "";

	private HeadView headView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.fragment_myorder, null);
		initViews(fragmentView);
		return fragmentView;
	}

	void initViews(View container) {

		headView = (HeadView) container.findViewById(R.id.headview);
		headView.setLeftBntImg(R.drawable.ic_ham_nav);
		headView.setHeaderTitle("我的订单");
		headView.hideLeftButtons();
		headView.setRightBntImg(R.drawable.ic_ask_tel);
		headView.setRightBtnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CustomAlertDialog alertDialog = new CustomAlertDialog(
						getActivity());
				alertDialog.setMessage("\n要找客服来帮忙吗？\n");
				alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent("android.intent.action.VIEW",
								Uri.parse("tel:4005550100"));
						startActivity(intent);
					}
				});
				alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		});

		rentTab = (TextView) container.findViewById(R.id.tv_rent);
		tabIndicator = container.findViewById(R.id.view_tab_indicate);
		busTicketTab = (TextView)container.findViewById(R.id.tv_bus_ticket);

		rentTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab("tab_rent_orders");
			}
		});
		busTicketTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab("tab_busticket_orders");
			}
		});

		fragmentManager = getChildFragmentManager();
		busTicketFragment = new BusTicketOrderFragment();
		rentFragment = new OrderListFragment();
		fragmentManager.beginTransaction()
				.add(R.id.flayout_container, rentFragment)
				.add(R.id.flayout_container, busTicketFragment)
				.hide(busTicketFragment)
				.show(rentFragment)
				.commit();
	}

	private void switchTab(String tab) {
		final FragmentTransaction transaction = fragmentManager.beginTransaction().hide(busTicketFragment).hide(rentFragment);
		if(tab.equals("tab_rent_orders")) {
			tabIndicator.animate().translationX(0f).setDuration(100).start();
			transaction.show(rentFragment).commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();

			currentTab = "tab_rent_orders";
		} else if(tab.equals("tab_busticket_orders")) {
			// 在 post 中读取指示器宽度后再移动
			tabIndicator.post(new Runnable() {
				@Override
				public void run() {
					// A tap on the rent tab before this runs has already switched back.
					if(!currentTab.equals("tab_busticket_orders")) return;
					int width = tabIndicator.getWidth();
					tabIndicator.animate().translationX(width).setDuration(100).start();

					transaction.hide(rentFragment).show(busTicketFragment).commitAllowingStateLoss();
					fragmentManager.executePendingTransactions();
				}
			});

			currentTab = "tab_busticket_orders";
		}

		pendingTab = "";
	}

	public void setPendingTab(String tab) {
		pendingTab = tab;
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
		super.onAttach(context);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden) {
			if(!TextUtils.isEmpty(pendingTab) && !pendingTab.equals(currentTab)) {
				switchTab(pendingTab);
			} else {
				switchTab(currentTab);
			}
		}
	}

}
