package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

/**
 * One point to cluster: a map position and the caller's object.
 */
public class InputPoint {

	private final LatLng mapPosition;
	private final Object tag;

	public InputPoint(LatLng mapPosition, Object tag) {
		this.mapPosition = mapPosition;
		this.tag = tag;
	}

	public LatLng getMapPosition() {
		return mapPosition;
	}

	public Object getTag() {
		return tag;
	}
}
