// A small stand-in for the Google Maps Android API, written from the app's calls.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** The map: camera, markers and listeners. Its view (once made) draws it and feeds it touches. */
public final class GoogleMap {
	static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

	final List<Marker> markers = new ArrayList<Marker>();
	OnMapClickListener mapClick;
	OnMarkerClickListener markerClick;
	MapView view;
	private OnCameraChangeListener cameraChange;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private boolean myLocation;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable pending;
	private CancelableCallback pendingCb;

	final Runnable redraw = new Runnable() {
		public void run() {
			if (view != null) {
				view.invalidate();
			}
		}
	};

	GoogleMap() {
	}

	/**
	 * Only stores the flag, with no permission check, unlike Google Maps, which throws
	 * SecurityException without location permission.
	 */
	public void setMyLocationEnabled(boolean enabled) { myLocation = enabled; }
	public CameraPosition getCameraPosition() { return camera; }
	/**
	 * Fixed at 21, whereas Google Maps gives a maximum that depends on the camera position and map
	 * type.
	 */
	public float getMaxZoomLevel() { return MAX_ZOOM; }
	public void setOnMapClickListener(OnMapClickListener l) { mapClick = l; }
	public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClick = l; }
	public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChange = l; }

	/** The view's size, or the display's before the view is laid out. */
	int width() {
		return view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
	}

	int height() {
		return view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
	}

	private DisplayMetrics metrics() {
		return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
	}

	public Projection getProjection() {
		return new Projection(camera, width(), height());
	}

	private void apply(CameraUpdate u) {
		CameraPosition p = u.position;
		if (u.bounds != null) {
			// Before layout the display size stands in, so a bounds update works at any time;
			// Google Maps throws IllegalStateException for this before the map is laid out.
			p = Projection.fit(u.bounds, u.padding, width(), height());
		} else if (p == null) {
			p = new CameraPosition(u.target != null ? u.target : camera.target,
					Float.isNaN(u.zoom) ? camera.zoom : u.zoom, camera.tilt, camera.bearing);
		}
		camera = new CameraPosition(p.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom)), p.tilt, p.bearing);
		redraw.run();
	}

	private void cameraChanged() {
		if (cameraChange != null) {
			cameraChange.onCameraChange(camera);
		}
	}

	public void moveCamera(CameraUpdate update) {
		apply(update);
		cameraChanged();
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	/** No real animation: the update runs from the main looper, unless a newer one cancels it first. */
	public void animateCamera(final CameraUpdate update, final CancelableCallback cb) {
		while (pending != null) {
			CancelableCallback old = pendingCb;
			handler.removeCallbacks(pending);
			pending = null;
			pendingCb = null;
			if (old != null) {
				old.onCancel();
			}
		}
		pendingCb = cb;
		pending = new Runnable() {
			public void run() {
				pending = null;
				pendingCb = null;
				apply(update);
				if (cb != null) {
					cb.onFinish();
				}
				cameraChanged();
			}
		};
		handler.post(pending);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, markers, redraw);
		markers.add(m);
		redraw.run();
		return m;
	}

	public void clear() {
		markers.clear();
		redraw.run();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}
}
