package hu.valrerex.lusteriaeu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import hu.valrerex.lusteriaeu2.R;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Shared steps of the tests: the server stand-in, waiting for the app's background work, taps. */
final class TestSupport {
	interface Condition {
		boolean met();
	}

	private TestSupport() {
	}

	static Globals app() {
		return (Globals) RuntimeEnvironment.getApplication();
	}

	static StubServer startServer() throws Exception {
		return StubServer.start(app().getString(R.string.serverUrl));
	}

	/** A known GPS position, as GPSTracker reads it. */
	static void setLocation(double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's background threads work. */
	static void waitUntil(Condition condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			idle();
			if (condition.met()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Runs a network call off the main thread (AQuery refuses to block it) while the looper runs. */
	static <T> T bg(Callable<T> call) throws Exception {
		final FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		waitUntil(() -> task.isDone());
		return task.get();
	}

	/** MainActivity as after a first run in the given language, once its first search is shown. */
	static MainActivity startMain(String lang) throws InterruptedException {
		app().getSharedPreferences("app", 0).edit().putString("lang", lang).commit();
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(new Condition() {
			public boolean met() {
				return activity.findViewById(R.id.splash).getVisibility() != View.VISIBLE || ShadowDialog.getLatestDialog() != null;
			}
		});
		return activity;
	}

	static GoogleMap map(MainActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static View mapView(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
	}

	/** A tap on the map view at a map position, offset upwards by dy pixels (onto a pin's icon). */
	static void tapMap(MainActivity activity, LatLng position, int dy) {
		Point p = map(activity).getProjection().toScreenLocation(position);
		View view = mapView(activity);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - dy, 0));
		idle();
	}

	/** Lets a drawer finish opening or closing: Robolectric never draws, so computeScroll is driven here. */
	static void settleDrawers(MainActivity activity) {
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
		idle();
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}
}
