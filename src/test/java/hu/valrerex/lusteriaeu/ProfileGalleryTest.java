/*
 * Robolectric tests of ProfileActivity and GalleryActivity against the stub server. setUp fills
 * the database through a background getAdvlistFromNet and stores the countries on the app before
 * any screen starts. A single profile gets its advertiser through app().setAdvData, a couple
 * profile its id and website through the intent; start then waits for the web views to receive
 * data and calls onPageFinished itself, since Robolectric's WebView never loads a page. The tests
 * check the filled HTML template, image grid and buttons, a reload on a connectivity broadcast
 * after a network error, the couple layout, and gallery paging that stops while an image is
 * zoomed.
 */
package hu.valrerex.lusteriaeu;

import static hu.valrerex.lusteriaeu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Base64;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.UnderlinePageIndicator;

import hu.valrerex.lusteriaeu2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

public class ProfileGalleryTest extends ServerTest {
	DataHandler dh;

	@Before
	public void setUp() throws Exception {
		// A DataHandler of the test's own, set to English so templates and labels come out in
		// English.
		dh = new DataHandler(app());
		dh.lang = "en";
		// bg runs the fetch on its own thread while the main looper keeps turning; its result must
		// be 13.
		assertEquals(13, (int) bg(new Callable<Integer>() {
			public Integer call() {
				return dh.getAdvlistFromNet();
			}
		}));
		app().setCountrys(dh.getCountrysFromDB("lang4", 0));
	}

	void stopServer() {
		server.stop();
		server = null;
	}

	ProfileActivity profile(int id, boolean logined) throws Exception {
		app().setAdvData(dh.DBToAdvertiser(id));
		// dataPos 7 is expected back in the result intent when the profile closes with RESULT_OK.
		return start(new Intent(app(), ProfileActivity.class).putExtra("logined", logined).putExtra("dataPos", 7), true);
	}

	ProfileActivity couple(int pid) throws Exception {
		// No advertiser is set for a couple: the id and website URL travel as extras.
		return start(new Intent(app(), ProfileActivity.class).putExtra("couple", pid).putExtra("curl", "https://example.com/anna-eva"), false);
	}

	ProfileActivity start(Intent intent, final boolean single) throws Exception {
		final ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		// A couple profile never loads webW1, so single decides whether to wait for it.
		waitUntil(() -> loaded(a, R.id.webW2) != null && (!single || loaded(a, R.id.webW1) != null));
		if (single) {
			// onPageFinished is fired by hand, webW1 first, because the shadow WebView only
			// records load data.
			pageFinished(a, R.id.webW1);
		}
		pageFinished(a, R.id.webW2);
		return a;
	}

	static ShadowWebView.LoadData loaded(Activity a, int id) {
		return shadowOf((WebView) a.findViewById(id)).getLastLoadData();
	}

	static String html(Activity a, int id) throws Exception {
		// The page is loaded as Base64 data, so it is decoded (flags 0 is Base64.DEFAULT) before
		// the text checks.
		return new String(Base64.decode(loaded(a, id).data, 0), "UTF-8");
	}

	static void pageFinished(Activity a, int id) {
		WebView w = (WebView) a.findViewById(id);
		shadowOf(w).getWebViewClient().onPageFinished(w, "");
		idle();
	}

	static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	static imgAdapter images(Activity a) {
		return (imgAdapter) ((GGridView) a.findViewById(R.id.imgGrid)).getAdapter();
	}

	static int columns(Activity a) {
		return ((GGridView) a.findViewById(R.id.imgGrid)).getNumColumns();
	}

	static Intent clickForIntent(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
		// Only intents started through the activity are seen here; the call intent in the first
		// test is read from the application's shadow instead.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void profileShowsTheFilledTemplateImagesAndButtons() throws Exception {
		ProfileActivity a = profile(1, true);
		String info = html(a, R.id.webW1);
		assertTrue(info, info.contains("<h2>Anna</h2><p><i>Partner, woman</i>"));
		assertTrue(info.contains("<td>+36301110001</td>"));
		assertTrue(info.contains("<td>24 years</td>"));
		assertTrue(info.contains("<td>Hungary, Budapest, Budapest</td>"));
		assertTrue(info.contains("<td>168 cm</td>"));
		assertTrue(info.contains("<td>55 kg</td>"));
		assertEquals("<p>Hi, I am Anna, an elegant companion in the heart of Budapest.</p>", html(a, R.id.webW2));
		assertEquals(View.VISIBLE, shown(a, R.id.btnLay));
		assertEquals(View.VISIBLE, shown(a, R.id.webW1));
		assertEquals(View.VISIBLE, shown(a, R.id.imgGrid));
		assertEquals(View.GONE, shown(a, R.id.proglay));
		assertEquals(View.GONE, shown(a, R.id.netErrorText));
		assertEquals(3, images(a).getCount());
		assertTrue(images(a).getItem(2).endsWith("/img/3.png"));
		// Three images give two grid columns; one image gives one.
		assertEquals(2, columns(a));

		a.findViewById(R.id.advCallBtn).performClick();
		Dialog d = latestDialog();
		assertEquals("+36301110001", ((TextView) d.findViewById(R.id.infoText)).getText().toString());
		click(d, R.id.dialogOk);
		Intent call = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+36301110001", call.getDataString());
		// Navigation uses a google.navigation URI with the advertiser's coordinates.
		assertEquals("google.navigation:q=47.4979,19.0402", clickForIntent(a, R.id.advNavBtn).getDataString());
		Intent site = clickForIntent(a, R.id.advInfoBtn);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("https://example.com/anna", site.getDataString());
		// Back after the favourite button on a logged-in profile ends with RESULT_OK and echoes
		// dataPos 7; the logged-out profile below, without that button, ends with RESULT_CANCELED.
		a.findViewById(R.id.advAddFavBtn).performClick();
		a.findViewById(R.id.backBtn).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(7, shadowOf(a).getResultIntent().getIntExtra("dataPos", -1));

		a = profile(3, false);
		assertTrue(html(a, R.id.webW1).contains("<i>Partner, man</i>"));
		assertEquals(1, images(a).getCount());
		assertEquals(1, columns(a));
		assertEquals(View.GONE, shown(a, R.id.advAddFavBtn));
		a.findViewById(R.id.backBtn).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

		a = profile(9, false);
		info = html(a, R.id.webW1);
		assertTrue(info, info.contains("<i>Massage, woman</i>"));
		assertTrue(info.contains("<td>Hungary, Hajdú-Bihar, Hajdúszoboszló</td>"));
		// Advertiser 9 has no image of its own; the single cell then shows a drawable scaled with
		// FIT_CENTER.
		assertEquals("", images(a).getItem(0));
		assertEquals(1, images(a).getCount());
		assertEquals(1, columns(a));
		ImageView logo = (ImageView) ((ViewGroup) images(a).getView(0, null, (ViewGroup) a.findViewById(R.id.imgGrid))).getChildAt(0);
		assertEquals(ImageView.ScaleType.FIT_CENTER, logo.getScaleType());
		assertNotNull(logo.getDrawable());

		a = profile(5, false);
		info = html(a, R.id.webW1);
		assertTrue(info, info.contains("<i>Partner</i>"));
		// Missing data: the age cell stays empty while height and weight read "not given".
		assertTrue(info.contains("<td>Age:</td><td></td>"));
		assertTrue(info.contains("<td>Height:</td><td>not given</td>"));
		assertTrue(info.contains("<td>Weight:</td><td>not given</td>"));
	}

	@Test
	public void profileNoticesANetworkErrorAndReloadsWhenConnected() throws Exception {
		// The server is down before the profile starts, so its load fails and the error text
		// shows.
		stopServer();
		final ProfileActivity a = profile(2, false);
		assertEquals(View.VISIBLE, shown(a, R.id.netErrorText));
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The failure leaves a receiver for CONNECTIVITY_ACTION registered.
		assertTrue(shadowOf(app()).hasReceiverForIntent(change));

		server = startServer();
		change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The last load data is kept by reference: a different object means the profile loaded
		// again.
		final ShadowWebView.LoadData failed = loaded(a, R.id.webW2);
		app().sendBroadcast(change);
		waitUntil(() -> loaded(a, R.id.webW2) != failed);
		assertEquals("<p>Éva: cheerful, sporty, speaks Hungarian, German and English.</p>", html(a, R.id.webW2));
		pageFinished(a, R.id.webW2);
		assertEquals(View.GONE, shown(a, R.id.netErrorText));
		assertEquals(View.VISIBLE, shown(a, R.id.webW2));
		assertEquals(2, images(a).getCount());
		// After the successful reload the receiver is unregistered.
		assertFalse(shadowOf(app()).hasReceiverForIntent(change));
	}

	@Test
	public void coupleProfileShowsOnlyTheWebsiteButtonAndClosesOnError() throws Exception {
		ProfileActivity a = couple(50);
		assertEquals("<p>Anna and Éva together: a duo in Budapest.</p>", html(a, R.id.webW2));
		// A couple profile loads no info template, and of the buttons only the website one shows.
		assertNull(loaded(a, R.id.webW1));
		assertEquals(View.VISIBLE, shown(a, R.id.btnLay));
		assertEquals(View.VISIBLE, shown(a, R.id.advInfoBtn));
		assertEquals(View.GONE, shown(a, R.id.advCallBtn));
		assertEquals(View.GONE, shown(a, R.id.advNavBtn));
		assertEquals(View.GONE, shown(a, R.id.advAddFavBtn));
		assertEquals(2, images(a).getCount());
		assertTrue(images(a).getItem(1).endsWith("/img/2.png"));
		assertEquals("https://example.com/anna-eva", clickForIntent(a, R.id.advInfoBtn).getDataString());

		stopServer();
		// With the server stopped a couple profile shows the no-connection dialog and finishes
		// only after OK.
		a = couple(51);
		Dialog d = latestDialog();
		assertEquals("There is no internet connection. Please check your network settings.",
				((TextView) d.findViewById(R.id.infoText)).getText().toString());
		assertFalse(a.isFinishing());
		click(d, R.id.dialogOk);
		assertTrue(a.isFinishing());
	}

	/** Two fingers on a horizontal line around the view's centre, spread to each span in turn. */
	static void pinch(View v, float... spans) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].y = 200;
		}
		// Step 0 is ACTION_DOWN with one pointer, step 1 adds the second, middle steps move,
		// last-1 lifts it and last is ACTION_UP. For spans 200, 240, 300, 360, last is 6 and the
		// moves at steps 2 to 4 spread from 240 to 360.
		int last = spans.length + 2;
		for (int step = 0; step <= last; step++) {
			// The span index is clamped to the array, so the down steps use the first span and the
			// up steps the last.
			float span = spans[Math.max(0, Math.min(step - 1, spans.length - 1))];
			// Both fingers sit around x = 160: span 200 puts them at 60 and 260.
			coords[0].x = 160 - span / 2;
			coords[1].x = 160 + span / 2;
			int action = MotionEvent.ACTION_MOVE;
			int count = 2;
			if (step == 0 || step == last) {
				action = step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
				// With count 1 only the first pointer is in the event.
				count = 1;
			} else if (step == 1 || step == last - 1) {
				// The index bits name pointer 1 as the one going down or up.
				action = (step == 1 ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
						| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			}
			// Each step comes 20 ms after the previous; all share down time t.
			MotionEvent e = MotionEvent.obtain(t, t + step * 20, action, count, props, coords, 0, 0, 1, 1, 0, 0,
					InputDevice.SOURCE_TOUCHSCREEN, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	static boolean swipeTaken(CustomViewPager pager) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0);
		boolean taken = pager.onTouchEvent(e);
		// The same event is sent again as ACTION_CANCEL so the pager does not stay mid-drag
		// between checks.
		e.setAction(MotionEvent.ACTION_CANCEL);
		pager.onTouchEvent(e);
		e.recycle();
		return taken;
	}

	static TouchImageView page(CustomViewPager pager) {
		View v = ((ImgPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
		// Null until the current page's fragment has made its view.
		return v == null ? null : (TouchImageView) v.findViewById(R.id.thumbImg);
	}

	@Test
	public void galleryPagesImagesAndZoomStopsPaging() throws Exception {
		// The profile with its three image URLs is fetched first on a background thread.
		assertEquals(3, bg(new Callable<DataStructures.profileData>() {
			public DataStructures.profileData call() {
				return dh.getAdvProfile(1, false);
			}
		}).imgUrls.size());
		Intent intent = new Intent(app(), GalleryActivity.class).putExtra("ID", 1).putExtra("POS", 1).putExtra("isCouple", false);
		GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		final CustomViewPager pager = (CustomViewPager) g.findViewById(R.id.pager);
		waitUntil(() -> pager.getAdapter().getCount() == 3);
		// POS 1 opens the gallery on the second image.
		assertEquals(1, pager.getCurrentItem());
		((UnderlinePageIndicator) g.findViewById(R.id.pagerIndicator)).setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());
		waitUntil(() -> page(pager) != null && page(pager).getDrawable() != null);
		TouchImageView img = page(pager);

		assertTrue(swipeTaken(pager));
		// Spreading from 200 to 360 zooms the image; while zoomed the pager refuses the swipe and
		// keeps its page.
		pinch(img, 200, 240, 300, 360);
		assertFalse(swipeTaken(pager));
		assertEquals(2, pager.getCurrentItem());
		// Closing from 400 to 180 zooms back out and the pager takes swipes again.
		pinch(img, 400, 350, 180);
		assertTrue(swipeTaken(pager));

		final List<Float> scales = new ArrayList<Float>();
		img.setOnScaleListener(new TouchImageView.OnScaleListener() {
			public void onEvent(float scale) {
				scales.add(scale);
			}
		});
		// One scale report per pinch: a six-fold spread from 200 to 1200 reports 3.0, and closing
		// back reports 1.0.
		pinch(img, 200, 240, 1000, 1200);
		pinch(img, 1200, 1150, 200);
		assertEquals("[3.0, 1.0]", scales.toString());

		g.findViewById(R.id.backBtn).performClick();
		assertTrue(g.isFinishing());
	}
}
