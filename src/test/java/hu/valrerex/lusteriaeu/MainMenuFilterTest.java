/*
 * Tests MainActivity's left menu, filter dialog, location-based search and coworkers dialog
 * against the test server, using helpers from MainMapTest and TestSupport. ids lists item ids in
 * adapter order, and press clicks a view, then waits for the search to end and the UI to idle.
 * select idles around a spinner change so its selection work runs before the next step.
 */
package hu.valrerex.lusteriaeu;

import static hu.valrerex.lusteriaeu.MainMapTest.*;
import static hu.valrerex.lusteriaeu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import hu.valrerex.lusteriaeu.DataStructures.advertiserData;
import hu.valrerex.lusteriaeu2.R;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainMenuFilterTest extends ServerTest {

	static String ids(MainActivity a) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (advertiserData d : a.ladapter.items) {
			ids.add(d.id);
		}
		return ids.toString();
	}

	static void press(final MainActivity a, View v) throws InterruptedException {
		v.performClick();
		// The idle after the wait lets UI updates posted at the end of the search land before
		// asserts.
		waitUntil(() -> !a.listLoading);
		idle();
	}

	/**
	 * Idling on both sides runs earlier pending work first, then whatever the new selection
	 * triggers.
	 */
	static void select(Spinner s, int pos) {
		idle();
		s.setSelection(pos);
		idle();
	}

	static String menuText(MainActivity a) {
		return text(a.getWindow().getDecorView(), R.id.menuText);
	}

	/**
	 * Covers the left menu while logged in. Favourites with none saved shows a message, Settings
	 * opens the country dialog, and Massage, Contact and Partners each switch the list or page and
	 * the title. A favourite added and then removed from the local database is still listed by the
	 * favourites search.
	 */
	@Test
	public void leftMenuSearchesServicesFavouritesContactAndCountry() throws Exception {
		MainActivity a = startMain("en");
		login(a, server);
		press(a, a.findViewById(R.id.mFavorites));
		assertEquals("[]", ids(a));
		assertTrue(text(latestDialog().getWindow().getDecorView(), R.id.infoText).startsWith("You have no favourites"));

		a.findViewById(R.id.menuopener).performClick();
		settleDrawers(a);
		assertTrue(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
		a.findViewById(R.id.mSettings).performClick();
		settleDrawers(a);
		assertFalse(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
		select((Spinner) a.langDialog.findViewById(R.id.country), 1);
		press(a, a.langDialog.findViewById(R.id.dialogOk));
		// Spinner position 1 is stored as country 2, which gives the list [10, 13].
		assertEquals(2, a.sp.getInt("country", -1));
		assertEquals("[10, 13]", ids(a));

		press(a, a.findViewById(R.id.mMassage));
		assertEquals("[11]", ids(a));
		assertEquals("Massage", menuText(a));
		press(a, a.findViewById(R.id.mContact));
		WebView web = (WebView) a.findViewById(R.id.siteContacts);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Contact</h2>"));
		assertEquals("Contact", menuText(a));
		press(a, a.findViewById(R.id.mPartner));
		assertEquals(View.GONE, web.getVisibility());
		assertEquals("[10, 13]", ids(a));
		assertEquals("Partners", menuText(a));

		// addFav takes a list index. Index 1 of [10, 13] is id 13.
		a.addFav(1);
		waitUntil(() -> serverFavs(a).equals("[13]"));
		// With the local copy cleared, the favourites search can only find 13 through the server.
		a.dhandler.clearFavsFromDB();
		press(a, a.findViewById(R.id.mFavorites));
		assertEquals("[13]", ids(a));
		assertTrue(a.ladapter.items.get(0).favorite);
	}

	/**
	 * Filtering by category, place, sex, physique, age, online and image marks the search button
	 * and yields [8]. Cancel drops an edit, and Reset followed by OK returns the full list with
	 * the plain button.
	 */
	@Test
	public void filterDialogSearchesMarksTheButtonResetsAndCancels() throws Exception {
		final MainActivity a = startMain("en");
		View sb = a.findViewById(R.id.topSearchBtn);
		final Dialog f = a.filterDialog;
		sb.performClick();
		assertTrue(f.isShowing());
		final Spinner country = (Spinner) f.findViewById(R.id.country);
		Spinner county = (Spinner) f.findViewById(R.id.county), city = (Spinner) f.findViewById(R.id.city);
		assertEquals(1, country.getSelectedItemPosition());
		final SpinnerAdapter before = country.getAdapter();
		select((Spinner) f.findViewById(R.id.category), 0);
		// Choosing a category installs a new country adapter, and waiting for it makes position 3
		// refer to the new list.
		waitUntil(() -> country.getAdapter() != before);
		select(country, 3);
		assertEquals("Hungary", country.getSelectedItem());
		select(county, 2);
		assertEquals("Hajdú-Bihar", county.getSelectedItem());
		select(city, 1);
		assertEquals("Debrecen", city.getSelectedItem());
		((View) f.findViewById(R.id.filterManBtn).getParent()).performClick();
		select((Spinner) f.findViewById(R.id.physique), 3);
		((TextView) f.findViewById(R.id.ageFrom)).setText("40");
		((CheckBox) f.findViewById(R.id.filterNowOnlineCB)).setChecked(true);
		((CheckBox) f.findViewById(R.id.filterHasImgCB)).setChecked(true);
		// The favourites checkbox row is hidden, since this test never logs in.
		assertEquals(View.GONE, f.findViewById(R.id.filterFavCBLay).getVisibility());
		press(a, f.findViewById(R.id.dialogOk));
		assertFalse(f.isShowing());
		assertEquals("[8]", ids(a));
		// Spinner position 3 is stored as physique 2, and the empty age-to field leaves ageTo at
		// -1.
		assertEquals(2, a.sdata.physique);
		assertEquals(-1, a.sdata.ageTo);
		assertEquals(R.drawable.btn_search_active, shadowOf(sb.getBackground()).getCreatedFromResId());
		assertEquals("All categories", menuText(a));

		sb.performClick();
		((TextView) f.findViewById(R.id.searchText)).setText("Eva");
		f.findViewById(R.id.dialogCancel).performClick();
		assertFalse(f.isShowing());
		// Cancel discards the typed text: sdata keeps "", and the field is empty again when
		// reopened.
		assertEquals("", a.sdata.search);
		sb.performClick();
		assertEquals("", text(f.getWindow().getDecorView(), R.id.searchText));
		f.findViewById(R.id.dialogReset).performClick();
		assertEquals("", text(f.getWindow().getDecorView(), R.id.ageFrom));
		press(a, f.findViewById(R.id.dialogOk));
		assertEquals("[1, 2, 6, 7, 9, 10, 11, 13]", ids(a));
		assertEquals(R.drawable.btn_search, shadowOf(sb.getBackground()).getCreatedFromResId());
	}

	/**
	 * The same country-0 search runs twice. The first run, without a position, shows a message,
	 * keeps withLocation off and lists [1, 2, 7, 10, 13]. The second, after setLocation, orders
	 * the same ids by distance and appends distances to the address. A name search for "Éva" then
	 * returns id 2 alone with the panel open.
	 */
	@Test
	public void aroundMyLocationNeedsAPositionAndNameSearchIgnoresAccents() throws Exception {
		final MainActivity a = startMain("en");
		Dialog f = a.filterDialog;
		for (int n = 0; n < 2; n++) {
			a.findViewById(R.id.topSearchBtn).performClick();
			select((Spinner) f.findViewById(R.id.country), 0);
			press(a, f.findViewById(R.id.dialogOk));
			if (n == 0) {
				assertTrue(text(latestDialog().getWindow().getDecorView(), R.id.infoText).startsWith("Your location is not available"));
				assertFalse(a.sdata.withLocation);
				assertEquals("[1, 2, 7, 10, 13]", ids(a));
				setLocation(47.5, 21.6);
			}
		}
		assertTrue(a.sdata.withLocation);
		assertEquals("[7, 2, 1, 10, 13]", ids(a));
		// The panel shows the nearest result, id 7, about 4.1 km from the set location.
		assertEquals("Hajdú-Bihar, Debrecen\n(4.1 km)", text(a.getWindow().getDecorView(), R.id.advNavText1));

		a.findViewById(R.id.topSearchBtn).performClick();
		((TextView) f.findViewById(R.id.searchText)).setText("Éva");
		press(a, f.findViewById(R.id.dialogOk));
		assertEquals("[2]", ids(a));
		assertTrue(panelOpen(a));
		assertEquals("Budapest, Budapest\n(193 km)", text(a.getWindow().getDecorView(), R.id.advNavText1));
	}

	/**
	 * Anna's coworkers dialog lists one row, Éva. Its couple button opens a profile with couple 50
	 * and the couple's URL, and its picture and info buttons open Éva at index 1. Favouriting from
	 * that profile is returned to the list and reaches the server as id 2.
	 */
	@Test
	public void coworkersDialogOpensPartnerAndCoupleProfiles() throws Exception {
		final MainActivity a = startMain("en");
		login(a, server);
		a.findViewById(R.id.advShowCoworkers).performClick();
		View d = latestDialog().getWindow().getDecorView();
		assertEquals("Anna - coworkers", text(d, R.id.dialogTitle));
		ViewGroup rows = (ViewGroup) d.findViewById(R.id.scrollLay);
		assertEquals(1, rows.getChildCount());
		View row = rows.getChildAt(0);
		assertEquals("Éva", text(row, R.id.advName));
		assertEquals("29 years, 172 cm, 61 kg", text(row, R.id.advAge));
		assertEquals("Budapest, Budapest", text(row, R.id.advAddr));
		row.findViewById(R.id.coworkersInfoBtn).performClick();
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(50, i.getIntExtra("couple", -1));
		assertEquals("https://example.com/anna-eva", i.getStringExtra("curl"));
		for (int id : new int[] { R.id.advPic, R.id.advInfoBtn }) {
			row.findViewById(id).performClick();
			i = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(1, i.getIntExtra("dataPos", -1));
			assertTrue(i.getBooleanExtra("logined", false));
		}
		// i is the intent from the last loop pass, the info button, so the profile opens Éva at
		// index 1.
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
		assertEquals("Éva", p.advdata.name);
		p.findViewById(R.id.advAddFavBtn).performClick();
		p.finish();
		shadowOf(a).receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertTrue(a.ladapter.items.get(1).favorite);
		waitUntil(() -> serverFavs(a).equals("[2]"));
	}
}
