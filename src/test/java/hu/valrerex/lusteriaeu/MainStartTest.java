/*
 * Robolectric tests of MainActivity's start-up against the stub server that ServerTest starts
 * before each test. The first-run language dialog saves the choice and restarts the activity. A
 * start sync fills SQLite, the map camera and the nearest-advertiser panel. A failed start offers
 * exit or retry, and a newer server version raises an update notice once per sync. Tests that stop
 * the server also set the field to null so ServerTest.serverDown does not stop it twice. The
 * helpers read texts, wait on the looper, reach the private zoom calculation by reflection, and
 * click a restarting button with System.exit refused.
 */
package hu.valrerex.lusteriaeu;

import static hu.valrerex.lusteriaeu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

import hu.valrerex.lusteriaeu.DataStructures.advertiserData;
import hu.valrerex.lusteriaeu2.R;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainStartTest extends ServerTest {

	@Test
	public void firstStartSavesTheLanguageAndRestartsInIt() throws Exception {
		// No language is stored before this build, and setup shows the language dialog while
		// ladapter stays unset.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog d = latestDialog();
		assertNull(a.ladapter);
		assertFalse(shadowOf(d).isCancelable());
		assertEquals(View.GONE, d.findViewById(R.id.countryLay).getVisibility());
		// as if synced in another language a moment ago
		a.dhandler.syncTimeToDB();
		((Spinner) d.findViewById(R.id.lang)).setSelection(0);
		// Saving the language restarts the app, which may call System.exit; clickNoExit refuses
		// the exit so the test keeps running and can read the started intent.
		clickNoExit(d.findViewById(R.id.dialogOk));
		assertEquals("de", app().getSharedPreferences("app", 0).getString("lang", null));
		Intent restart = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// The restarted activity is built from the captured intent; its German login text and
		// contact page show it synced again although syncTimeToDB had just marked the data recent.
		MainActivity b = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		await(b, d);
		assertEquals("Anmelden", text(b, R.id.loginBtn));
		assertTrue(b.dhandler.getContactPageFromDB().contains("Kontakt"));
	}

	@Test
	public void startUpSyncFillsTheDatabaseTheMapAndThePanel() throws Exception {
		// Set before the start so the first camera position and the nearest panel's distance use
		// this GPS fix.
		setLocation(47.4975, 19.04);
		MainActivity a = startMain("en");
		assertNull(latestDialog());
		assertEquals("[Anna, Éva, Timea, Sophie, Julia]", names(a));
		assertEquals(5, a.inputPoints.size());
		assertNotNull(a.clusterkraf);
		CameraPosition cam = map(a).getCameraPosition();
		assertEquals(47.4975, cam.target.latitude, 1e-9);
		assertEquals(19.04, cam.target.longitude, 1e-9);
		// Delta 0: the start zoom must equal exactly what calculateZoomLevel gives for a 50000 m
		// radius.
		assertEquals(zoomFor50km(a), cam.zoom, 0);
		assertEquals("Anna", text(a, R.id.advName));
		assertEquals(View.VISIBLE, a.findViewById(R.id.advNearest).getVisibility());
		assertEquals("Budapest, Budapest\n(47 m)", text(a, R.id.advNavText1));
		DataHandler h = a.dhandler;
		// Right after a sync checkSyncTime answers false, which keeps a second start from syncing
		// again.
		assertFalse(h.checkSyncTime());
		assertEquals("+36301110002", h.DBToAdvertiser(2).phone);
		assertEquals("Éva", h.getCoworkers(1).get(0).partner.name);
		assertTrue(h.getContactPageFromDB().contains("Contact"));
		// With the server gone, getAdvProfile must still give both templates from what the sync
		// stored.
		server.stop();
		server = null;
		assertTrue(h.getAdvProfile(0, false).html.contains("%PHONE"));
		assertTrue(h.getAdvProfile(0, true).html.contains("%NAME2"));
	}

	@Test
	public void startErrorDialogEndsTheAppOrRetries() throws Exception {
		server.stop();
		server = null;
		// Without a server the start sync fails and shows the non-cancelable error dialog.
		MainActivity a = startMain("en");
		Dialog d = latestDialog();
		assertEquals(app().getString(R.string.lang465), text(d, R.id.infoText));
		assertFalse(shadowOf(d).isCancelable());
		click(d, R.id.dialogCancel);
		assertTrue(a.isFinishing());

		// A fresh activity meets the same error with the splash still up; the server is started
		// again before OK triggers the retry.
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(b, d);
		d = latestDialog();
		assertEquals(View.VISIBLE, b.findViewById(R.id.splash).getVisibility());
		server = startServer();
		click(d, R.id.dialogOk);
		await(b, d);
		assertEquals(5, b.ladapter.items.size());
		// no known position: the camera fits the markers
		LatLngBounds seen = map(b).getProjection().getVisibleRegion().latLngBounds;
		for (advertiserData x : b.ladapter.items) {
			assertTrue(x.name, seen.contains(x.location));
		}
		// The fit is also checked for tightness: less than 12 degrees of longitude across.
		assertTrue(seen.northeast.longitude - seen.southwest.longitude < 12);
	}

	@Test
	public void newVersionNoticeOpensTheUpdatePageOncePerSync() throws Exception {
		server.setVersion(13);
		MainActivity a = startMain("en");
		Dialog d = latestDialog();
		await(a, d);
		assertEquals("A new version is available", text(d, R.id.titleText));
		// OK opens the update page but leaves the dialog up; only Cancel closes it.
		click(d, R.id.dialogOk);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(app().getString(R.string.updateUrl), i.getDataString());
		click(d, R.id.dialogCancel);
		assertFalse(d.isShowing());
		// a second start within a day reads SQLite only: no sync, no notice
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(b, d);
		// The same dialog object is still the latest, so the second start opened none.
		assertSame(d, latestDialog());
		assertEquals(5, b.ladapter.items.size());
	}

	static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static String names(MainActivity a) {
		ArrayList<String> n = new ArrayList<String>();
		for (advertiserData x : a.ladapter.items) {
			n.add(x.name);
		}
		return n.toString();
	}

	/** Waits until the activity's first search is shown, or another dialog than old opened. */
	static void await(final MainActivity a, final Dialog old) throws InterruptedException {
		// Comparing with old lets the wait end on a new dialog even when an earlier one is still
		// the latest.
		waitUntil(() -> a.findViewById(R.id.splash).getVisibility() != View.VISIBLE || latestDialog() != old);
	}

	private static int zoomFor50km(MainActivity a) throws Exception {
		// calculateZoomLevel is private, so it is looked up with getDeclaredMethod and made
		// accessible.
		Method m = MainActivity.class.getDeclaredMethod("calculateZoomLevel", int.class);
		m.setAccessible(true);
		return (Integer) m.invoke(a, 50000);
	}

	/** Clicks a view whose handler may end the process (reStart): System.exit is refused. */
	static void clickNoExit(View v) {
		SecurityManager old = System.getSecurityManager();
		// checkPermission is overridden to allow everything, so only checkExit refuses; the old
		// manager comes back in finally whatever the click did.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			v.performClick();
		} catch (SecurityException e) {
			// the restart tried to exit
		} finally {
			System.setSecurityManager(old);
		}
		// Runs the work the click posted to the main looper.
		idle();
	}
}
