// A small stand-in for the Google Maps Android API, written from the app's calls.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** A marker icon: a drawable resource id (decoded on first use) or a Bitmap. */
public final class BitmapDescriptor {
	private final int resId;
	private Bitmap bitmap;

	BitmapDescriptor(int resId, Bitmap bitmap) {
		this.resId = resId;
		this.bitmap = bitmap;
	}

	Bitmap bitmap(Resources res) {
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(res, resId);
		}
		if (bitmap == null) {
			// not a bitmap file (e.g. an XML drawable): draw it at its own size
			Drawable d = res.getDrawable(resId, null);
			int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 24;
			int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 36;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(bitmap));
		}
		return bitmap;
	}
}
