// A small stand-in for the Google Maps Android API, written from the app's calls.
package com.google.android.gms.maps.model;

/** What a new marker looks like; the anchor is a fraction of the icon (default bottom-centre). */
public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	String title;
	float anchorU = 0.5f, anchorV = 1f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}
}
