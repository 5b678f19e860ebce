package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

/**
 * A group of input points shown by one marker, placed at its first point.
 */
public class ClusterPoint {

	final ArrayList<InputPoint> points = new ArrayList<InputPoint>();
	// screen position of the first point when the cluster was built
	final Point screenPosition;

	ClusterPoint(InputPoint first, Point screenPosition) {
		points.add(first);
		this.screenPosition = screenPosition;
	}

	public int size() {
		return points.size();
	}

	public InputPoint getPointAtOffset(int index) {
		return points.get(index);
	}

	LatLng getMapPosition() {
		return points.get(0).getMapPosition();
	}

	LatLngBounds getBounds() {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (InputPoint p : points) {
			builder.include(p.getMapPosition());
		}
		return builder.build();
	}
}
