/*
 * Gets one location fix for a caller from the GPS and network providers, whichever answers first,
 * and reports it through a callback. The first live update from either listener cancels the
 * timeout, removes both listeners and delivers the fix. If no update arrives within 20 seconds, a
 * timer task removes the listeners and delivers the newer of the providers' last known locations,
 * or null. The manager, the pending callback, the timer and the provider flags are shared between
 * requestLocation, the listeners and the timeout task. deliverLocation clears the callback on use,
 * so each request reaches its callback at most once.
 */
package com.melvovio.app.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import androidx.core.content.ContextCompat;

public class LocationHelper {
	/**
	 * Receives the fix, or null when no location could be obtained at all.
	 */
	public static abstract class LocationCallback {
		public abstract void onLocation(Location location);
	}
	
	LocationManager locationManager;
	/**
	 * Pending receiver for the current request; deliverLocation sets it to null so later fixes or
	 * the timeout cannot reach it again.
	 */
	LocationCallback callback;
	Timer timeoutTimer;
	
	/**
	 * Provider availability as of the last requestLocation; the timeout task reads these to choose
	 * which last known locations to query.
	 */
	boolean gpsEnabled = false;
	boolean networkEnabled = false;
	
	// Hands the location to the pending callback once and stops the timeout.
	private synchronized void deliverLocation(Location location) {
		if (callback != null) {
			LocationCallback c = callback;
			// Cleared before calling out, so any later delivery for the same request finds null
			// and does nothing.
			callback = null;
			c.onLocation(location);
			
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}			
		}
	}
	
	// Falls back to the newest last known location when no update arrived in time.
	class LocationTimeoutTask extends TimerTask{
		private Context context;
		
		public LocationTimeoutTask(Context context) {
			super();
			this.context = context;
		}
		
		@Override
		public void run() {
			// Unregisters both listeners, since the request ends here whichever result is chosen.
			locationManager.removeUpdates(gpsListener);
			locationManager.removeUpdates(networkListener);		
			
			Location lastLocationGPS = null;
			Location lastLocationNetwork = null;
			
			// Both permissions are required; without them both fallbacks stay null and null is
			// delivered.
			if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				lastLocationGPS = gpsEnabled ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
				lastLocationNetwork = networkEnabled ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
			}
			
			if (lastLocationGPS != null && lastLocationNetwork != null) {
				// Picks the fix with the later timestamp: GPS time 1000 against network time 1500
				// gives network, and equal times also give network.
				if (lastLocationGPS.getTime() > lastLocationNetwork.getTime())  {
					deliverLocation(lastLocationGPS);
				} else {
					deliverLocation(lastLocationNetwork);
				} 
			} else if (lastLocationGPS != null){
				deliverLocation(lastLocationGPS);
			} else if (lastLocationNetwork != null) {
				deliverLocation(lastLocationNetwork);
			} else {
				// Null tells the callback that no location of any kind was available.
				deliverLocation(null);
			}
		}
	}
	
	LocationListener gpsListener = new LocationListener() {
		@Override	
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		
		@Override
		public void onProviderEnabled(String provider) {}
		
		@Override
		public void onProviderDisabled(String provider) {}
		
		@Override
		public void onLocationChanged(Location location) {
			// A live fix stops the timeout and removes both listeners, so the first update from
			// either provider ends the request.
			timeoutTimer.cancel();
			
	        deliverLocation(location);
	        locationManager.removeUpdates(this);
	        locationManager.removeUpdates(networkListener);
		}
	};
	LocationListener networkListener = new LocationListener() {
		@Override	
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}
		
		@Override
		public void onProviderDisabled(String provider) {}
		
		@Override
		public void onLocationChanged(Location location) {
			timeoutTimer.cancel();

			deliverLocation(location);
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(gpsListener);
		}
	};

	/**
	 * Returns false when neither provider is enabled, though the callback still receives a
	 * fallback result at once on a background thread; otherwise returns true and the answer comes
	 * from a listener or from the timeout.
	 */
	public boolean requestLocation(Context context, LocationCallback cb) {
		// Stops an earlier request's timeout; replacing the callback means the earlier caller is
		// no longer notified.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		callback = cb;
		
		// The manager is fetched on the first request and reused for later ones.
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		
		// If the check throws, the flag keeps its value from the previous request, which starts
		// out false.
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {}
		
		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {}
		
		if (!gpsEnabled && !networkEnabled) {
			// Calls the timeout task's run directly on a new thread rather than through a Timer,
			// so the fallback happens without waiting.
			new Thread(new LocationTimeoutTask(context)).start();
		    return false;
		} else {
			// Without both permissions no updates are requested, but the timer is still scheduled,
			// so the callback receives null after 20 seconds.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (gpsEnabled) {
					// A minimum time and distance of 0 ask for updates as often as the provider
					// produces them.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
				}

				if (networkEnabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
				}
			}

			timeoutTimer = new Timer();
			// 20000 ms gives 20 seconds before falling back to the last known locations.
			timeoutTimer.schedule(new LocationTimeoutTask(context), 20000L);

			return true;
		}		
	}
}
