/*
 * Shows a two-month picker for a departure date and hands the tapped date back to the caller.
 * onCreate reads the initial date and the sellable range from the intent. It marks the initial
 * date on whichever month view matches, then gets the holiday list from AppPreferences, or from
 * the server when none is stored. Either way showHolidays runs next: it initialises both month
 * views, hides the second one when the sellable range ends inside the current month, and scrolls
 * to the first sellable day once layout is done. showHolidays moves the shared today field one
 * month forward, so any code after it sees next month.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.entity.HolidayEntity;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.widget.MCalendarView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CalenderViewActivity extends HeaderActivity {
    private final String tag = this.getClass().getSimpleName();
    private MCalendarView.OnDayClickListener dayChangeListener;
    private MCalendarView firstCalView, nextCalView;
    private ScrollView scrollView;
    /**
     * today starts as the current moment and is shared with showHolidays, which moves it forward
     * one month. initDate stays null unless the intent carries a non-empty key_init_day string.
     */
    public Calendar today = Calendar.getInstance(),
            initDate = null;
    private int dayRange;//日期选择范围

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        setHeaderTitle("选择出发日期");
        hideRightButton();
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        firstCalView = (MCalendarView) findViewById(R.id.first_calView);
        nextCalView = (MCalendarView) findViewById(R.id.next_calView);

        Intent dateIntent = getIntent();
        String initStringDate = dateIntent.getStringExtra("key_init_day");
        // When the caller gives no key_day_range, the range falls back to the
        // client_sellday_rangle integer resource.
        dayRange = dateIntent.getIntExtra("key_day_range", getResources().getInteger(R.integer.client_sellday_rangle));
        if (!TextUtils.isEmpty(initStringDate)) {
            initDate = Calendar.getInstance();
            // The string is parsed with the yyyy-MM-dd pattern, so the caller must pass a date in
            // that form.
            initDate.setTime(DateFormatter.parseDate(initStringDate, "yyyy-MM-dd"));
        }

        // Both month views share this listener. A tap puts the chosen date string in the "date"
        // extra, sets RESULT_OK and closes the picker, so the caller receives it in its
        // onActivityResult.
        dayChangeListener = new MCalendarView.OnDayClickListener() {
            @Override
            public void onDaySelected(String stringDate) {
                Intent intent = new Intent();
                intent.putExtra("date", stringDate);
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        firstCalView.setOnDayChangeListener(dayChangeListener);
        nextCalView.setOnDayChangeListener(dayChangeListener);

        if (initDate != null) {
            // Only months are compared, not years, and the modulo handles the turn of the year. If
            // today is in December (MONTH 11) and initDate is in January (MONTH 0), (11 + 1) % 12
            // is 0, so the second view is checked. An initial date in any other month marks
            // neither view.
            if (today.get(Calendar.MONTH) == initDate.get(Calendar.MONTH)) {
                firstCalView.setCheckedCalendar(initDate);
            } else if ((today.get(Calendar.MONTH) + 1) % 12 == initDate.get(Calendar.MONTH)) {
                nextCalView.setCheckedCalendar(initDate);
            }
        }

        List<HolidayEntity> holidays = AppPreferences.getHolidays(getApplicationContext());
        // A stored list is shown at once. Otherwise each callback path in requestHolidays ends in
        // showHolidays, so the month views are initialised even when the fetch fails.
        if (holidays == null) {
            requestHolidays();
        } else {
            showHolidays(holidays);
        }

    }

    /**
     * holidays is null when the fetch failed or the server answered with an error; it is passed on
     * to both views as it is.
     */
    private void showHolidays(List<HolidayEntity> holidays) {
        firstCalView.setHolidayList(holidays);
        firstCalView.init(today, dayRange);
        Calendar last = (Calendar) today.clone();
        // The last sellable day counts from the unshifted date. Example: today is 10 February and
        // dayRange is 15. last becomes 24 February, still February, so nextCalView is hidden; on
        // 20 February it becomes 6 March, and nextCalView stays shown.
        last.add(Calendar.DAY_OF_YEAR, dayRange - 1);
        int month = today.get(Calendar.MONTH);
        // firstCalView and last must be set before this line, because they need the unshifted date.
        today.add(Calendar.MONTH, 1);
        nextCalView.setHolidayList(holidays);
        nextCalView.init(today, dayRange);
        // month still holds today's month from before the shift, so the second view is hidden only
        // when the whole sellable range fits in the current month.
        if (last.get(Calendar.MONTH) == month) {
            nextCalView.setVisibility(View.GONE);
        }

        // 滚动到第一个可售日期所在位置
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                MCalendarView.DayView view = firstCalView.getFirstSellDay();
                if (view != null) {
                    int[] first = new int[2];
                    view.getLocationInWindow(first);
                    int[] scroll = new int[2];
                    scrollView.getLocationInWindow(scroll);
                    Log.i("view.y", "first.y:" + first[1] + "scroll.y:" + scroll[1]);
                    // The offset is the day's window y minus the scroll view's window y. For
                    // example, a day at 900 and a scroll view at 200 give a scroll of 700.
                    int scrollCal = (first[1] - scroll[1]);
                    Log.i("scrollCal", "" + scrollCal);
                    scrollView.scrollTo(0, scrollCal);
                }
            }
        });
    }

    /**
     * Posts the default parameters to /festival/list.json. A success with code "0" parses the data
     * array into HolidayEntity objects, caches them in AppPreferences with the fetch time in
     * seconds, and shows them.
     */
    public void requestHolidays() {
        RequestParams params = HttpHelper.createDefaultParams(this);

        HttpHelper.post(this, "/festival/list.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(tag, String.valueOf(throwable.getMessage()));
                ErrorHandler.showNetworkError(throwable, CalenderViewActivity.this);
                // The calendar is still drawn, just without holidays.
                showHolidays(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A body that is not JSON, such as an HTML error page, fails the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i(tag, response.toString());
                    String code = response.getString("code");
                    // code is read as a string and compared with "0". Any other value draws the
                    // calendar without holidays and passes code and msg to ErrorHandler.
                    if (code.equals("0")) {
                        String data = response.getString("data");
                        List<HolidayEntity> holidays = JSON.parseArray(data, HolidayEntity.class);
                        AppPreferences.saveHolidays(getApplicationContext(), holidays);
                        AppPreferences.setHolidaysTime(getApplicationContext(), System.currentTimeMillis() / 1000);
                        showHolidays(holidays);
                    } else {
                        String msg = response.getString("msg");
                        showHolidays(null);
                        ErrorHandler.handleError(code, msg, CalenderViewActivity.this, 1110);
                    }

                } catch (JSONException e) {
                    // A response that lacks code, data or msg lands here, and the calendar is
                    // still drawn once, without holidays.
                    e.printStackTrace();
                    ErrorHandler.showServerError(e, CalenderViewActivity.this);
                    showHolidays(null);
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The page start here and the page end in onPause are paired for Umeng analytics under
        // className.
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
