/*
 * Keeps runs in a single SQLite table and turns rows back into Run objects through readRun, which
 * every full-row query shares. Tracking data and key points are written and read as JSON lists by
 * one Jackson mapper. Callers get the helper through getInstance. A write replaces a run by guid
 * inside a transaction. The reads answer which guids are missing, list all runs outside a given
 * set of guids, group a month's runs by day, and fill in the signed-in user's totals.
 */
package com.ixvorix.pacer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvorix.pacer.model.LocationUpdate;
import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.utils.MyLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Local store of the user's runs, one row per run keyed by its guid. The scalar fields have
 * columns; the tracking data and key points are kept as JSON text. One shared instance, dropped
 * by closeConnection and reopened by the next getInstance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "pacer.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_RUNS = "runs";
	private static final String COLUMN_GUID = "guid";
	private static final String COLUMN_SEQUENTIAL_ID = "sequential_id";
	private static final String COLUMN_TIME_ZONE = "time_zone";
	private static final String COLUMN_START_TIME = "start_time";
	private static final String COLUMN_TIME_ADDED = "time_added";
	private static final String COLUMN_TOTAL_DURATION = "total_duration";
	private static final String COLUMN_TOTAL_DISTANCE = "total_distance";
	private static final String COLUMN_AVERAGE_PACE = "average_pace";
	private static final String COLUMN_TOTAL_CALORIES = "total_calories";
	private static final String COLUMN_TRACKING_DATA = "tracking_data";
	private static final String COLUMN_KEY_POINTS = "key_points";

	/**
	 * The shared helper; all access goes through the synchronized static methods, so it is created
	 * at most once until closeConnection clears it.
	 */
	private static DatabaseHelper instance;

	private final ObjectMapper mapper = new ObjectMapper();

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null)
			instance = new DatabaseHelper(context.getApplicationContext());
		return instance;
	}

	public static synchronized boolean isClosed() {
		return instance == null;
	}

	public static synchronized void closeConnection() {
		if (instance != null) {
			// Closing the helper closes its open database; isClosed then reports true until the
			// next getInstance builds a new one.
			instance.close();
			instance = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// guid is not unique: rows saved twice by older builds are removed by deleteDuplicateRuns.
		db.execSQL("CREATE TABLE " + TABLE_RUNS + " ("
				+ COLUMN_GUID + " TEXT, "
				+ COLUMN_SEQUENTIAL_ID + " INTEGER, "
				+ COLUMN_TIME_ZONE + " TEXT, "
				+ COLUMN_START_TIME + " INTEGER, "
				+ COLUMN_TIME_ADDED + " INTEGER, "
				+ COLUMN_TOTAL_DURATION + " INTEGER, "
				+ COLUMN_TOTAL_DISTANCE + " REAL, "
				+ COLUMN_AVERAGE_PACE + " REAL, "
				+ COLUMN_TOTAL_CALORIES + " REAL, "
				+ COLUMN_TRACKING_DATA + " TEXT, "
				+ COLUMN_KEY_POINTS + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Replaces any stored run with the same guid.
	 */
	public void saveRun(Run run) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_GUID, run.getId());
		values.put(COLUMN_SEQUENTIAL_ID, run.sequentialId);
		values.put(COLUMN_TIME_ZONE, run.getTimeZone());
		values.put(COLUMN_START_TIME, run.getStartTime());
		values.put(COLUMN_TIME_ADDED, run.getTimeAdded());
		values.put(COLUMN_TOTAL_DURATION, run.getTotalDuration());
		values.put(COLUMN_TOTAL_DISTANCE, run.getTotalDistance());
		values.put(COLUMN_AVERAGE_PACE, run.averagePace);
		// The calories the Run writes in its JSON: the sum over its tracking data.
		values.put(COLUMN_TOTAL_CALORIES, run.getTotalCalories());
		// If either list fails to serialize, the error is only logged and that column is left out
		// of the values, so the row stores NULL and reads back as an empty list.
		try {
			values.put(COLUMN_TRACKING_DATA, mapper.writeValueAsString(run.getTrackingData()));
			values.put(COLUMN_KEY_POINTS, mapper.writeValueAsString(run.getKeyPoints()));
		} catch (IOException e) {
			MyLog.e(TAG, e.getMessage());
		}

		SQLiteDatabase db = getWritableDatabase();
		// Delete and insert share one transaction; if an exception escapes before
		// setTransactionSuccessful, endTransaction rolls the delete back.
		db.beginTransaction();
		try {
			db.delete(TABLE_RUNS, COLUMN_GUID + " = ?", new String[] { run.getId() });
			db.insert(TABLE_RUNS, null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteRun(String guid) {
		// Removes every row with this guid, duplicates included; an unknown guid deletes nothing.
		getWritableDatabase().delete(TABLE_RUNS, COLUMN_GUID + " = ?", new String[] { guid });
	}

	/**
	 * Null when no run has this guid.
	 */
	public Run getRunById(String guid) {
		if (guid == null)
			return null;
		// The query has no ordering, so when a guid has several rows, SQLite decides which one
		// comes back.
		Cursor cursor = getReadableDatabase().query(TABLE_RUNS, null, COLUMN_GUID + " = ?",
				new String[] { guid }, null, null, null, "1");
		try {
			return cursor.moveToFirst() ? readRun(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Keeps the most recently saved row of each guid.
	 */
	public void deleteDuplicateRuns() {
		// Example: rows with rowid 3 and 7 both hold guid A; the subquery keeps 7 for A, so row 3
		// is deleted.
		getWritableDatabase().execSQL("DELETE FROM " + TABLE_RUNS + " WHERE rowid NOT IN (SELECT MAX(rowid) FROM "
				+ TABLE_RUNS + " GROUP BY " + COLUMN_GUID + ")");
	}

	/**
	 * Every stored run whose guid is not in the list, oldest first.
	 */
	public List<Run> getAllRunsExcept(List<String> guids) {
		// guids must not be null; an empty list excludes nothing, so every run is returned.
		Set<String> excluded = new HashSet<String>(guids);
		List<Run> runs = new ArrayList<Run>();
		Cursor cursor = getReadableDatabase().query(TABLE_RUNS, null, null, null, null, null,
				COLUMN_START_TIME);
		try {
			while (cursor.moveToNext()) {
				// Rows are filtered in Java by guid before readRun is called, so excluded rows
				// skip the JSON parsing.
				if (!excluded.contains(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_GUID))))
					runs.add(readRun(cursor));
			}
		} finally {
			cursor.close();
		}
		return runs;
	}

	/**
	 * The guids of the list that no stored run has, in the list's order.
	 */
	public List<String> getMissingRunIds(List<String> serverGuids) {
		Set<String> stored = new HashSet<String>();
		Cursor cursor = getReadableDatabase().query(TABLE_RUNS, new String[] { COLUMN_GUID }, null,
				null, null, null, null);
		try {
			while (cursor.moveToNext())
				stored.add(cursor.getString(0));
		} finally {
			cursor.close();
		}
		List<String> missing = new ArrayList<String>();
		// A guid that is listed twice and not stored appears twice in the result; for example,
		// input [a, b, a] with only b stored gives [a, a].
		for (String guid : serverGuids) {
			if (!stored.contains(guid))
				missing.add(guid);
		}
		return missing;
	}

	/**
	 * Sets the signed-in user's totals from the stored runs: run count, calories, distance in
	 * metres and average pace in seconds per km (0 without distance). Does nothing when nobody is
	 * signed in.
	 */
	public void getUserStatistics() {
		User user = User.getAuthenticatedUser();
		if (user == null)
			return;
		// The totals cover the whole table, duplicate rows included; COUNT(*) always yields one
		// row, so moveToFirst has a row to read even when the table is empty.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*), SUM(" + COLUMN_TOTAL_CALORIES + "), SUM("
				+ COLUMN_TOTAL_DISTANCE + "), SUM(" + COLUMN_TOTAL_DURATION + ") FROM " + TABLE_RUNS, null);
		try {
			cursor.moveToFirst();
			double distance = cursor.getDouble(2);
			user.setTotalRuns(cursor.getInt(0));
			user.setTotalCalories((float) cursor.getDouble(1));
			// Example: three runs summing 10.0 in the distance column and 3000 in the duration
			// column give 10000 metres and an average pace of 300 seconds per km.
			user.setTotalDistance(distance * 1000);
			user.setAveragePace(distance > 0 ? cursor.getLong(3) / distance : 0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * The runs that started in the month of the given calendar, in the default time zone, keyed by
	 * day of month.
	 */
	public HashMap<Integer, List<Run>> getAllRunsInMonth(Calendar month) {
		Calendar start = Calendar.getInstance();
		start.clear();
		// clear() zeroes the time fields, so start is midnight on day 1 of that month in the
		// default zone; adding one month gives the exclusive upper bound, and December rolls into
		// January of the next year.
		start.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.MONTH, 1);

		HashMap<Integer, List<Run>> runsByDay = new HashMap<Integer, List<Run>>();
		// The bounds are divided by 1000 because start_time is stored in seconds, as the
		// multiplication by 1000 below also shows.
		Cursor cursor = getReadableDatabase().query(TABLE_RUNS, null,
				COLUMN_START_TIME + " >= ? AND " + COLUMN_START_TIME + " < ?",
				new String[] { String.valueOf(start.getTimeInMillis() / 1000), String.valueOf(end.getTimeInMillis() / 1000) },
				null, null, COLUMN_START_TIME);
		try {
			// One Calendar is reused for every row to find its day of month in the default time
			// zone; for example, a run starting on the 5th at 23:30 local time goes under key 5.
			Calendar day = Calendar.getInstance();
			while (cursor.moveToNext()) {
				Run run = readRun(cursor);
				day.setTimeInMillis(run.getStartTime() * 1000L);
				List<Run> runs = runsByDay.get(day.get(Calendar.DAY_OF_MONTH));
				if (runs == null) {
					runs = new ArrayList<Run>();
					runsByDay.put(day.get(Calendar.DAY_OF_MONTH), runs);
				}
				runs.add(run);
			}
		} finally {
			cursor.close();
		}
		return runsByDay;
	}

	private Run readRun(Cursor cursor) {
		// Fields are filled directly; every query that calls this must select all columns, since
		// getColumnIndexOrThrow throws on a missing one.
		Run run = new Run();
		run.id = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_GUID));
		run.sequentialId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SEQUENTIAL_ID));
		run.timeZone = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TIME_ZONE));
		run.startTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_START_TIME));
		run.timeAdded = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME_ADDED));
		run.totalDuration = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TOTAL_DURATION));
		run.totalDistance = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_TOTAL_DISTANCE));
		run.averagePace = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_AVERAGE_PACE));
		run.totalCalories = cursor.getFloat(cursor.getColumnIndexOrThrow(COLUMN_TOTAL_CALORIES));
		run.trackingData = readLocations(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TRACKING_DATA)));
		run.keyPoints = readLocations(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_KEY_POINTS)));
		return run;
	}

	private List<LocationUpdate> readLocations(String json) {
		try {
			// A NULL column gives an empty list, and so does text that Jackson cannot parse, which
			// is logged.
			if (json != null)
				return mapper.readValue(json, new TypeReference<List<LocationUpdate>>() {
				});
		} catch (IOException e) {
			MyLog.e(TAG, e.getMessage());
		}
		return new ArrayList<LocationUpdate>();
	}
}
