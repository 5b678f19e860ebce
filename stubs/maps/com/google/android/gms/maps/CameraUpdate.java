// A small stand-in for the Google Maps Android API, written from the app's calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera change, worked out against the camera and view size when it is applied. */
public final class CameraUpdate {
	final CameraPosition position; // the whole camera, or null
	final LatLng target; // null = keep
	final float zoom; // NaN = keep
	final LatLngBounds bounds; // fit these, or null
	final int padding;

	CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.position = position;
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
