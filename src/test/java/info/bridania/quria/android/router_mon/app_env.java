package info.bridania.quria.android.router_mon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import router.router_web;

/**
 * Test helper and base class: the device's properties, Wi-Fi, the main looper, a fresh start of the
 * service's statics before each test, and the router stand-in stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class app_env {
	/**
	 * Started by a test or a helper and stopped after each test by stopDevice.
	 */
	protected router_web router;

	@Before
	public void freshDevice() throws Exception {
		fresh();
	}

	@After
	public void stopDevice() {
		stopPolling();
		if (router != null)
			router.stop();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Writes getprop's store (key=value lines) and drops getinfo's 5 s cache. */
	static void props(String... lines) throws IOException {
		// GETPROP_STORE must be set; with it unset, new File(null) throws a NullPointerException.
		// The file is truncated, so earlier lines are gone.
		try (FileWriter w = new FileWriter(new File(System.getenv("GETPROP_STORE")))) {
			for (String l : lines)
				w.write(l + "\n");
		}
		// Moving the last run far into the past makes the next read run getprop again rather than
		// reuse values up to 5 s old.
		getinfo.getprop_prev_exec = -10000;
	}

	static NetworkInfo wifiInfo(boolean connected) {
		// Type Wi-Fi, subtype 0, available; only the connected state and detailed state change
		// with the flag.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	static void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifiInfo(connected));
	}

	/** Android's part of a device on a Wi-Fi router: Wi-Fi connected, the gateway 127.0.0.1 in its properties. */
	static void device() throws IOException {
		wifi(true);
		props("dhcp.wlan0.gateway=127.0.0.1", "ro.build.version.release=2.3.4", "gsm.network.type=HSDPA");
	}

	/** A new device: Wi-Fi connected, the router at 127.0.0.1, and router_mon_service's statics as at process start. */
	static void fresh() throws Exception {
		// Stop first, because the reset below sets instance to null and the running service could
		// no longer be reached.
		stopPolling();
		device();
		// The names must match router_mon_service's declared static fields; a rename makes
		// getDeclaredField throw NoSuchFieldException. The arrays are new on each call, so one
		// test's writes do not carry into the next.
		Object[][] init = { { "instance", null }, { "receiver", null }, { "startuped", false }, { "__host", "" }, { "__model", -1 },
				{ "tel", null }, { "_notifyIcon", new boolean[4] }, { "_notifyMessage", new String[] { "", "", "", "" } },
				{ "_screenPow", true }, { "_screenPowReal", true }, { "_wifiConnected", true }, { "login_ok", false },
				{ "_context", null }, { "__signal", 0 }, { "__signalEVDO", -1 }, { "__battlevel", 0 }, { "__network", 0 } };
		for (Object[] f : init) {
			Field fd = router_mon_service.class.getDeclaredField((String) f[0]);
			fd.setAccessible(true);
			// The target is null because every field here is static.
			fd.set(null, f[1]);
		}
	}

	static void stopPolling() {
		if (router_mon_service.getInstance() != null)
			router_mon_service.getInstance().stop();
	}

	/** Runs the main looper, as Android does, until the condition holds or the time is up. */
	static boolean run(long millis, BooleanSupplier until) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// The looper is idled at least once, even when millis is 0.
			shadowOf(Looper.getMainLooper()).idle();
			if (until != null && until.getAsBoolean())
				return true;
			// A condition that holds is reported before the time is checked. A null condition runs
			// for the full time and returns false.
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	static String text(int id) {
		Notification n = notification(id);
		// Null when nothing is posted in the slot. A notification with no text gives the string
		// "null".
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
