// A small stand-in for the Google Maps Android API, written from the app's calls.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen <-> map for one camera and view size; all the camera math is here. Web Mercator: "world"
 * coordinates are pixels at zoom 0 (0..256), zoom z scales them by 2^z.
 */
public final class Projection {
	private final double cx, cy, scale;
	private final int w, h;

	Projection(CameraPosition camera, int w, int h) {
		cx = worldX(camera.target.longitude);
		cy = worldY(camera.target.latitude);
		scale = Math.pow(2, camera.zoom);
		this.w = w;
		this.h = h;
	}

	static double worldX(double lng) {
		return (lng + 180) / 360 * 256;
	}

	static double worldY(double lat) {
		double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
		return 128 - 64 / Math.PI * Math.log((1 + s) / (1 - s));
	}

	static LatLng fromWorld(double x, double y) {
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(Math.PI * (1 - y / 128))) - Math.PI / 2);
		return new LatLng(lat, x / 256 * 360 - 180);
	}

	/** Centred on the bounds, at the largest zoom where they fit in the view minus padding on each side. */
	static CameraPosition fit(LatLngBounds b, int pad, int w, int h) {
		double x1 = worldX(b.southwest.longitude), x2 = worldX(b.northeast.longitude);
		if (x2 < x1) {
			x2 += 256;
		}
		double y1 = worldY(b.northeast.latitude), y2 = worldY(b.southwest.latitude);
		double zx = Math.log(Math.max(1, w - 2 * pad) / (x2 - x1)) / Math.log(2);
		double zy = Math.log(Math.max(1, h - 2 * pad) / (y2 - y1)) / Math.log(2);
		return new CameraPosition(fromWorld((x1 + x2) / 2, (y1 + y2) / 2), (float) Math.min(zx, zy), 0, 0);
	}

	public Point toScreenLocation(LatLng p) {
		double dx = worldX(p.longitude) - cx;
		// the nearest copy of the world
		if (dx < -128) {
			dx += 256;
		} else if (dx >= 128) {
			dx -= 256;
		}
		return new Point((int) Math.round(dx * scale + w / 2.0), (int) Math.round((worldY(p.latitude) - cy) * scale + h / 2.0));
	}

	LatLng fromScreen(double x, double y) {
		return fromWorld((x - w / 2.0) / scale + cx, (y - h / 2.0) / scale + cy);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreen(0, h), fromScreen(w, 0)));
	}
}
