// A small stand-in for the Google Maps Android API, written from the app's calls.
package com.google.android.gms.maps.model;

/** A point in degrees; latitude clamped to [-90, 90], longitude wrapped into [-180, 180). */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double lat, double lng) {
		latitude = Math.max(-90, Math.min(90, lat));
		longitude = (lng >= -180 && lng < 180) ? lng : ((lng - 180) % 360 + 360) % 360 - 180;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LatLng && Double.compare(latitude, ((LatLng) o).latitude) == 0
				&& Double.compare(longitude, ((LatLng) o).longitude) == 0;
	}

	@Override
	public int hashCode() {
		long a = Double.doubleToLongBits(latitude), b = Double.doubleToLongBits(longitude);
		return 31 * (int) (a ^ (a >>> 32)) + (int) (b ^ (b >>> 32));
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
