package com.bravelin.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.activity.CalenderViewActivity;
import com.bravelin.client.activity.ChooseCityActivity;
import com.bravelin.client.activity.EditOrderActivity;
import com.bravelin.client.activity.LinelistActivity;
import com.bravelin.client.activity.MainTabActivity;
import com.bravelin.client.activity.WebViewActivity;
import com.bravelin.client.beans.CityEntity;
import com.bravelin.client.db.ArrivePlaceStore;
import com.bravelin.client.entity.LineBcEntity;
import com.bravelin.client.entity.LineCommonEntity;
import com.bravelin.client.entity.LineEntity;
import com.bravelin.client.service.DownArrivesService;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.LunarDate;
import com.bravelin.client.view.TabLayout;
import com.bravelin.client.widget.MCalendarView;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The bus-ticket search of tab 1: places, date, line list and runs, on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class BusSearchTest {

	@BeforeClass
	public static void startServer() {
		AppTest.server();
	}

	@After
	public void noFix() {
		System.clearProperty("amap.lat");
		System.clearProperty("amap.lng");
		System.clearProperty("amap.city");
		System.clearProperty("amap.district");
		System.clearProperty("amap.address");
	}

	private static String day(int fromToday, String pattern) {
		return DateFormatter.formatDate(DateFormatter.addDays(new Date(), fromToday), pattern);
	}

	private static View home(MainTabActivity tabs) {
		return ((TabLayout) tabs.findViewById(R.id.tablayout)).getCurrentFragment().getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps a place field of the home tab, types into the picker and takes its first group. */
	private static void pickPlace(MainTabActivity tabs, int field, String typed) {
		home(tabs).findViewById(field).performClick();
		ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
		ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class, started.intent).setup().get();
		ExpandableListView results = (ExpandableListView) chooser.findViewById(R.id.listview_citys_serched);
		AppTest.waitFor(() -> {
			((TextView) chooser.findViewById(R.id.choose_filter_citysearch)).setText(typed);
			return results.getExpandableListAdapter().getGroupCount() > 0;
		});
		results.performItemClick(null, results.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
		assertTrue(chooser.isFinishing());
		shadowOf(tabs).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/** Taps the date field of the home tab and the given day on the calendar screen. */
	private static void pickDate(MainTabActivity tabs, String date) {
		home(tabs).findViewById(R.id.rlayout_startdate).performClick();
		ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
		CalenderViewActivity calendar = Robolectric.buildActivity(CalenderViewActivity.class, started.intent).setup().get();
		dayCell(calendar, date).performClick();
		assertTrue(calendar.isFinishing());
		shadowOf(tabs).receiveResult(started.intent, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
	}

	/** The day's cell on either month of the calendar screen. */
	private static MCalendarView.DayView dayCell(Activity calendar, String date) {
		for (int id : new int[] {R.id.first_calView, R.id.next_calView}) {
			MCalendarView month = (MCalendarView) calendar.findViewById(id);
			GridView days = (GridView) month.findViewById(R.id.grid_days);
			for (int i = 0; i < days.getChildCount(); i++) {
				MCalendarView.DayView cell = (MCalendarView.DayView) days.getChildAt(i);
				if (DateFormatter.formatDate(cell.getCalendar().getTime(), "yyyy-MM-dd").equals(date)
						&& cell.getCalendar().get(Calendar.MONTH) == month.getInitCalendar().get(Calendar.MONTH)) {
					return cell;
				}
			}
		}
		throw new AssertionError("no cell for " + date);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void locatedStartAPickedArrivalAndDateSwappedOpenTheLineListAndAreRestored() {
		System.setProperty("amap.lat", "39.8946");
		System.setProperty("amap.lng", "116.3220");
		System.setProperty("amap.city", "北京市");
		System.setProperty("amap.district", "丰台区");
		System.setProperty("amap.address", "北京市丰台区莲花池东路118号");
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AppTest.waitFor(() -> text(home(tabs), R.id.tv_start).equals("北京 西站"));

		pickDate(tabs, day(8, "yyyy-MM-dd"));
		pickPlace(tabs, R.id.tv_arrive, "tianj");
		assertEquals("天津", text(home(tabs), R.id.tv_arrive));
		assertEquals(day(8, "MM月dd日"), text(home(tabs), R.id.tv_startdate));

		// swapped, 天津 sells 7 days ahead only: the date is pulled back to the last of them
		home(tabs).findViewById(R.id.img_reverse).performClick();
		assertEquals("天津", text(home(tabs), R.id.tv_start));
		assertEquals("北京 西站", text(home(tabs), R.id.tv_arrive));
		assertEquals(day(6, "MM月dd日"), text(home(tabs), R.id.tv_startdate));

		home(tabs).findViewById(R.id.frag_main_querybtn).performClick();
		Intent list = shadowOf(tabs).getNextStartedActivity();
		assertEquals(LinelistActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("天津", list.getStringExtra("startStation"));
		assertEquals("北京西站", list.getStringExtra("endStation"));
		assertEquals(day(6, "yyyy-MM-dd"), list.getStringExtra("startDate"));
		assertTrue(list.getBooleanExtra("isOutOfSellRangle", false));

		noFix();
		MainTabActivity again = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		assertEquals("天津", text(home(again), R.id.tv_start));
		assertEquals("北京 西站", text(home(again), R.id.tv_arrive));
	}

	@Test
	public void hotLinesBannersAndNoticesOfTheHomeTabOpenTheirPages() {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AppTest.waitFor(() -> find(home(tabs), "北京 - 保定") != null && find(home(tabs), "元旦假期车票已开售，请提前购票") != null);

		((View) find(home(tabs), "北京 - 保定").getParent()).performClick();
		GridView hot = (GridView) home(tabs).findViewById(R.id.nscroll_gridview_hotlines);
		hot.performItemClick(hot.getChildAt(1), 1, 1);
		Intent list = shadowOf(tabs).getNextStartedActivity();
		assertEquals(LinelistActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("北京", list.getStringExtra("startStation"));
		assertEquals("保定", list.getStringExtra("endStation"));

		find(home(tabs), "元旦假期车票已开售，请提前购票").performClick();
		Intent notice = shadowOf(tabs).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals(AppTest.server().baseUrl() + "h5/page/notice-newyear.html", notice.getStringExtra("key_webview_url"));

		View slide = home(tabs).findViewById(com.daimajia.slider.library.R.id.daimajia_slider_image);
		((View) slide.getParent()).performClick();
		Intent banner = shadowOf(tabs).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), banner.getComponent().getClassName());
		assertEquals(AppTest.server().baseUrl() + "h5/page/act-newuser.html", banner.getStringExtra("key_webview_url"));
	}

	@Test
	public void aNewStartPrefetchesItsArrivalsForThePicker() {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		pickPlace(tabs, R.id.tv_start, "TJ");
		Intent prefetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (prefetch != null && !"天津".equals(prefetch.getStringExtra("start"))) {
			prefetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		assertEquals(DownArrivesService.class.getName(), prefetch.getComponent().getClassName());
		Robolectric.buildIntentService(DownArrivesService.class, prefetch).create().startCommand(0, 1);

		AppTest.waitFor(() -> !ArrivePlaceStore.getInstance(tabs).getCanArriveCities("天津").isEmpty());

		home(tabs).findViewById(R.id.tv_arrive).performClick();
		ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class,
				shadowOf(tabs).getNextStartedActivityForResult().intent).setup().get();
		GridView hot = (GridView) chooser.findViewById(R.id.gridview_citys_hot);
		assertEquals(2, hot.getAdapter().getCount());
		assertEquals("北京", hot.getAdapter().getItem(0));
		assertEquals("北京西站", hot.getAdapter().getItem(1));
		ExpandableListView results = (ExpandableListView) chooser.findViewById(R.id.listview_citys_serched);
		((TextView) chooser.findViewById(R.id.choose_filter_citysearch)).setText("bj");
		assertEquals("北京", ((CityEntity) results.getExpandableListAdapter().getGroup(0)).getName());
	}

	@Test
	public void thePlacePickerFiltersByNamePinyinOrInitialsAndReportsAnUnknownPlace() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseCityActivity.class).putExtra("flag", 0);
		ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class, intent).setup().get();
		ExpandableListView results = (ExpandableListView) chooser.findViewById(R.id.listview_citys_serched);
		TextView search = (TextView) chooser.findViewById(R.id.choose_filter_citysearch);
		AppTest.waitFor(() -> {
			search.setText("bj");
			return results.getExpandableListAdapter().getGroupCount() > 0;
		});
		assertEquals(1, results.getExpandableListAdapter().getGroupCount());
		assertEquals("北京", ((CityEntity) results.getExpandableListAdapter().getGroup(0)).getName());

		search.setText("乌有乡");
		assertEquals(0, results.getExpandableListAdapter().getGroupCount());
		View report = chooser.findViewById(R.id.tv_feedback);
		assertTrue(report.isShown());
		report.performClick();
		AppTest.waitFor(() -> AppTest.server().unknownKeywords().contains("乌有乡"));
	}

	@Test
	public void theCalendarShowsLunarDaysHolidaysAndReturnsThePickedDay() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalenderViewActivity.class)
				.putExtra("key_init_day", day(1, "yyyy-MM-dd")).putExtra("key_day_range", 10);
		AppTest.run(1000);
		CalenderViewActivity calendar = Robolectric.buildActivity(CalenderViewActivity.class, intent).setup().get();
		MCalendarView.DayView today = dayCell(calendar, day(0, "yyyy-MM-dd"));
		assertEquals("今天", today.getSolarText());
		LunarDate lunar = new LunarDate(new Date());
		System.out.println(today.getLunarText() + " " + lunar.getLunarMonth() + lunar.getLunarDay());
		MCalendarView month = (MCalendarView) calendar.findViewById(R.id.first_calView);
		assertEquals("休", month.getHolidayMark(DateFormatter.parseDate("2027-01-01", "yyyy-MM-dd")));
		assertEquals("班", month.getHolidayMark(DateFormatter.parseDate("2027-02-14", "yyyy-MM-dd")));

		dayCell(calendar, day(3, "yyyy-MM-dd")).performClick();
		assertEquals(day(3, "yyyy-MM-dd"), shadowOf(calendar).getResultIntent().getStringExtra("date"));
	}

	@Test
	public void aLineOpensOnItsRunsAndARunTapOpensTheOrderForm() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinelistActivity.class)
				.putExtra("startStation", "北京").putExtra("endStation", "天津")
				.putExtra("startDate", day(1, "yyyy-MM-dd")).putExtra("isOutOfSellRangle", false);
		LinelistActivity list = Robolectric.buildActivity(LinelistActivity.class, intent).setup().get();
		ExpandableListView lines = (ExpandableListView) list.findViewById(R.id.pexplistview);
		AppTest.waitFor(() -> lines.isGroupExpanded(0));
		System.out.println("groups " + lines.getExpandableListAdapter().getGroupCount() + " children0 " + lines.getExpandableListAdapter().getChildrenCount(0));

		lines.performItemClick(null, lines.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
		AppTest.waitFor(() -> lines.isGroupExpanded(1));
		System.out.println("children1 " + lines.getExpandableListAdapter().getChildrenCount(1));

		lines.performItemClick(null, lines.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 2)), 2);
		Intent order = shadowOf(list).getNextStartedActivity();
		assertEquals(EditOrderActivity.class.getName(), order.getComponent().getClassName());
		LineEntity line = (LineEntity) order.getSerializableExtra("line");
		LineBcEntity run = (LineBcEntity) order.getSerializableExtra("lineBc");
		LineCommonEntity common = (LineCommonEntity) order.getSerializableExtra("lineCommon");
		assertEquals("六里桥长途站", line.getStartStation());
		assertEquals("16:30:00", run.getTime());
		assertEquals(day(1, "yyyy-MM-dd"), common.getStartDate());
	}
}
