package info.bridania.quria.android.router_mon;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;

import router.router_web;

/** getinfo's rules: private addresses, the gateway from the properties, network type, model names, detection order. */
public class getinfo_test extends app_env {
	@Test
	public void privateAddressesAreTheFiveRanges() {
		for (String ip : new String[] { "10.1.2.3", "172.16.0.1", "172.31.255.1", "192.168.0.1", "169.254.1.1", "127.0.0.1" })
			assertTrue(ip, getinfo.isPrivateIP(ip));
		for (String ip : new String[] { "172.15.0.1", "172.32.0.1", "192.169.0.1", "11.0.0.1", "127.0.0", "x.1.1.1", null })
			assertFalse(ip, getinfo.isPrivateIP(ip));
	}

	@Test
	public void gatewayComesFromWlanRaEthOrAnyGatewayProperty() throws Exception {
		// Each key is written alone, because props replaces the store, and every one of the four
		// gives the same gateway.
		for (String key : new String[] { "dhcp.wlan0.gateway", "dhcp.ra0.gateway", "dhcp.eth0.gateway", "net.gateway" }) {
			app_env.props(key + "=127.0.0.1");
			assertEquals(key, "127.0.0.1", getinfo.get_gateway(app_env.app()));
		}
		app_env.props("dhcp.wlan0.gateway=300.1.1.1");
		assertNull("not a private address", getinfo.get_gateway(app_env.app()));
		app_env.props("dhcp.wlan0.gateway=127.0.0.1");
		// With Wi-Fi off, get_gateway returns null even though a private gateway is in the
		// properties.
		app_env.wifi(false);
		assertNull("no Wi-Fi, no router", getinfo.get_gateway(app_env.app()));
	}

	@Test
	public void networkTypeFollowsTheProperties() throws Exception {
		// Each pair is a gsm.network.type value and the code that get_network must return for it,
		// kept as text and parsed by parseInt.
		String[][] cases = { { "EvDo rev. A", "1024" }, { "CDMA", "768" }, { "HSDPA", "512" }, { "HSUPA", "512" }, { "UMTS", "512" },
				{ "EUTRAN", "1536" }, { "LTE", "1536" }, { "GPRS", "256" } };
		for (String[] c : cases) {
			app_env.props("gsm.network.type=" + c[0]);
			assertEquals(c[0], Integer.parseInt(c[1]), getinfo.get_network());
		}
		// When net.wimax0.result=ok is also present, get_network gives NetworkWiMAX even though
		// the type says LTE.
		app_env.props("gsm.network.type=LTE", "net.wimax0.result=ok");
		assertEquals("WiMAX wins", getinfo.NetworkWiMAX, getinfo.get_network());
		assertEquals("WIMAX", getinfo.get_network_name(getinfo.NetworkWiMAX2));
		assertEquals("unknown", getinfo.get_network_name(0));
		// getAndroidVersion takes the leading number of ro.build.version.release, so 4.0.3 gives
		// 4.
		app_env.props("ro.build.version.release=4.0.3");
		assertEquals(4, getinfo.getAndroidVersion());
	}

	@Test
	public void modelNamesAndFlags() {
		// 12 is the GL02P's number. OR-ing Model_Unsupport into a model still yields that model's
		// long and short names.
		assertEquals("EMOBILE GL02P", getinfo.getModelName(12));
		assertEquals("uq Aterm WM3300R", getinfo.getModelName(getinfo.Model_Unsupport | getinfo.Model_WM3300R));
		assertEquals("GL02P", getinfo.getShortModelName(12));
		assertEquals("WM3300R", getinfo.getShortModelName(getinfo.Model_Unsupport | getinfo.Model_WM3300R));
		assertEquals("unknown", getinfo.getModelName(99));
		// isSignalOnly is true for L09C and D25HW and false for GP02.
		assertTrue(getinfo.isSignalOnly(getinfo.Model_L09C));
		assertTrue(getinfo.isSignalOnly(getinfo.Model_D25HW));
		assertFalse(getinfo.isSignalOnly(getinfo.Model_GP02));
	}

	@Test
	public void detectionPrefersTheTetheringServerAndNamesEachModel() throws Exception {
		assertEquals("nothing answers", -1, getinfo.autodetect_router_model("127.0.0.1"));
		router = new router_web(12);
		HttpServer tether = HttpServer.create(new InetSocketAddress("127.0.0.1", 58888), 4);
		tether.createContext("/", ex -> {
			ex.getResponseHeaders().set("Server", "007z monitor one-way HTTP server");
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		tether.start();
		try {
			assertEquals(getinfo.Model_Tether, getinfo.autodetect_router_model("127.0.0.1"));
			tether.stop(0);
			assertEquals(getinfo.Model_GL02P, getinfo.autodetect_router_model("127.0.0.1"));
		} finally {
			// The stops in finally also release both servers when an assertion fails before the
			// first stop.
			tether.stop(0);
			router.stop();
		}
		for (int model : new int[] { 2, 3, 4, 5, 6, 7, 9, 10, 11 }) {
			router = new router_web(model);
			assertEquals(model, getinfo.autodetect_router_model("127.0.0.1"));
			router.stop();
		}
		router = new router_web(13);
		assertEquals(getinfo.Model_Unsupport | getinfo.Model_BMWIFI, getinfo.autodetect_router_model("127.0.0.1"));
		assertEquals("not private: no probe", -1, getinfo.autodetect_router_model("300.0.0.1"));
	}
}
