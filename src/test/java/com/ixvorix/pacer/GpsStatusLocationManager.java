package com.ixvorix.pacer;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The device's location manager as the app's target (SDK 22) sees it: GpsStatus listeners are
 * accepted and removed, where Robolectric's shadow refuses them on API levels above 30 whatever the
 * target.
 */
@Implements(LocationManager.class)
public class GpsStatusLocationManager extends ShadowLocationManager {
	/** The GpsStatus listeners added and not removed. */
	public final Set<GpsStatus.Listener> statusListeners = new HashSet<>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.remove(listener);
	}
}
