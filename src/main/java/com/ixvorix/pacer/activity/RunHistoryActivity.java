/*
 * Shows saved runs by calendar day. When the calendar reports a month change, that month's runs
 * are loaded from the database into a map keyed by day of month, and the calendar marks those
 * days. Selecting a date looks up that day's runs and binds or refreshes the list. Tapping a run
 * opens its summary.
 */
package com.ixvorix.pacer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.adapter.RunHistoryItemsAdapter;
import com.ixvorix.pacer.db.DatabaseHelper;
import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.utils.Utilities;
import com.ixvorix.pacer.view.CalendarView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class RunHistoryActivity extends BaseActivity implements
		CalendarView.OnCalendarChangedListener, AdapterView.OnItemClickListener {
	CalendarView calendarView;
	List<Run> runs;
	RunHistoryItemsAdapter adapter;
	ListView listView;
	HashMap<Integer, List<Run>> runsInMonth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run_history);
		initViews();
	}

	@Override
	protected void initViews() {
		super.initViews();
		calendarView = (CalendarView) findViewById(R.id.caledar_view);
		calendarView.setOnCalendarChangedListener(this);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onMonthChanged(Calendar month) {
		// runsInMonth must be filled by a month change before onDateSelected reads it.
		runsInMonth = DatabaseHelper.getInstance(this).getAllRunsInMonth(month);
		calendarView.updateWithEvents(runsInMonth.keySet());
	}

	@Override
	public void onDateSelected(Calendar date) {
		// The day of the month is taken by formatting the date as dd, so the seventh gives "07"
		// and the key 7.
		int day = Integer.parseInt(Utilities.getTime(date.getTimeInMillis(),
				"dd"));
		runs = runsInMonth.get(day);
		// A day with no runs leaves the list as it was, still showing the previously selected
		// day's runs.
		if (runs != null && runs.size() > 0) {
			if (adapter == null) {
				adapter = new RunHistoryItemsAdapter(this,
						R.layout.item_run_history, runs);
				listView.setAdapter(adapter);
			} else {
				// The existing adapter takes the new list directly and is told to redraw instead
				// of being recreated.
				adapter.runs = runs;
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		Run run = (Run) adapterView.getItemAtPosition(position);
		Intent intent = new Intent(this, RunSummaryActivity.class);
		intent.putExtra("Run", run);
		startActivity(intent);
	}
}
