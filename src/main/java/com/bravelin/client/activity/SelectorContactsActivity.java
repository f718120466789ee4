/*
 * Lists the user's saved passengers from the server and, depending on the "flag" extra, lets them
 * be viewed and edited or picked as passengers or as ticket taker. onCreate builds the views, then
 * the adapter in initMode, then the listeners that need that adapter. loadPassengers fills the
 * contacts list, and syncCheckedState re-checks entries equal to those passed in the "contacts"
 * extra. Returning from the add, edit or login screen with RESULT_OK reloads the list. A picked
 * selection goes back to the caller as a JSON array under "contacts".
 */
package com.bravelin.client.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.ContactsAdapter;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.Contacts;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.fragment.AddPasgerFragment;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.view.MyScrollView;
import com.bravelin.client.view.StatusLayoutManager;
import com.bravelin.client.widget.NotScrollListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SelectorContactsActivity extends HeaderActivity implements
		AdapterView.OnItemClickListener, AddPasgerFragment.PassengerAddedListener,
		MyScrollView.ScrollListener {

	private NotScrollListView passengerList;
	private ContactsAdapter adapter;
	private ArrayList<Contacts> contacts = new ArrayList<Contacts>();
	private Context context;
	/**
	 * Static, so every instance shares it and it holds the flag of the screen opened last;
	 * initMode reads it.
	 */
	public static String mode;
	private Button fixedOkButton;
	private StatusLayoutManager stateView;
	private ViewGroup addLayout;
	private AddPasgerFragment addFragment;
	private MyScrollView scrollView;
	private Button scrolledOkButton;
	private ViewGroup addLabelLayout;
	private FragmentManager fragmentManager;
	/**
	 * Contacts to show as checked after each load. It starts from the caller's JSON extra and is
	 * refreshed from the adapter before leaving to edit, so checks survive the reload.
	 */
	private List<Contacts> selectedContacts = new ArrayList<Contacts>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		mode = getIntent().getStringExtra("flag");
		String json = getIntent().getStringExtra("contacts");
		if (json != null) {
			selectedContacts = JSON.parseArray(json, Contacts.class);
		}

		fragmentManager = getSupportFragmentManager();

		setContentView(R.layout.activity_selector_passengers);

		initViews();
		initMode();
		initListeners();

		// Without a login the list is not loaded; LoginActivity is started for request 1110, and
		// onActivityResult loads the list once it returns RESULT_OK.
		if (!AppUtils.isLoggedIn(getApplicationContext())) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivityForResult(intent, 1110);
		} else {
			stateView.showContent();
			loadPassengers();
		}
	}

	private void initListeners() {
		adapter.setListener(new ContactsAdapter.ContactsListener() {

			// Checking any contact ends the screen at once and returns every checked contact as
			// JSON; unchecking does nothing here.
			@Override
			public void onContactChecked(Contacts contact) {
				if (contact.isCheck()) {
					selectedContacts = adapter.getCheckedContacts();
					Intent intent = new Intent();
					intent.putExtra("contacts",
							JSON.toJSONString(selectedContacts));
					setResult(RESULT_OK, intent);
					finish();

				}
			}

			@Override
			public void onContactDelete(Contacts contact) {
				editPassenger(contact);
			}


		});
		passengerList.setOnItemClickListener(this);
	}
	
	/**
	 * Returns the checked contacts the same way a check does, but shows a toast instead when none
	 * is checked.
	 */
	public void btnOk(View v){
		selectedContacts = adapter.getCheckedContacts();
		if (selectedContacts.size()>0) {
			Intent intent = new Intent();
			intent.putExtra("contacts", JSON.toJSONString(selectedContacts));
			setResult(RESULT_OK, intent);
			finish();
		}else{
			CustomToast.createToast(context, "未选择联系人", Toast.LENGTH_SHORT).show();
		}
	}

	private void initViews() {
		addLabelLayout = (ViewGroup) findViewById(R.id.llayout_label_addpasger);
		fixedOkButton = (Button) findViewById(R.id.btn_ok_fixed);
		scrolledOkButton = (Button) findViewById(R.id.btn_ok_scrolled);
		passengerList = (NotScrollListView) findViewById(R.id.lv_selector_addpassenger_content);
		scrollView = (MyScrollView) findViewById(R.id.mscrollv);
		addLabelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectorContactsActivity.this,
						AddpassengerActivity.class);
				SelectorContactsActivity.this.startActivityForResult(intent,
						1);
			}
		});

		// Re-evaluates the fixed OK button after every layout pass, so its visibility is right
		// before the user scrolls.
		findViewById(R.id.rootview).getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						onScrolled(scrollView.getScrollY());
					}
				});

		stateView = new StatusLayoutManager(getApplicationContext(),
				findViewById(R.id.layout_content_root));

		addLayout = (ViewGroup) findViewById(R.id.llayout_add);
		addLayout.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
		addFragment = (AddPasgerFragment) fragmentManager
				.findFragmentById(R.id.add_pasger_fragment);

	}

	private void initMode() {
		fixedOkButton.setVisibility(View.GONE);
		scrolledOkButton.setVisibility(View.GONE);
		// adapter mode: 13 view/edit, 12 select passenger, 11 select ticket taker
		int mode = 13;
		setHeaderTitle("常用乘客");
		hideRightButton();

		// An unrecognized flag keeps view mode with both OK buttons hidden; only select_passenger
		// listens for scrolls.
		if (SelectorContactsActivity.mode.equals("view_passenger")) {
			setHeaderTitle("常用乘客");

		} else if (SelectorContactsActivity.mode
				.equals("select_passenger")) {
			setHeaderTitle("选择乘客");
			mode = 12;
			fixedOkButton.setVisibility(View.VISIBLE);
			scrolledOkButton.setVisibility(View.VISIBLE);
			scrollView.setOnScrollListener(this);

		} else if (SelectorContactsActivity.mode
				.equals("select_taker")) {
			hideRightButton();
			setHeaderTitle("选择取票人");
			mode = 11;
		}

		adapter = new ContactsAdapter(context, contacts, mode);
		passengerList.setAdapter(adapter);
	}

	/**
	 * Switches back to the list view before posting and clears the add fragment's
	 * default-passenger setting. An empty result shows the embedded add form again with that
	 * setting turned on.
	 */
	public void loadPassengers() {
		addLayout.setVisibility(View.GONE);
		addFragment.setDefaultPassenger(false);
		scrollView.setVisibility(View.VISIBLE);

		RequestParams params = HttpHelper.createDefaultParams(this);
		HttpHelper.post(this, "user/passenger/queryPassengers.json", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Log.d("passengers", response.toString());
					String code = response.getString("code");
					if (code.equals("0")) {
						List<Contacts> cts = JSON.parseArray(
								response.optString("data"), Contacts.class);
						// Clearing and refilling keeps the same list object that was handed to the
						// adapter in initMode.
						contacts.clear();
						contacts.addAll(cts);

						if (contacts == null || contacts.size() < 1) {
							stateView.showContent();
							hideRightButton();
							addLayout.setVisibility(View.VISIBLE);
							addFragment.setDefaultPassenger(true);
							scrollView.setVisibility(View.GONE);

						} else {
							stateView.showContent();
						}

						syncCheckedState();

					} else {
						ErrorHandler.handleError(code,
								response.optString("msg"),
								SelectorContactsActivity.this,
								1110, stateView,
								retryListener);
					}
				} catch (Exception exp) {
					ErrorHandler.showServerError(exp, getApplicationContext(),
							stateView, retryListener);
					Log.e("page_passenger",
							"Exception: " + Log.getStackTraceString(exp));
				} finally {
					hideLoading();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ErrorHandler.showNetworkError(throwable,
						getApplicationContext(), stateView, retryListener);
				hideLoading();
			}

		});
	}

	/**
	 * Clears every check, then checks each loaded contact that equals an entry in selectedContacts
	 * and passes it to the adapter. After an add, a list holding exactly one contact has that
	 * contact checked automatically. With two or more contacts, autoSelectNext stays set until a
	 * later load finds exactly one.
	 */
	private void syncCheckedState() {
		for (Contacts contact : contacts) {
			contact.setCheck(false);
			for (Contacts selected : selectedContacts) {
				if (contact.equals(selected)) {
					contact.setCheck(true);
					adapter.setSelectedContact(contact);
				}
			}
		}
		if (autoSelectNext) {
			if (contacts.size() == 1) {
				Contacts contact = contacts.get(0);
				contact.setCheck(true);
				adapter.setSelectedContact(contact);
				autoSelectNext = false;
			}
		}
		adapter.notifyDataSetChanged();
	}

	private View.OnClickListener retryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stateView.showContent();
			loadPassengers();
		}
	};
	/**
	 * Set when a passenger was just added, so the next load can pick a sole contact automatically.
	 */
	boolean autoSelectNext = false;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the add screen, 2 the edit screen and 1110 login; each reloads the list,
		// and only an add also sets autoSelectNext. Any result other than RESULT_OK changes
		// nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 2:
				stateView.showContent();
				loadPassengers();
				break;
			case 1:
				autoSelectNext = true;
				stateView.showContent();
				loadPassengers();
				break;
			case 1110:
				stateView.showContent();
				loadPassengers();
				break;
			}
		}
	}

	public void editPassenger(Contacts contact) {
		MobclickAgent.onEvent(SelectorContactsActivity.this,
				"passenger_btn_goedit");

		// Saves the current checks first, so the reload after editing can restore them.
		selectedContacts = adapter.getCheckedContacts();
		
		Intent intent = new Intent(context, EditPassengersActivity.class);
		intent.putExtra("user", contact);
		this.startActivityForResult(intent,
				2);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ContactsAdapter adapter = (ContactsAdapter) parent.getAdapter();
		ContactsAdapter.ContactsHolder holder = (ContactsAdapter.ContactsHolder) view.getTag();
		Contacts contact = (Contacts) parent.getItemAtPosition(position);
		// In view mode a row tap opens the editor. In the selecting modes it clicks the row's
		// checkbox so the adapter handles the check, which may end the screen through
		// onContactChecked.
		if (adapter.getMode() == 13) {
			editPassenger(contact);
		} else {
			holder.checkBox.performClick();
		}
	}
	/**
	 * Reports this screen to analytics under the name "page_passenger", paired with onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("page_passenger");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("page_passenger");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPassengerAdded() {
		autoSelectNext = true;
		stateView.showContent();
		loadPassengers();
	}

	@Override
	public void onScrolled(int y) {
		int[] scrolledOkLoc = new int[2];
		scrolledOkButton.getLocationOnScreen(scrolledOkLoc);

		int[] fixedOkLoc = new int[2];
		fixedOkButton.getLocationOnScreen(fixedOkLoc);

		// Screen y grows downward. While the in-list OK button sits below the fixed one, for
		// example at y 1500 against 1200, the fixed button is shown; once scrolling brings it
		// level with or above that line, the fixed button hides.
		if (scrolledOkLoc[1] > fixedOkLoc[1]) {
			fixedOkButton.setVisibility(View.VISIBLE);
		} else {
			fixedOkButton.setVisibility(View.GONE);
		}
	}

}
