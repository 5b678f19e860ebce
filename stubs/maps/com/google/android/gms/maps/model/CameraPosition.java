// A small stand-in for the Google Maps Android API, written from the app's calls.
package com.google.android.gms.maps.model;

/** Where the camera looks: centre and zoom (tilt and bearing are kept but not drawn). */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom, tilt, bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}
}
