package info.bridania.quria.android.router_mon;

import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import router.router_web;

/** Auto-detect, Start and Stop through the real activity, service and receiver, with the router stand-in. */
public class monitor_test extends app_env {
	/**
	 * Pumps the main looper for 100 ms after setup, so work posted while the activity was created
	 * has run before the caller checks anything.
	 */
	private router_mon open() throws Exception {
		router_mon a = Robolectric.buildActivity(router_mon.class).setup().get();
		app_env.run(100, null);
		return a;
	}

	private static void press(router_mon a, int id) {
		((Button) a.findViewById(id)).performClick();
	}

	/**
	 * Checks the notification's text and also its small icon id, which encodes the network family
	 * and level.
	 */
	private static void assertNotify(int slot, int icon, String text) {
		Notification n = app_env.notification(slot);
		assertNotNull("notification " + slot, n);
		assertEquals(text, app_env.text(slot));
		assertEquals(icon, n.icon);
	}

	@Test
	public void autoDetectOnOpeningSelectsTheRouter() throws Exception {
		router = new router_web(12);
		router_mon a = open();
		assertEquals(12, ((Spinner) a.findViewById(R.id.model)).getSelectedItemPosition());
		EditText gw = a.findViewById(R.id.gatewayText);
		assertEquals("127.0.0.1", gw.getText().toString());
		assertFalse(gw.isEnabled());
		assertEquals("ルータを自動的に認識しました\nEMOBILE GL02P", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoDetectButtonToastsEachFailure() throws Exception {
		// Auto-follow is set off before opening. The last assertion checks that it is still off
		// after a detection by the button.
		app_env.app().getSharedPreferences("router_mon", Context.MODE_PRIVATE).edit().putBoolean(router_mon.KeyAutoFollow, false).commit();
		router_mon a = open();
		// With Wi-Fi off there is no gateway, which gives the address-failure toast. With Wi-Fi on
		// but no server, detection fails with the second toast.
		app_env.wifi(false);
		press(a, R.id.autoDetectButton);
		assertEquals("ルータのアドレスを取得できませんでした。", ShadowToast.getTextOfLatestToast());

		app_env.wifi(true);
		press(a, R.id.autoDetectButton);
		assertEquals("ルータの自動判別に失敗しました。", ShadowToast.getTextOfLatestToast());

		// Model 15 is detected as a WM3300R flagged as unsupported, and the toast adds a third
		// line for that.
		router = new router_web(15);
		press(a, R.id.autoDetectButton);
		assertEquals("ルータを自動的に認識しました\nuq Aterm WM3300R\n非サポートのルータです", ShadowToast.getTextOfLatestToast());
		assertFalse("auto-follow is restored", app_env.app().getSharedPreferences("router_mon", 0).getBoolean(router_mon.KeyAutoFollow, true));
	}

	@Test
	public void startPollsTheRouterAndPostsSignalAndBattery() throws Exception {
		router = new router_web(12);
		router.signal = 2;
		router.battery = 3;
		router_mon a = open();
		press(a, R.id.notifyButton);
		// Waits up to 3 s for the battery notification. Signal 2 with LTE gives the s_lte_2 icon,
		// and battery 3 gives b_3.
		assertTrue(app_env.run(3000, () -> app_env.notification(2) != null));
		assertNotify(1, R.drawable.s_lte_2, "LTE : 2 / 3");
		assertNotify(2, R.drawable.b_3, "Battery = 3 / 4");
		// Start saves the gateway and the model in preferences and stays disabled while
		// monitoring.
		assertEquals("127.0.0.1", a.getSharedPreferences("router_mon", 0).getString(router_mon.GatewayAddrKey, null));
		assertEquals(12, a.getSharedPreferences("router_mon", 0).getInt(router_mon.RouterModelKey, -1));
		assertFalse(((Button) a.findViewById(R.id.notifyButton)).isEnabled());

		// For model 12, network code 2 reads as 3G, so a later poll changes both the icon and the
		// text; up to 8 s is allowed for that poll.
		router.network = "2";
		router.battery = 1;
		assertTrue("the next poll shows the change", app_env.run(8000, () -> "Battery = 1 / 4".equals(app_env.text(2))));
		assertNotify(1, R.drawable.s_3g_2, "3G : 2 / 3");
	}

	@Test
	public void stopRemovesTheNotificationsAndEndsPolling() throws Exception {
		router = new router_web(12);
		router_mon a = open();
		press(a, R.id.notifyButton);
		assertTrue(app_env.run(3000, () -> app_env.notification(2) != null));
		// Stop cancels both notifications at once and re-enables Start. Slot 1 staying empty for a
		// further 6 s shows that polling has ended.
		press(a, R.id.removeButton);
		assertNull(app_env.notification(1));
		assertNull(app_env.notification(2));
		assertTrue(((Button) a.findViewById(R.id.notifyButton)).isEnabled());
		assertFalse("no further poll", app_env.run(6000, () -> app_env.notification(1) != null));
	}

	/** Stop, put the stand-in on the given model, select it and press Start, as a user does. */
	private void restartWith(router_mon a, int model) throws Exception {
		press(a, R.id.removeButton);
		router.stop();
		router = new router_web(model);
		((Spinner) a.findViewById(R.id.model)).setSelection(model);
		press(a, R.id.notifyButton);
	}

	@Test
	public void startAfterStopUsesTheNewModelsNotifications() throws Exception {
		router = new router_web(5);
		router_mon a = open();
		press(a, R.id.notifyButton);
		assertTrue(app_env.run(3000, () -> app_env.notification(1) != null));
		// Model 5 is signal-only, so no battery notification is posted. After a switch back from
		// model 6, the battery notification that Stop removed stays gone.
		assertNull("signal-only model", app_env.notification(2));
		restartWith(a, 6);
		assertTrue("the battery model's notification comes", app_env.run(3000, () -> app_env.notification(2) != null));
		assertNotify(2, R.drawable.b_4, "Battery = 4 / 4");

		restartWith(a, 5);
		assertTrue(app_env.run(3000, () -> app_env.notification(1) != null));
		assertNull("and none after a battery model", app_env.notification(2));
	}

	@Test
	public void reopeningAfterTheScreenAndServiceWereDestroyedPollsAgain() throws Exception {
		router = new router_web(12);
		// Keeps the controller so this activity can be paused, stopped and destroyed while polling
		// is running. A new activity opened afterwards must show the later battery value.
		ActivityController<router_mon> c = Robolectric.buildActivity(router_mon.class).setup();
		app_env.run(100, null);
		press(c.get(), R.id.notifyButton);
		assertTrue(app_env.run(3000, () -> app_env.notification(2) != null));
		c.pause().stop().destroy();
		router.battery = 1;
		open();
		assertTrue(app_env.run(8000, () -> "Battery = 1 / 4".equals(app_env.text(2))));
	}

	@Test
	public void sb101siLogsInWithTheStoredIdAndPassword() throws Exception {
		router = new router_web(10);
		router.id = "admin";
		router.pw = "pass1";
		app_env.app().getSharedPreferences("router_mon", 0).edit().putString(router_mon.KeyID, "admin").putString(router_mon.KeyPW, "pass1").commit();
		router_mon a = open();
		assertEquals(10, ((Spinner) a.findViewById(R.id.model)).getSelectedItemPosition());
		press(a, R.id.notifyButton);
		assertTrue(app_env.run(3000, () -> app_env.notification(2) != null));
		assertNotify(1, R.drawable.s_lte_3, "LTE : 3 / 3");
		assertNotify(2, R.drawable.b_4, "Battery = 4 / 4");
	}

	@Test
	public void sb101siWithAWrongPasswordSaysSoAfterTheRetries() throws Exception {
		router = new router_web(10);
		router_mon a = open();
		// The password is changed after opening, so login fails at Start. Slot 1 stays empty for 3
		// s while the first failure is retried; then the login message appears on slot 1 with the
		// s_out icon and also as a toast.
		router.pw = "other";
		press(a, R.id.notifyButton);
		String text = "ルータにログインできませんでした. ログインIDとパスワードを確認してください.";
		assertFalse("the first failure is retried", app_env.run(3000, () -> app_env.notification(1) != null));
		assertTrue(app_env.run(6000, () -> app_env.notification(1) != null));
		assertNotify(1, R.drawable.s_out, text);
		assertNull(app_env.notification(2));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** One poll of the bound service against a router stand-in of the given model and values. */
	private void poll(router_mon a, int model, int signal, int battery, boolean connected, boolean charging, String network) throws Exception {
		if (router != null)
			router.stop();
		router = new router_web(model);
		router.signal = signal;
		router.battery = battery;
		router.connected = connected;
		router.charging = charging;
		if (network != null)
			router.network = network;
		router_mon_service.getInstance().stop();
		router_mon_service.setHostAndModel(a, "127.0.0.1", model);
		router_mon_service.getInstance().task(a);
	}

	@Test
	public void taskPicksTheIconFamilyAndTextForWhatTheRouterReports() throws Exception {
		router_mon a = open();
		// For model 7, network code 2 gives the plain s_ icon with a GPRS label and code 5 gives
		// the HSDPA label, while model 8 with code 5 shows just 3G.
		poll(a, 7, 3, 2, true, false, "2");
		assertNotify(1, R.drawable.s_3, "電波強度GPRS : 3 / 3");
		assertNotify(2, R.drawable.b_2, "Battery = 2 / 4");
		poll(a, 7, 3, 2, true, false, "5");
		assertNotify(1, R.drawable.s_3g_3, "3G HSDPA(D:7.2M U:384k) : 3 / 3");
		poll(a, 8, 3, 2, true, false, "5");
		assertNotify(1, R.drawable.s_3g_3, "3G : 3 / 3");
		// Not connected with signal -1 gives the out-of-service icon, with text and no level.
		poll(a, 7, -1, 2, false, false, "0");
		assertNotify(1, R.drawable.s_out, "圏外");
		// On model 2, MAIN gives the Softbank family, and charging uses the b_c_ battery icon with
		// a suffix. SUB while not connected gives the d_em_ icon.
		poll(a, 2, 2, 3, true, true, "MAIN");
		assertNotify(1, R.drawable.s_sb_2, "Softbank : 2 / 3");
		assertNotify(2, R.drawable.b_c_3, "Battery = 3 / 4 (充電中)");
		poll(a, 2, 1, 3, false, true, "SUB");
		assertNotify(1, R.drawable.d_em_1, "eMobile (未接続) : 1 / 3");
		// On model 3, LAN gives the wired icon and text with no level, while WLAN uses the wlan
		// family.
		poll(a, 3, 3, 4, true, false, "LAN");
		assertNotify(1, R.drawable.s_wire, "有線接続");
		poll(a, 3, 1, 4, true, false, "WLAN");
		assertNotify(1, R.drawable.s_wlan_1, "無線LAN : 1 / 3");
		poll(a, 11, 2, 4, true, false, "11");
		assertNotify(1, R.drawable.s_3g_2, "3G : 2 / 3");
		// Model 12, not connected with code 8, gives the d_ family at level 0.
		poll(a, 12, 0, 4, false, false, "8");
		assertNotify(1, R.drawable.d_0, "未接続 : 0 / 3");
		// Model 5 is signal-only, so slot 2 keeps the battery text from the previous poll.
		poll(a, 5, 3, 4, true, false, null);
		assertNotify(1, R.drawable.s_3g_3, "3G : 3 / 3");
		assertEquals("a signal-only model keeps the last battery notification", "Battery = 4 / 4", app_env.text(2));
	}
}
