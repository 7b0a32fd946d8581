/*
 * Keeps one best-known device location in static state. The shared locationListener feeds it in,
 * isBetterLocation filters it, and it is dropped once older than ten minutes. Every update, even
 * one that keeps the old value, is passed to all registered LocationUpdates callbacks. Continuous
 * provider requests start when the first callback registers with a context and stop when the last
 * one unregisters with a context.
 */
package it.drabevan.gogojobo.helpers.generic;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

public class LocationHelper {

	/**
	 * A stored fix older than this, measured against the wall clock, counts as expired.
	 */
	private static final int	LOCATION_EXPIRE_TIMEOUT			= 1000 * 60 * 10;									// 10minutes
	/**
	 * Width of the window in isBetterLocation within which accuracy decides; also the minimum time
	 * between continuous updates.
	 */
	private static final int	LOCATION_REFRESH_TIMEOUT		= 1000 * 60 * 1;									// 1minute
	private static final int	LOCATION_MIN_TIME_REFRESH		= LOCATION_REFRESH_TIMEOUT;
	private static final int	LOCATION_MIN_DISTANCE_REFRESH	= 100;																// 100m
	public static float			LOC_ACC_THRESH					= Float.MAX_VALUE;

	// vars
	private static Location												actualLocation		= null;
	/**
	 * Register, unregister and notification all synchronize on this list.
	 */
	private static ArrayList<LocationUpdates>							locUpdateCallbacks	= new ArrayList<LocationUpdates>();

	/**
	 * Time decides first: a fix 90 s newer wins at once, one 90 s older loses. Within plus or
	 * minus 60 s, a more accurate fix wins; failing that, a newer fix from the same provider wins
	 * if its accuracy is less than 200 m worse.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation)
	{
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > LOCATION_REFRESH_TIMEOUT;
		boolean isSignificantlyOlder = timeDelta < -LOCATION_REFRESH_TIMEOUT;

		if (isSignificantlyOlder)
			return false;
		if (isSignificantlyNewer)
			return true;

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta >= 200;
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		if (isMoreAccurate)
			return true;
		if (timeDelta > 0 && !isSignificantlyLessAccurate && isFromSameProvider)
			return true;

		return false;
	}

	/** Checks whether two providers are the same **/
	private static boolean isSameProvider(String provider1, String provider2)
	{
		// Two null providers count as the same.
		if (provider1 == null)
			return provider2 == null;
		return provider1.equals(provider2);
	}

	/**
	 * Null counts as not expired. For example, a fix taken at time t is expired from t + 10 min +
	 * 1 ms.
	 */
	public static boolean isLocationExpired(Location loc)
	{
		if (loc == null)
			return false;

		return (loc.getTime() + LOCATION_EXPIRE_TIMEOUT) < System.currentTimeMillis();
	}

	/**
	 * A null argument never replaces the stored fix; it only clears it if it has expired.
	 * Callbacks are called either way, with the current value, which may be null.
	 */
	public static void updateLocation(Location mLocation)
	{
		if (mLocation == null) {
			// reset
			if (isLocationExpired(actualLocation))
				actualLocation = null;

		} else {
			// check
			if (LocationHelper.isBetterLocation(mLocation, actualLocation))
				actualLocation = mLocation;
		}

		// callbacks
		synchronized (locUpdateCallbacks) {
			// Iterates over a copy, so a callback may register or unregister during the loop; the
			// lock is reentrant for the same thread.
			for (LocationUpdates lu : new ArrayList<LocationUpdates>(locUpdateCallbacks))
				lu.onUpdateLocation(actualLocation);
		}
	}

	public static boolean isLocationFixed()
	{
		return getLastLocation() != null;
	}

	/**
	 * Expiry is applied lazily here, on read.
	 */
	public static Location getLastLocation()
	{
		if (isLocationExpired(actualLocation))
			actualLocation = null;

		return actualLocation;
	}

	/**
	 * Setting the time to 0 makes the fix expired, so updateLocation(null) clears it and tells
	 * callbacks with null; the change is also seen by anyone holding that Location object.
	 */
	public static void resetLocation()
	{
		if (actualLocation != null) {
			actualLocation.setTime(0);
			updateLocation(null);
		}
	}

	/**
	 * One shared instance, so removeUpdates in stopLocationRequests cancels every request made
	 * with it, single or continuous, for both providers.
	 */
	public static LocationListener	locationListener	= new LocationListener() {

												@Override
												public void onStatusChanged(String provider, int status,
														Bundle extras) {}

												@Override
												public void onProviderEnabled(String provider) {}

												@Override
												public void onProviderDisabled(String provider) {}

												@Override
												public void onLocationChanged(Location location) {
													updateLocation(location);
												}
											};

	public interface LocationUpdates {
		public void onUpdateLocation(Location mLocation);
	}

	public static void registerLocationUpdate(LocationUpdates lu)
	{
		registerLocationUpdate(lu, null);
	}

	/**
	 * With a context and an empty list, continuous requests start before the add. A new callback
	 * gets the current location (possibly null) at once; a duplicate is ignored and gets no second
	 * call.
	 */
	public static void registerLocationUpdate(LocationUpdates lu, Context ctx)
	{
		synchronized (locUpdateCallbacks) {
			// first register
			if (ctx != null && locUpdateCallbacks.size() == 0)
				startLocationRequests(ctx);
			if (!locUpdateCallbacks.contains(lu)) {
				locUpdateCallbacks.add(lu);
				lu.onUpdateLocation(getLastLocation());
			}
		}
	}

	public static void unregisterLocationUpdate(LocationUpdates lu)
	{
		unregisterLocationUpdate(lu, null);
	}

	/**
	 * Requests stop only when a context is given and the list ends up empty, even if lu was never
	 * registered.
	 */
	public static void unregisterLocationUpdate(LocationUpdates lu, Context ctx)
	{
		synchronized (locUpdateCallbacks) {
			locUpdateCallbacks.remove(lu);
			// last unregister
			if (ctx != null && locUpdateCallbacks.size() == 0)
				stopLocationRequests(ctx);
		}
	}

	/**
	 * GPS is asked only when enabled, network always; results arrive on the main looper.
	 */
	public static void startSingleLocationRequest(Context ctx)
	{
		LocationManager locMan = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (locMan.isProviderEnabled(LocationManager.GPS_PROVIDER))
			locMan.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, ctx.getMainLooper());
		locMan.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, ctx.getMainLooper());
	}

	public static boolean startLocationRequests(Context ctx)
	{
		return startLocationRequests(ctx, true, LOCATION_MIN_TIME_REFRESH, LOCATION_MIN_DISTANCE_REFRESH);
	}

	public static boolean startLiteLocationRequests(Context ctx)
	{
		return startLocationRequests(ctx, false, LOCATION_MIN_TIME_REFRESH, LOCATION_MIN_DISTANCE_REFRESH);
	}

	/**
	 * Without a looper argument, updates go to the calling thread's looper, so that thread must
	 * have one. Network is always requested, and the result is always true.
	 */
	public static boolean startLocationRequests(Context ctx, boolean GPS, int minTime, int minDist)
	{
		LocationManager locMan = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

		// request GPS
		if (GPS && locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDist, locationListener);
		}

		// request NETWORK
		locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDist, locationListener);

		return true;
	}

	public static void stopLocationRequests(Context ctx)
	{
		LocationManager locMan = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		locMan.removeUpdates(locationListener);
	}

	public static boolean areProvidersEnabled(Context ctx)
	{
		return areProvidersEnabled((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * True when either the network or the GPS provider is enabled.
	 */
	public static boolean areProvidersEnabled(LocationManager locMan)
	{
		return locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || isGPSEnabled(locMan);
	}

	public static boolean isGPSAvailable(Context ctx)
	{
		return isGPSAvailable((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Only checks that the device has a GPS provider at all, whether or not the user has enabled
	 * it; isGPSEnabled checks that setting.
	 */
	public static boolean isGPSAvailable(LocationManager locMan)
	{
		return locMan.getProvider(LocationManager.GPS_PROVIDER) != null;
	}

	public static boolean isGPSEnabled(Context ctx)
	{
		return isGPSEnabled((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
	}

	public static boolean isGPSEnabled(LocationManager locMan)
	{
		return locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

}
