package info.bridania.quria.android.router_mon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class router_mon_test {
	@Before
	public void setUp() throws Exception {
		app_env.fresh();
	}

	@After
	public void tearDown() {
		app_env.stopPolling();
	}

	@Test
	public void mainScreenRestoresGatewayAndModelAndBindsTheService() throws Exception {
		app_env.app().getSharedPreferences("router_mon", Context.MODE_PRIVATE).edit()
				.putBoolean(router_mon.KeyAutoFollow, false).putString(router_mon.GatewayAddrKey, "127.0.0.1")
				.putInt(router_mon.RouterModelKey, 6).commit();
		router_mon a = Robolectric.buildActivity(router_mon.class).setup().get();
		app_env.run(200, null);

		Spinner model = a.findViewById(R.id.model);
		assertEquals(13, model.getCount());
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
}
