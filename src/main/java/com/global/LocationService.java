/*
 * Registers once for updates from the location providers that are enabled at start. It copies each
 * fix into the static AnimationConfig.latitude and longitude for other code to read. If location
 * permission is missing, the registration throws SecurityException and the service stops itself.
 * onDestroy removes the listener.
 */
package com.global;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import config.AnimationConfig;

/**
 * Follows the customer's position while a business app tracks its members' location (the app asked the
 * permission first): each new position becomes the app's location (AnimationConfig.latitude/longitude).
 */
public class LocationService extends Service implements LocationListener {
	private LocationManager locationManager;

	@SuppressLint("MissingPermission")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands reach this point again; the null check keeps the listener from
		// being registered twice.
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			try {
				// Updates come at most every 60000 ms (60 s) or 50 m. Providers enabled later are
				// not added, because onProviderEnabled does nothing.
				for (String provider : locationManager.getProviders(true))
					locationManager.requestLocationUpdates(provider, 60000, 50, this);
			} catch (SecurityException e) {
				// Providers registered before the exception stay registered until onDestroy
				// removes them.
				stopSelf();
			}
		}
		// Asks the system to recreate the service after it is killed. The recreated instance
		// registers again, because locationManager starts null.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		AnimationConfig.latitude = location.getLatitude();
		AnimationConfig.longitude = location.getLongitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service can only be started.
		return null;
	}
}
