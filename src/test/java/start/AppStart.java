package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvibex.vpn.activity.MainActivity;
import com.zenvibex.vpn.logic.CharonVpnService;
import com.zenvibex.vpn.logic.VpnStateService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import app.config.AppPrefs;

import us.brarolio.speedvpn.R;

/**
 * Starts the app on Robolectric from its launcher, the way a user does, against the API and
 * gateway replacements (stubs.backend.Backend, started beforehand). Robolectric stands in for the
 * device; this class plays the part of the system: it starts the activities and services the app
 * asks for and binds VpnStateService. It prints the texts of the screen it ends on and writes a
 * screenshot.
 *
 * <pre>mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=start.AppStart [-Dexec.args=connect]</pre>
 *
 * Settings: -Dapi.host (http://127.0.0.1:8080), -Dscreenshot (target/start.png).
 * Scenarios: none (the main screen after registration), "connect" (then presses connect and waits
 * for CONNECTED).
 */
public class AppStart {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// Robolectric loads Run in its own class loader: settings go to it as system properties.
		System.setProperty("start.scenario", args.length > 0 ? args[0] : "");
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		private Application app;
		private VpnStateService state;
		private ShadowActivity.PermissionsRequest answered;

		@Test
		public void start() throws Exception {
			app = RuntimeEnvironment.getApplication();
			// The only place the API host is chosen: a setting, as the server's register answer sets it.
			AppPrefs.getInstance(app).setPreferGateway(System.getProperty("api.host", "http://127.0.0.1:8080"));
			state = Robolectric.buildService(VpnStateService.class).create().get();
			Intent bind = new Intent(app, VpnStateService.class);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), state.onBind(bind));

			Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Registration, consent, then the main screen; done once the config has named a location.
			long deadline = System.currentTimeMillis() + 30000;
			while (!(screen instanceof MainActivity && !screen.isFinishing() && ((TextView) screen.findViewById(R.id.textLocation)).getText().length() > 0)) {
				if (System.currentTimeMillis() > deadline) {
					print(screen);
					throw new AssertionError("main screen not reached, at " + screen.getClass().getSimpleName());
				}
				screen = follow(screen);
			}
			idle(1000);

			if ("connect".equals(System.getProperty("start.scenario"))) {
				ShadowVpnService.setPrepareResult(null);
				screen.findViewById(R.id.btnConnect).performClick();
				startServices();
				deadline = System.currentTimeMillis() + 30000;
				while (state.getState() != VpnStateService.State.CONNECTED) {
					if (System.currentTimeMillis() > deadline) {
						print(screen);
						throw new AssertionError("not connected: " + state.getState() + " " + state.getErrorState());
					}
					idle(100);
				}
				idle(500);
				System.out.println("VPN state: " + state.getState());
				print(screen);
				screen = follow(screen);
			}
			print(screen);
			screenshot(screen);
		}

		/**
		 * Idles, answers a permission request as a user who allows it, then builds the activity
		 * the screen started, if any.
		 */
		private Activity follow(Activity screen) {
			idle(100);
			ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
			if (ask != null && ask != answered) {
				answered = ask;
				shadowOf(app).grantPermissions(ask.requestedPermissions);
				int[] granted = new int[ask.requestedPermissions.length];
				screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
				idle(100);
			}
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null || next.getComponent() == null) {
				return screen;
			}
			try {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				return Robolectric.buildActivity(cls, next).setup().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Creates CharonVpnService for each start the app asked for, as the system would. */
		private void startServices() {
			idle(100);
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				ComponentName c = intent.getComponent();
				if (c != null && c.getClassName().equals(CharonVpnService.class.getName())) {
					Robolectric.buildService(CharonVpnService.class, intent).create().startCommand(0, 1);
				}
			}
		}

		private static void idle(long ms) {
			long end = System.currentTimeMillis() + ms;
			do {
				shadowOf(Looper.getMainLooper()).idle();
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} while (System.currentTimeMillis() < end);
		}

		private static void print(Activity screen) {
			System.out.println("== " + screen.getClass().getSimpleName()
					+ (screen.getTitle() != null ? " \"" + screen.getTitle() + "\"" : ""));
			printTexts(screen.getWindow().getDecorView());
		}

		private static void printTexts(View v) {
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
			}
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) {
					printTexts(g.getChildAt(i));
				}
			}
		}

		private static void screenshot(Activity screen) throws Exception {
			View root = screen.getWindow().getDecorView().getRootView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File(System.getProperty("screenshot", "target/start.png"));
			file.getAbsoluteFile().getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
		}
	}
}
