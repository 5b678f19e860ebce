package hu.valrerex.lusteriaeu;

import static hu.valrerex.lusteriaeu.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import hu.valrerex.lusteriaeu2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void firstSearchFillsTheMapAndThePanel() throws Exception {
		MainActivity a = startMain("en");
		assertEquals(View.GONE, a.findViewById(R.id.splash).getVisibility());
		assertFalse(a.ladapter.items.isEmpty());
		assertTrue(a.clusterkraf != null);
		assertTrue(map(a).getCameraPosition().zoom > 2);
		assertEquals(a.ladapter.items.get(0).name, ((TextView) a.findViewById(R.id.advName)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.advNearest).getVisibility());
	}
}
