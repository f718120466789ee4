/*
 * Month calendar widget: a header shows the month of the calendar passed to init, and a grid of
 * DayView cells covers the whole weeks around that month, one cell per day. DayAdapter maps each
 * grid position to a day counted from the week start and binds it through DayView.setCalendar,
 * which compares the day with startCalendar and sellDays, picks the holiday mark and captions, and
 * redraws. The holiday list and checked day are read when a cell is bound, while colours and sizes
 * are read when it is drawn. Taps on clickable cells reach the OnDayClickListener as a yyyy-MM-dd
 * string.
 */
package com.bravelin.client.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.entity.HolidayEntity;
import com.bravelin.client.util2.CalendarUtils;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.FormatUtils;
import com.bravelin.client.util2.LunarDate;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat") public class MCalendarView extends LinearLayout {
	GridView gridDays;
	TextView monthName;
	public OnDayClickListener dayChangeListener;
	DayAdapter adapter;

	/**
	 * ARGB colours filled from the DayView style attributes; the pressed variants replace the
	 * plain ones while a cell is checked or pressed.
	 */
	private int lunarTextColor;
	private int solarTextColor;
	private int pressedLunarTextColor;
	private int pressedSolarTextColor;
	private int pressedBackColor;
	private int defaultBackColor;
	private int bottomColor;

	private int backStyle;

	private Context context;
	/**
	 * Pixel sizes; the attribute fallbacks are converted from dip, but these initial values are
	 * used as they stand when no attribute is given.
	 */
	private float lunarTextSize = 15;
	private float solarTextSize = 15;
	private float pressedLunarTextSize = 18;
	private float pressedSolarTextSize = 18;

	/**
	 * Both are dip values converted with FormatUtils.dipToPx at use: cellSize is the diameter of
	 * the day circle and rowHeight the height given to every grid cell.
	 */
	private int cellSize = 45;
	/**
	 * Pixel values set in the constructor; spacing is the vertical gap between the stacked text
	 * lines of a cell.
	 */
	private int padding;
	private int spacing;
	private int lineWidth;
	private int rowHeight = 61;
	private int weekTextSize = 14;

	/**
	 * todayColor paints the start day's caption and lineColor the divider under every cell.
	 */
	private int todayColor = 0xffdd9402;
	private int lineColor = 0xffd8d8d8;
	/**
	 * Entries are matched by their yyyy-MM-dd date string; null means no cell gets a mark.
	 */
	private List<HolidayEntity> holidayList;

	public List<HolidayEntity> getHolidayList() {
		return holidayList;
	}

	public void setHolidayList(List<HolidayEntity> holidayList) {
		this.holidayList = holidayList;
	}

	public interface OnDayClickListener {
		void onDaySelected(String date);
	}

	public MCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// Each dip value is converted to pixels and truncated to int, so 1 dip at density 1.5
		// becomes 1 pixel.
		lineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DayView);
		// The case labels are the attribute positions within R.styleable.DayView.
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
			case R.styleable.DayView_dv01_lunarTextColor:
				setLunarTextColor(a.getColor(attr, getResources().getColor(R.color.black)));
				break;
			case R.styleable.DayView_dv02_solarTextColor:
				setSolarTextColor(a.getColor(attr, getResources().getColor(R.color.black)));
				break;

			case R.styleable.DayView_dv03_lunarTextSize:
				setLunarTextSize(a.getDimension(attr, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics())));
				break;

			case R.styleable.DayView_dv04_solarTextSize:
				setSolarTextSize(a.getDimension(attr, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics())));
				break;

			case R.styleable.DayView_dv05_pressedSolarTextColor:
				setPressedSolarTextColor(a.getColor(attr, getResources().getColor(R.color.black)));
				break;

			case R.styleable.DayView_dv06_pressedLunarTextColor:
				setPressedLunarTextColor(a.getColor(attr, getResources().getColor(R.color.black)));
				break;

			case R.styleable.DayView_dv07_pressedSolarTextSize:
				setPressedSolarTextSize(a.getDimension(attr, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics())));
				break;

			case R.styleable.DayView_dv08_pressedLunarTextSize:
				setPressedLunarTextSize(a.getDimension(attr, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics())));
				break;

			case R.styleable.DayView_dv09_defaultBackColor:
				setDefaultBackColor(a.getColor(attr, getResources().getColor(R.color.transparent)));
				break;
			case R.styleable.DayView_dv10_pressedBackColor:
				setPressedBackColor(a.getColor(attr, getResources().getColor(R.color.transparent)));
				break;
			case R.styleable.DayView_dv11_bottomColor:
				setBottomColor(a.getColor(attr, getResources().getColor(R.color.transparent)));
				break;
			case R.styleable.DayView_dv00_backStyle:
				setBackStyle(a.getInt(attr, 1));
				break;

			}
		}
		// Recycling must come after the last read from the TypedArray.
		a.recycle();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is attached to this view and must provide grid_days and month_name for the
		// lookups below.
		View v = inflater.inflate(R.layout.mcalendar_view, this, true);

		gridDays = (GridView) v.findViewById(R.id.grid_days);
		monthName = (TextView) v.findViewById(R.id.month_name);
	}

	/**
	 * Compared by formatted day only, so the time of day is ignored; it is read in setText, so a
	 * change shows when a cell is next bound.
	 */
	private Calendar checkedCalendar;
	/**
	 * Length of the day window counted from startCalendar.
	 */
	private int sellDays;

	/**
	 * initCalendar picks the month shown; startCalendar is taken when the view is created and is
	 * the reference day each cell is compared with.
	 */
	private Calendar initCalendar = Calendar.getInstance();
	private Calendar startCalendar = Calendar.getInstance();

	public Calendar getInitCalendar() {
		return initCalendar;
	}

	/**
	 * Must run before the grid shows anything, as DayAdapter's constructor reads initCalendar; the
	 * clone keeps later changes to the caller's calendar out of the grid.
	 */
	public void init(Calendar calendar, int sellDays) {
		this.initCalendar = (Calendar)calendar.clone();
		this.sellDays = sellDays;
		monthName.setText(CalendarUtils.formatTime(initCalendar.getTimeInMillis(), "yyyy年MM月"));
		adapter = new DayAdapter();
		gridDays.setAdapter(adapter);
	}

	/**
	 * Set by the most recently bound cell whose day equals startCalendar's day.
	 */
	private DayView firstSellDay = null;

	public Calendar getCheckedCalendar() {
		return checkedCalendar;
	}

	public void setCheckedCalendar(Calendar calendar) {
		this.checkedCalendar = calendar;
	}

	public OnDayClickListener getOnDayChangeListener() {
		return dayChangeListener;
	}

	public void setOnDayChangeListener(OnDayClickListener listener) {
		this.dayChangeListener = listener;
	}

	public int getBackStyle() {
		return backStyle;
	}

	public void setBackStyle(int backStyle) {
		this.backStyle = backStyle;
	}

	public int getBottomColor() {
		return bottomColor;
	}

	public void setBottomColor(int bottomColor) {
		this.bottomColor = bottomColor;
	}

	public int getLunarTextColor() {
		return lunarTextColor;
	}

	public void setLunarTextColor(int lunarTextColor) {
		this.lunarTextColor = lunarTextColor;
	}

	public int getSolarTextColor() {
		return solarTextColor;
	}

	public void setSolarTextColor(int solarTextColor) {
		this.solarTextColor = solarTextColor;
	}

	public float getLunarTextSize() {
		return this.lunarTextSize;
	}

	public void setLunarTextSize(float lunarTextSize) {
		this.lunarTextSize = lunarTextSize;
	}

	public float getSolarTextSize() {
		return this.solarTextSize;
	}

	public void setSolarTextSize(float solarTextSize) {
		this.solarTextSize = solarTextSize;
	}

	public int getPressedBackColor() {
		return pressedBackColor;
	}

	public void setPressedBackColor(int pressedBackColor) {
		this.pressedBackColor = pressedBackColor;
	}

	public int getDefaultBackColor() {
		return defaultBackColor;
	}

	public void setDefaultBackColor(int defaultBackColor) {
		this.defaultBackColor = defaultBackColor;
	}

	public int getPressedLunarTextColor() {
		return pressedLunarTextColor;
	}

	public void setPressedLunarTextColor(int pressedLunarTextColor) {
		this.pressedLunarTextColor = pressedLunarTextColor;
	}

	public int getPressedSolarTextColor() {
		return pressedSolarTextColor;
	}

	public void setPressedSolarTextColor(int pressedSolarTextColor) {
		this.pressedSolarTextColor = pressedSolarTextColor;
	}

	public float getPressedLunarTextSize() {
		return pressedLunarTextSize;
	}

	public void setPressedLunarTextSize(float pressedLunarTextSize) {
		this.pressedLunarTextSize = pressedLunarTextSize;
	}

	public float getPressedSolarTextSize() {
		return pressedSolarTextSize;
	}

	public void setPressedSolarTextSize(float pressedSolarTextSize) {
		this.pressedSolarTextSize = pressedSolarTextSize;
	}

	/**
	 * Scans the list for the first entry whose date string equals this day: type "1" yields 休,
	 * type "2" yields 班, and any other type, no match or a null list yields an empty string.
	 */
	public String getHolidayMark(Date date) {
		String mark = "";
		String dateStr = DateFormatter.formatDate(date, "yyyy-MM-dd");
		if (holidayList != null) {
			for (HolidayEntity holiday : holidayList) {
				if (holiday.getDate().equals(dateStr)) {
					if (holiday.getType().equals("1")) {
						return "休";
					} else if (holiday.getType().equals("2")) {
						return "班";
					}
					break;
				}

			}
		}
		return mark;
	}

	public DayView getFirstSellDay() {
		return firstSellDay;
	}

	public void setFirstSellDay(DayView firstSellDay) {
		this.firstSellDay = firstSellDay;
	}

	//日历中单日的格子视图
	public class DayView extends View implements View.OnClickListener {

		public DayView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			setOnClickListener(this);
		}

		public DayView(Context context) {
			this(context, null);
		}

		public DayView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		/**
		 * Sign of comparing the cell's day with startCalendar's day: negative before it, 0 on it,
		 * positive after; -1 until setCalendar runs.
		 */
		private int dayState = -1;
		/**
		 * Set in setCalendar: false while the last day of the window, lastSellCalendar, is later
		 * than this cell's day, true otherwise.
		 */
		private boolean sellable = true;
		private String solarText;
		private String lunarText;
		private Calendar calendar;
		private boolean checked;
		private boolean thisMonth;
		private boolean weekDay;
		private boolean selectable = true;
		private String holidayMark = "";

		/**
		 * Rebuilds the checked flag, holiday mark and both captions from this.calendar, so
		 * setCalendar must have run first.
		 */
		public void setText() {
			this.setChecked(false);
			if (checkedCalendar != null) {
				if (CalendarUtils.formatTime(checkedCalendar.getTimeInMillis(), "yyyy年MM月dd日").equals(CalendarUtils.formatTime(this.calendar.getTimeInMillis(), "yyyy年MM月dd日"))) {
					this.setChecked(true);
				}
			}

			holidayMark = getHolidayMark(this.calendar.getTime());
			solarText = this.calendar.get(Calendar.DAY_OF_MONTH) + "";
			LunarDate ld = new LunarDate(this.calendar.getTime());
			if (this.dayState == 0) {
				// The start day shows 今天 instead of its day number.
				this.solarText = "今天";
			}
			if (ld.hasSolarFestival()) {
				this.lunarText = ld.getSolarFestival();

			} else if (ld.hasLunarFestival() && !ld.getLunarMonth().substring(0, 1).equals("闰")) {
				this.lunarText = ld.getLunarFestival();

			} else if (ld.getSolarTerm().equals("清明")) {
				this.lunarText = "清明节";
			} else {
				this.lunarText = "";
				// Plain days show the lunar day, except 初一, which shows the lunar month name
				// followed by 月.
				if (ld.getLunarDay().equals("初一")) {
					this.lunarText = ld.getLunarMonth() + "月";
				} else {
					this.lunarText = ld.getLunarDay();
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning true consumes every touch on a non-clickable cell, so no press state or
			// click is ever triggered there.
			if (!this.isClickable()) {
				return true;
			}
			return super.onTouchEvent(event);
		}

		@Override
		public void setPressed(boolean pressed) {
			super.setPressed(pressed);
			// Redraws so the pressed colours and circle appear or vanish with the touch.
			refresh();
		}

		private void refresh() {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				postInvalidate();
			} else {
				invalidate();
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawColor(getBottomColor());
			// Cells outside the shown month get only the bottom colour and are disabled, so the
			// leading and trailing days of the grid stay blank and inert.
			if (initCalendar.get(Calendar.MONTH) != this.calendar.get(Calendar.MONTH)) {
				this.setEnabled(false);
				this.setClickable(false);
			} else {
				// A checked cell and a pressed cell share the same pressed background.
				drawBackground(canvas, checked || this.isPressed());
				if (getCalendar() != null) {
					drawText(canvas);
				}
			}
		}

		public void drawBackground(Canvas canvas, boolean isChecked) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			int color;
			if (isChecked) {
				color = getPressedBackColor();
			} else {
				color = getDefaultBackColor();
			}
			paint.setColor(color);
			// The circle is centred horizontally; with cellSize 45 its radius is 22.5 dip and its
			// centre sits 11 + 22.5 = 33.5 dip from the top of the 61 dip row.
			int x = getMeasuredWidth() / 2;
			paint.setStyle(Paint.Style.FILL);

			float radius = FormatUtils.dipToPx(context, cellSize) / 2;
			canvas.drawCircle(x, FormatUtils.dipToPx(context, 11) + radius, radius, paint);
		}

		public void drawText(Canvas canvas) {
			int lunarTextColor = getLunarTextColor();
			int solarTextColor = getSolarTextColor();

			Paint paint = new Paint();
			if (holidayMark.equals("休")) {
				paint.setColor(0xff48bb00);
			} else {
				paint.setColor(0xff3d8dff);
			}
			paint.setTextSize(FormatUtils.dipToPx(context, 10));
			Rect targetRect = new Rect();
			// Measuring 休 rather than the actual mark fixes the mark's position and the text stack
			// below it whatever the mark is; an empty mark draws nothing but still reserves the
			// space.
			paint.getTextBounds("休", 0, "休".length(), targetRect);
			int top = FormatUtils.dipToPx(context, 9) + targetRect.height();
			// The mark is hidden while the cell is checked or pressed.
			if (!checked & !this.isPressed()) {
				int w = (getMeasuredWidth()) / 2 - (targetRect.width() / 2);
				canvas.drawText(holidayMark, w, top, paint);

			}

			Paint solarPaint = new Paint();
			solarPaint.setAntiAlias(true);   //去除字边模糊
			solarPaint.setTextSize(getSolarTextSize());
			// The start day gets a fixed 14 dip caption in todayColor, overriding the configured
			// solar size.
			if (this.dayState == 0) {
				solarPaint.setTextSize(FormatUtils.dipToPx(context, 14));
				solarTextColor = todayColor;
			} else if (this.dayState < 0 || this.sellable) {
				this.setEnabled(false);
				this.setClickable(false);
				solarTextColor = getResources().getColor(R.color.gray_light);
				lunarTextColor = solarTextColor;
			}
			solarPaint.setColor(checked || this.isPressed() ? getPressedSolarTextColor() : solarTextColor);

			Rect solarTargetRect = new Rect();
			solarPaint.getTextBounds(getSolarText(), 0, getSolarText().length(), solarTargetRect);
			// Each line is centred by its own measured width, and its baseline drops by its height
			// plus spacing below the previous baseline.
			int solarX = (getMeasuredWidth()) / 2 - (solarTargetRect.width() / 2);
			top = top + solarTargetRect.height() + spacing;
			canvas.drawText(getSolarText(), solarX, top, solarPaint);

			Paint lunarPaint = new Paint();
			lunarPaint.setAntiAlias(true);
			lunarPaint.setTextSize(checked || this.isPressed() ? getPressedLunarTextSize() : getLunarTextSize());
			lunarPaint.setColor(checked || this.isPressed() ? getPressedLunarTextColor() : lunarTextColor);
			Rect lunarTargetRect = new Rect();
			lunarPaint.getTextBounds(getLunarText(), 0, getLunarText().length(), lunarTargetRect);
			int lunarX = (getMeasuredWidth()) / 2 - (lunarTargetRect.width() / 2);
			top = lunarTargetRect.height() + spacing + top;
			canvas.drawText(getLunarText(), lunarX, top, lunarPaint);

			Paint linePaint = new Paint();
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setAntiAlias(true);
			linePaint.setStrokeWidth(FormatUtils.dipToPx(context, 0.3f));
			linePaint.setColor(lineColor);
			// The divider sits 0.4 dip above the bottom so the 0.3 dip stroke stays inside the
			// cell.
			float y = getMeasuredHeight() - FormatUtils.dipToPx(context, 0.4f);
			canvas.drawLine(0, y, getMeasuredWidth(), y, linePaint);
		}

		public Calendar getCalendar() {
			return calendar;
		}

		public void setCalendar(Calendar calendar) {
			this.calendar = calendar;
			// Both days are normalised to yyyy-MM-dd so dayState compares days, not times.
			Date cellDay = DateFormatter.normalizeDate(this.calendar.getTime(), "yyyy-MM-dd");
			Date startDay = DateFormatter.normalizeDate(startCalendar.getTime(), "yyyy-MM-dd");
			Calendar lastSellCalendar;
			lastSellCalendar = (Calendar) startCalendar.clone();
			// With sellDays 3 the last day is the start day plus 2; it keeps startCalendar's time
			// of day, while cellDay is normalised.
			lastSellCalendar.add(Calendar.DAY_OF_YEAR, sellDays - 1);
			if (lastSellCalendar.getTime().compareTo(cellDay) > 0) {
				sellable = false;
			} else {
				sellable = true;
			}
			this.dayState = cellDay.compareTo(startDay);
			if (this.dayState == 0) {
				// Cells before the start day lose their clickable and pressed state here, in
				// addition to the greying in drawText.
				setFirstSellDay(this);
			} else if (this.dayState < 0) {
				this.setClickable(false);
				this.setPressed(false);
			}
			setText();
			refresh();

		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public void setThisMonth(boolean thisMonth) {
			this.thisMonth = thisMonth;
		}

		public void setWeekDay(boolean weekDay) {
			this.weekDay = weekDay;
		}

		public String getSolarText() {
			return solarText;
		}

		public void setSolarText(String solarText) {
			this.solarText = solarText;
		}

		public String getLunarText() {
			return lunarText;
		}

		public void setLunarText(String lunarText) {
			this.lunarText = lunarText;
		}

		@Override
		public void onClick(View v) {
			// Reports the cell's day as a yyyy-MM-dd string; a listener must be set before any
			// clickable cell is tapped.
			dayChangeListener.onDaySelected(DateFormatter.formatDate(this.getCalendar().getTime(), "yyyy-MM-dd"));
		}

	}

	public class DayAdapter extends BaseAdapter {
		private int cellCount = 0;

		@Override
		public Object getItem(int position) {
			return getDate(position);
		}

		Calendar startDate;

		public DayAdapter() {
			super();
			// The grid holds whole weeks: a month touching 5 weeks gives 35 cells, starting from
			// the first day of its first week.
			cellCount = CalendarUtils.getWeekOfMonth(initCalendar) * 7;
			startDate = CalendarUtils.getWeekStart(initCalendar);
		}

		@Override
		public int getCount() {
			return cellCount;
		}

		public Calendar getDate(int position) {
			Calendar calendar = (Calendar) startDate.clone();
			// Position 0 is the week start and position 34 is 34 days later, so neighbouring
			// months fill the edges.
			calendar.add(Calendar.DATE, position);
			return calendar;
		}

		private class ViewHolder {
			DayView dayView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				holder.dayView = new DayView(getContext());
				convertView = holder.dayView;
				// Every row gets rowHeight dip, so the circle and text offsets in DayView fit
				// within it.
				convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, FormatUtils.dipToPx(context, rowHeight)));

				convertView.setTag(holder);
			}
			// A recycled view brings its holder through the tag; the cell is rebound to the new
			// day either way.
			holder = (ViewHolder) convertView.getTag();
			Calendar date = getDate(position);
			holder.dayView.setCalendar(date);

			return convertView;
		}

	}
}
