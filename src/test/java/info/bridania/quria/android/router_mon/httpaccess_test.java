package info.bridania.quria.android.router_mon;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;

import router.router_web;

/** Each model's reader against the router stand-in: its values and the branches they take. */
public class httpaccess_test {
	private router_web router;

	@After
	public void tearDown() {
		if (router != null)
			router.stop();
	}

	private router_web router(int model) throws Exception {
		router = new router_web(model);
		return router;
	}

	/**
	 * Fails the test at once when get_info returns false, so callers only ever get a reader that
	 * has completed one poll.
	 */
	private static httpaccess read(int model) {
		httpaccess h = new httpaccess("127.0.0.1");
		h.router_select(model);
		assertTrue("model " + model + " read", h.get_info());
		return h;
	}

	/**
	 * In the cases below, a signal of -1 means no service or no reading, and a battery of -1 means
	 * the model reports no battery.
	 */
	private static void assertRead(httpaccess h, int signal, int batt, String mode, boolean connected, boolean charging) {
		assertEquals(signal, h.getSignal());
		assertEquals(batt, h.getBattrey());
		assertEquals(mode, h.getMode());
		assertEquals(connected, h.isConnected());
		assertEquals(charging, h.isCharging());
	}

	@Test
	public void sb007zReadsProviderNoServiceAndCharging() throws Exception {
		router_web r = router(2);
		r.signal = 2; r.battery = 3; r.charging = true; r.network = "SUB";
		assertRead(read(2), 2, 3, "SUB", true, true);
		r.signal = -1; r.connected = false;
		assertRead(read(2), -1, 3, "SUB", false, true);
		// The same reader is polled several times in a row, and each poll succeeds.
		httpaccess h = read(2);
		for (int i = 0; i < 3; i++)
			assertTrue("each later poll is read too", h.get_info());
		// When battery 0 follows earlier polls on the same reader, get_info returns false. A new
		// reader does read 0, so only a drop seen on a reused reader is held back.
		r.battery = 0;
		assertFalse("a drop to empty is not taken at once", h.get_info());
		assertRead(read(2), -1, 0, "SUB", false, true);
	}

	@Test
	public void bf01bReadsWlan3gAndLan() throws Exception {
		router_web r = router(3);
		r.signal = 2; r.battery = 2;
		assertRead(read(3), 2, 2, "WLAN", true, false);
		r.network = "3G"; r.signal = 3; r.battery = 4;
		assertRead(read(3), 3, 4, "3G", true, false);
		// On LAN the signal reads -1 while the battery stays at 4.
		r.network = "LAN";
		assertRead(read(3), -1, 4, "LAN", true, false);
	}

	@Test
	public void l09cAndD25hwReadSignalOnly() throws Exception {
		router_web r = router(4);
		r.signal = 1;
		// The signal-only models report battery -1. Model 4 names the mode LTE, and model 5 names
		// it UMTS at every signal level from 0 to 3.
		assertRead(read(4), 1, -1, "LTE", true, false);
		r.stop();
		r = router(5);
		for (int s = 0; s <= 3; s++) {
			r.signal = s;
			assertRead(read(5), s, -1, "UMTS", true, false);
		}
	}

	@Test
	public void gp01AndData06ReadConnectionAndCharging() throws Exception {
		for (int model : new int[] { 6, 9 }) {
			router_web r = router(model);
			r.signal = 3; r.battery = 1; r.charging = true;
			assertRead(read(model), 3, 1, "3G", true, true);
			r.signal = -1; r.connected = false; r.charging = false;
			assertRead(read(model), -1, 1, "3G", false, false);
			r.stop();
		}
	}

	@Test
	public void gp02NamesTheNetworkOnlyForModel7() throws Exception {
		router_web r = router(7);
		r.signal = 3; r.battery = 2; r.network = "5";
		// Network code 5 reads as HSDPA for model 7 but only as 3G for model 8. Code 0 gives No
		// Service for model 7 and 2G for model 8, and code 21 gives 3G for model 7.
		assertRead(read(7), 3, 2, "HSDPA", true, false);
		assertRead(read(8), 3, 2, "3G", true, false);
		r.network = "0"; r.signal = -1; r.connected = false;
		assertRead(read(7), -1, 2, "No Service", false, false);
		assertRead(read(8), -1, 2, "2G", false, false);
		r.network = "21";
		assertRead(read(7), -1, 2, "3G", false, false);
	}

	@Test
	public void gl01pAndGl02pReadLteUmtsAndNoService() throws Exception {
		router_web r = router(11);
		r.signal = 2; r.charging = true; r.network = "11";
		httpaccess h = read(11);
		// Battery reads 4 although the test never sets it, and getModeNum returns the raw network
		// code 11.
		assertRead(h, 2, 4, "LTE", true, true);
		assertEquals(11, h.getModeNum());
		r.network = "4"; r.connected = false;
		assertRead(read(11), 2, 4, "UMTS", false, true);
		r.stop();
		r = router(12);
		r.signal = 1; r.battery = 3;
		assertRead(read(12), 1, 3, "LTE", true, false);
		r.network = "2"; r.connected = false;
		assertRead(read(12), 1, 3, "UMTS", false, false);
		r.network = "0";
		// On model 12, network code 0 drops the signal to -1 while the mode text stays UMTS.
		assertRead(read(12), -1, 3, "UMTS", false, false);
	}

	@Test
	public void noAnswerIsAFailure() throws Exception {
		for (int model : new int[] { 11, 12 }) {
			httpaccess h = new httpaccess("127.0.0.1");
			h.router_select(model);
			assertFalse("model " + model + " with no router", h.get_info());
		}
		router(12);
		httpaccess h = read(12);
		router.stop();
		router = null;
		// This listening socket on port 80 never answers. get_info must return false, and a
		// posthtml_withReferer call on its own thread must end within 12 s.
		try (ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
			assertFalse("a router slower than the wait", h.get_info());
			Thread post = new Thread(() -> h.posthtml_withReferer("127.0.0.1", 80, "/api/status.cgi", ""));
			post.start();
			post.join(12000);
			assertFalse("the read gives up", post.isAlive());
		}
	}

	@Test
	public void sb101siNeedsTheSessionCookie() throws Exception {
		router_web r = router(10);
		r.signal = 3; r.battery = 3; r.network = "3"; r.pw = "secret";
		httpaccess h = new httpaccess("127.0.0.1");
		h.router_select(10);
		assertFalse("no cookie, no reading", h.get_info());
		assertFalse(h.get_cookie("user", "wrong"));
		assertTrue(h.get_cookie("user", "secret"));
		assertTrue(h.get_info());
		assertRead(h, 3, 4, "3G", true, false);
		httpaccess again = new httpaccess("127.0.0.1");
		again.router_select(10);
		// The text from save_101si_cookie, loaded into a second reader, lets it poll without
		// logging in. Network code 2 then reads as 4G, where code 3 read as 3G.
		again.load_101si_cookie(h.save_101si_cookie());
		r.network = "2"; r.connected = false;
		assertTrue(again.get_info());
		assertRead(again, 3, 4, "4G", false, false);
	}
}
