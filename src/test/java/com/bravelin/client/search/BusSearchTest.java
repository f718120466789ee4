/*
 * Walks the bus-ticket search of the home tab and the screens it starts: the place picker, the
 * calendar, the line list and the order form intent, along with custom views used there.
 * Robolectric does not run activities started for a result, so pickPlace and pickDate build the
 * started screen from its intent, act on it and return its result with receiveResult. The position
 * comes from system properties that fix sets and noFix clears after every test. Dates are counted
 * from today with day, so the sell-window checks hold on any run date, and background loads are
 * awaited with AppTest.waitFor before views are read.
 */
package com.bravelin.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.CityEntity;
import com.bravelin.client.beans.NoticeEntity;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.db.ArrivePlaceStore;
import com.bravelin.client.db.CityStore;
import com.bravelin.client.entity.LineBcEntity;
import com.bravelin.client.entity.LineCommonEntity;
import com.bravelin.client.entity.LineEntity;
import com.bravelin.client.service.DownArrivesService;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.view.AutoScrollView;
import com.bravelin.client.view.PinnedHeaderListView;
import com.bravelin.client.view.TabLayout;
import com.bravelin.client.widget.MCalendarView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The bus-ticket search of tab 1: places, date, line list and runs, on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class BusSearchTest {

	@BeforeClass
	public static void startServer() {
		AppTest.server();
	}

	/**
	 * The keys are in the same order as the values array in fix, which pairs them by index.
	 */
	private static final String[] FIX = {"amap.lat", "amap.lng", "amap.city", "amap.district", "amap.address"};

	/** The position the AMap stand-in reports (see its header). */
	private static void fix(String lat, String lng, String city, String district) {
		// The address is built from city and district, e.g. 北京市 and 丰台区 give 北京市丰台区1号.
		String[] values = {lat, lng, city, district, city + district + "1号"};
		for (int i = 0; i < FIX.length; i++) {
			System.setProperty(FIX[i], values[i]);
		}
	}

	@After
	public void noFix() {
		// Runs after every test, so a test that calls no fix starts with no position.
		for (String key : FIX) {
			System.clearProperty(key);
		}
	}

	private static String day(int fromToday, String pattern) {
		// e.g. day(8, "MM月dd日") is the date eight days from today in that pattern; day(0, ...) is
		// today.
		return DateFormatter.formatDate(DateFormatter.addDays(new Date(), fromToday), pattern);
	}

	private static View home(MainTabActivity tabs) {
		// Returns the view of whichever tab is current, which is the home tab only while no other
		// tab has been chosen.
		return ((TabLayout) tabs.findViewById(R.id.tablayout)).getCurrentFragment().getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps a place field of the home tab, types into the picker and takes its first group, or that group's first station. */
	private static void pickPlace(MainTabActivity tabs, int field, String typed, boolean station) {
		home(tabs).findViewById(field).performClick();
		ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
		ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class, started.intent).setup().get();
		ExpandableListView results = (ExpandableListView) chooser.findViewById(R.id.listview_citys_serched);
		// The text is set again on each poll because the search may find nothing until the place
		// data has loaded; each new setText runs the filter again.
		AppTest.waitFor(() -> {
			((TextView) chooser.findViewById(R.id.choose_filter_citysearch)).setText(typed);
			return results.getExpandableListAdapter().getGroupCount() > 0;
		});
		// A packed position for group 0 or child (0, 0) is turned into the flat position that
		// performItemClick expects; the view argument is null because it is not needed to pick.
		results.performItemClick(null, results.getFlatListPosition(station ? ExpandableListView.getPackedPositionForChild(0, 0)
				: ExpandableListView.getPackedPositionForGroup(0)), 0);
		// Choosing a place must finish the picker, which is what makes its result available.
		assertTrue(chooser.isFinishing());
		// The picker's result code and data are handed to the main screen as the platform would
		// when the picker closes.
		shadowOf(tabs).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/** Taps the date field of the home tab and the given day on the calendar screen. */
	private static void pickDate(MainTabActivity tabs, String date) {
		AppTest.waitFor(() -> AppPreferences.getHolidays(tabs) != null); // else the calendar waits for them
		home(tabs).findViewById(R.id.rlayout_startdate).performClick();
		ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
		CalenderViewActivity calendar = Robolectric.buildActivity(CalenderViewActivity.class, started.intent).setup().get();
		// The calendar needs the holidays (see above), so this tap is reached only after they are
		// stored.
		dayCell(calendar, date).performClick();
		assertTrue(calendar.isFinishing());
		shadowOf(tabs).receiveResult(started.intent, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
	}

	/** The day's cell on either month of the calendar screen. */
	private static MCalendarView.DayView dayCell(Activity calendar, String date) {
		// The day is searched on both months, because a date near the end of the sell window can
		// fall in the next month.
		for (int id : new int[] {R.id.first_calView, R.id.next_calView}) {
			MCalendarView month = (MCalendarView) calendar.findViewById(id);
			GridView days = (GridView) month.findViewById(R.id.grid_days);
			for (int i = 0; i < days.getChildCount(); i++) {
				MCalendarView.DayView cell = (MCalendarView.DayView) days.getChildAt(i);
				// Grids show leading and trailing days of neighbouring months; the month check
				// keeps only the cell of the view's own month, so a padding cell never wins.
				if (DateFormatter.formatDate(cell.getCalendar().getTime(), "yyyy-MM-dd").equals(date)
						&& cell.getCalendar().get(Calendar.MONTH) == month.getInitCalendar().get(Calendar.MONTH)) {
					return cell;
				}
			}
		}
		// Reached when the date is on neither month, e.g. outside the window the calendar shows.
		throw new AssertionError("no cell for " + date);
	}

	private static View find(View v, String text) {
		// Depth-first; returns the first TextView whose whole text equals the text, or null if
		// there is none.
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
		// A position in 丰台区 near the west station makes the home tab fill in 北京 西站 as the start.
		fix("39.8946", "116.3220", "北京市", "丰台区");
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AppTest.waitFor(() -> text(home(tabs), R.id.tv_start).equals("北京 西站"));

		pickDate(tabs, day(8, "yyyy-MM-dd"));
		// Pinyin letters find the city; false takes the group, the city itself, not one of its
		// stations.
		pickPlace(tabs, R.id.tv_arrive, "tianj", false);
		assertEquals("天津", text(home(tabs), R.id.tv_arrive));
		// The picked date survives picking a place, eight days ahead while the start is still 北京.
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
		// The flag tells the line list that the chosen date had to be moved back to fit the
		// start's sell window.
		assertTrue(list.getBooleanExtra("isOutOfSellRangle", false));

		// Without a position, the next launch cannot locate and must show the places it saved.
		noFix();
		MainTabActivity again = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		assertEquals("天津", text(home(again), R.id.tv_start));
		assertEquals("北京 西站", text(home(again), R.id.tv_arrive));
		// restoring it kept it for the launch after
		MainTabActivity third = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		assertEquals("北京 西站", text(home(third), R.id.tv_arrive));
	}

	@Test
	public void hotLinesBannersAndNoticesOfTheHomeTabOpenTheirPages() {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// The hot line and the notice show that the home data has arrived, while the open cities
		// and the city store give the sell days used below.
		AppTest.waitFor(() -> find(home(tabs), "北京 - 保定") != null && find(home(tabs), "元旦假期车票已开售，请提前购票") != null
				&& AppPreferences.getOpenCities(tabs) != null && CityStore.getInstance(tabs).getCityByName("天津") != null); // the sell days

		// a day 北京 sells, past 天津's last one: the hot line 天津 - 北京 opens on 天津's last day
		pickDate(tabs, day(9, "yyyy-MM-dd"));
		GridView hot = (GridView) home(tabs).findViewById(R.id.nscroll_gridview_hotlines);
		// Position 3 of the hot-line grid is the line 天津 - 北京 in the server's data.
		hot.performItemClick(hot.getChildAt(3), 3, 3);
		assertEquals(day(6, "MM月dd日"), text(home(tabs), R.id.tv_startdate));
		Intent list = shadowOf(tabs).getNextStartedActivity();
		assertEquals(LinelistActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("天津", list.getStringExtra("startStation"));
		assertEquals("北京", list.getStringExtra("endStation"));
		assertEquals(day(6, "yyyy-MM-dd"), list.getStringExtra("startDate"));
		LinelistActivity lines = Robolectric.buildActivity(LinelistActivity.class, list).setup().get();
		// The date strip of the opened list must show the moved day, which proves the list opened
		// on 天津's last sell day.
		AppTest.waitFor(() -> find(lines.findViewById(R.id.slidedatelayout), AppUtils.formatDateLabel(lines, day(6, "yyyy-MM-dd"))) != null);

		find(home(tabs), "元旦假期车票已开售，请提前购票").performClick();
		Intent notice = shadowOf(tabs).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), notice.getComponent().getClassName());
		// The notice opens its page under the server's base URL with the path the server gave.
		assertEquals(AppTest.server().baseUrl() + "h5/page/notice-newyear.html", notice.getStringExtra("key_webview_url"));

		View slide = home(tabs).findViewById(com.daimajia.slider.library.R.id.daimajia_slider_image);
		((View) slide.getParent()).performClick();
		Intent banner = shadowOf(tabs).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), banner.getComponent().getClassName());
		assertEquals(AppTest.server().baseUrl() + "h5/page/act-newuser.html", banner.getStringExtra("key_webview_url"));
	}

	@Test
	public void aNewStationStartPrefetchesItsCountysArrivalsForThePicker() {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// true takes the first station of the 天津 group, so the start shown is city and station
		// with a space between them.
		pickPlace(tabs, R.id.tv_start, "天津站", true);
		assertEquals("天津 站", text(home(tabs), R.id.tv_start));
		Intent prefetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Services started earlier are skipped until the one for 天津 is found; if none is found,
		// prefetch is null and the assertion below throws.
		while (prefetch != null && !"天津".equals(prefetch.getStringExtra("start"))) {
			prefetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		assertEquals(DownArrivesService.class.getName(), prefetch.getComponent().getClassName());
		// Robolectric does not run started services, so the prefetch is created and started by
		// hand from its intent.
		Robolectric.buildIntentService(DownArrivesService.class, prefetch).create().startCommand(0, 1);

		// The arrivals are stored in the background, so the test waits for the store before
		// opening the picker.
		AppTest.waitFor(() -> !ArrivePlaceStore.getInstance(tabs).getCanArriveCities("天津").isEmpty());

		home(tabs).findViewById(R.id.tv_arrive).performClick();
		ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class,
				shadowOf(tabs).getNextStartedActivityForResult().intent).setup().get();
		GridView hot = (GridView) chooser.findViewById(R.id.gridview_citys_hot);
		// The arrival hot list holds exactly the two places the store has for 天津.
		assertEquals(2, hot.getAdapter().getCount());
		assertEquals("北京", hot.getAdapter().getItem(0));
		assertEquals("北京西站", hot.getAdapter().getItem(1));
		ExpandableListView results = (ExpandableListView) chooser.findViewById(R.id.listview_citys_serched);
		((TextView) chooser.findViewById(R.id.choose_filter_citysearch)).setText("bj");
		assertEquals("北京", ((CityEntity) results.getExpandableListAdapter().getGroup(0)).getName());
	}

	@Test
	public void arrivalsFetchedForTwoStartsAreStoredUnderEachStart() {
		Application app = RuntimeEnvironment.getApplication();
		DownArrivesService service = Robolectric.buildIntentService(DownArrivesService.class,
				new Intent(app, DownArrivesService.class).putExtra("start", "天津")).create().handleIntent().get();
		// onHandleIntent is protected, so reflection calls it a second time on the same service
		// with 北京.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(app, DownArrivesService.class).putExtra("start", "北京")));
		ArrivePlaceStore store = ArrivePlaceStore.getInstance(app);
		AppTest.waitFor(() -> !store.getCanArriveCities("天津").isEmpty() && !store.getCanArriveCities("北京").isEmpty());
		// Each start keeps its own list, so the second fetch does not replace the first.
		assertEquals("北京", store.getCanArriveCities("天津").get(0).getName());
		assertEquals("天津", store.getCanArriveCities("北京").get(0).getName());
	}

	@Test
	public void thePlacePickerOffersLocatedHotAndPastPlacesFindsByNameAndReportsAnUnknownOne() {
		// A position in 天津's 河北区, so the picker's located row shows a 天津 station.
		fix("39.1365", "117.2103", "天津市", "河北区");
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// The hot starts must be stored before the picker opens, since its hot grid is filled from
		// them.
		AppTest.waitFor(() -> !AppPreferences.getHotStart(tabs).isEmpty());
		home(tabs).findViewById(R.id.tv_start).performClick();
		ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
		ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class, started.intent).setup().get();
		GridView hot = (GridView) chooser.findViewById(R.id.gridview_citys_hot);
		assertEquals("北京", hot.getAdapter().getItem(0));
		assertEquals("天津", hot.getAdapter().getItem(1));
		GridView hotLines = (GridView) chooser.findViewById(R.id.nscroll_gridview_hotlines);
		// The located row and the hot lines are both filled in the background, so both are
		// awaited.
		AppTest.waitFor(() -> text(chooser.getWindow().getDecorView(), R.id.tv_cityloc).equals("天津站") && hotLines.getCount() > 0);
		// A hot line in the picker opens the line list from the picker itself, not through the
		// picker's result.
		hotLines.performItemClick(null, 0, 0);
		Intent list = shadowOf(chooser).getNextStartedActivity();
		assertEquals(LinelistActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("天津", list.getStringExtra("startStation"));
		// Choosing the located row sets the picker's result to the city, which the home tab then
		// shows.
		chooser.findViewById(R.id.rlayout_city_loc).performClick();
		shadowOf(tabs).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("天津", text(home(tabs), R.id.tv_start));

		home(tabs).findViewById(R.id.tv_start).performClick();
		ChooseCityActivity again = Robolectric.buildActivity(ChooseCityActivity.class,
				shadowOf(tabs).getNextStartedActivityForResult().intent).setup().get();
		// The place just chosen heads the history on the next opening.
		assertEquals("天津", ((GridView) again.findViewById(R.id.gridview_citys_history)).getAdapter().getItem(0));
		ExpandableListView results = (ExpandableListView) again.findViewById(R.id.listview_citys_serched);
		TextView search = (TextView) again.findViewById(R.id.choose_filter_citysearch);
		AppTest.waitFor(() -> {
			search.setText("廊坊");
			return results.getExpandableListAdapter().getGroupCount() > 0;
		});
		// Child (0, 0) is the first station of the first group found.
		assertEquals("廊坊汽车站", ((CityEntity) results.getExpandableListAdapter().getChild(0, 0)).getName());
		search.setText("乌有乡");
		// An unknown name leaves no groups, and the feedback view is then shown.
		assertEquals(0, results.getExpandableListAdapter().getGroupCount());
		View report = again.findViewById(R.id.tv_feedback);
		assertTrue(report.isShown());
		report.performClick();
		// The report is sent in the background; the server keeps the unknown keywords it received.
		AppTest.waitFor(() -> AppTest.server().unknownKeywords().contains("乌有乡"));
	}

	@Test
	public void pastStartPlacesKeepTheSixLatest() {
		// Seven places are picked, one more than the history keeps, each in a new picker opened
		// for the start field.
		for (String station : new String[] {"北京西站", "六里桥长途站", "四惠长途站", "天津站", "天津西站", "廊坊汽车站", "保定汽车站"}) {
			ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), ChooseCityActivity.class).putExtra("flag", 0)).setup().get();
			ExpandableListView results = (ExpandableListView) chooser.findViewById(R.id.listview_citys_serched);
			AppTest.waitFor(() -> {
				((TextView) chooser.findViewById(R.id.choose_filter_citysearch)).setText(station);
				return results.getExpandableListAdapter().getGroupCount() > 0;
			});
			results.performItemClick(null, results.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
			// The station picked is returned in the result extra, so every pick is known to have
			// been recorded.
			assertEquals(station, shadowOf(chooser).getResultIntent().getStringExtra("station"));
		}
		ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChooseCityActivity.class).putExtra("flag", 0)).setup().get();
		GridView history = (GridView) chooser.findViewById(R.id.gridview_citys_history);
		// The newest comes first: 保定汽车站, the last pick, is at 0; 六里桥长途站, the second pick, is at 5;
		// and 北京西站, the first pick, has dropped out.
		assertEquals(6, history.getAdapter().getCount());
		assertEquals("保定汽车站", history.getAdapter().getItem(0));
		assertEquals("六里桥长途站", history.getAdapter().getItem(5));
	}

	@Test
	public void theCalendarOpensOnTheChosenDayMarksHolidaysAndReturnsThePickedDay() {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AppTest.waitFor(() -> AppPreferences.getHolidays(tabs) != null);
		home(tabs).findViewById(R.id.rlayout_startdate).performClick();
		Intent intent = shadowOf(tabs).getNextStartedActivityForResult().intent;
		CalenderViewActivity calendar = Robolectric.buildActivity(CalenderViewActivity.class, intent).setup().get();
		MCalendarView.DayView today = dayCell(calendar, day(0, "yyyy-MM-dd"));
		// Today's cell shows the word for today in place of its day number.
		assertEquals("今天", today.getSolarText());
		// The lunar line is not checked word for word here, only that it is filled.
		assertTrue(today.getLunarText().length() >= 2);
		MCalendarView month = (MCalendarView) calendar.findViewById(R.id.first_calView);
		// The rest and work marks come from the holiday list the server gave, for fixed days that
		// list holds.
		assertEquals("休", month.getHolidayMark(DateFormatter.parseDate("2027-01-01", "yyyy-MM-dd")));
		assertEquals("班", month.getHolidayMark(DateFormatter.parseDate("2027-02-14", "yyyy-MM-dd")));

		dayCell(calendar, day(3, "yyyy-MM-dd")).performClick();
		assertTrue(calendar.isFinishing());
		// The picked day is returned as a yyyy-MM-dd string in the date extra.
		assertEquals(day(3, "yyyy-MM-dd"), shadowOf(calendar).getResultIntent().getStringExtra("date"));
	}

	@Test
	public void calendarDaysShowLunarDaysAndFestivalsButNoFestivalInALeapMonth() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalenderViewActivity.class);
		CalenderViewActivity calendar = Robolectric.buildActivity(CalenderViewActivity.class, intent).setup().get();
		MCalendarView month = (MCalendarView) calendar.findViewById(R.id.first_calView);
		// lunar() sets the month view to each date in turn, so one view serves dates in different
		// months.
		assertEquals("除夕", lunar(month, "2027-02-05"));
		assertEquals("春节", lunar(month, "2027-02-06"));
		assertEquals("初二", lunar(month, "2027-02-07"));
		assertEquals("情人节", lunar(month, "2027-02-14"));
		assertEquals("元宵节", lunar(month, "2027-02-20"));
		assertEquals("清明节", lunar(month, "2027-04-05"));
		assertEquals("端午节", lunar(month, "2028-05-28"));
		// A day in a leap month shows the leap month's name, not the festival that falls on the
		// same day of the ordinary month.
		assertEquals("闰五月", lunar(month, "2028-06-23"));
		assertEquals("初五", lunar(month, "2028-06-27"));
	}

	/** A holiday list answered with a page that is not JSON still leaves both months to pick from. */
	@Test
	public void theCalendarIsBuiltWhenTheHolidayAnswerIsNotJson() {
		// The app's own holiday load is awaited first, so it cannot save holidays again after the
		// next line clears them.
		AppTest.waitFor(() -> AppPreferences.getHolidays(RuntimeEnvironment.getApplication()) != null);
		AppPreferences.saveHolidays(RuntimeEnvironment.getApplication(), null); // none kept, so the screen asks
		String base = HttpHelper.getBaseServerUrl();
		ReflectionHelpers.setStaticField(HttpHelper.class, "baseServerUrl", base + "missing/"); // answers 404 in plain text
		try {
			CalenderViewActivity calendar = Robolectric.buildActivity(CalenderViewActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), CalenderViewActivity.class)).setup().get();
			// An adapter on the first month's grid means the month was built, even though the
			// holiday answer could not be parsed.
			AppTest.waitFor(() -> ((GridView) calendar.findViewById(R.id.first_calView).findViewById(R.id.grid_days)).getAdapter() != null);
		} finally {
			// The base URL is restored even when the wait fails, since it is a static field shared
			// by the tests that follow.
			ReflectionHelpers.setStaticField(HttpHelper.class, "baseServerUrl", base);
		}
	}

	/** On 20 February ten sell days reach 1 March, so March is shown to pick from. */
	@Test
	public void theNextMonthShowsWhenTheSellDaysReachIntoIt() {
		ActivityController<CalenderViewActivity> controller = Robolectric.buildActivity(CalenderViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CalenderViewActivity.class).putExtra("key_day_range", 10));
		// controller.get() gives the activity before onCreate, so setting today here is seen when
		// setup builds the months.
		controller.get().today.set(2027, Calendar.FEBRUARY, 20);
		View next = controller.setup().get().findViewById(R.id.next_calView);
		// The months are filled asynchronously, so the grid's adapter is awaited before visibility
		// is checked.
		AppTest.waitFor(() -> ((GridView) next.findViewById(R.id.grid_days)).getAdapter() != null);
		assertEquals(View.VISIBLE, next.getVisibility());
	}

	/** The lunar line of the day's cell when the month view shows that day's month. */
	private static String lunar(MCalendarView month, String date) {
		Calendar day = Calendar.getInstance();
		day.setTime(DateFormatter.parseDate(date, "yyyy-MM-dd"));
		// A range of 10 is passed with each init; the month view shows the month of the day it is
		// given.
		month.init(day, 10);
		GridView grid = (GridView) month.findViewById(R.id.grid_days);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Cells are built from the adapter rather than read from laid-out children, so no
			// layout pass is needed; the first cell whose date matches is used.
			MCalendarView.DayView cell = (MCalendarView.DayView) grid.getAdapter().getView(i, null, grid);
			if (DateFormatter.formatDate(cell.getCalendar().getTime(), "yyyy-MM-dd").equals(date)) {
				return cell.getLunarText();
			}
		}
		throw new AssertionError("no cell for " + date);
	}

	private static LinelistActivity lineList(String start, String arrive, String date) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinelistActivity.class)
				.putExtra("startStation", start).putExtra("endStation", arrive)
				.putExtra("startDate", date).putExtra("isOutOfSellRangle", false);
		return Robolectric.buildActivity(LinelistActivity.class, intent).setup().get();
	}

	@Test
	public void aLineOpensOnItsRunsAndARunTapOpensTheOrderForm() {
		LinelistActivity list = lineList("北京", "天津", day(1, "yyyy-MM-dd"));
		ExpandableListView lines = (ExpandableListView) list.findViewById(R.id.pexplistview);
		// The first line's runs open on their own, and the ad shows after its answer arrives.
		AppTest.waitFor(() -> lines.isGroupExpanded(0) && list.findViewById(R.id.imv_ad).isShown());
		assertEquals(2, lines.getExpandableListAdapter().getGroupCount());
		// Runs are in time order, so the first run of the first line is the earliest one.
		assertEquals("07:00:00", ((LineBcEntity) lines.getExpandableListAdapter().getChild(0, 0)).getTime());
		list.findViewById(R.id.imv_ad).performClick();
		Intent ad = shadowOf(list).getNextStartedActivity();
		assertEquals(AppTest.server().baseUrl() + "h5/page/ad-insurance.html", ad.getStringExtra("key_webview_url"));

		// another day from the date strip, tapped while the second line's runs are on their way:
		// they are not put on the new day's list
		lines.performItemClick(null, lines.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
		find(list.findViewById(R.id.slidedatelayout), day(2, "MM月dd日") + " 后天").performClick();
		// Switching the day collapses the lines at once, before the new day's answer comes.
		assertTrue(!lines.isGroupExpanded(0));
		AppTest.waitFor(() -> lines.isGroupExpanded(0));
		AppTest.run(300);
		assertFalse(lines.isGroupExpanded(1));
		lines.performItemClick(null, lines.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
		AppTest.waitFor(() -> lines.isGroupExpanded(1));
		// Child (1, 2) is the third run of the second line, which starts at 六里桥长途站.
		lines.performItemClick(null, lines.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 2)), 2);
		Intent order = shadowOf(list).getNextStartedActivity();
		assertEquals(EditOrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("六里桥长途站", ((LineEntity) order.getSerializableExtra("line")).getStartStation());
		assertEquals("16:30:00", ((LineBcEntity) order.getSerializableExtra("lineBc")).getTime());
		// The order form gets the line, the run and the chosen day as serializable extras.
		assertEquals(day(2, "yyyy-MM-dd"), ((LineCommonEntity) order.getSerializableExtra("lineCommon")).getStartDate());
	}

	@Test
	public void anEmptyRouteSaysSoAndARunUnderAnHourAwayAsksFirst() {
		LinelistActivity empty = lineList("廊坊", "唐山", day(1, "yyyy-MM-dd"));
		// With no lines on the route, the list screen shows a message naming both places.
		AppTest.waitFor(() -> find(empty.getWindow().getDecorView(), "没有查询到 廊坊-唐山 的网售车票") != null);
		assertTrue(find(empty.getWindow().getDecorView(), "没有查询到 廊坊-唐山 的网售车票").isShown());

		// the app's clock, corrected by the server difference, stands 45 minutes before tomorrow's 07:00 run
		AppTest.waitFor(() -> AppPreferences.getRefreshApiPeriod(empty) > 0);
		long departure = DateFormatter.parseDate(day(1, "yyyy-MM-dd") + " 07:00", "yyyy-MM-dd HH:mm").getTime();
		// The diff is now minus (departure − 45 min − 30 s), so the corrected clock reads 45.5
		// minutes before the run; the extra 30 s keeps the whole minutes at 45 while the test
		// runs.
		AppPreferences.setServerTimeDiff(empty, System.currentTimeMillis() - (departure - 45 * 60000L - 30000L));
		LinelistActivity list = lineList("北京", "天津", day(1, "yyyy-MM-dd"));
		ExpandableListView lines = (ExpandableListView) list.findViewById(R.id.pexplistview);
		AppTest.waitFor(() -> lines.isGroupExpanded(0));
		lines.performItemClick(null, lines.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		// A run this close asks first, so nothing is started before the dialog is answered.
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("该车次还有45分钟就要发车了 ,你确定要继续购买吗？",
				((TextView) confirm.findViewById(R.id.tv_msg)).getText().toString().trim());
		confirm.findViewById(R.id.btn_positive).performClick();
		// Confirming opens the order form for the run that was tapped.
		Intent order = shadowOf(list).getNextStartedActivity();
		assertEquals(EditOrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("07:00:00", ((LineBcEntity) order.getSerializableExtra("lineBc")).getTime());
	}

	/** The home tab's header, pulled down, eases back after the finger lifts instead of snapping back. */
	@Test
	public void theHomeHeaderPulledDownEasesBackOnRelease() {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		ViewGroup pull = (ViewGroup) home(tabs).findViewById(R.id.pullanimlayout);
		// The second child of the first child is the content, whose top margin the pull moves.
		View content = ((ViewGroup) pull.getChildAt(0)).getChildAt(1);
		int rest = ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).topMargin;
		// A press at y=100 and a move to y=400 drag the header 300 px down before the finger
		// lifts.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 400, 0));
		assertTrue(((ViewGroup.MarginLayoutParams) content.getLayoutParams()).topMargin > rest); // the first frame of the way back
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// 600 ms of main-looper time is enough for the way back to end exactly at the margin the
		// content had at rest.
		assertEquals(rest, ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).topMargin);
	}

	/** A notice ticker made in code takes four notices and steps through all of them before it starts over. */
	@Test
	public void aNoticeTickerMadeInCodeShowsEveryNotice() {
		AutoScrollView ticker = new AutoScrollView(RuntimeEnvironment.getApplication());
		List<NoticeEntity> notices = new ArrayList<NoticeEntity>();
		for (int i = 0; i < 4; i++) {
			notices.add(new NoticeEntity());
			notices.get(i).setNotice("通知" + i);
		}
		ticker.setNotices(notices);
		ticker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)); // holds the timer's own steps
		// One step is the height of the first notice row, and the ticker is laid out exactly that
		// tall, so each step moves one notice.
		int step = ((ViewGroup) ticker.getChildAt(0)).getChildAt(0).getLayoutParams().height;
		ticker.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(step, View.MeasureSpec.EXACTLY));
		ticker.layout(0, 0, 480, step);
		for (int page = 1; page <= 4; page++) {
			ticker.scrollToNext();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// After the fourth step the scroll stands at 4 × step, a position past the fourth
			// notice's 3 × step, instead of jumping back to 0.
			assertEquals(page * step, ticker.getScrollY());
		}
	}

	/** A list given its pinned header before any adapter lays out. */
	@Test
	public void aPinnedHeaderListWithoutAnAdapterLaysOut() {
		PinnedHeaderListView list = new PinnedHeaderListView(RuntimeEnvironment.getApplication());
		TextView header = new TextView(RuntimeEnvironment.getApplication());
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		// The header is set before any adapter exists, so measuring and laying out must cope with
		// there being no adapter.
		list.setPinnedHeaderView(header);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// The header must be given the list's full width of 480, as its MATCH_PARENT width asks.
		assertEquals(480, header.getWidth());
	}
}
