/*
 * Robolectric tests for the router_mon activity. The first test checks that the main screen
 * restores the saved gateway and model and binds the service. The second checks that the settings
 * dialog loads the stored values, drops edits on Cancel and saves them on OK. It then checks that
 * a notify click against a router_web on the local machine posts only a battery notification. The
 * last test checks that Back leaves the activity running. Every test uses the "router_mon"
 * SharedPreferences that the activity reads, along with the app_env helpers and the router field
 * it inherits.
 */
package info.bridania.quria.android.router_mon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import router.router_web;

public class router_mon_test extends app_env {
	@Test
	public void mainScreenRestoresGatewayAndModelAndBindsTheService() throws Exception {
		// Seeded with commit before the activity is built, so onCreate already sees them.
		// Auto-follow is off, which keeps the gateway field editable with the stored address.
		app_env.app().getSharedPreferences("router_mon", Context.MODE_PRIVATE).edit()
				.putBoolean(router_mon.KeyAutoFollow, false).putString(router_mon.GatewayAddrKey, "127.0.0.1")
				.putInt(router_mon.RouterModelKey, 6).commit();
		// setup() takes the activity through create, start, resume and visible, so its views and
		// menu are ready.
		router_mon a = Robolectric.buildActivity(router_mon.class).setup().get();
		// Gives 200 ms with no stop condition, which is enough for the service to bind before
		// getInstance is checked.
		app_env.run(200, null);

		Spinner model = a.findViewById(R.id.model);
		assertEquals(13, model.getCount());
		// The stored int 6 comes back as the spinner's selected position 6.
		assertEquals(6, model.getSelectedItemPosition());
		EditText gw = a.findViewById(R.id.gatewayText);
		assertEquals("127.0.0.1", gw.getText().toString());
		assertTrue(gw.isEnabled());
		assertTrue(((Button) a.findViewById(R.id.notifyButton)).isEnabled());
		assertFalse(((Button) a.findViewById(R.id.removeButton)).isEnabled());
		assertTrue(((Button) a.findViewById(R.id.remoteStartButton)).isEnabled());
		assertFalse(((Button) a.findViewById(R.id.remoteStopButton)).isEnabled());
		assertNotNull(router_mon_service.getInstance());
	}

	/**
	 * Menu item id 1 opens the settings dialog. getLatestAlertDialog returns the most recently
	 * shown dialog, so it has to be read straight after the click.
	 */
	private static AlertDialog openSettings(router_mon a) {
		shadowOf(a).clickMenuItem(1);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void settingsDialogShowsStoresAndCancels() throws Exception {
		SharedPreferences pref = app_env.app().getSharedPreferences("router_mon", Context.MODE_PRIVATE);
		pref.edit().putString(router_mon.KeyID, "admin").putString(router_mon.KeyPW, "pw1").putBoolean(router_mon.NotifyBatteryKey, false)
				.putInt(router_mon.NotifyAppealKey, 2).putBoolean(router_mon.KeyAutoStart, true).putBoolean(router_mon.KeyAutoFollow, false)
				.putString(router_mon.GatewayAddrKey, "127.0.0.1").putInt(router_mon.RouterModelKey, 12).commit();
		router_mon a = Robolectric.buildActivity(router_mon.class).setup().get();

		AlertDialog d = openSettings(a);
		assertEquals("admin", ((EditText) d.findViewById(R.id.userid)).getText().toString());
		assertEquals("pw1", ((EditText) d.findViewById(R.id.passwd)).getText().toString());
		assertEquals(1, ((Spinner) d.findViewById(R.id.notify_spinner)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) d.findViewById(R.id.appeal_spinner)).getSelectedItemPosition());
		assertTrue(((CheckBox) d.findViewById(R.id.autostart)).isChecked());
		assertFalse(((CheckBox) d.findViewById(R.id.checkAutoFollow)).isChecked());
		((EditText) d.findViewById(R.id.userid)).setText("nobody");
		((CheckBox) d.findViewById(R.id.checkAutoFollow)).setChecked(true);
		// Cancel must discard both edits, so "admin" and auto-follow off are still stored, and the
		// gateway stays enabled.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// run(0, null) lets posted work finish before the preferences are read.
		app_env.run(0, null);
		assertEquals("admin", pref.getString(router_mon.KeyID, null));
		assertFalse(pref.getBoolean(router_mon.KeyAutoFollow, true));
		assertTrue(a.findViewById(R.id.gatewayText).isEnabled());

		d = openSettings(a);
		((EditText) d.findViewById(R.id.userid)).setText("user2");
		((EditText) d.findViewById(R.id.passwd)).setText("pw2");
		((Spinner) d.findViewById(R.id.notify_spinner)).setSelection(2);
		((Spinner) d.findViewById(R.id.appeal_spinner)).setSelection(3);
		((CheckBox) d.findViewById(R.id.autostart)).setChecked(false);
		((CheckBox) d.findViewById(R.id.checkAutoFollow)).setChecked(true);
		// After OK, notify_spinner position 2 is expected to be stored as signal false and battery
		// true.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app_env.run(0, null);
		assertEquals("user2", pref.getString(router_mon.KeyID, null));
		assertEquals("pw2", pref.getString(router_mon.KeyPW, null));
		assertFalse(pref.getBoolean(router_mon.NotifySignalKey, true));
		assertTrue(pref.getBoolean(router_mon.NotifyBatteryKey, false));
		assertEquals(3, pref.getInt(router_mon.NotifyAppealKey, 0));
		assertFalse(pref.getBoolean(router_mon.KeyAutoStart, true));
		assertTrue(pref.getBoolean(router_mon.KeyAutoFollow, false));
		assertFalse("auto-follow locks the gateway", a.findViewById(R.id.gatewayText).isEnabled());

		router = new router_web(12);
		((Button) a.findViewById(R.id.notifyButton)).performClick();
		// Waits up to 3000 ms until notification id 2 exists. The ticker "4 / 4" comes from the
		// server's default battery of 4.
		assertTrue(app_env.run(3000, () -> app_env.notification(2) != null));
		assertEquals("Battery = 4 / 4", String.valueOf(app_env.notification(2).tickerText));
		assertNull("battery only", app_env.notification(1));
	}

	@Test
	public void backSendsTheAppToTheBackground() {
		router_mon a = Robolectric.buildActivity(router_mon.class).setup().get();
		// Both the press and the release of Back must be consumed, and the activity must not start
		// finishing.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(a.isFinishing());
	}
}
