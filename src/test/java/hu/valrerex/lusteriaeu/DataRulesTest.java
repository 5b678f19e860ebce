/*
 * Checks DataHandler's rules against a test database and test server: how advertiser, country and
 * coworker JSON is stored, how search settings filter and order the list, how favourites, login
 * and profile caching work with the server, and how localized strings are found. Each test builds
 * its rows through the JSON import methods, so the expected id lists follow from the fixtures
 * built here.
 */
package hu.valrerex.lusteriaeu;

import static hu.valrerex.lusteriaeu.TestSupport.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

import hu.valrerex.lusteriaeu.DataStructures.AddrCountry;
import hu.valrerex.lusteriaeu.DataStructures.CoworkersGroup;
import hu.valrerex.lusteriaeu.DataStructures.advertiserData;
import hu.valrerex.lusteriaeu.DataStructures.favData;
import hu.valrerex.lusteriaeu.DataStructures.loginData;
import hu.valrerex.lusteriaeu.DataStructures.profileData;
import hu.valrerex.lusteriaeu.DataStructures.responseData;
import hu.valrerex.lusteriaeu.DataStructures.searchData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DataRulesTest extends ServerTest {
	DataHandler dh;

	@Before
	public void setUp() throws Exception {
		dh = new DataHandler(app());
		dh.lang = "en";
	}

	/**
	 * Builds one advertiser object with fixed values for every field the import reads; the address
	 * array holds country, county and city codes in that order and is added only when codes are
	 * given, and the phone is +36 followed by the id.
	 */
	static JSONObject adv(int id, String name, double lat, double lng, int... addr) throws Exception {
		JSONArray address = new JSONArray();
		for (int a : addr) {
			address.put(a);
		}
		JSONObject o = new JSONObject().put("id", id).put("name", name).put("adv_location", new JSONArray().put(lat).put(lng))
				.put("available", new JSONArray("[0,0]")).put("pid", new JSONArray("[\"\"]")).put("sex", 0).put("age", 20)
				.put("phone", "+36" + id).put("url", "").put("nowavailable", false).put("online_appointment", 0).put("weight", 50)
				.put("height", 160).put("breastsize", 2).put("physique", 0).put("has_portrait", false).put("service", 1).put("pic", "");
		return addr.length > 0 ? o.put("address", address) : o;
	}

	static JSONObject body(JSONObject o, int age, int weight, int height, int breast) throws Exception {
		return o.put("age", age).put("weight", weight).put("height", height).put("breastsize", breast);
	}

	/**
	 * Search settings with sex at -1; with them all five rows in the filter test come back.
	 */
	static searchData any() {
		searchData s = new searchData();
		s.sex = -1;
		return s;
	}

	/**
	 * Ids in the order DBToAdvlist returns them, so the assertions check order as well as
	 * membership.
	 */
	List<Integer> ids(searchData s) {
		List<Integer> ids = new ArrayList<Integer>();
		for (advertiserData a : dh.DBToAdvlist(s)) {
			ids.add(a.id);
		}
		return ids;
	}

	String idList(searchData s) {
		return ids(s).toString();
	}

	@Test
	public void serverRoundTrip() throws Exception {
		final loginData user = new loginData();
		user.username = "tc";
		user.email = "tc@example.com";
		assertEquals("ok", bg(new Callable<responseData>() {
			public responseData call() {
				return dh.userRegister(user);
			}
		}).status);
		user.password = "wrong";
		Callable<responseData> login = new Callable<responseData>() {
			public responseData call() {
				return dh.userLogin(user);
			}
		};
		responseData r = bg(login);
		// A wrong password gives status error with the server's message, not a network error;
		// netError only comes once the server is stopped.
		assertEquals("error", r.status);
		assertEquals("Wrong user name or password.", r.alertMessage);
		user.password = server.passwordOf("tc");
		r = bg(login);
		assertEquals("ok", r.status);
		assertTrue(r.sessionId.length() > 0);
		dh.sessId = r.sessionId;

		// All 13 advertisers of the test server are stored, and the download stamps the sync time,
		// so no sync is due right after.
		assertEquals(13, (int) bg(new Callable<Integer>() {
			public Integer call() {
				return dh.getAdvlistFromNet();
			}
		}));
		assertEquals(13, ids(any()).size());
		assertFalse(dh.checkSyncTime());

		// The local favourites are cleared before they are read back from the server, so [5] shows
		// the server kept the add of 5 and the removal of 3.
		Callable<Object> favs = new Callable<Object>() {
			public Object call() {
				dh.userSetFav(3);
				dh.userSetFav(5);
				dh.userDelFav(3);
				dh.clearFavsFromDB();
				dh.userGetFavs();
				return null;
			}
		};
		bg(favs);
		assertEquals("[5]", dh.getFavsFromDB().ids.toString());

		profileData p = bg(new Callable<profileData>() {
			public profileData call() {
				return dh.getAdvProfile(2, false);
			}
		});
		assertFalse(p.loadError);
		assertTrue(p.html.startsWith("<p>Éva: cheerful"));
		assertEquals(2, p.imgUrls.size());
		assertTrue(p.imgUrls.get(1).endsWith("/img/4.png"));

		assertTrue(bg(new Callable<Boolean>() {
			public Boolean call() {
				return dh.userLogout();
			}
		}));
		// the session is now unknown to the server: its answer has no ids, so the local list stays
		bg(new Callable<Object>() {
			public Object call() {
				dh.userSetFav(7);
				dh.userGetFavs();
				return null;
			}
		});
		assertEquals("[5, 7]", dh.getFavsFromDB().ids.toString());

		server.stop();
		server = null;
		assertTrue(bg(login).netError);
	}

	@Test
	public void countryListSplitsCitiesPerService() throws Exception {
		JSONArray services = new JSONArray().put(new JSONObject("{\"1\":{\"name\":\"Hungary\",\"county\":{"
				+ "\"1\":{\"name\":\"Pest\",\"city\":{\"1\":\"Vác (12)\"}},"
				+ "\"2\":{\"name\":\"Baranya\",\"city\":{\"2\":\"Pécs (3)\",\"3\":\"Mohács (1)\"}}}}}"))
				.put(new JSONObject("{\"2\":{\"name\":\"Austria\",\"county\":{\"3\":{\"name\":\"Wien\",\"city\":{\"4\":\"Wien (2)\"}}}}}"));
		dh.CountrylistJSONToDB(services);

		// Service index 0 lists only the first service's country, after two fixed entries: around
		// my location as -2 and all countries as -1.
		ArrayList<AddrCountry> c = dh.getCountrysFromDB("lang4", 0);
		assertEquals(3, c.size());
		assertEquals("Around my location", c.get(0).name);
		assertEquals(-2, c.get(0).id);
		assertEquals("All countries", c.get(1).name);
		assertEquals(-1, c.get(1).id);
		AddrCountry hu = c.get(2);
		assertEquals("Hungary", hu.name);
		// Counties, and cities within them, start with a '-' entry of id -1 and then follow by
		// name, so Baranya comes before Pest and Mohács before Pécs.
		assertEquals("-", hu.countys.get(0).name);
		assertEquals(-1, hu.countys.get(0).id);
		assertEquals("Baranya", hu.countys.get(1).name);
		assertEquals("Pest", hu.countys.get(2).name);
		assertEquals(3, hu.countys.size());
		assertEquals("-", hu.countys.get(1).citys.get(0).name);
		assertEquals("Mohács", hu.countys.get(1).citys.get(1).name);
		assertEquals(2, hu.countys.get(1).citys.get(2).id);
		assertEquals("Pécs", hu.countys.get(1).citys.get(2).name);

		c = dh.getCountrysFromDB("lang4", 1);
		assertEquals(3, c.size());
		assertEquals("Austria", c.get(2).name);
		assertEquals("Wien", c.get(2).countys.get(1).citys.get(1).name);

		// The bracketed count is split off the city name into the COUNT column: Vác (12) becomes
		// Vác and 12.
		Cursor cur = new DatabaseHelper(app()).getReadableDatabase().rawQuery("SELECT NAME, COUNT FROM CITYS WHERE ID=1", null);
		assertTrue(cur.moveToNext());
		assertEquals("Vác", cur.getString(0));
		assertEquals(12, cur.getInt(1));
		cur.close();
	}

	@Test
	public void advertiserRowsKeepAddressCoworkersAndVisibility() throws Exception {
		JSONArray list = new JSONArray().put(adv(1, "Éva", 47.5, 19.0, 1, 2, 3).put("pid", new JSONArray("[\"50\"]")))
				.put(adv(2, "Anna", 47.6, 19.1).put("pid", new JSONArray("[\"50\"]")))
				.put(adv(3, "Kata", 47.7, 19.2, 4))
				.put(adv(4, "Max", 0, 0, 1, 2));
		dh.AdvlistJSONToDB(list);
		dh.coworkersJSONToDB(new JSONArray("[{\"pid\":50,\"pname\":\"Anna & Éva\",\"purl\":\"u\"}]"));

		// An address's codes become country, county and city, a missing code reads as -1, a pid
		// matching an imported coworker group sets hasCoworkers, and the row at 0,0 comes back not
		// visible.
		advertiserData a = dh.DBToAdvertiser(1);
		assertEquals("Éva", a.name);
		assertEquals(1, a.country);
		assertEquals(2, a.county);
		assertEquals(3, a.city);
		assertTrue(a.hasCoworkers);
		assertTrue(a.visible);
		a = dh.DBToAdvertiser(2);
		assertEquals(-1, a.country);
		assertEquals(-1, a.city);
		a = dh.DBToAdvertiser(3);
		assertEquals(4, a.country);
		assertEquals(-1, a.county);
		assertFalse(a.hasCoworkers);
		a = dh.DBToAdvertiser(4);
		assertFalse(a.visible);
		assertEquals(-1, a.city);

		// Importing the same list again keeps the coworker group, and each member's group names
		// the other member as partner.
		dh.AdvlistJSONToDB(list);
		ArrayList<CoworkersGroup> groups = dh.getCoworkers(1);
		assertEquals(1, groups.size());
		assertEquals(50, groups.get(0).pid);
		assertEquals("Anna & Éva", groups.get(0).name);
		assertEquals(2, groups.get(0).partner.id);
		assertEquals(1, dh.getCoworkers(2).get(0).partner.id);
		assertTrue(dh.getCoworkers(3).isEmpty());
	}

	@Test
	public void listFiltersCombine() throws Exception {
		dh.AdvlistJSONToDB(new JSONArray()
				.put(body(adv(1, "Éva", 47.5, 19.0, 1, 1, 1), 25, 70, 160, 1))
				.put(body(adv(2, "Bence", 47.6, 19.0, 1, 1, 2), 40, 50, 175, 4).put("sex", 1))
				.put(body(adv(3, "Kata", 47.7, 19.0, 1, 2, 5), 30, 60, 185, 0).put("service", 2).put("pid", new JSONArray("[\"50\"]")))
				.put(body(adv(4, "Max", 0, 0, 2, 9, 9), 22, 80, 170, 3))
				.put(body(adv(5, "Lena", 48.2, 16.3, 2, 3, 4), 35, 55, 165, 2).put("service", 2).put("sex", 2)));
		favData f = new favData();
		f.ids.add(1);
		f.ids.add(4);
		dh.setFavsToDB(f);

		assertEquals("[1, 2, 3, 4, 5]", idList(any()));
		searchData s = any();
		s.service = 2;
		assertEquals("[3, 5]", idList(s));
		s = any();
		s.sex = 3;
		assertEquals("[3]", idList(s));
		s.sex = 0;
		assertEquals("[1, 3, 4]", idList(s));

		s = any();
		s.ageFrom = 30;
		// Range bounds are inclusive: ageFrom 30 keeps the row aged exactly 30 and ageTo 35 the
		// row aged exactly 35; the weight, height and breast size bounds below follow the same
		// rule.
		assertEquals("[2, 3, 5]", idList(s));
		s.ageTo = 35;
		assertEquals("[3, 5]", idList(s));
		s = any();
		s.weightFrom = 60;
		assertEquals("[1, 3, 4]", idList(s));
		s = any();
		s.weightTo = 55;
		assertEquals("[2, 5]", idList(s));
		s = any();
		s.heightFrom = 175;
		assertEquals("[2, 3]", idList(s));
		s = any();
		s.heightTo = 165;
		assertEquals("[1, 5]", idList(s));
		s = any();
		s.breastsizeFrom = 3;
		assertEquals("[2, 4]", idList(s));
		s = any();
		s.breastsizeTo = 1;
		assertEquals("[1, 3]", idList(s));

		s = any();
		s.county = 1;
		s.city = 1;
		// With country unset, county and city are ignored and all five rows pass; once country 1
		// is set, city -1 widens the match to the whole county, and county -1 to the whole country
		// whatever the city.
		assertEquals("[1, 2, 3, 4, 5]", idList(s));
		s.country = 1;
		assertEquals("[1]", idList(s));
		s.city = -1;
		assertEquals("[1, 2]", idList(s));
		s.county = -1;
		s.city = 2;
		assertEquals("[1, 2, 3]", idList(s));

		s = any();
		s.searchFavorite = true;
		// Only row 1 matches the favourite search, though row 4 is stored as a favourite too and
		// the full list marks it so.
		assertEquals("[1]", idList(s));
		List<advertiserData> all = dh.DBToAdvlist(any());
		assertTrue(all.get(3).favorite);
		assertFalse(all.get(1).favorite);

		s = any();
		// Name search ignores case and matches the accented name, and a phone prefix matches only
		// the row whose number starts with it.
		s.search = "éVA";
		assertEquals("[1]", idList(s));
		s.search = "+362";
		assertEquals("[2]", idList(s));
	}

	@Test
	public void locationOrdersByDistanceAndPagesBy100() throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < 150; i++) {
			// Rows on latitude 60 step 0.02 degrees east while their ids count down from 200 to
			// 51, so nearness follows id order.
			list.put(adv(200 - i, "A" + i, 60, 19 + i * 0.02));
		}
		// 2.8 km north: nearer than the 3rd row east (3.3 km) only when longitude is scaled by latitude
		list.put(adv(999, "North", 60.025, 19));
		dh.AdvlistJSONToDB(list);

		searchData s = any();
		s.location = new LatLng(60, 19);
		List<Integer> ids = ids(s);
		assertEquals(151, ids.size());
		assertEquals("[200, 199, 198, 999, 197]", ids.subList(0, 5).toString());

		s.withLocation = true;
		s.page = 1;
		List<advertiserData> page = dh.DBToAdvlist(s);
		assertEquals(100, page.size());
		assertEquals(0, page.get(0).distance);
		for (int i = 1; i < page.size(); i++) {
			assertTrue(page.get(i).distance >= page.get(i - 1).distance);
		}
		s.page = 2;
		ids = ids(s);
		assertEquals(51, ids.size());
		// Page 1 holds the 100 nearest: ids 200 to 198, the north row, then 197 down to 102, so
		// page 2 starts at 101 and holds the remaining 51.
		assertEquals(101, (int) ids.get(0));
	}

	@Test
	public void syncTimeIsDueUntilStampedAndAfterReset() {
		// A fresh database has no sync stamp, so a sync is due.
		assertTrue(dh.checkSyncTime());
		dh.syncTimeToDB();
		assertFalse(dh.checkSyncTime());
		dh.resetSyncTime();
		assertTrue(dh.checkSyncTime());
	}

	@Test
	public void profilesAreCachedUntilTheNextListDownload() throws Exception {
		Callable<profileData> bence = new Callable<profileData>() {
			public profileData call() {
				return dh.getAdvProfile(3, false);
			}
		};
		Callable<profileData> couple = new Callable<profileData>() {
			public profileData call() {
				return dh.getAdvProfile(50, true);
			}
		};
		// These first fetches, of a single profile and of group 50, fill the cache while the
		// server runs.
		assertFalse(bg(bence).loadError);
		assertFalse(bg(couple).loadError);
		server.stop();
		server = null;
		profileData p = bg(bence);
		assertFalse(p.loadError);
		assertEquals("<p>Bence, a tall gentleman for evenings out.</p>", p.html);
		assertTrue(p.imgUrls.get(0).endsWith("/img/3.png"));
		assertEquals(2, bg(couple).imgUrls.size());

		// After deleteAdvCache the single profile reports loadError yet still returns its text and
		// one image URL, while the group profile has nothing to fall back on.
		dh.deleteAdvCache();
		p = bg(bence);
		assertTrue(p.loadError);
		assertEquals("<p>Bence, a tall gentleman for evenings out.</p>", p.html);
		assertEquals(1, p.imgUrls.size());
		assertTrue(bg(couple).loadError);

		// One fetch with the server back fills the cache again, and that copy serves the fetch
		// after the server stops.
		server = startServer();
		assertFalse(bg(bence).loadError);
		server.stop();
		server = null;
		assertFalse(bg(bence).loadError);
	}

	@Test
	public void favouriteIdsToAndFromJSON() throws Exception {
		favData f = new favData();
		f.ids.add(3);
		f.ids.add(1);
		f.ids.add(3);
		assertEquals("[3,1,3]", f.toJSONArray().toString());
		// fromJSONArray replaces the earlier ids and keeps only the numbers before the first
		// non-number entry; null leaves the list empty.
		f.fromJSONArray(new JSONArray("[5,\"x\",7]"));
		assertEquals("[5]", f.ids.toString());
		f.fromJSONArray(null);
		assertTrue(f.ids.isEmpty());
	}

	@Test
	public void localizerBuildsResourceNames() {
		// The prefix picks the language; an unset string comes back empty, and the index 07 finds
		// the same text as 7.
		assertEquals("Kategória", new Localizer(app(), "lang").getLocString(7));
		Localizer en = new Localizer(app(), "lang4");
		assertEquals("Category", en.getLocString(7));
		assertEquals("Aktualisieren", new Localizer(app(), "lang2").getLocString(94));
		assertEquals("", en.getLocString(36));
		assertEquals("Category", en.getLocString("07"));
		assertEquals(new Localizer(app(), "lang").getLocString(47), en.getLocString("7"));
		assertEquals("slim", en.getLocStringArray("physiques")[1]);
		assertNull(en.getLocStringArray("nothing"));
	}
}
