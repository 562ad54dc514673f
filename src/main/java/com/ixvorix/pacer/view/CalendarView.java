/*
 * Shows one month as a grid of day cells under a title, with buttons to step a month back or
 * forward, and reports month changes and taps on days to an optional listener. initByCalendar
 * copies the given date into calendarCurrent, sets the title and builds a CalendarDateAdapter for
 * that month. The arrow buttons move calendarCurrent one month at a time and push it into the
 * adapter. The adapter starts the grid on the Sunday on or before the 1st and pads the grid to a
 * multiple of seven cells. It marks the days passed to updateWithEvents, and only those days come
 * back as tappable items.
 */
package com.ixvorix.pacer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

public class CalendarView extends FrameLayout {
	View rootView;
	TextView tvTitle;
	ImageButton ivPrev;
	ImageButton ivNext;
	GridView gvDates;

	LayoutInflater inflater;
	Context context;

	/**
	 * The view's own copy of the month shown. nextMonth and prevMonth change it in place, and
	 * getCurrentCalendar hands out clones so callers cannot move it.
	 */
	Calendar calendarCurrent;
	CalendarDateAdapter adapter;
	OnCalendarChangedListener listener;

	public interface OnCalendarChangedListener {
		public void onMonthChanged(Calendar calendar);

		public void onDateSelected(Calendar calendar);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.layout_calendar, null);
		addView(rootView);

		tvTitle = (TextView) rootView.findViewById(R.id.tv_calendar_title);
		ivPrev = (ImageButton) rootView.findViewById(R.id.ib_calendar_left);
		ivNext = (ImageButton) rootView.findViewById(R.id.ib_calendar_right);
		gvDates = (GridView) rootView.findViewById(R.id.gv_calendar);

		// Runs before any listener can be set, so no onMonthChanged fires for the first month.
		initByCalendar(Calendar.getInstance());

		gvDates.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops a parent such as a scrolling container from taking over the gesture.
				// Returning false still lets the grid handle the touch itself.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		gvDates.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Object item = adapterView.getAdapter().getItem(position);
				// getItem gives a Calendar only for days of the shown month that are in the event
				// set; padding days and days without events give null, and taps on them are
				// ignored.
				if (item != null && item instanceof Calendar && listener != null) {
					listener.onDateSelected((Calendar) item);
					// Focusing from touch first lets setSelection highlight the tapped cell.
					gvDates.requestFocusFromTouch();
					gvDates.setSelection(position);
				}

			}
		});
		ivPrev.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				prevMonth();
			}
		});
		ivNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				nextMonth();
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void initByCalendar(Calendar calendarStart) {
		// Cloned so that stepping months never changes the caller's Calendar.
		calendarCurrent = (Calendar) calendarStart.clone();
		updateTitle();
		adapter = new CalendarDateAdapter(calendarCurrent, context);
		gvDates.setAdapter(adapter);
		// Also resets the event days to an empty list, so marks from an earlier month are dropped.
		adapter.update(calendarCurrent);
		Calendar calendarToday = Calendar.getInstance();
		// the next button is hidden while the current month is shown
		if (calendarCurrent.get(Calendar.YEAR) == calendarToday.get(Calendar.YEAR)
				&& calendarCurrent.get(Calendar.MONTH) == calendarToday.get(Calendar.MONTH)) {
			ivNext.setVisibility(INVISIBLE);
		} else {
			ivNext.setVisibility(VISIBLE);
		}
	}

	private void updateTitle() {
		// Full month name then the four-digit year, in English whatever the device locale is.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.US);
		String title = sdf.format(calendarCurrent.getTime());
		tvTitle.setText(title);
	}

	public void nextMonth() {
		// Calendar.add rolls the year over and clamps the day of month. init finds the 1st from
		// whatever day remains, so the clamping does not shift the grid.
		calendarCurrent.add(Calendar.MONTH, 1);
		// The update clears the events before the listener hears of the new month, so a listener
		// that calls updateWithEvents inside onMonthChanged keeps its marks.
		adapter.update(calendarCurrent);
		updateTitle();
		if (listener != null) {
			listener.onMonthChanged(getCurrentCalendar());
		}

		// Hiding the next button once today's month is shown keeps the buttons from moving past
		// the current month.
		Calendar calendarToday = Calendar.getInstance();
		if (calendarCurrent.get(Calendar.YEAR) == calendarToday.get(Calendar.YEAR)
				&& calendarCurrent.get(Calendar.MONTH) == calendarToday.get(Calendar.MONTH)) {
			ivNext.setVisibility(INVISIBLE);
		} else {
			ivNext.setVisibility(VISIBLE);
		}

	}

	public void prevMonth() {
		// Stepping back always leaves a later month available, so the next button is shown again.
		ivNext.setVisibility(VISIBLE);
		calendarCurrent.add(Calendar.MONTH, -1);
		adapter.update(calendarCurrent);
		updateTitle();
		if (listener != null) {
			listener.onMonthChanged(getCurrentCalendar());
		}
	}

	public Calendar getCurrentCalendar() {
		return (Calendar) calendarCurrent.clone();
	}

	public void setOnCalendarChangedListener(OnCalendarChangedListener listener) {
		this.listener = listener;
		if (listener != null) {
			// Notifies at once so a new listener can load the events of the month already on
			// screen.
			listener.onMonthChanged(getCurrentCalendar());
		}
	}

	/**
	 * @param dateWithEvent
	 *            days of the month (Calendar.DATE) that have events
	 */
	public void updateWithEvents(Collection<? extends Integer> dateWithEvent) {
		// The days are only valid for the month shown. Any later month change clears them, so they
		// must be sent again after each onMonthChanged.
		adapter.updateWithEvents(dateWithEvent);
	}

	class CalendarDateAdapter extends BaseAdapter {
		private Calendar calendarStart;
		/**
		 * Count of leading cells taken from the previous month: DAY_OF_WEEK of the 1st minus one,
		 * so Sunday gives 0 and Saturday gives 6.
		 */
		private int offsetFirstDayToCalendarStart;
		private Calendar calendarCurrent;
		private Collection<? extends Integer> daysWithEvents;
		private Context context;

		public CalendarDateAdapter(Calendar calendar, Context context) {
			this.context = context;
			update(calendar);
		}

		@SuppressLint("UseSparseArrays")
		public void update(Calendar calendar) {
			calendarCurrent = (Calendar) calendar.clone();
			init();
			notifyDataSetChanged();
			daysWithEvents = new ArrayList<Integer>();
		}

		public void updateWithEvents(Collection<? extends Integer> eventDays) {
			daysWithEvents = eventDays;
			notifyDataSetChanged();
		}

		private void init() {
			// For example, if the 17th is current, the offset is 16 and the clone lands on the
			// 1st. If the 1st is a Wednesday (DAY_OF_WEEK 4), the offset is 3 and calendarStart is
			// the Sunday three days earlier.
			int offsetToFirstDayOfMonth = calendarCurrent.get(Calendar.DATE) - 1;

			Calendar calendarFirstDayOfMonth = (Calendar) calendarCurrent.clone();
			calendarFirstDayOfMonth.add(Calendar.DATE, -offsetToFirstDayOfMonth);
			offsetFirstDayToCalendarStart = calendarFirstDayOfMonth.get(Calendar.DAY_OF_WEEK) - 1;
			calendarStart = (Calendar) calendarFirstDayOfMonth.clone();
			calendarStart.add(Calendar.DATE, -offsetFirstDayToCalendarStart);
		}

		@Override
		public int getCount() {
			int days = offsetFirstDayToCalendarStart + calendarCurrent.getActualMaximum(Calendar.DATE);
			// Example: a 30-day month with offset 3 gives 33 cells, 33 % 7 = 5, so 2 trailing
			// cells are added for 35. A 28-day month starting on Sunday needs no padding.
			return days + (days % 7 == 0 ? 0 : (7 - days % 7));
		}

		@Override
		public Object getItem(int position) {
			Calendar cTemp;
			if (position >= offsetFirstDayToCalendarStart
					&& position < offsetFirstDayToCalendarStart + calendarCurrent.getActualMaximum(Calendar.DATE)) {
				cTemp = (Calendar) calendarStart.clone();
				cTemp.add(Calendar.DATE, position);
				if (daysWithEvents != null) {
					// Turns a grid position into a day of the month: the cell at the offset is day
					// 1. The int is boxed, so contains compares by value.
					int dayOfMonth = position - offsetFirstDayToCalendarStart + 1;
					if (daysWithEvents.contains(dayOfMonth)) {

					} else {
						cTemp = null;
					}
				}
			} else {
				cTemp = null;
			}
			return cTemp;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every cell, including padding days from the next or previous month, shows its real
			// date number.
			Calendar cTemp = (Calendar) calendarStart.clone();

			cTemp.add(Calendar.DATE, position);
			DateCellView cell;
			if (convertView == null) {
				cell = new DateCellView(context);
			} else {
				cell = (DateCellView) convertView;
			}

			// Every property is set again on each call, because a reused cell may still carry the
			// state of another position.
			cell.tvDay.setText("" + cTemp.get(Calendar.DATE));
			if (position >= offsetFirstDayToCalendarStart
					&& position < offsetFirstDayToCalendarStart + calendarCurrent.getActualMaximum(Calendar.DATE)) {
				cell.tvDay.setTextColor(Color.BLACK);

				int dayOfMonth = position - offsetFirstDayToCalendarStart + 1;
				// Expects a non-null collection; update always installs an empty list.
				if (daysWithEvents.contains(dayOfMonth)) {
					cell.viewEvent.setVisibility(View.VISIBLE);
				} else {
					cell.viewEvent.setVisibility(View.INVISIBLE);
				}
				cell.setBackgroundResource(R.drawable.bg_calendar_date_selector);
			} else {
				// Days outside the month are grey on plain white and get no selector background.
				cell.tvDay.setTextColor(Color.parseColor("#bbcbd3"));
				cell.setBackgroundColor(Color.WHITE);
				cell.viewEvent.setVisibility(View.INVISIBLE);
			}
			// DateCellView.onMeasure ignores this 50-pixel height and makes each cell as tall as
			// its width.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50);
			cell.setLayoutParams(lp);
			return cell;
		}
	}

	/**
	 * A day cell: a 5dp coloured bar, shown on event days, above the day number.
	 */
	class DateCellView extends LinearLayout {
		public TextView tvDay;

		public View viewEvent;

		public DateCellView(Context context) {
			super(context);
			setOrientation(VERTICAL);

			tvDay = new TextView(context);
			Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bol.ttf");
			tvDay.setTypeface(font);
			int padding = Utilities.convertDpToPixels(context, 2);

			setPadding(padding, padding, padding, padding);
			tvDay.setTextColor(Color.BLACK);
			tvDay.setGravity(Gravity.TOP | Gravity.LEFT);
			tvDay.setTextSize(22);

			LayoutParams lpTv = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			viewEvent = new View(context);
			viewEvent.setBackgroundColor(Color.parseColor("#69c07a"));
			viewEvent.setVisibility(View.INVISIBLE);

			// Added before the text, so in the vertical layout the bar sits above the number.
			addView(viewEvent, LayoutParams.MATCH_PARENT, Utilities.convertDpToPixels(context, 5));
			addView(tvDay, lpTv);
		}

		/**
		 * Builds no children, so tvDay and viewEvent stay null; the adapter only creates cells
		 * through the one-argument constructor.
		 */
		public DateCellView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int parentViewWidth = MeasureSpec.getSize(widthMeasureSpec);
			// Both dimensions are set exactly to the width the grid gives the column, which keeps
			// cells square.
			super.onMeasure(MeasureSpec.makeMeasureSpec(parentViewWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(parentViewWidth, MeasureSpec.EXACTLY));
		}
	}
}
