// A small stand-in for the Google Maps Android API, written from the app's calls.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.List;

/**
 * A marker in the map's list; changes ask the map to redraw. The constructor and the two icon
 * methods are public only because the map lives in another package.
 */
public final class Marker {
	private final List<Marker> owner;
	private final Runnable changed;
	private final float anchorU, anchorV;
	private LatLng position;
	private BitmapDescriptor icon;
	private String title;
	private boolean infoShown;

	public Marker(MarkerOptions o, List<Marker> owner, Runnable changed) {
		this.owner = owner;
		this.changed = changed;
		anchorU = o.anchorU;
		anchorV = o.anchorV;
		position = o.position;
		icon = o.icon;
		title = o.title;
	}

	public LatLng getPosition() { return position; }
	public String getTitle() { return title; }
	public boolean isInfoWindowShown() { return infoShown; }

	public void setPosition(LatLng p) {
		position = p;
		changed.run();
	}

	public void setIcon(BitmapDescriptor d) {
		icon = d;
		changed.run();
	}

	/** One info window is open at a time. */
	public void showInfoWindow() {
		for (Marker m : owner) {
			m.infoShown = false;
		}
		infoShown = true;
		changed.run();
	}

	public void remove() {
		owner.remove(this);
		changed.run();
	}

	/** The icon, or null for none (the map then draws a plain dot). */
	public Bitmap getIconBitmap(Resources res) {
		return icon == null ? null : icon.bitmap(res);
	}

	/** The icon's rectangle on screen when the marker's position projects to p. */
	public RectF getIconRect(Resources res, Point p) {
		Bitmap b = getIconBitmap(res);
		float w = b != null ? b.getWidth() : 24, h = b != null ? b.getHeight() : 36;
		float left = p.x - anchorU * w, top = p.y - anchorV * h;
		return new RectF(left, top, left + w, top + h);
	}
}
