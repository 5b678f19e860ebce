/*
 * Exercises MainActivity under Robolectric against the test server from ServerTest, covering the
 * account cycle, the options menu, the back key and rotation. Each test starts the activity with
 * startMain and a language code, clicks real views, and then waits with waitUntil until background
 * work such as listLoading has finished before it asserts. The private helpers at the end fill
 * dialog fields, click a button and return the reply dialog it opens, deliver a back key, rotate
 * through resource qualifiers, and measure the sliding panel.
 */
package hu.valrerex.lusteriaeu;

import static hu.valrerex.lusteriaeu.MainStartTest.*;
import static hu.valrerex.lusteriaeu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import hu.valrerex.lusteriaeu.DataStructures.loginData;
import hu.valrerex.lusteriaeu2.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

public class MainAccountTest extends ServerTest {

	/**
	 * Runs one account through registration, login and logout. A registration without an e-mail is
	 * refused and the dialog stays open, and a complete one closes it. A wrong password is
	 * refused, while the right one switches the button and menu title to "Logout", shows the
	 * favourites entry and loads the server-side favourite. Logout reverses each of these.
	 */
	@Test
	public void registerLoginAndLogoutShowTheServersMessages() throws Exception {
		final MainActivity a = startMain("en");
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.findViewById(R.id.loginBtn).performClick();
		Dialog login = a.loginDialog;
		click(login, R.id.regPBtn);
		type(login, R.id.editUser2, "bob");
		// send returns only a dialog newer than the one showing before the click, so msg is the
		// server's reply and not the login dialog itself.
		Dialog msg = send(login, R.id.dialogRegister);
		assertEquals("Please enter a user name and an e-mail address.", text(msg, R.id.infoText));
		assertTrue(login.isShowing());
		type(login, R.id.editEmail, "bob@example.com");
		msg = send(login, R.id.dialogRegister);
		assertTrue(text(msg, R.id.infoText).startsWith("Registration successful."));
		assertFalse(login.isShowing());
		// Once registration succeeds, the dialog is back on its login layout, so reopening it
		// later shows the user and password fields.
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginLay).getVisibility());
		// The generated password is read back from the server so the test can log in with it.
		final String pass = server.passwordOf("bob");
		// bob's favourite (Timea, 7) is on the server only
		final Thread t = new Thread() {
			public void run() {
				DataHandler h = new DataHandler(app());
				loginData l = new loginData();
				l.username = "bob";
				l.password = pass;
				// The session id from this login is stored on the handler, so the following
				// userSetFav runs as bob.
				h.sessId = h.userLogin(l).sessionId;
				h.userSetFav(7);
				// With the local copy cleared, the favourite flag asserted after login can only
				// come from a fetch from the server.
				h.clearFavsFromDB();
			}
		};
		t.start();
		// The app's login must not start until the helper thread has set up the server state.
		waitUntil(() -> !t.isAlive());

		a.onOptionsItemSelected(menu.findItem(R.id.cMenuLogin));
		assertTrue(login.isShowing());
		type(login, R.id.editUser, "bob");
		// Appending "x" gives a password that cannot match the stored one.
		type(login, R.id.editPass, pass + "x");
		msg = send(login, R.id.dialogLogin);
		assertEquals("Wrong user name or password.", text(msg, R.id.infoText));
		type(login, R.id.editPass, pass);
		// A successful login is detected from the button text and listLoading, not from a new
		// dialog, so send is not used here.
		login.findViewById(R.id.dialogLogin).performClick();
		waitUntil(() -> "Logout".equals(text(a, R.id.loginBtn)) && !a.listLoading);
		assertEquals("Logout", menu.findItem(R.id.cMenuLogin).getTitle().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.mFavorites).getVisibility());
		assertEquals("[7]", a.dhandler.getFavsFromDB().ids.toString());
		// Item 2 is Timea, id 7, as the name order asserted further down shows.
		assertTrue(a.ladapter.items.get(2).favorite);

		a.findViewById(R.id.loginBtn).performClick();
		waitUntil(() -> "Login".equals(text(a, R.id.loginBtn)) && !a.listLoading);
		assertEquals("Login", menu.findItem(R.id.cMenuLogin).getTitle().toString());
		assertEquals(View.GONE, a.findViewById(R.id.mFavorites).getVisibility());
		assertTrue(a.dhandler.getFavsFromDB().ids.isEmpty());
		assertEquals("[Anna, Éva, Timea, Sophie, Julia]", names(a));
		assertFalse(a.ladapter.items.get(2).favorite);
	}

	/**
	 * With German resources, checks the translated menu titles, then each menu entry. Language and
	 * country share one dialog, and each entry hides the other's section. Confirming the unchanged
	 * language starts no activity. Choosing Österreich stores 2 and reloads the list.
	 */
	@Test
	public void optionsMenuOpensLoginLanguageAndCountry() throws Exception {
		final MainActivity a = startMain("de");
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals("Anmelden", menu.findItem(R.id.cMenuLogin).getTitle().toString());
		assertEquals("Sprache", menu.findItem(R.id.cMenuLang).getTitle().toString());
		assertEquals("Land", menu.findItem(R.id.cMenuCountry).getTitle().toString());
		a.onOptionsItemSelected(menu.findItem(R.id.cMenuLogin));
		assertTrue(a.loginDialog.isShowing());
		a.loginDialog.dismiss();

		a.onOptionsItemSelected(menu.findItem(R.id.cMenuLang));
		Dialog d = latestDialog();
		assertEquals(View.GONE, d.findViewById(R.id.countryLay).getVisibility());
		// the same language again: no restart
		clickNoExit(d.findViewById(R.id.dialogOk));
		assertFalse(d.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());

		a.onOptionsItemSelected(menu.findItem(R.id.cMenuCountry));
		d = latestDialog();
		assertEquals(View.GONE, d.findViewById(R.id.langLay).getVisibility());
		Spinner country = (Spinner) d.findViewById(R.id.country);
		// The entry is found by its label. If no label matches, the selection stays as it was and
		// the asserts below fail.
		for (int i = 0; i < country.getCount(); i++) {
			if ("Österreich".equals(country.getItemAtPosition(i))) {
				country.setSelection(i);
			}
		}
		d.findViewById(R.id.dialogOk).performClick();
		waitUntil(() -> !a.listLoading);
		// The chosen country is written both to the "app" preferences under "country" and into
		// sdata.
		assertEquals(2, app().getSharedPreferences("app", 0).getInt("country", -1));
		assertEquals(2, a.sdata.country);
		assertEquals("[Sophie, Julia]", names(a));
	}

	/**
	 * Checks the order in which back closes layers: left drawer, right drawer, expanded panel,
	 * contact page (returning to "Partners"), then the camera move made by the row tap. Only then
	 * does it open an exit dialog, where cancel keeps the activity and OK finishes it.
	 */
	@Test
	public void backClosesEachLayerInTurnThenAsksToExit() throws Exception {
		MainActivity a = startMain("en");
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		SlidingUpPanelLayout slay = (SlidingUpPanelLayout) a.findViewById(R.id.sliding_layout);
		View contact = a.findViewById(R.id.siteContacts);
		a.findViewById(R.id.menuopener).performClick();
		settleDrawers(a);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		back(a);
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		a.findViewById(R.id.changeViewBtn).performClick();
		settleDrawers(a);
		back(a);
		assertFalse(drawer.isDrawerOpen(Gravity.END));

		a.findViewById(R.id.changeViewBtn).performClick();
		settleDrawers(a);
		// The camera before the row tap, which zooms to 17, is the position a later back press
		// must restore.
		CameraPosition before = map(a).getCameraPosition();
		a.ladapter.getView(2, null, (ViewGroup) a.findViewById(R.id.advList)).performClick();
		settleDrawers(a);
		assertTrue(slay.isExpanded());
		assertEquals(17, map(a).getCameraPosition().zoom, 0);
		back(a);
		assertFalse(slay.isExpanded());
		a.findViewById(R.id.mContact).performClick();
		assertEquals(View.VISIBLE, contact.getVisibility());
		back(a);
		assertEquals(View.GONE, contact.getVisibility());
		assertEquals("Partners", text(a, R.id.menuText));
		// This press restores the camera recorded before the row tap rather than asking to exit.
		back(a);
		assertEquals(before.target, map(a).getCameraPosition().target);
		assertEquals(before.zoom, map(a).getCameraPosition().zoom, 0);

		back(a);
		Dialog exit = latestDialog();
		assertEquals("Do you want to exit?", text(exit, R.id.titleText));
		click(exit, R.id.dialogCancel);
		assertFalse(exit.isShowing());
		assertFalse(a.isFinishing());
		back(a);
		// The second exit request builds a fresh dialog instead of reshowing the cancelled one.
		assertNotSame(exit, latestDialog());
		click(latestDialog(), R.id.dialogOk);
		assertTrue(a.isFinishing());
	}

	/**
	 * In landscape, the two lower short-info sections and the coworkers row are hidden and the
	 * panel gets shorter. Back in portrait, the sections return and the panel grows again.
	 */
	@Test
	public void rotationHidesTheLowerPanelSectionsAndMeasuresAgain() throws Exception {
		MainActivity a = startMain("en");
		// The panel is filled first so the portrait height has content to compare against.
		a.showAdvShortInfo();
		int portrait = panelHeight(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.coworkersLay).getVisibility());
		rotate(a, "+land");
		assertEquals(View.GONE, a.findViewById(R.id.advShort2).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.advShort3).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.coworkersLay).getVisibility());
		int land = panelHeight(a);
		assertTrue(land < portrait);
		rotate(a, "+port");
		assertEquals(View.VISIBLE, a.findViewById(R.id.advShort2).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.advShort3).getVisibility());
		assertTrue(panelHeight(a) > land);
	}

	private static void type(Dialog d, int id, String s) {
		((TextView) d.findViewById(id)).setText(s);
	}

	/** Clicks a dialog button and waits for the message dialog the answer opens. */
	private static Dialog send(Dialog d, int id) throws InterruptedException {
		// The current dialog is captured before the click so the wait below cannot be satisfied by
		// a dialog that was already showing.
		final Dialog old = latestDialog();
		d.findViewById(id).performClick();
		waitUntil(() -> latestDialog() != old);
		return latestDialog();
	}

	private static void back(MainActivity a) {
		// onKeyUp is called directly with an ACTION_UP event, and no key-down is dispatched.
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settleDrawers(a);
	}

	private static void rotate(MainActivity a, String qualifiers) {
		// The activity is not recreated. The new qualifiers are applied and onConfigurationChanged
		// receives the resulting configuration, and then 100 ms of the main looper runs the work
		// it posted.
		RuntimeEnvironment.setQualifiers(qualifiers);
		a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static int panelHeight(MainActivity a) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Child 1 of a SlidingUpPanelLayout is the sliding panel, and its height is read after a
		// 100 ms idle so any pending layout pass has run.
		return ((ViewGroup) a.findViewById(R.id.sliding_layout)).getChildAt(1).getHeight();
	}
}
