package info.bridania.quria.android.router_mon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

import router.router_web;

/**
 * The start: runs router_mon as Android's launcher does, under Robolectric, with the router
 * stand-in (model -Drouter=N, 12 when not given) at 127.0.0.1 and getprop's stand-in on the PATH.
 * Android's part only: Wi-Fi connected, the device's properties, the main looper run for a few
 * seconds. Saves the screen to target/router_mon.png and prints the toasts and notifications.
 * Not part of the test suite; run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class router_mon_start {
	@Test
	public void start() throws Exception {
		// The model comes from -Drouter=N. Integer.getInteger falls back to 12 when the property
		// is missing or not a number.
		router_web router = new router_web(Integer.getInteger("router", 12));
		try {
			// Unlike the test classes, nothing here resets router_mon_service's statics. Only the
			// device is prepared.
			app_env.device();
			router_mon a = Robolectric.buildActivity(router_mon.class).setup().get();
			// 3 s lets the auto-detect started on opening finish, so the screen and toasts show
			// its result.
			app_env.run(3000, null);

			View root = a.getWindow().getDecorView();
			// createBitmap throws if the view has zero width or height, that is, if it was never
			// laid out. NATIVE graphics mode is what makes draw produce real pixels.
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			// The target directory must already exist; otherwise FileOutputStream throws
			// FileNotFoundException.
			try (FileOutputStream out = new FileOutputStream("target/router_mon.png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen saved: target/router_mon.png");
			for (Toast t : shadowOf(a.getApplication()).getShownToasts())
				System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(t), "text"));
			NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification n : shadowOf(nm).getAllNotifications())
				System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		} finally {
			app_env.stopPolling();
			router.stop();
		}
	}
}
