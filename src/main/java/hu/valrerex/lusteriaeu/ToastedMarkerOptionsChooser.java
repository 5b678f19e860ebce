/*
 * Sets each new cluster marker's icon and title when the clusterer asks for them. A single
 * advertiser gets a drawable pin chosen from its selected, favourite and service flags and is
 * titled with its name. A larger cluster gets a drawn bitmap of its point count, centred on the
 * position and titled with that count. Sizes scale by the screen density read once at
 * construction.
 */
package hu.valrerex.lusteriaeu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;

import hu.valrerex.lusteriaeu.DataStructures.advertiserData;
import hu.valrerex.lusteriaeu2.R;

/**
 * Marker look: an advertiser's pin (favourite × partner, or selected), or a circle with the
 * number of advertisers in a cluster.
 */
public class ToastedMarkerOptionsChooser extends MarkerOptionsChooser {

	private final float density;

	public ToastedMarkerOptionsChooser(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
		if (clusterPoint.size() == 1) {
			// Each input point's tag must be an advertiserData; any other tag fails this cast.
			advertiserData advdata = (advertiserData) clusterPoint.getPointAtOffset(0).getTag();
			int pin;
			// Selection outranks service: a selected advertiser gets one of the two selected pins
			// whatever its service.
			if (advdata.selected) {
				pin = advdata.favorite ? R.drawable.pin_fav_selected : R.drawable.pin_selected;
			} else if (advdata.favorite) {
				pin = advdata.service == DataStructures.SPARTNER ? R.drawable.pin_fav_sex : R.drawable.pin_fav;
			} else {
				pin = advdata.service == DataStructures.SPARTNER ? R.drawable.pin_sex : R.drawable.pin;
			}
			markerOptions.icon(BitmapDescriptorFactory.fromResource(pin));
			markerOptions.title(advdata.name);
		} else {
			String count = String.valueOf(clusterPoint.size());
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(countBitmap(count)));
			markerOptions.title(count);
			// Centres the round icon on the cluster's position; pins keep the default
			// bottom-centre anchor.
			markerOptions.anchor(0.5f, 0.5f);
		}
	}

	// A red circle with a white rim and the count in white.
	private Bitmap countBitmap(String count) {
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(Color.WHITE);
		text.setFakeBoldText(true);
		text.setTextSize(14 * density);
		text.setTextAlign(Paint.Align.CENTER);
		// At least 32 dp wide, or the text width plus 8 dp on each side: at density 2 a 20 px
		// count gives max(64, 52) = 64 px.
		int size = Math.round(Math.max(32 * density, text.measureText(count) + 16 * density));
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
		circle.setColor(Color.WHITE);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, circle);
		circle.setColor(Color.parseColor("#CC2222"));
		// Inset by 2 dp so the white circle beneath shows as a rim.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2 * density, circle);
		// baseline so the text sits in the middle
		float y = size / 2f - (text.descent() + text.ascent()) / 2;
		canvas.drawText(count, size / 2f, y, text);
		return bitmap;
	}
}
