package com.ixvorix.pacer.tracking;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.ixvorix.pacer.model.LocationUpdate;
import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.model.User;

import java.io.Serializable;

/**
 * 
 * Main class intended to be used to keep the user's run saved and saving the location
 * updates.
 * 
 */
public class RunningManager implements GpsStatus.Listener, LocationListener, Serializable {

	private boolean isPaused = true;

	/**
	 * The weight (kg) used for calories when no user is signed in
	 */
	private final int weight = 75;

	/**
	 * Time when the update is paused
	 */
	private long lastPauseTime;

	/**
	 * How long the pause lasted
	 */
	private long pausePeriod;

	/**
	 * Represents the 4 available levels of GPS signal
	 * 
	 */
	public enum GpsSignalStatus {
		NO_SIGNAL, WEAK_SIGNAL, MEDIUM_SIGNAL, GOOD_SIGNAL
	}

	/**
	 * Represents the 3 intervals that the speed falls into
	 * 
	 */
	public enum RunningPaceRange {
		BELOW_AVERAGE, AVERAGE, ABOVE_AVERAGE
	}

	private static RunningManager singleton;

	private transient StatusUpdateListener updateListener;

	private transient Context context;

	private GpsSignalStatus gpsSignalAccuracy;

	/**
	 * Used to keep the last update time so we can substract it from the newer and find out how long lasted
	 * the gap between the updates
	 */
	private long lastUpdateTime;

	private transient LocationManager locationManager;

	/**
	 * Model object representing a single run
	 */
	public Run runModel;

	private int cheatCount = 0;

	private RunningManager(StatusUpdateListener updateListener, Context context) {
		this.updateListener = updateListener;
		this.context = context;
		this.gpsSignalAccuracy = GpsSignalStatus.NO_SIGNAL;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationManager.addGpsStatusListener(this);
	}

	/**
	 * Implementation for {@link GpsStatus.Listener}; the events are currently not acted upon.
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		if (event == GpsStatus.GPS_EVENT_FIRST_FIX && updateListener != null) {

		}
	}

	/**
	 * Returns the single instance of the Manager, creating it on first use.
	 * 
	 * @param updateListener
	 *            to be notified about the updates
	 * @return an instance of the Manager
	 */
	public static RunningManager getInstance(StatusUpdateListener updateListener, Context context) {
		if (singleton == null) {
			// Listener and context are taken only on the first call; later arguments are ignored
			// until stopUpdates clears the instance.
			singleton = new RunningManager(updateListener, context);
		}
		return singleton;
	}

	/**
	 * Needs to be called to actually start storing the new run.
	 */
	public void startReceivingUpdates() {
		// A second call while a run is active neither registers again nor replaces the run.
		if (runModel == null) {
			this.gpsSignalAccuracy = GpsSignalStatus.NO_SIGNAL;
			// Asks for GPS fixes at most once per 1000 ms and only after a 5 m move.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, this);
			runModel = new Run();
		}
	}

	public void pauseUpdates() {
		isPaused = true;
		lastPauseTime = System.currentTimeMillis();
	}

	public void resumeUpdates() {
		isPaused = false;
		// A zero lastPauseTime means there was no pause since the last resume, so pausePeriod is
		// left as it is; pauses between two fixes add up.
		if (lastPauseTime != 0) {
			pausePeriod += System.currentTimeMillis() - lastPauseTime;
			lastPauseTime = 0;
		}
	}

	/**
	 * Stops the running, removes the listeners ect.
	 */
	public static void stopUpdates() {
		if (singleton != null) {
			singleton.locationManager.removeUpdates(singleton);
			singleton.locationManager.removeGpsStatusListener(singleton);
			// Clearing the instance lets the next getInstance build a new manager with a fresh
			// run.
			singleton = null;
		}
	}

	/**
	 * Ends the run, sets the run's duration (seconds) on the model and returns it.
	 */
	public static Run stopRun(long duration) {
		// Requires a live instance with a started run; after stopUpdates, singleton is null.
		Run run = singleton.runModel;
		run.endRun(duration);
		stopUpdates();
		return run;
	}

	public Run getRunModel() {
		return runModel;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (updateListener != null) {

			/**
			 * This determines the signal strength regardless if the run is paused or not and raises an
			 * event if changed.
			 */
			float gpsAccuracy = location.getAccuracy();
			GpsSignalStatus newSignalAccuracy = getGpsSignalStatus(gpsAccuracy);
			if (newSignalAccuracy != gpsSignalAccuracy) {
				updateListener.onGpsSignalStatusChanged(newSignalAccuracy);
				gpsSignalAccuracy = newSignalAccuracy;
			}

			if (!isPaused) {
				/*
				 * The first update is different since there's no time difference
				 */
				if (lastUpdateTime == 0) {
					// The start time is kept in seconds, while lastUpdateTime stays in
					// milliseconds.
					runModel.setStartTime(location.getTime() / 1000);
					LocationUpdate update = new LocationUpdate();
					update.setLongitude(location.getLongitude());
					update.setLatitude(location.getLatitude());
					update.setAltitude(location.getAltitude());
					update.setTimeOffset(0);
					runModel.addLocationUpdate(update);
					lastUpdateTime = location.getTime();
				} else {
					// Whole seconds between fixes, with the last paused span subtracted once, by the
					// first accepted fix; e.g. fixes 20000 ms apart after a 5000 ms pause give
					// (20000 - 5000) / 1000 = 15.
					long timeElapsed = (location.getTime() - lastUpdateTime - pausePeriod) / 1000;
					LocationUpdate lastUpdate = runModel.getTrackingData().get(runModel.getTrackingData().size() - 1);

					LocationUpdate update = new LocationUpdate();
					update.setLongitude(location.getLongitude());
					update.setLatitude(location.getLatitude());
					update.setAltitude(location.getAltitude());

					/**
					 * The distance is calculated in meters.
					 */
					Location loc = new Location(LocationManager.GPS_PROVIDER);
					loc.setLongitude(lastUpdate.getLongitude());
					loc.setLatitude(lastUpdate.getLatitude());
					loc.setAltitude(lastUpdate.getAltitude());

					float distanceMetres = location.distanceTo(loc);

					/**
					 * Movements smaller than the reported accuracy, and fixes less than a running
					 * second after the last one, are ignored.
					 */
					if (distanceMetres < location.getAccuracy() || timeElapsed <= 0) {
						return;
					}
					if (pausePeriod != 0) {
						pausePeriod = 0;
					}
					update.setDistance(distanceMetres / 1000);

					// speed in kilometres per minute
					double speed = (double) distanceMetres / (double) timeElapsed * 0.06;

					// Pace is minutes per kilometre; 0.2 km/min gives a pace of 5.
					update.setPace(1 / speed);

					/**
					 * Calories from the user's weight, the elapsed time and the speed in metres per minute.
					 */
					float weightKg = User.getAuthenticatedUser() == null ? weight : User.getAuthenticatedUser().getWeight();
					// 16.666666 * speed * 60 is metres per minute; e.g. 75 kg for 15 s at 200
					// m/min gives 75 * 15 * 43.5 / 12600, about 3.9.
					double calories = weightKg * timeElapsed * (3.5 + 0.2f * (16.666666 * speed * 60)) / 12600;
					update.setCalories(calories);
					update.setTimeOffset(timeElapsed);
					runModel.addLocationUpdate(update);
					double pace = update.getPace();
					// 60 * speed is kilometres per hour; three updates in a row above 15 raise
					// onCheat once, then the count starts over.
					if (60 * speed > 15) {
						cheatCount++;
						if (cheatCount > 2) {
							updateListener.onCheat();
							cheatCount = 0;
						}
					} else {
						cheatCount = 0;
					}
					// A pace over 6 min/km is below average, over 3 up to 6 is average, and 3 or
					// less is above average.
					updateListener.onLocationUpdateReceived(update,
							pace > 6 ? RunningPaceRange.BELOW_AVERAGE : pace > 3 ? RunningPaceRange.AVERAGE : RunningPaceRange.ABOVE_AVERAGE);

					lastUpdateTime = location.getTime();
				}
			}

		}
	}

	/**
	 * Determines the GPS status by measuring the device's accuracy
	 */
	private GpsSignalStatus getGpsSignalStatus(float gpsAccuracy) {
		// Accuracy is the fix radius in metres: below 9 is good, below 15 medium, anything else
		// weak. NO_SIGNAL is never derived from accuracy.
		if (gpsAccuracy < 9) {
			return GpsSignalStatus.GOOD_SIGNAL;
		} else if (gpsAccuracy < 15) {
			return GpsSignalStatus.MEDIUM_SIGNAL;
		} else {
			return GpsSignalStatus.WEAK_SIGNAL;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		this.gpsSignalAccuracy = GpsSignalStatus.NO_SIGNAL;
		// Unlike onLocationChanged, this does not check updateListener for null.
		updateListener.onGpsSignalStatusChanged(gpsSignalAccuracy);
	}

	/**
	 * To be implemented by any Activity interested in updates regarding the run
	 */
	public interface StatusUpdateListener {

		/**
		 * Called when a location update is received
		 * 
		 * @param locationUpdate
		 *            the recently added location update
		 * @param runningPace
		 *            the range, the currently running pace falls into
		 */
		public void onLocationUpdateReceived(LocationUpdate locationUpdate, RunningPaceRange runningPace);

		/**
		 * Called when the status of the GPS signal changes, the signal is determined by the location
		 * accuracy
		 * 
		 * @param status
		 *            the new reported status
		 */
		public void onGpsSignalStatusChanged(GpsSignalStatus status);

		public void onCheat();
	}
}
