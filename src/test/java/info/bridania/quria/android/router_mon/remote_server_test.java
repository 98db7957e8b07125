/*
 * Runs the service's remote server and reads its page from port 58888 with httpaccess.get. Before
 * reading, it feeds the phone's own state through ACTION_BATTERY_CHANGED broadcasts and the
 * shadowed TelephonyManager's signal strength. On the page the key=value fields run together, so
 * the assertions match neighbouring fields as one substring, which also checks their order.
 * tearDown stops any server a test left running, so port 58888 is free for the next test.
 */
package info.bridania.quria.android.router_mon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;

/** The remote server: this phone's status on port 58888, its notification, and stop. */
public class remote_server_test extends app_env {
	@After
	public void tearDown() throws Exception {
		if (router_mon_service.serverRunning())
			router_mon_service.getInstance().stopServerIntent(app_env.app());
	}

	private static router_mon open() throws Exception {
		router_mon a = Robolectric.buildActivity(router_mon.class).setup().get();
		app_env.run(100, null);
		return a;
	}

	private static void battery(int level, int scale) throws Exception {
		// The page shows level*100/scale, so 45 of 50 gives BatteryParcent=90 and 30 of 100 gives
		// 30.
		app_env.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale));
		app_env.run(0, null);
	}

	/** The phone's radio reports signal strengths (dBm), as Android delivers them to the listener. */
	private static void radio(int gsmRssi, int cdmaDbm, int cdmaEcio, int evdoEcio, int evdoSnr) throws Exception {
		TelephonyManager tm = (TelephonyManager) router_mon_service.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// Only the CDMA values (dBm, Ec/Io, EVDO Ec/Io and SNR) and the GSM RSSI vary; every other
		// technology gets an empty reading.
		shadowOf(tm).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(cdmaDbm, cdmaEcio, -80, evdoEcio, evdoSnr),
				new CellSignalStrengthGsm(gsmRssi, 0, 0), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
				new CellSignalStrengthLte(), new CellSignalStrengthNr()));
		app_env.run(0, null);
	}

	private static String page() {
		return httpaccess.get("127.0.0.1", "/", 58888);
	}

	private static boolean enabled(router_mon a, int id) {
		return ((Button) a.findViewById(id)).isEnabled();
	}

	@Test
	public void remoteStartServesThisPhoneAndRemoteStopEndsIt() throws Exception {
		router_mon a = open();
		((Button) a.findViewById(R.id.remoteStartButton)).performClick();
		assertTrue(router_mon_service.serverRunning());
		assertFalse(enabled(a, R.id.remoteStartButton));
		assertTrue(enabled(a, R.id.remoteStopButton));
		assertEquals("router_mon サーバ動作中", app_env.text(0));
		assertEquals(R.drawable.ico_server, app_env.notification(0).icon);

		// 90% falls in battery bucket 4. GSM RSSI -93 with device()'s HSDPA type gives Signal=3,
		// NetworkMode=512 and NetworkName=UMTS, and no EVDO field.
		battery(45, 50);
		radio(-93, -120, -160, -160, 0);
		String page = page();
		assertTrue(page, page.contains("Server: 007z monitor one-way HTTP server"));
		for (String line : new String[] { "BatteryParcent=90", "Battery=4", "Signal=3", "NetworkMode=512", "NetworkName=UMTS", "Asu=",
				"<td align=\"left\">90/100</td>" })
			assertTrue(line, page.contains(line));
		assertFalse(page.contains("Signal_EvDo"));
		// A WiMAX RSSI broadcast with level 2 makes the page show Signal=2, and 30% gives
		// Battery=1.
		app_env.app().sendBroadcast(new Intent("com.htc.net.wimax.RSSI_CHANGED").putExtra("newRssiLevel", 2));
		battery(30, 100);
		page = page();
		assertTrue(page.contains("BatteryParcent=30") && page.contains("Battery=1") && page.contains("Signal=2"));

		// Another phone, monitoring model 1 (Tethering) at 127.0.0.1, finds and reads this server.
		assertEquals(getinfo.Model_Tether, getinfo.autodetect_router_model("127.0.0.1"));
		// Read through task as model 1, this server posts "3G : 1 / 3" on slot 1 and "Battery = 1
		// / 4" on slot 2.
		router_mon_service.setHostAndModel(a, "127.0.0.1", getinfo.Model_Tether);
		router_mon_service.getInstance().task(a);
		assertEquals("3G : 1 / 3", app_env.text(1));
		assertEquals("Battery = 1 / 4", app_env.text(2));

		// A newly opened activity shows the server as running, with Start disabled. Stop ends the
		// server within 5 s, swaps the buttons and removes the slot 0 notification, and binding
		// 58888 afterwards shows the port was released.
		a = open();
		assertFalse(enabled(a, R.id.remoteStartButton));
		((Button) a.findViewById(R.id.remoteStopButton)).performClick();
		assertTrue(app_env.run(5000, () -> !router_mon_service.serverRunning()));
		assertTrue(enabled(a, R.id.remoteStartButton));
		assertFalse(enabled(a, R.id.remoteStopButton));
		assertNull(app_env.notification(0));
		new ServerSocket(58888).close();
	}

	@Test
	public void signalBucketsFollowTheNetworkType() throws Exception {
		router_mon a = open();
		router_mon_service.getInstance().startServer(a);
		// GSM RSSI buckets: -113 gives -1, -107 gives 1, -101 gives 2, -97 gives 3 and -89 gives
		// 4, each followed by NetworkMode=512 from the HSDPA type.
		String[][] gsm = { { "-113", "-1" }, { "-107", "1" }, { "-101", "2" }, { "-97", "3" }, { "-89", "4" } };
		for (String[] c : gsm) {
			radio(Integer.parseInt(c[0]), -120, -160, -160, 0);
			assertTrue(c[0], page().contains("Signal=" + c[1] + "NetworkMode=512"));
		}
		// For CDMA, the lower of the dBm and Ec/Io buckets wins. -80 with Ec/Io -100 gives 3, and
		// -70 with Ec/Io -140 drops to 1.
		app_env.props("gsm.network.type=CDMA");
		radio(-93, -80, -100, -160, 0);
		assertTrue("the weaker of dBm and Ec/Io", page().contains("Signal=3NetworkMode=768"));
		radio(-93, -70, -140, -160, 0);
		assertTrue(page().contains("Signal=1NetworkMode=768"));
		// EvDo adds a Signal_EvDo field from the EVDO values, with mode 1024 and the name EvDo.
		app_env.props("gsm.network.type=EvDo rev. A");
		radio(-93, -70, -80, -70, 4);
		String page = page();
		assertTrue(page, page.contains("Signal=4Signal_EvDo=2NetworkMode=1024NetworkName=EvDo"));
		// Under LTE these radio values give no reading, so Signal=-1.
		app_env.props("gsm.network.type=LTE");
		radio(-93, -70, -80, -70, 8);
		assertTrue("no reading for LTE", page().contains("Signal=-1"));
		// Battery percent buckets: 15 gives 0, 16 gives 1, 41 gives 2, 61 gives 3 and 76 gives 4.
		int[][] batt = { { 15, 0 }, { 16, 1 }, { 41, 2 }, { 61, 3 }, { 76, 4 } };
		for (int[] b : batt) {
			battery(b[0], 100);
			assertTrue(b[0] + "%", page().contains("BatteryParcent=" + b[0] + "Battery=" + b[1] + "Signal"));
		}
	}
}
