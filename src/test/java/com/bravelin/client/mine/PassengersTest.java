/*
 * Drives the frequent-passenger screens against the test server, each test with its own phone. The
 * list opens in view mode. With no passenger it shows an inline add form, and that form and the
 * add screen share field ids, so fill serves both. Screens started from the list are built from
 * the started intent, and their results are handed back with receiveResult, after which the list
 * reloads. The server's passenger list is checked after every change.
 */
package com.bravelin.client.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.activity.AddpassengerActivity;
import com.bravelin.client.activity.EditPassengers;
import com.bravelin.client.activity.EditPassengersActivity;
import com.bravelin.client.beans.Contacts;
import com.bravelin.client.activity.SelectorContactsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Frequent passengers from the "Me" tab: the list, adding (inline and on its own screen), editing, deleting. */
@RunWith(RobolectricTestRunner.class)
public class PassengersTest {

	/**
	 * The first test's account, which starts with no passenger.
	 */
	private static final String PHONE = "13611000011";

	@BeforeClass
	public static void startServer() {
		AppTest.server();
	}

	private static SelectorContactsActivity openList() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectorContactsActivity.class)
				.putExtra("flag", "view_passenger");
		return Robolectric.buildActivity(SelectorContactsActivity.class, intent).setup().get();
	}

	/**
	 * Fills the name and ID card, then presses add; the same ids exist on the list's inline form
	 * and on the add screen.
	 */
	private static void fill(Activity a, String name, String idCard) {
		((EditText) a.findViewById(R.id.et_add_passengers_name)).setText(name);
		((EditText) a.findViewById(R.id.et_add_passengers_idcard)).setText(idCard);
		a.findViewById(R.id.btn_addpassenger).performClick();
	}

	@Test
	public void addingPassengersShowsThemInTheListAndTheServerHoldsThem() {
		MineSupport.login(PHONE);
		SelectorContactsActivity list = openList();
		// no passenger yet: the inline add form
		AppTest.waitFor(() -> list.findViewById(R.id.llayout_add).isShown());
		// A name made only of spaces counts as empty.
		fill(list, "  ", "110101199003074514");
		assertEquals("用户名不能为空", MineSupport.toast());
		// The same number with another last digit fails the ID check, and nothing reaches the
		// server.
		fill(list, "张三", "110101199003074510");
		assertEquals("身份证无效，不是合法的身份证号码", MineSupport.toast());
		assertEquals(0, AppTest.server().passengers(PHONE).size());

		fill(list, "张三", "110101199003074514");
		ListView rows = (ListView) list.findViewById(R.id.lv_selector_addpassenger_content);
		AppTest.waitFor(() -> rows.getCount() == 1 && rows.isShown());
		// The ID is shown in groups of 6, 4, 4 and 4 digits, and the first passenger is marked
		// default.
		assertTrue(MineSupport.texts(rows).contains("张三\n默认\n110101 1990 0307 4514"));
		JSONArray held = AppTest.server().passengers(PHONE);
		assertEquals("张三", held.getJSONObject(0).getString("cyusername"));
		assertEquals(1, held.getJSONObject(0).getIntValue("pType"));

		// "add" opens the add screen; its saved passenger comes back to the list
		list.findViewById(R.id.llayout_label_addpasger).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		// The controller is kept so that the add screen's result code can be read later.
		ActivityController<AddpassengerActivity> addScreen = Robolectric.buildActivity(AddpassengerActivity.class, add).setup();
		fill(addScreen.get(), "李四", "31010419851212004x");
		AppTest.waitFor(() -> addScreen.get().isFinishing());
		assertEquals(2, AppTest.server().passengers(PHONE).size());
		// A lowercase final x is stored uppercase.
		assertEquals("31010419851212004X", AppTest.server().passengers(PHONE).getJSONObject(1).getString("cyusercard"));
		// Robolectric does not deliver results; handing back the add screen's code makes the list
		// reload to two rows.
		shadowOf(list).receiveResult(add, shadowOf(addScreen.get()).getResultCode(), null);
		AppTest.waitFor(() -> rows.getCount() == 2);
	}

	@Test
	public void editingRenamesAPassengerAndDeletingRemovesIt() {
		MineSupport.login("13611000012");
		// Adds the passenger through the API, so the test starts with one row.
		MineSupport.post("user/passenger/addPassenger.json", "pName", "王五", "pId", "440305199201011234", "pType", "0");
		SelectorContactsActivity list = openList();
		ListView rows = (ListView) list.findViewById(R.id.lv_selector_addpassenger_content);
		AppTest.waitFor(() -> rows.getCount() == 1);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent edit = shadowOf(list).getNextStartedActivity();
		ActivityController<EditPassengersActivity> editScreen = Robolectric.buildActivity(EditPassengersActivity.class, edit).setup();
		((EditText) editScreen.get().findViewById(R.id.et_edit_passengers_name)).setText("王小五");
		editScreen.get().findViewById(R.id.btn_edit_passengers_save).performClick();
		AppTest.waitFor(() -> editScreen.get().isFinishing());
		assertEquals("王小五", AppTest.server().passengers("13611000012").getJSONObject(0).getString("cyusername"));
		// The list reloads on RESULT_OK and shows the new name.
		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
		AppTest.waitFor(() -> MineSupport.texts(rows).contains("王小五"));

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		edit = shadowOf(list).getNextStartedActivity();
		EditPassengersActivity deleteScreen = Robolectric.buildActivity(EditPassengersActivity.class, edit).setup().get();
		// Deleting goes through the header's right button and then a confirm dialog.
		deleteScreen.findViewById(R.id.headerRightButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		AppTest.waitFor(() -> deleteScreen.isFinishing());
		assertEquals(0, AppTest.server().passengers("13611000012").size());
		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
		// With its only passenger gone, the list falls back to the inline add form.
		AppTest.waitFor(() -> list.findViewById(R.id.llayout_add).isShown());
	}

	@Test
	public void theOtherVersionsEditScreenSavesAndDeletes() {
		MineSupport.login("13611000013");
		MineSupport.post("user/passenger/addPassenger.json", "pName", "赵六", "pId", "440305199201011234", "pType", "0");
		// The passenger held by the server, converted to Contacts, is what this edit screen takes
		// in its user extra.
		Contacts held = AppTest.server().passengers("13611000013").getJSONObject(0).toJavaObject(Contacts.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPassengers.class).putExtra("user", held);
		EditPassengers edit = Robolectric.buildActivity(EditPassengers.class, intent).setup().get();
		((EditText) edit.findViewById(R.id.namenorder)).setText("赵小六");
		((EditText) edit.findViewById(R.id.idcodenorder)).setText("440305199201011235");
		// The changed last digit fails the ID check; restoring it lets the save go through.
		edit.findViewById(R.id.ticketenquiries).performClick();
		assertEquals("身份证无效，不是合法的身份证号码", MineSupport.toast());
		((EditText) edit.findViewById(R.id.idcodenorder)).setText("440305199201011234");
		edit.findViewById(R.id.ticketenquiries).performClick();
		AppTest.waitFor(() -> edit.isFinishing());
		assertEquals("赵小六", AppTest.server().passengers("13611000013").getJSONObject(0).getString("cyusername"));

		// A new instance from the same intent, still carrying the original passenger, is used for
		// the delete.
		EditPassengers delete = Robolectric.buildActivity(EditPassengers.class, intent).setup().get();
		delete.findViewById(R.id.headerRightButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTest.waitFor(() -> delete.isFinishing());
		assertEquals(0, AppTest.server().passengers("13611000013").size());
	}
}
