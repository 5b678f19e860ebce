/*
 * Tests MainActivity's map against the test server: marker and cluster taps, the sliding info
 * panel and its call, navigation, profile and favourite buttons, the list drawer following the
 * visible map region, and paging of a location search. The static helpers (text, panelOpen,
 * selIcon, resOf, login, serverFavs) are also imported by MainMenuFilterTest. Favourite changes
 * reach the server asynchronously, so tests poll serverFavs with waitUntil before comparing with
 * the local database.
 */
package hu.valrerex.lusteriaeu;

import static hu.valrerex.lusteriaeu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import hu.valrerex.lusteriaeu.DataStructures.advertiserData;
import hu.valrerex.lusteriaeu2.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class MainMapTest extends ServerTest {

	/**
	 * Reads a TextView's text by id anywhere under v. Tests pass the window's decor view to read
	 * panel fields.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static boolean panelOpen(MainActivity a) {
		return ((SlidingUpPanelLayout) a.findViewById(R.id.sliding_layout)).isExpanded();
	}

	static boolean selIcon(MainActivity a, int res) {
		// Bitmap.sameAs compares dimensions and pixel data, so this holds whenever the selected
		// marker currently shows that resource's image.
		return a.selMarker.getIconBitmap(a.getResources()).sameAs(BitmapFactory.decodeResource(a.getResources(), res));
	}

	static int resOf(Drawable d) {
		// Robolectric's drawable shadow records the resource id the drawable was created from.
		return shadowOf(d).getCreatedFromResId();
	}

	/** Registers and logs in user "tb" through the login dialog, then waits for the search that follows. */
	static void login(final MainActivity a, final StubServer s) throws Exception {
		a.findViewById(R.id.loginBtn).performClick();
		Dialog d = a.loginDialog;
		d.findViewById(R.id.regPBtn).performClick();
		((TextView) d.findViewById(R.id.editUser2)).setText("tb");
		((TextView) d.findViewById(R.id.editEmail)).setText("tb@example.com");
		click(d, R.id.dialogRegister);
		// The wait needs both the stored password and the closed dialog, because the password is
		// read from the server right below.
		waitUntil(() -> s.passwordOf("tb") != null && !a.loginDialog.isShowing());
		a.findViewById(R.id.loginBtn).performClick();
		((TextView) d.findViewById(R.id.editUser)).setText("tb");
		((TextView) d.findViewById(R.id.editPass)).setText(s.passwordOf("tb"));
		click(d, R.id.dialogLogin);
		// logined alone is not enough, because login starts a new search. The wait lasts until
		// that search ends, and idle then runs the UI work it posted.
		waitUntil(() -> a.dhandler.logined && !a.loginDialog.isShowing() && !a.listLoading);
		idle();
	}

	/** The favourite ids the server holds for the app's session, e.g. "[1]". */
	static String serverFavs(MainActivity a) {
		// Posts {"session_id": ...} to listfav.php under the app's serverUrl and returns the "ids"
		// array as text.
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(a.getString(R.string.serverUrl) + "listfav.php").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(("{\"session_id\":\"" + a.dhandler.sessId + "\"}").getBytes("UTF-8"));
			// The "\\A" delimiter makes Scanner return the whole response as one token.
			return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("ids").toString();
		} catch (Exception e) {
			// Any network or JSON failure is rethrown unchecked and fails the calling test.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A tap at the starting zoom hits a cluster of Anna and Éva and only zooms. A tap on Éva's
	 * marker centres it, opens the panel and selects her, and a tap beside it closes the panel.
	 * Anna's panel fields are then checked, and a drag on the map closes the panel again.
	 */
	@Test
	public void markerTapFillsPanelClusterTapZoomsAndMapTouchCloses() throws Exception {
		MainActivity a = startMain("en");
		idle();
		advertiserData anna = a.ladapter.items.get(0), eva = a.ladapter.items.get(1);
		float z = map(a).getCameraPosition().zoom;
		// The zoom grows by more than 8 levels yet Éva stays in view, and no panel opens for a
		// cluster.
		tapMap(a, anna.location, 0);
		assertTrue(map(a).getCameraPosition().zoom > z + 8);
		assertTrue(map(a).getProjection().getVisibleRegion().latLngBounds.contains(eva.location));
		assertFalse(panelOpen(a));

		tapMap(a, eva.location, 28);
		assertEquals(eva.location, map(a).getCameraPosition().target);
		assertTrue(panelOpen(a));
		assertEquals(1, a.selmarkerId);
		assertTrue(eva.selected);
		assertEquals("Éva", text(a.getWindow().getDecorView(), R.id.advName));
		assertEquals("Available: non-stop", text(a.getWindow().getDecorView(), R.id.advAvailable));
		assertTrue(selIcon(a, R.drawable.pin_selected));
		// 0.0005 degrees south of Éva is off her marker, so the tap counts as a map tap. It
		// deselects her and restores the unselected pin.
		tapMap(a, new LatLng(eva.location.latitude - 0.0005, eva.location.longitude), 0);
		assertFalse(panelOpen(a));
		assertFalse(eva.selected);
		assertTrue(selIcon(a, R.drawable.pin_sex));

		// Anna's marker is brought to the camera centre before it is tapped.
		map(a).moveCamera(CameraUpdateFactory.newLatLng(anna.location));
		tapMap(a, anna.location, 28);
		View v = a.getWindow().getDecorView();
		assertTrue(panelOpen(a));
		assertEquals(0, a.selmarkerId);
		assertEquals("Anna", text(v, R.id.advName));
		// Index 2 of getCompoundDrawables is the right-hand drawable, in the order left, top,
		// right, bottom.
		assertEquals(R.drawable.female, resOf(((TextView) v.findViewById(R.id.advName)).getCompoundDrawables()[2]));
		assertEquals("24 years, 168 cm, 55 kg", text(v, R.id.advAge));
		assertEquals("Available: 10:00 - 22:00", text(v, R.id.advAvailable));
		assertEquals("+36301110001", text(v, R.id.advPhoneText));
		assertEquals("Budapest, Budapest", text(v, R.id.advNavText1));
		assertEquals(View.VISIBLE, v.findViewById(R.id.coworkersLay).getVisibility());
		// The favourite button stays hidden, since this test never logs in.
		assertEquals(View.GONE, v.findViewById(R.id.advAddFavBtn).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.advNearest).getVisibility());

		View mv = mapView(a);
		// Down at (100,100), move to (150,170), up there: a drag, not a tap, which also closes the
		// panel and clears the selection.
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 170, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150, 170, 0));
		idle();
		assertFalse(panelOpen(a));
		assertFalse(anna.selected);
	}

	/**
	 * Logged in, with Anna selected. Call asks for confirmation and then starts ACTION_CALL.
	 * Navigate starts a google.navigation intent with latitude,longitude. Info and picture both
	 * open ProfileActivity for a result. The favourite button toggles the flag, the icons and the
	 * server list.
	 */
	@Test
	public void panelCallNavigateProfileAndFavourite() throws Exception {
		MainActivity a = startMain("en");
		login(a, server);
		advertiserData anna = a.ladapter.items.get(0);
		// At zoom 17 the tap lands on Anna's own marker instead of the cluster seen at the
		// starting zoom.
		map(a).moveCamera(CameraUpdateFactory.newLatLngZoom(anna.location, 17));
		idle();
		tapMap(a, anna.location, 28);
		assertEquals(0, a.selmarkerId);

		a.findViewById(R.id.advCallBtn).performClick();
		Dialog d = latestDialog();
		assertEquals("+36301110001", text(d.getWindow().getDecorView(), R.id.infoText));
		click(d, R.id.dialogOk);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:+36301110001", i.getDataString());
		a.findViewById(R.id.advNavBtn).performClick();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("google.navigation:q=47.4979,19.0402", i.getDataString());
		for (int id : new int[] { R.id.advInfoBtn, R.id.advPic }) {
			a.findViewById(id).performClick();
			// Robolectric removes each started activity from its queue, so every loop pass reads
			// the intent its own click started.
			i = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(0, i.getIntExtra("dataPos", -1));
			assertTrue(i.getBooleanExtra("logined", false));
		}

		ImageButton fav = (ImageButton) a.findViewById(R.id.advAddFavBtn);
		assertEquals(View.VISIBLE, fav.getVisibility());
		fav.performClick();
		assertTrue(anna.favorite);
		assertEquals(R.drawable.favourite_icon_active, resOf(fav.getDrawable()));
		// While Anna is selected and a favourite, her marker shows the combined selected-favourite
		// icon. Removing the favourite returns it to the plain selected icon.
		assertTrue(selIcon(a, R.drawable.pin_fav_selected));
		// Anna's id is 1. The server copy is polled because the update is sent in the background.
		waitUntil(() -> serverFavs(a).equals("[1]"));
		assertEquals("[1]", a.dhandler.getFavsFromDB().ids.toString());
		fav.performClick();
		assertFalse(anna.favorite);
		assertTrue(selIcon(a, R.drawable.pin_selected));
		waitUntil(() -> serverFavs(a).equals("[]"));
		assertTrue(a.dhandler.getFavsFromDB().ids.isEmpty());
	}

	/**
	 * A search with sex -1 loads more advertisers, Julia among them at index 8. The drawer list
	 * shows only items inside the map region, so it has 8 rows, and Julia is row 7. Tapping her
	 * row zooms the map to her, after which the list holds her alone. Favouriting her from the
	 * profile comes back through the activity result, and the row's own button removes the
	 * favourite again.
	 */
	@Test
	public void listRowsFollowTheMapRegionAndOpenPanelAndProfile() throws Exception {
		MainActivity a = startMain("en");
		login(a, server);
		a.sdata.sex = -1;
		a.searchAdvs(true);
		waitUntil(() -> !a.listLoading);
		idle();
		advertiserData julia = a.ladapter.items.get(8);
		assertEquals("Julia", julia.name);
		assertFalse(a.ladapter.items.get(7).visible);
		// An adapter that was never given a map region keeps every item when it filters.
		advListAdapter noRegion = new advListAdapter(a, "en");
		noRegion.items.addAll(a.ladapter.items);
		noRegion.notifyDataSetChanged();
		noRegion.notifyDataSetChanged();
		assertEquals(a.ladapter.items.size(), noRegion.itemsfilt.size());
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		ViewGroup grid = (ViewGroup) a.findViewById(R.id.advList);

		a.findViewById(R.id.changeViewBtn).performClick();
		settleDrawers(a);
		assertTrue(drawer.isDrawerOpen(Gravity.END));
		assertEquals(8, a.ladapter.itemsfilt.size());
		View row = a.ladapter.getView(7, null, grid);
		assertEquals("Julia", text(row, R.id.advName));
		assertEquals("Steiermark, Graz", text(row, R.id.advAddr));
		row.performClick();
		settleDrawers(a);
		assertFalse(drawer.isDrawerOpen(Gravity.END));
		assertTrue(panelOpen(a));
		assertEquals(8, a.selmarkerId);
		assertEquals("Julia", text(a.getWindow().getDecorView(), R.id.advName));
		assertEquals(View.GONE, a.findViewById(R.id.coworkersLay).getVisibility());
		assertEquals(julia.location, map(a).getCameraPosition().target);
		assertEquals(17f, map(a).getCameraPosition().zoom, 0.01);

		a.findViewById(R.id.changeViewBtn).performClick();
		settleDrawers(a);
		// Zoomed to 17 on Julia, only she is inside the region. Her row is at position 0, while
		// the profile intent still carries her index 8 in items.
		assertEquals(1, a.ladapter.itemsfilt.size());
		row = a.ladapter.getView(0, null, grid);
		row.findViewById(R.id.advInfoBtn).performClick();
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(8, i.getIntExtra("dataPos", -1));
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
		p.findViewById(R.id.advAddFavBtn).performClick();
		p.finish();
		// receiveResult passes the profile's result code and intent back to MainActivity, which
		// sets the flag asserted below.
		shadowOf(a).receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertTrue(julia.favorite);
		// Julia's id is 13.
		waitUntil(() -> serverFavs(a).equals("[13]"));
		assertEquals("[13]", a.dhandler.getFavsFromDB().ids.toString());

		row = a.ladapter.getView(0, null, grid);
		row.findViewById(R.id.advAddFavBtn).performClick();
		assertFalse(julia.favorite);
		waitUntil(() -> serverFavs(a).equals("[]"));
	}

	/**
	 * Adds 150 copies of advertiser 13 near a set location. The first page of 100 ends with a
	 * progress row, and bringing that row into view loads page 2, which takes the list to 155
	 * items.
	 */
	@Test
	public void locationListPagesOnBy100AtItsEnd() throws Exception {
		MainActivity a = startMain("en");
		SQLiteDatabase db = new DatabaseHelper(a).getWritableDatabase();
		// The temporary table holds one copy of row 13. Each pass renumbers it and moves it a
		// further 0.0005 degrees north before inserting it, so id 100 sits 0.0005 and id 249 sits
		// 0.075 north of the original.
		db.execSQL("CREATE TEMP TABLE t AS SELECT * FROM ADVERTISERS WHERE ID=13");
		for (int id = 100; id < 250; id++) {
			db.execSQL("UPDATE t SET ID=" + id + ", GLAT=GLAT+0.0005");
			db.execSQL("INSERT INTO ADVERTISERS SELECT * FROM t");
		}
		db.close();
		setLocation(47.0707, 15.4395);
		a.sdata.withLocation = true;
		a.sdata.page = 1;
		a.searchAdvs(true);
		waitUntil(() -> !a.listLoading);
		idle();
		assertEquals(100, a.ladapter.items.size());
		assertTrue(a.ladapter.showProgress);

		a.findViewById(R.id.changeViewBtn).performClick();
		settleDrawers(a);
		GridView grid = (GridView) a.findViewById(R.id.advList);
		View row = a.ladapter.getView(1, null, grid);
		// 0.0005 degrees of latitude is about 55.6 m, which shows as "56 m".
		assertEquals("56 m", text(row, R.id.advDistance));
		// Passing row as convertView checks that a recycled row does not keep the previous
		// distance.
		assertEquals("", text(a.ladapter.getView(0, row, grid), R.id.advDistance));
		grid.setSelection(grid.getCount() - 1);
		// One layout pass, before the next page can arrive: its last row is the progress row.
		grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
		grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
		// Position 100 is one past the last of the 100 items, that is, the extra row added while
		// showProgress is set.
		assertEquals(100, grid.getLastVisiblePosition());
		View last = grid.getChildAt(grid.getChildCount() - 1);
		assertTrue(((ViewGroup) last).getChildAt(0) instanceof ProgressBar);
		assertNull(last.findViewById(R.id.advName));
		settleDrawers(a);
		waitUntil(() -> a.ladapter.items.size() == 155 && !a.listLoading);
		assertEquals(2, a.sdata.page);
		assertFalse(a.ladapter.showProgress);
		settleDrawers(a);
		// A grid child index is the adapter position minus the first visible position.
		TextView name = (TextView) grid.getChildAt(100 - grid.getFirstVisiblePosition()).findViewById(R.id.advName);
		assertEquals(a.ladapter.items.get(100).name, name.getText().toString());
	}
}
