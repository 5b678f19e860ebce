// A small stand-in for the Google Maps Android API, written from the app's calls.
package com.google.android.gms.maps.model;

/** The part of the map the view shows. */
public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds bounds) {
		latLngBounds = bounds;
	}
}
