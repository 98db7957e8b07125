package info.bridania.quria.android.router_mon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

import router.router_web;

/** router_mon_receiver: Wi-Fi state, screen off/on and notifyPush broadcasts. */
public class receiver_test extends app_env {
	/**
	 * run(0, null) idles the main looper at least once, which delivers the broadcast before the
	 * caller checks.
	 */
	private static void send(Intent intent) throws Exception {
		app_env.app().sendBroadcast(intent);
		app_env.run(0, null);
	}

	private static Intent wifiState(boolean connected) {
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, app_env.wifiInfo(connected));
	}

	/** Monitoring a GL02P, then the router is swapped for a GP02 that only a new detection finds. */
	private void monitorThenSwapRouter() throws Exception {
		router = new router_web(12);
		router_mon a = Robolectric.buildActivity(router_mon.class).setup().get();
		((Button) a.findViewById(R.id.notifyButton)).performClick();
		assertTrue(app_env.run(3000, () -> app_env.notification(2) != null));
		assertEquals("LTE : 3 / 3", app_env.text(1));
		router.stop();
		router = new router_web(7);
	}

	@Test
	public void wifiStateStartsTheServiceOnlyWithAutoStart() throws Exception {
		// With only KeyRun set, a Wi-Fi connect starts no service and clears the run flag. Once
		// KeyAutoStart is also set, the same broadcast starts router_mon_service.
		app_env.app().getSharedPreferences("router_mon", 0).edit().putBoolean(router_mon_service.KeyRun, true).commit();
		send(wifiState(true));
		assertNull(shadowOf(app_env.app()).getNextStartedService());
		assertFalse("the run flag is cleared", router_mon_service.serviceIsRun(app_env.app()));

		app_env.app().getSharedPreferences("router_mon", 0).edit().putBoolean(router_mon.KeyAutoStart, true).commit();
		send(wifiState(true));
		Intent started = shadowOf(app_env.app()).getNextStartedService();
		assertEquals(router_mon_service.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void wifiDisconnectHidesAndConnectRedetectsAndResumes() throws Exception {
		monitorThenSwapRouter();
		// Disconnect removes both notifications, and no poll brings them back within 6 s. On
		// reconnect, the GP02 text shows that the router was detected again.
		send(wifiState(false));
		assertNull(app_env.notification(1));
		assertNull(app_env.notification(2));
		assertFalse(app_env.run(6000, () -> app_env.notification(1) != null));
		send(wifiState(true));
		assertTrue(app_env.run(8000, () -> app_env.notification(1) != null));
		assertEquals("3G HSDPA(D:7.2M U:384k) : 3 / 3", app_env.text(1));
	}

	@Test
	public void screenOffHidesAndScreenOnRedetectsAndResumes() throws Exception {
		monitorThenSwapRouter();
		// Screen off removes the signal notification and no poll follows within 6 s. Screen on
		// detects again and shows GP02 values in both slots.
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(app_env.notification(1));
		assertFalse("polling backs off", app_env.run(6000, () -> app_env.notification(1) != null));
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(app_env.run(8000, () -> app_env.notification(1) != null));
		assertEquals("3G HSDPA(D:7.2M U:384k) : 3 / 3", app_env.text(1));
		assertEquals("Battery = 4 / 4", app_env.text(2));
	}

	@Test
	public void notifyPushOpensTheMainScreen() throws Exception {
		// An activity is set up first, and the NotifyPush broadcast then leads to a start of
		// router_mon.
		Robolectric.buildActivity(router_mon.class).setup();
		send(new Intent(router_mon_service.NotifyPush));
		Intent started = shadowOf(app_env.app()).getNextStartedActivity();
		assertEquals(router_mon.class.getName(), started.getComponent().getClassName());
	}
}
