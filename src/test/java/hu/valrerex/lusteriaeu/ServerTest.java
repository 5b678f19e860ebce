package hu.valrerex.lusteriaeu;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Each test runs with the web server stand-in started at R.string.serverUrl. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	StubServer server;

	@Before
	public void serverUp() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void serverDown() {
		if (server != null) {
			server.stop();
		}
	}
}
