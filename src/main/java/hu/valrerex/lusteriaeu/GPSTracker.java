package hu.valrerex.lusteriaeu;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The last known position from the GPS provider, else the network provider. canGetLocation is
 * false when neither is enabled with a known position, or location permission is missing.
 */
public class GPSTracker {

	public boolean canGetLocation = false;
	private double latitude = 0;
	private double longitude = 0;

	public GPSTracker(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		try {
			Location location = lastKnown(lm, LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
			}
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				canGetLocation = true;
			}
		} catch (SecurityException e) {
			canGetLocation = false;
		}
	}

	private Location lastKnown(LocationManager lm, String provider) {
		if (lm.isProviderEnabled(provider)) {
			return lm.getLastKnownLocation(provider);
		}
		return null;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
