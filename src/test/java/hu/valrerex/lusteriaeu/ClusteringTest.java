/*
 * Checks clustering and marker icons in the running main screen. A search loads advertisers from
 * the test server, the camera is moved to computed zooms, and taps on the map show which marker or
 * cluster answers.
 */
package hu.valrerex.lusteriaeu;

import static hu.valrerex.lusteriaeu.TestSupport.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import hu.valrerex.lusteriaeu.DataStructures.advertiserData;
import hu.valrerex.lusteriaeu2.R;

import org.junit.Test;

public class ClusteringTest extends ServerTest {

	/**
	 * Waits for the list load that the search starts, so the map holds its new points before the
	 * caller looks at markers.
	 */
	static void search(final MainActivity a, int service) throws InterruptedException {
		a.sdata.service = service;
		a.searchAdvs(true);
		waitUntil(() -> !a.listLoading);
		idle();
	}

	static void zoomTo(MainActivity a, LatLng p, double zoom) {
		// moveCamera jumps without animation, so the clusterer rebuilds its markers for this zoom
		// on the camera change that follows.
		map(a).moveCamera(CameraUpdateFactory.newLatLngZoom(p, (float) zoom));
		idle();
	}

	/** The marker drawn at an advertiser's place; takes the map's marker taps over for good. */
	static Marker markerOf(MainActivity a, advertiserData d) {
		// A one-slot array lets the listener hand back the tapped marker.
		final Marker[] hit = new Marker[1];
		map(a).setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker m) {
				hit[0] = m;
				return true;
			}
		});
		tapMap(a, d.location, 28);
		assertEquals(d.name, hit[0].getTitle());
		return hit[0];
	}

	static boolean hasIcon(MainActivity a, Marker m, int res) {
		return m.getIconBitmap(a.getResources()).sameAs(BitmapFactory.decodeResource(a.getResources(), res));
	}

	@Test
	public void pointsJoinWithinFiftyDpAndAClusterAtOnePlaceOpensTheList() throws Exception {
		MainActivity a = startMain("en");
		// a second advertiser at Anna's address
		SQLiteDatabase db = new DatabaseHelper(a).getWritableDatabase();
		// Copies the first advertiser's row under a new id and name, so two advertisers sit at
		// exactly the same place.
		db.execSQL("CREATE TEMP TABLE t AS SELECT * FROM ADVERTISERS WHERE ID=1");
		db.execSQL("UPDATE t SET ID=99, NAME='Anna2', NORMNAME='Anna2'");
		db.execSQL("INSERT INTO ADVERTISERS SELECT * FROM t");
		db.close();
		search(a, 1);
		advertiserData anna = a.ladapter.items.get(0), eva = a.ladapter.items.get(1);
		assertEquals(99, a.ladapter.items.get(5).id);

		zoomTo(a, anna.location, 17);
		Point p = map(a).getProjection().toScreenLocation(anna.location), q = map(a).getProjection().toScreenLocation(eva.location);
		// Screen distance doubles with each zoom level, so this is the zoom where the first two
		// advertisers are 40 px apart: at 160 px apart on zoom 17 it gives 17 + log2(40/160) = 15.
		double z40 = 17 + Math.log(40 / Math.hypot(p.x - q.x, p.y - q.y)) / Math.log(2);
		zoomTo(a, anna.location, z40);
		tapMap(a, eva.location, 28);
		assertEquals(0, a.selmarkerId);
		// Raising the zoom by log2(1.5) stretches those 40 px to 60 px, so the second advertiser
		// gets its own marker and the tap now selects it.
		zoomTo(a, anna.location, z40 + Math.log(1.5) / Math.log(2));
		tapMap(a, eva.location, 28);
		assertEquals(1, a.selmarkerId);

		float z = map(a).getCameraPosition().zoom;
		// The two advertisers at one place can never be split by zooming, so the tap opens the end
		// drawer with the list and leaves the zoom unchanged.
		tapMap(a, anna.location, 0);
		settleDrawers(a);
		assertTrue(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
		assertEquals(z, map(a).getCameraPosition().zoom, 0.001);
	}

	@Test
	public void markerIconFollowsServiceAndFavourite() throws Exception {
		MainActivity a = startMain("en");
		a.dhandler.userSetFav(13);
		a.dhandler.userSetFav(11);
		search(a, 1);
		assertTrue(hasIcon(a, markerOf(a, a.ladapter.items.get(4)), R.drawable.pin_fav_sex));
		assertTrue(hasIcon(a, markerOf(a, a.ladapter.items.get(3)), R.drawable.pin_sex));
		search(a, 2);
		assertTrue(hasIcon(a, markerOf(a, a.ladapter.items.get(2)), R.drawable.pin_fav));
		assertTrue(hasIcon(a, markerOf(a, a.ladapter.items.get(0)), R.drawable.pin));
	}

}
