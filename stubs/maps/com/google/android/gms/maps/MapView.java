// A small stand-in for the Google Maps Android API, written from the app's calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/** Draws the map (light background, markers, the open info window); turns touches into pans and taps. */
class MapView extends View {
	private final GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int slop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	/**
	 * The map is passed in here, while the Maps API's MapView builds its own map and hands it out
	 * through getMapAsync.
	 */
	MapView(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		paint.setTextSize(14 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas c) {
		// A flat colour stands in for the map here, and no tiles are drawn, unlike the Maps API.
		c.drawColor(0xFFF2EFE9);
		Projection pr = map.getProjection();
		Marker open = null;
		RectF openRect = null;
		for (Marker m : new ArrayList<Marker>(map.markers)) {
			RectF r = m.getIconRect(getResources(), pr.toScreenLocation(m.getPosition()));
			Bitmap b = m.getIconBitmap(getResources());
			if (b != null) {
				c.drawBitmap(b, null, r, paint);
			} else {
				paint.setColor(0xFFD03030);
				c.drawOval(r, paint);
			}
			if (m.isInfoWindowShown() && m.getTitle() != null) {
				open = m;
				openRect = r;
			}
		}
		if (open != null) {
			// the title in a white box above the icon
			float pad = paint.getTextSize() / 2, tw = paint.measureText(open.getTitle());
			RectF box = new RectF(openRect.centerX() - tw / 2 - pad, openRect.top - paint.getTextSize() - 3 * pad,
					openRect.centerX() + tw / 2 + pad, openRect.top - pad);
			paint.setColor(0xFFFFFFFF);
			c.drawRect(box, paint);
			paint.setColor(0xFF000000);
			c.drawText(open.getTitle(), box.left + pad, box.bottom - pad - paint.descent(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		// Only pans and taps are handled here; the Maps API view also zooms on pinch and on double
		// tap.
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(x - downX, y - downY) > slop) {
				dragging = true;
			}
			if (dragging) {
				// the map point under the finger stays under it
				LatLng t = map.getProjection().fromScreen(map.width() / 2.0 + lastX - x, map.height() / 2.0 + lastY - y);
				map.moveCamera(CameraUpdateFactory.newLatLng(t));
				lastX = x;
				lastY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				tap(x, y);
			}
			return true;
		default:
			return super.onTouchEvent(e);
		}
	}

	/** The top-most (last added) marker under the point gets the tap, else the map. */
	private void tap(float x, float y) {
		Projection pr = map.getProjection();
		for (int i = map.markers.size() - 1; i >= 0; i--) {
			Marker m = map.markers.get(i);
			if (m.getIconRect(getResources(), pr.toScreenLocation(m.getPosition())).contains(x, y)) {
				if (map.markerClick == null || !map.markerClick.onMarkerClick(m)) {
					map.animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
					m.showInfoWindow();
				}
				return;
			}
		}
		if (map.mapClick != null) {
			map.mapClick.onMapClick(pr.fromScreen(x, y));
		}
	}
}
