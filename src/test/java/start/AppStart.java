/*
 * Drives the app under Robolectric from its launcher activity, acting as the system: it builds
 * each activity the app starts, answers permission requests as granted, hands starts for
 * CharonVpnService to one service controller and binds VpnStateService. main passes the scenario
 * to Run as a system property and exits with the JUnit result. Run.start follows the screens until
 * the main screen shows a location, then optionally connects or walks the tour. Throughout, idle
 * steps the paused main looper in 20 ms slices with real sleeps between, and each step ends by
 * printing the visible texts and writing a PNG of the window.
 */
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
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;

import com.zenvibex.vpn.activity.MainActivity;
import com.zenvibex.vpn.logic.CharonVpnService;
import com.zenvibex.vpn.logic.VpnStateService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import app.config.AppPrefs;
import app.config.Location;

import stubs.tun.ShadowVpnServiceBuilder;

import us.brarolio.speedvpn.R;

/**
 * Starts the app on Robolectric from its launcher, the way a user does, against the API and
 * gateway replacements (stubs.backend.Backend, started beforehand). Robolectric stands in for the
 * device; this class plays the part of the system: it starts the activities and services the app
 * asks for and binds VpnStateService. It prints the texts of the screen it ends on and writes a
 * screenshot.
 *
 * <pre>mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=start.AppStart [-Dexec.args=connect|tour]</pre>
 *
 * Settings: -Dapi.host (http://127.0.0.1:8080), -Dscreenshot (target/start.png).
 * Scenarios: none (the main screen after registration), "connect" (then presses connect and waits
 * for CONNECTED), "tour" (then the user-facing jobs screen by screen, target/tour-<n>-<name>.png).
 */
public class AppStart {
	public static void main(String[] args) {
		// Robolectric's own property, set before JUnitCore starts the runner so it takes effect.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// Robolectric loads Run in its own class loader: settings go to it as system properties.
		System.setProperty("start.scenario", args.length > 0 ? args[0] : "");
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit code is 0 only if every test in Run passed, so scripts can check the outcome.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Fixed screen qualifiers keep the screenshots the same size on every run; NATIVE graphics
	 * mode makes draw() produce real pixels.
	 */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		private Application app;
		private VpnStateService state;
		/**
		 * The last permission request already answered; follow compares against it so it never
		 * answers the same request twice.
		 */
		private ShadowActivity.PermissionsRequest answered;
		/**
		 * Controller of the last activity follow built; back tears it down, so back must close the
		 * most recently opened screen.
		 */
		private ActivityController<? extends Activity> opened;
		private ServiceController<CharonVpnService> vpn;
		private int startId;
		/**
		 * Counter for screenshot file names, giving the tour files their running number.
		 */
		private int shots;

		@Test
		public void start() throws Exception {
			app = RuntimeEnvironment.getApplication();
			// The only place the API host is chosen: a setting, as the server's register answer sets it.
			AppPrefs.getInstance(app).setPreferGateway(System.getProperty("api.host", "http://127.0.0.1:8080"));
			state = Robolectric.buildService(VpnStateService.class).create().get();
			Intent bind = new Intent(app, VpnStateService.class);
			// Binds from the app to VpnStateService now reach this instance, so state can be
			// polled directly.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), state.onBind(bind));

			Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Registration, consent, then the main screen; done once the config has named a location.
			long deadline = System.currentTimeMillis() + 30000;
			// The loop ends only on a MainActivity that is not finishing and whose location text
			// is filled in; until then each pass moves to whatever screen the current one started.
			while (!(screen instanceof MainActivity && !screen.isFinishing() && ((TextView) screen.findViewById(R.id.textLocation)).getText().length() > 0)) {
				if (System.currentTimeMillis() > deadline) {
					print(screen);
					throw new AssertionError("main screen not reached, at " + screen.getClass().getSimpleName());
				}
				screen = follow(screen);
			}
			// A last second of idling lets the main screen settle before the scenario begins.
			idle(1000);

			String scenario = System.getProperty("start.scenario");
			if ("tour".equals(scenario)) {
				tour(screen);
				return;
			}
			if ("connect".equals(scenario)) {
				press(screen, "connected", () -> state.getState() == VpnStateService.State.CONNECTED);
				print(screen);
				screen = follow(screen);
			}
			print(screen);
			screenshot(screen.getWindow().getDecorView(), System.getProperty("screenshot", "target/start.png"));
		}

		/** The user-facing jobs as a user goes through them; each screen printed and shot. */
		private void tour(Activity main) throws Exception {
			shot(main, "main");
			// Location 1 after a speed test, so the list's measured values are printed as well.
			pick(main, 1, true);

			((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
			shot(main, "drawer");
			Activity screen = open(main, R.string.menu_smart_route);
			View check = screen.findViewById(R.id.smart_proxy_check);
			await(screen, "app list", check::hasOnClickListeners);
			check.performClick();
			((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
			idle(300);
			((ListView) ((ViewGroup) screen.findViewById(R.id.pager)).getChildAt(1)).getChildAt(0).findViewById(R.id.checkApp).performClick();
			shot(screen, "smart-route");
			back(main, screen);
			screen = open(main, R.string.menu_setting);
			screen.findViewById(R.id.tcp_mode_check).performClick();
			shot(screen, "settings");
			back(main, screen);
			System.out.println("TCP mode saved: " + AppPrefs.getInstance(app).isTcpModeEnable());
			screen = open(main, R.string.menu_about);
			shot(screen, "about");
			System.out.println("upgrade button shown: " + screen.findViewById(R.id.btnUpgrade).isShown()
					+ ", data deletion link shown: " + screen.findViewById(R.id.textDataDelete).isShown());
			back(main, screen);
			for (int label : new int[] {R.string.menu_share, R.string.menu_rate}) {
				row(main, label);
				// For share the started intent is a chooser wrapping an inner intent whose action
				// and text are printed; for rate there is no inner intent, so the intent's data is
				// printed.
				Intent i = shadowOf(main).getNextStartedActivity(), inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
				System.out.println(main.getString(label) + " handed on: " + i.getAction() + " " + (inner != null
						? inner.getAction() + " \"" + inner.getStringExtra(Intent.EXTRA_TEXT) + "\"" : i.getData()));
			}

			main.findViewById(R.id.btnProducts).performClick();
			screen = open(main, "products");
			((ListView) screen.findViewById(R.id.gridProduct)).getChildAt(0).findViewById(R.id.btnBuy).performClick();
			shot(screen, "buy");
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			back(main, screen);

			main.findViewById(R.id.btnSupport).performClick();
			screen = open(main, null);
			ListView tickets = screen.findViewById(R.id.listTicket);
			// The ticket list loads asynchronously, so the first item is clicked only once the
			// list has one.
			await(screen, "messages", () -> tickets.getCount() > 0);
			shot(screen, "support");
			tickets.performItemClick(tickets.getChildAt(0), 0, 0);
			idle(300);
			View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			System.out.println("== message");
			printTexts(dialog);
			screenshot(dialog, "target/tour-" + ++shots + "-message.png");
			// The dialog is dismissed before back so it does not stay over the next screenshot.
			ShadowDialog.getLatestDialog().dismiss();
			back(main, screen);

			main.findViewById(R.id.btnFaq).performClick();
			screen = open(main, "faq");
			System.out.println("FAQ page: " + ((WebView) screen.findViewById(R.id.webview)).getUrl());
			back(main, screen);

			// A paid-only location, then a free one, a ping through the tunnel, disconnect.
			pick(main, 2, false);
			// Location 2 is expected to be paid-only: the press must end DISABLED with
			// PURCHASE_REQUIRED, after which the app opens a products screen that is shot and
			// closed.
			press(main, "purchase required", () -> state.getErrorState() == VpnStateService.ErrorState.PURCHASE_REQUIRED
					&& state.getState() == VpnStateService.State.DISABLED);
			back(main, open(main, "purchase-required-products"));
			shot(main, "purchase-required");
			pick(main, 0, false);
			press(main, "connected", () -> state.getState() == VpnStateService.State.CONNECTED);
			back(main, open(main, "report-connected"));
			shot(main, "connected");
			ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.lastTun();
			String from = tun.addresses.get(0).split("/")[0], to = tun.dnsServers.get(0);
			// A 28-byte echo request with both checksums left at zero; the tunnel address and the
			// first DNS server are copied in at offsets 12 and 16.
			byte[] ping = {0x45, 0, 0, 28, 0, 0, 0, 0, 64, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0};
			System.arraycopy(InetAddress.getByName(from).getAddress(), 0, ping, 12, 4);
			System.arraycopy(InetAddress.getByName(to).getAddress(), 0, ping, 16, 4);
			tun.send(ping);
			byte[] reply = tun.receive(10000);
			System.out.println("tunnel apps: allowed " + tun.allowedApps + ", disallowed " + tun.disallowedApps);
			// As in VpnConnectTest, byte 20 of the reply must be 0 for it to count as an echo
			// reply.
			System.out.println("ICMP echo " + from + " -> " + to + " through the tunnel: "
					+ (reply != null && reply[20] == 0 ? "the reply came back" : "no reply"));
			// Another location while connected: the app has the service reconnect there.
			pick(main, 1, false);
			// Picking a location while connected only queues a service start; delivering it and
			// waiting for a TUN other than tun shows that the service built a new tunnel.
			startServices();
			await(main, "reconnected", () -> ShadowVpnServiceBuilder.lastTun() != tun
					&& state.getState() == VpnStateService.State.CONNECTED);
			System.out.println("reconnected at " + AppPrefs.getInstance(app).getCurrentLocation() + ", VPN state: " + state.getState());
			back(main, open(main, "report-reconnected"));
			press(main, "disconnected", () -> state.getState() == VpnStateService.State.DISABLED);
			open(main, "report");
		}

		/** Presses connect/disconnect, hands the service its start, waits until done. */
		private void press(Activity main, String what, BooleanSupplier done) {
			// A null prepare result makes VpnService.prepare report the VPN as already permitted,
			// so each press reaches the service without a consent screen.
			ShadowVpnService.setPrepareResult(null);
			main.findViewById(R.id.btnConnect).performClick();
			// The click only records a service start; startServices delivers it before the wait.
			startServices();
			await(main, what, done);
			idle(500);
			System.out.println("VPN state: " + state.getState() + ", error " + state.getErrorState());
		}

		/** Opens the location list, runs its speed test if asked, taps the location at pos. */
		private void pick(Activity main, int pos, boolean speedTest) throws Exception {
			main.findViewById(R.id.locationWrap).performClick();
			Activity screen = open(main, "locations");
			ListView list = screen.findViewById(R.id.listLocation);
			if (speedTest) {
				shadowOf(screen).clickMenuItem(R.id.menu_speed_test);
				idle(3000);
				// pingMs is private, so it is read through reflection; the value printed is that
				// field divided by 1000, under the label kbit/s.
				java.lang.reflect.Field speed = Location.class.getDeclaredField("pingMs");
				speed.setAccessible(true);
				for (int i = 0; i < list.getCount(); i++) {
					Location l = (Location) list.getItemAtPosition(i);
					System.out.printf("  speed test %s: %.0f kbit/s%n", l.getLocation(), speed.getDouble(l) / 1000);
				}
			}
			list.getChildAt(pos).performClick();
			// Reports whether tapping the row set RESULT_OK; the result reaches main in back.
			System.out.println("location list RESULT_OK: " + (shadowOf(screen).getResultCode() == Activity.RESULT_OK));
			back(main, screen);
			shot(main, "location-" + ((Location) list.getItemAtPosition(pos)).getLocation());
		}

		/** Opens the drawer, taps the row with this label. No animations: they advance only when drawn. */
		private static void row(Activity main, int label) {
			DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
			drawer.openDrawer(GravityCompat.START, false);
			idle(300);
			ListView list = main.findViewById(R.id.drawer_list);
			for (int i = 0; i < list.getCount(); i++) {
				// Drawer items are compared with the boxed resource id, so label must be the id
				// the list stores; every matching row is clicked.
				if (list.getItemAtPosition(i).equals(label)) {
					list.performItemClick(list.getChildAt(i), i, i);
				}
			}
			drawer.closeDrawer(GravityCompat.START, false);
			idle(200);
		}

		private Activity open(Activity main, int label) throws Exception {
			row(main, label);
			return open(main, null);
		}

		/** Builds the activity the screen started; shot as name unless null. */
		private Activity open(Activity from, String name) throws Exception {
			Activity next = follow(from);
			// next is computed only once, so if the screen started nothing the condition never
			// changes and the wait ends in the 30 s AssertionError.
			await(from, "a new screen", () -> next != from);
			if (name != null) {
				shot(next, name);
			}
			return next;
		}

		/** Leaves screen (back, unless it finished itself) and hands its result to main. */
		private void back(Activity main, Activity screen) {
			if (!screen.isFinishing()) {
				// A screen that already finished itself, for example after a pick, would not react
				// to another back press.
				screen.onBackPressed();
			}
			// Destroys the controller follow built last, which must be this screen.
			opened.pause().stop().destroy();
			// main gets the result as onActivityResult would deliver it, with the request taken
			// from the screen's starting intent.
			shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			idle(300);
		}

		private void shot(Activity screen, String name) throws Exception {
			idle(500);
			print(screen);
			screenshot(screen.getWindow().getDecorView(), "target/tour-" + ++shots + "-" + name + ".png");
		}

		/** Idles the main looper until done; fails after 30 s. */
		private void await(Activity screen, String what, BooleanSupplier done) {
			long end = System.currentTimeMillis() + 30000;
			// done is checked before the first idle, so an already reached state returns at once;
			// the 30 s limit is real time, not looper time.
			while (!done.getAsBoolean()) {
				if (System.currentTimeMillis() > end) {
					print(screen);
					throw new AssertionError(what + " not reached: " + state.getState() + " " + state.getErrorState());
				}
				idle(100);
			}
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
				// A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so every requested
				// permission is reported as granted.
				int[] granted = new int[ask.requestedPermissions.length];
				screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
				idle(100);
			}
			Intent next = shadowOf(screen).getNextStartedActivity();
			// Starts without a component, such as the chooser from share, are left unbuilt and the
			// same screen is returned.
			if (next == null || next.getComponent() == null) {
				return screen;
			}
			try {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				// setup runs the new activity through create, start and resume; the controller is
				// kept for back.
				opened = Robolectric.buildActivity(cls, next).setup();
				return opened.get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Hands each start the app asked for to CharonVpnService, created once, as the system would. */
		private void startServices() {
			idle(100);
			Intent intent;
			// Drains every queued service start; only those for CharonVpnService are delivered,
			// and the rest are dropped.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				ComponentName c = intent.getComponent();
				if (c != null && c.getClassName().equals(CharonVpnService.class.getName())) {
					// Created on the first start and reused afterwards with the new intent, so the
					// service's onCreate runs once per run.
					vpn = vpn == null ? Robolectric.buildService(CharonVpnService.class, intent).create() : vpn.withIntent(intent);
					vpn.startCommand(0, ++startId);
				}
			}
		}

		private static void idle(long ms) {
			long end = System.currentTimeMillis() + ms;
			// The do-while idles at least once even for 0 ms; each pass moves looper time 20 ms
			// and then sleeps 20 ms of real time.
			do {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and idling goes on until the deadline.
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
			// A view that is not VISIBLE hides its whole subtree, so nothing under it is printed.
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				// Compound buttons also print their checked state as [on] or [off].
				System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText()
						+ (v instanceof CompoundButton ? ((CompoundButton) v).isChecked() ? " [on]" : " [off]" : ""));
			}
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) {
					printTexts(g.getChildAt(i));
				}
			}
		}

		private static void screenshot(View root, String path) throws Exception {
			// Drawable state transitions jump to their end so the capture shows the final look.
			root.jumpDrawablesToCurrentState();
			// Bitmap.createBitmap rejects zero sizes, so a view not yet laid out gives a 1x1 image
			// instead of an exception.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File(path);
			// The parent folder is created first, so a path under a missing target directory still
			// works.
			file.getAbsoluteFile().getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
		}
	}
}
