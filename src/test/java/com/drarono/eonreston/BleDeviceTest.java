/*
 * End-to-end tests of the app's BLE device flows: binding, a monitored night, the raw waveform,
 * device details and unbinding, auto start, firmware upgrade, failed binds and a lost link. Each
 * test builds a BleSensor with its own address and device id and logs a new account in through the
 * splash with startLoggedIn or connected. It then taps views and waits with await, which drives
 * AppHost.until and asserts the condition afterwards. Results are checked in three places: the
 * screens, the CloudServer's records and the sensor's own state. Choreographer frames are paused
 * before each test and firmware is removed after it, because the server lives for the whole JVM.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.eonreston.bean.BleDevice;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.impl.OnlyRODeviceServerImpi;
import com.drarono.eonreston.ui.AddBleDeviceActivity;
import com.drarono.eonreston.ui.AutoStartActivity;
import com.drarono.eonreston.ui.BleDeviceDetailActivity;
import com.drarono.eonreston.ui.RawDataActivity;
import com.drarono.eonreston.ui.UpgradeActivity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SearchBleDeviceActivity;
import com.drarono.eonreston.ui.SelectDeviceActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.SplashActivity;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.view.SlipButton;
import com.drarono.eonreston.view.wheelview.WheelView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import cloud.User;
import devices.BleSensor;

/** RestOn and Pillow over BLE, from the start, against the BLE sensor stand-in and the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sleep page animates for as long as it monitors
public class BleDeviceTest extends AppHost.ScreenTest {

	/**
	 * Runs before AppHost.ScreenTest.closeScreens and removes the firmware entry, so a later test
	 * on the JVM-wide server is not offered an update.
	 */
	@After
	public void noFirmware() throws Exception {
		AppHost.cloud().removeFirmware(1);
		GlobalInfo.bleVerInfo.newVerCode = 0; // as a new process of the app would start
	}

	@Before
	public void frames() {
		ShadowChoreographer.setPaused(true); // frames as the clock moves: the sleep page animates without end
	}

	/** Something the app and the device reach in their own time. */
	private interface Reached {
		/**
		 * Called again and again from await on the test thread. Any exception it throws fails the
		 * test.
		 */
		boolean yet() throws Exception;
	}

	/** Runs the app until it is reached (the device works in real time, so this waits on it), then asserts it. */
	private static void await(Reached r) throws Exception {
		// until stops when the condition holds or after 30 s. Checking again here turns a timeout
		// into an assertion failure.
		AppHost.until(r::yet);
		assertTrue(r.yet());
	}

	private static String text(Activity a, int id) {
		TextView v = (TextView) a.findViewById(id);
		// Returns an empty string for a missing view, so conditions polled before a screen is
		// built compare false instead of throwing.
		return v == null ? "" : v.getText().toString();
	}

	/** Logs the account in from the splash and returns the main screen. */
	private static MainActivity startLoggedIn(String email, BleSensor sensor) throws Exception {
		// start() resets the app and its preferences first. The sensor is switched on only after
		// that, and only when one is given.
		AppHost.start();
		// Bluetooth is switched on before the splash runs, so the app finds it enabled.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		if (sensor != null) {
			sensor.switchOn();
		}
		// Reuses an account already on the JVM-wide server, such as one connected() has just
		// added.
		if (AppHost.cloud().user(email) == null) {
			AppHost.cloud().addAccount(email, "secret1", "Sleeper");
		}
		AppHost.saveLogin(email, "secret1");
		AppHost.launch(SplashActivity.class);
		// The first wait gives the splash 5 s to move on and each later screen 10 s. A null screen
		// ends the loop and fails the assertion below.
		Activity screen = AppHost.next(5000);
		while (screen != null && !(screen instanceof MainActivity)) {
			screen = AppHost.next(10000);
		}
		assertNotNull(screen);
		// the sleep page settles (its monitor guide shows once)
		AppHost.reportsLoaded(screen);
		return (MainActivity) screen;
	}

	@Test
	public void addAndBindARestOn() throws Exception {
		// The sensor is built but not switched on until the main screen has settled, so the app
		// finds it only in the later scan.
		BleSensor sensor = new BleSensor("C0:FF:EE:00:00:01", "R100000000001", (short) 1);
		MainActivity main = startLoggedIn("bind@example.com", null);
		sensor.switchOn();
		// Opens the my-devices tab and gives it one second to load before its right title button
		// is tapped.
		main.findViewById(R.id.mydevice).performClick();
		AppHost.run(1000);
		main.findViewById(R.id.iv_right).performClick();
		Activity select = AppHost.next(2000);
		assertEquals(SelectDeviceActivity.class, select.getClass());
		select.findViewById(R.id.layout_item3).performClick();
		Activity guide = AppHost.next(2000);
		assertEquals(AddBleDeviceActivity.class, guide.getClass());
		guide.findViewById(R.id.btn_next).performClick();
		Activity search = AppHost.next(2000);
		assertEquals(SearchBleDeviceActivity.class, search.getClass());
		final ListView list = (ListView) search.findViewById(R.id.list);
		await(new Reached() {
			public boolean yet() throws Exception {
				// Waits for exactly one result whose device id has been read, not just a listed
				// entry.
				return list.getAdapter().getCount() == 1 && ((BleDevice) list.getAdapter().getItem(0)).deviceId != null;
			}
		});
		AppHost.screenshot(search);
		assertEquals(1, list.getAdapter().getCount());
		// A null view with position 0 picks the single device found.
		list.performItemClick(null, 0, 0);
		Activity back = null;
		// Binding takes real time on the device and the server, so this makes up to 60 tries of
		// next(1000), each followed by 50 ms of real sleep.
		for (int t = 0; t < 60 && back == null; t++) {
			back = AppHost.next(1000);
			Thread.sleep(50);
		}
		assertEquals(MainActivity.class, back.getClass());
		// After a bind the app's device server is an OnlyRODeviceServerImpi. The unbind test
		// checks that this is gone again.
		assertTrue(SleepApplication.getScreenManager().getDeviceServer() instanceof OnlyRODeviceServerImpi);
		assertEquals("bind@example.com", AppHost.cloud().deviceOwner("R100000000001").email);
		assertTrue(sensor.isConnected());
		final Activity tab = back;
		await(new Reached() {
			public boolean yet() throws Exception {
				// the my-devices tab lists it, with its version and battery
				return "1.0".equals(AppHost.cloud().device("R100000000001").version)
						&& text(tab, R.id.tv_ble_ver).contains("1.0") && text(tab, R.id.tv_ble_battery).equals("80%");
			}
		});
	}

	/** An account with a bound device whose stand-in is on, logged in on the sleep page and connected. */
	private static MainActivity connected(String email, final BleSensor sensor) throws Exception {
		// The account and its bound device are put on the server before login, so no bind flow is
		// needed. startLoggedIn then finds the account and does not add it again.
		AppHost.cloud().addAccount(email, "secret1", "Sleeper");
		AppHost.cloud().addDevice(email, sensor.type, sensor.deviceId, "1.0");
		MainActivity main = startLoggedIn(email, sensor);
		await(new Reached() {
			public boolean yet() throws Exception {
				// Waits for connection state 65, the same value the lost-link test waits for after
				// reconnecting, and for a firmware version code above zero.
				return SleepApplication.getScreenManager().getDeviceServer().getConnState() == 65
						&& GlobalInfo.bleVerInfo.curVerCode > 0;
			}
		});
		return main;
	}

	/** Starts a night on the sleep page; the live heart rate shows. */
	private static void startNight(final MainActivity main, final BleSensor sensor) throws Exception {
		// Waits until the sensor is collecting and the heart-rate field shows digits only.
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		await(new Reached() {
			public boolean yet() throws Exception {
				return sensor.isCollecting() && text(main, R.id.tv_value_heart).matches("\\d+");
			}
		});
	}

	/** Gets up on the sleep page: the night is downloaded from the device, analysed, stored and uploaded. */
	private static List<Map<String, Object>> getUp(final MainActivity main, final int member) throws Exception {
		// Waits for exactly one night on the server for the member and for the day report to be
		// shown, then returns the server's records.
		main.findViewById(R.id.iv_getup).performClick();
		await(new Reached() {
			public boolean yet() throws Exception {
				View report = main.findViewById(R.id.viewReport); // the night's day report
				// isShown is true only when the view and all of its parents are visible, so the
				// report page has to actually be in front.
				return AppHost.cloud().nights(member).size() == 1 && report != null && report.isShown();
			}
		});
		return AppHost.cloud().nights(member);
	}

	@Test
	public void aNightOverBle() throws Exception {
		BleSensor sensor = new BleSensor("C0:FF:EE:00:00:02", "R100000000002", (short) 1);
		MainActivity main = connected("night@example.com", sensor);
		startNight(main, sensor);
		// startNight has already checked that the field holds digits, so parseInt cannot fail
		// here.
		int heart = Integer.parseInt(text(main, R.id.tv_value_heart));
		assertTrue("heart " + heart, heart > 50 && heart < 80);
		// Moves the sensor's clock 7 hours on at once. The stored summary then holds 420 records,
		// which is 7 * 60, one per minute.
		sensor.passTime(7 * 3600);
		int member = AppHost.cloud().user("night@example.com").id;
		List<Map<String, Object>> nights = getUp(main, member);
		assertFalse(sensor.isCollecting());
		// The night's start, which SummaryDao uses together with the member id as the key for the
		// stored summary.
		int start = sensor.getNights().iterator().next();
		Summary stored = new SummaryDao().queryData(member, start);
		assertEquals(420, stored.getRecordCount());
		assertTrue(stored.getScore() > 0);
		// The score in the server's summary map has to equal the locally stored score, so the
		// night went up unchanged.
		assertEquals(stored.getScore(), ((Number) ((Map<?, ?>) nights.get(0).get("summary")).get("score")).intValue());
	}

	private static Bitmap draw(View v) {
		// At least 1x1, so a view that has not been laid out yet still draws without a zero-sized
		// bitmap.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	@Test
	public void theRawWaveformMovesWithTheSamples() throws Exception {
		final BleSensor sensor = new BleSensor("C0:FF:EE:00:00:03", "R100000000003", (short) 1);
		MainActivity main = connected("raw@example.com", sensor);
		main.findViewById(R.id.view_goRawData).performClick();
		final Activity raw = AppHost.next(2000);
		assertEquals(RawDataActivity.class, raw.getClass());
		await(new Reached() {
			public boolean yet() throws Exception {
				return sensor.isRaw() && text(raw, R.id.tv_heart_value).matches("\\d+");
			}
		});
		// The first child of each graph container is drawn. The test compares pixels, not data, so
		// it passes only once both graphs have changed on screen.
		final View heartGraph = ((ViewGroup) raw.findViewById(R.id.graph_heart)).getChildAt(0);
		final View breathGraph = ((ViewGroup) raw.findViewById(R.id.graph_breath)).getChildAt(0);
		// Snapshots taken after the first samples arrive. The next await needs both graphs to
		// differ from these.
		final Bitmap heart1 = draw(heartGraph), breath1 = draw(breathGraph);
		await(new Reached() {
			public boolean yet() throws Exception {
				return !heart1.sameAs(draw(heartGraph)) && !breath1.sameAs(draw(breathGraph));
			}
		});
		int heart = Integer.parseInt(text(raw, R.id.tv_heart_value));
		assertTrue("heart " + heart, heart > 50 && heart < 80);
	}

	/** From the my-devices tab to the device's details. */
	private static Activity details(MainActivity main) throws Exception {
		main.findViewById(R.id.mydevice).performClick();
		// Gives the tab two seconds to load before its device row is tapped.
		AppHost.run(2000);
		main.findViewById(R.id.layout_ble).performClick();
		Activity detail = AppHost.next(2000);
		assertEquals(BleDeviceDetailActivity.class, detail.getClass());
		return detail;
	}

	@Test
	public void deviceDetailsShowBatteryAndNewVersionThenUnbind() throws Exception {
		// Built with (short) 3 and a P-prefixed id, unlike the R-prefixed sensors built with 1.
		final BleSensor sensor = new BleSensor("C0:FF:EE:00:00:04", "P100000000004", (short) 3);
		// Firmware 1.1, newer than the device's 1.0, is published before login, so the detail
		// screen has to offer the new version.
		AppHost.cloud().addFirmware(1, "1.1", "[\"faster\"]", false, new byte[3000]);
		final MainActivity main = connected("detail@example.com", sensor);
		// The battery changes after connecting, so the tab has to show 55% rather than the 80%
		// seen after a bind.
		sensor.setBattery(55, false);
		main.findViewById(R.id.mydevice).performClick();
		await(new Reached() {
			public boolean yet() throws Exception {
				return "55%".equals(text(main, R.id.tv_ble_battery));
			}
		});
		main.findViewById(R.id.layout_ble).performClick();
		final Activity detail = AppHost.next(2000);
		assertEquals(BleDeviceDetailActivity.class, detail.getClass());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_new_ver).getVisibility());
		detail.findViewById(R.id.btn_unbind).performClick();
		// The confirmation is the latest dialog shown, and its OK button starts the unbind.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		await(new Reached() {
			public boolean yet() throws Exception {
				return detail.isFinishing() && !sensor.isConnected();
			}
		});
		// The server no longer knows the device, and the app's device server is no longer the
		// bound-device class.
		assertNull(AppHost.cloud().device("P100000000004"));
		assertFalse(SleepApplication.getScreenManager().getDeviceServer() instanceof OnlyRODeviceServerImpi);
	}

	@Test
	public void autoStartGoesToTheDeviceAndTheServer() throws Exception {
		final BleSensor sensor = new BleSensor("C0:FF:EE:00:00:05", "R100000000005", (short) 1);
		MainActivity main = connected("auto@example.com", sensor);
		details(main).findViewById(R.id.auto_start).performClick();
		Activity auto = AppHost.next(2000);
		assertEquals(AutoStartActivity.class, auto.getClass());
		((SlipButton) auto.findViewById(R.id.sleep_remind_switch)).setChecked(true);
		((WheelView) auto.findViewById(R.id.hour)).setCurrentItem(22);
		((WheelView) auto.findViewById(R.id.minute)).setCurrentItem(30);
		// The wheels are set by item index. The minute byte is later checked as 30, but the hour
		// is only compared between the device and the server, not with 22.
		auto.findViewById(R.id.iv_right).performClick();
		final User user = AppHost.cloud().user("auto@example.com");
		await(new Reached() {
			public boolean yet() throws Exception {
				// Waits for both ends: byte 0 of the sensor's auto-start setting at 1, and the
				// user's timing stored on the server.
				return sensor.getAutoStart()[0] == 1 && user.timing != null;
			}
		});
		byte[] onDevice = sensor.getAutoStart();
		assertEquals(30, onDevice[2]);
		assertEquals(1, ((Number) user.timing.get("flag")).intValue());
		assertEquals(onDevice[1], ((Number) user.timing.get("hour")).intValue());
		assertEquals(onDevice[2], ((Number) user.timing.get("minute")).intValue());
	}

	@Test
	public void firmwareUpgradeGoesToTheDeviceInChunks() throws Exception {
		final BleSensor sensor = new BleSensor("C0:FF:EE:00:00:06", "R100000000006", (short) 1);
		// The fixed seed gives the same 5000-byte image on every run.
		byte[] image = new byte[5000];
		new java.util.Random(6).nextBytes(image);
		AppHost.cloud().addFirmware(1, "1.1", "[\"faster\"]", false, image);
		MainActivity main = connected("fw@example.com", sensor);
		details(main).findViewById(R.id.layout_ver).performClick();
		Activity upgrade = AppHost.next(2000);
		assertEquals(UpgradeActivity.class, upgrade.getClass());
		// free space on the phone's storage, where the package is downloaded first
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		upgrade.findViewById(R.id.btn_upgrede).performClick();
		await(new Reached() {
			public boolean yet() throws Exception {
				// Waits for the server's record first; the sensor's own version is checked
				// afterwards.
				return "1.1".equals(AppHost.cloud().device("R100000000006").version);
			}
		});
		assertEquals("1.1", sensor.getVersion());
	}

	@Test
	public void bindFailsWhenNothingIsFoundOrTheDeviceIsBoundElsewhere() throws Exception {
		// No sensor is on at login. The account that owns the taken device is added only after
		// login.
		MainActivity main = startLoggedIn("nobind@example.com", null);
		AppHost.cloud().addAccount("other@example.com", "secret1", "Other");
		AppHost.cloud().addDevice("other@example.com", 3, "P100000000007", "1.0");
		main.findViewById(R.id.mydevice).performClick();
		AppHost.run(1000);
		main.findViewById(R.id.iv_right).performClick();
		// Picks layout_item1 in the device chooser, then taps the guide's next button, as the bind
		// test does.
		AppHost.next(2000).findViewById(R.id.layout_item1).performClick();
		AppHost.next(2000).findViewById(R.id.btn_next).performClick();
		Activity search = AppHost.next(2000);
		// 11 s of app time lets a whole scan end. The list then holds one row whose name is the
		// scan_fail text, and tapping that row scans again.
		AppHost.run(11000); // a whole scan finds nothing
		final ListView list = (ListView) search.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(search.getString(R.string.scan_fail), ((BleDevice) list.getAdapter().getItem(0)).deviceName);
		// switchOn returns the sensor, so it is built and switched on in one line.
		BleSensor taken = new BleSensor("C0:FF:EE:00:00:07", "P100000000007", (short) 3).switchOn();
		list.performItemClick(null, 0, 0); // scans again
		await(new Reached() {
			public boolean yet() throws Exception {
				return list.getAdapter().getCount() > 0
						&& "P100000000007".equals(((BleDevice) list.getAdapter().getItem(0)).deviceId);
			}
		});
		// Tapping the device found tries to bind it. The server keeps the other owner, the app has
		// no BLE device, the sensor is not connected and no screen opens.
		list.performItemClick(null, 0, 0);
		AppHost.run(2000);
		assertEquals("other@example.com", AppHost.cloud().device("P100000000007").owner.email);
		assertNull(GlobalInfo.userInfo.bleDevice);
		assertFalse(taken.isConnected());
		assertNull(AppHost.next(1000));
	}

	@Test
	public void aLostLinkDuringTheNightKeepsTheNightOnTheDevice() throws Exception {
		final BleSensor sensor = new BleSensor("C0:FF:EE:00:00:08", "R100000000008", (short) 1);
		MainActivity main = connected("lost@example.com", sensor);
		startNight(main, sensor);
		// Cuts the link from the sensor's side while it keeps collecting.
		sensor.dropLink();
		final DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
		await(new Reached() {
			public boolean yet() throws Exception {
				return server.getConnState() == 67;
			}
		});
		assertFalse(MainActivity.exceptDrawable.isEmpty()); // the no-link notice
		assertTrue(sensor.isCollecting());
		main.findViewById(R.id.img_can_click_startsleep).performClick(); // connects again
		await(new Reached() {
			public boolean yet() throws Exception {
				return server.getConnState() == 65;
			}
		});
		assertEquals(1, server.getCollectState());
		// getUp expects exactly one night for the member, so the night interrupted by the drop has
		// to be uploaded as a single night.
		sensor.passTime(6 * 3600);
		getUp(main, AppHost.cloud().user("lost@example.com").id);
	}
}
