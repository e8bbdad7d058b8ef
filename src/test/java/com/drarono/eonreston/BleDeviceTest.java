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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import devices.BleSensor;

/** RestOn and Pillow over BLE, from the start, against the BLE sensor stand-in and the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sleep page animates for as long as it monitors
public class BleDeviceTest {

	@After
	public void noFirmware() throws Exception {
		AppHost.cloud().removeFirmware(1);
		GlobalInfo.bleVerInfo.newVerCode = 0; // as a new process of the app would start
	}

	@Before
	public void frames() {
		ShadowChoreographer.setPaused(true); // frames as the clock moves: the sleep page animates without end
	}

	/** Logs the account in from the splash and returns the main screen. */
	private static MainActivity startLoggedIn(String email) throws Exception {
		AppHost.start();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		if (AppHost.cloud().user(email) == null) {
			AppHost.cloud().addAccount(email, "secret1", "Sleeper");
		}
		AppHost.saveLogin(email, "secret1");
		AppHost.launch(SplashActivity.class);
		Activity screen = AppHost.next(5000);
		while (screen != null && !(screen instanceof MainActivity)) {
			screen = AppHost.next(10000);
		}
		assertNotNull(screen);
		// the sleep page settles (its monitor guide shows once)
		for (int t = 0; t < 10000 && screen.findViewById(R.id.img_can_click_startsleep) == null; t += 500) {
			AppHost.run(500);
		}
		AppHost.run(1000);
		return (MainActivity) screen;
	}

	@Test
	public void addAndBindARestOn() throws Exception {
		BleSensor sensor = new BleSensor("C0:FF:EE:00:00:01", "R100000000001", (short) 1);
		MainActivity main = startLoggedIn("bind@example.com");
		sensor.switchOn();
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
		AppHost.run(1000);
		ListView list = (ListView) search.findViewById(R.id.list);
		AppHost.screenshot(search);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Activity back = AppHost.next(20000);
		assertEquals(MainActivity.class, back.getClass());
		assertTrue(SleepApplication.getScreenManager().getDeviceServer() instanceof OnlyRODeviceServerImpi);
		assertEquals("bind@example.com", AppHost.cloud().deviceOwner("R100000000001").email);
		assertTrue(sensor.isConnected());
		AppHost.run(1000);
		assertEquals("1.0", AppHost.cloud().device("R100000000001").version);
	}

	@Test
	public void aNightOverBle() throws Exception {
		AppHost.start();
		AppHost.cloud().addAccount("night@example.com", "secret1", "Sleeper");
		AppHost.cloud().addDevice("night@example.com", 1, "R100000000002", "1.0");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BleSensor sensor = new BleSensor("C0:FF:EE:00:00:02", "R100000000002", (short) 1).switchOn();
		MainActivity main = startLoggedIn("night@example.com");
		AppHost.run(6000); // the sleep page connects and logs in
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		AppHost.run(5000);
		assertTrue(sensor.isCollecting());
		int heart = Integer.parseInt(((TextView) main.findViewById(R.id.tv_value_heart)).getText().toString());
		assertTrue("heart " + heart, heart > 50 && heart < 80);
		sensor.passTime(7 * 3600);
		main.findViewById(R.id.iv_getup).performClick();
		AppHost.run(15000);
		assertFalse(sensor.isCollecting());
		int member = AppHost.cloud().user("night@example.com").id;
		int start = sensor.getNights().iterator().next();
		Summary stored = new SummaryDao().queryData(member, start);
		assertEquals(420, stored.getRecordCount());
		assertTrue(stored.getScore() > 0);
		List<Map<String, Object>> nights = AppHost.cloud().nights(member);
		assertEquals(1, nights.size());
		assertEquals(stored.getScore(), ((Number) ((Map<?, ?>) nights.get(0).get("summary")).get("score")).intValue());
	}

	/** An account with a bound RestOn whose stand-in is on, logged in on the sleep page and connected. */
	private static MainActivity connected(String email, BleSensor sensor) throws Exception {
		AppHost.start();
		AppHost.cloud().addAccount(email, "secret1", "Sleeper");
		AppHost.cloud().addDevice(email, sensor.type, sensor.deviceId, "1.0");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		sensor.switchOn();
		MainActivity main = startLoggedIn(email);
		AppHost.run(6000);
		assertTrue(sensor.isConnected());
		return main;
	}

	private static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	@Test
	public void theRawWaveformMovesWithTheSamples() throws Exception {
		BleSensor sensor = new BleSensor("C0:FF:EE:00:00:03", "R100000000003", (short) 1);
		MainActivity main = connected("raw@example.com", sensor);
		main.findViewById(R.id.view_goRawData).performClick();
		Activity raw = AppHost.next(2000);
		assertEquals(RawDataActivity.class, raw.getClass());
		AppHost.run(3000);
		assertTrue(sensor.isRaw());
		View heartGraph = ((ViewGroup) raw.findViewById(R.id.graph_heart)).getChildAt(0);
		View breathGraph = ((ViewGroup) raw.findViewById(R.id.graph_breath)).getChildAt(0);
		Bitmap heart1 = draw(heartGraph), breath1 = draw(breathGraph);
		AppHost.run(2000);
		assertFalse(heart1.sameAs(draw(heartGraph)));
		assertFalse(breath1.sameAs(draw(breathGraph)));
		int heart = Integer.parseInt(((TextView) raw.findViewById(R.id.tv_heart_value)).getText().toString());
		assertTrue("heart " + heart, heart > 50 && heart < 80);
	}

	@Test
	public void deviceDetailsShowBatteryAndNewVersionThenUnbind() throws Exception {
		BleSensor sensor = new BleSensor("C0:FF:EE:00:00:04", "P100000000004", (short) 3);
		AppHost.start();
		AppHost.cloud().addFirmware(1, "1.1", "[\"faster\"]", false, new byte[3000]);
		MainActivity main = connected("detail@example.com", sensor);
		sensor.setBattery(55, false);
		main.findViewById(R.id.mydevice).performClick();
		AppHost.run(3000);
		assertEquals("55%", ((TextView) main.findViewById(R.id.tv_ble_battery)).getText().toString());
		main.findViewById(R.id.layout_ble).performClick();
		Activity detail = AppHost.next(2000);
		assertEquals(BleDeviceDetailActivity.class, detail.getClass());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_new_ver).getVisibility());
		detail.findViewById(R.id.btn_unbind).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		AppHost.run(4000);
		assertTrue(detail.isFinishing());
		assertNull(AppHost.cloud().device("P100000000004"));
		assertFalse(SleepApplication.getScreenManager().getDeviceServer() instanceof OnlyRODeviceServerImpi);
		assertFalse(sensor.isConnected());
	}

	@Test
	public void autoStartGoesToTheDeviceAndTheServer() throws Exception {
		BleSensor sensor = new BleSensor("C0:FF:EE:00:00:05", "R100000000005", (short) 1);
		MainActivity main = connected("auto@example.com", sensor);
		main.findViewById(R.id.mydevice).performClick();
		AppHost.run(2000);
		main.findViewById(R.id.layout_ble).performClick();
		Activity detail = AppHost.next(2000);
		detail.findViewById(R.id.auto_start).performClick();
		Activity auto = AppHost.next(2000);
		assertEquals(AutoStartActivity.class, auto.getClass());
		((SlipButton) auto.findViewById(R.id.sleep_remind_switch)).setChecked(true);
		((WheelView) auto.findViewById(R.id.hour)).setCurrentItem(22);
		((WheelView) auto.findViewById(R.id.minute)).setCurrentItem(30);
		auto.findViewById(R.id.iv_right).performClick();
		AppHost.run(3000);
		byte[] onDevice = sensor.getAutoStart();
		Map<String, Object> timing = AppHost.cloud().user("auto@example.com").timing;
		assertEquals(1, onDevice[0]);
		assertEquals(30, onDevice[2]);
		assertEquals(1, ((Number) timing.get("flag")).intValue());
		assertEquals(onDevice[1], ((Number) timing.get("hour")).intValue());
		assertEquals(onDevice[2], ((Number) timing.get("minute")).intValue());
	}

	@Test
	public void firmwareUpgradeGoesToTheDeviceInChunks() throws Exception {
		BleSensor sensor = new BleSensor("C0:FF:EE:00:00:06", "R100000000006", (short) 1);
		AppHost.start();
		byte[] image = new byte[5000];
		new java.util.Random(6).nextBytes(image);
		AppHost.cloud().addFirmware(1, "1.1", "[\"faster\"]", false, image);
		MainActivity main = connected("fw@example.com", sensor);
		main.findViewById(R.id.mydevice).performClick();
		AppHost.run(2000);
		main.findViewById(R.id.layout_ble).performClick();
		Activity detail = AppHost.next(2000);
		detail.findViewById(R.id.layout_ver).performClick();
		Activity upgrade = AppHost.next(2000);
		assertEquals(UpgradeActivity.class, upgrade.getClass());
		// the phone's storage, where the package is downloaded first
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		upgrade.findViewById(R.id.btn_upgrede).performClick();
		AppHost.run(15000);
		assertEquals("1.1", sensor.getVersion());
		assertEquals("1.1", AppHost.cloud().device("R100000000006").version);
	}

	@Test
	public void bindFailsWhenNothingIsFoundOrTheDeviceIsBoundElsewhere() throws Exception {
		MainActivity main = startLoggedIn("nobind@example.com");
		AppHost.cloud().addAccount("other@example.com", "secret1", "Other");
		AppHost.cloud().addDevice("other@example.com", 3, "P100000000007", "1.0");
		main.findViewById(R.id.mydevice).performClick();
		AppHost.run(1000);
		main.findViewById(R.id.iv_right).performClick();
		AppHost.next(2000).findViewById(R.id.layout_item1).performClick();
		AppHost.next(2000).findViewById(R.id.btn_next).performClick();
		Activity search = AppHost.next(2000);
		AppHost.run(11000); // a whole scan finds nothing
		ListView list = (ListView) search.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(search.getString(R.string.scan_fail), ((BleDevice) list.getAdapter().getItem(0)).deviceName);
		BleSensor taken = new BleSensor("C0:FF:EE:00:00:07", "P100000000007", (short) 3).switchOn();
		list.performItemClick(null, 0, 0); // scans again
		AppHost.run(1000);
		assertEquals("P100000000007", ((BleDevice) list.getAdapter().getItem(0)).deviceId);
		list.performItemClick(null, 0, 0);
		AppHost.run(2000);
		assertEquals("other@example.com", AppHost.cloud().device("P100000000007").owner.email);
		assertNull(GlobalInfo.userInfo.bleDevice);
		assertFalse(taken.isConnected());
		assertNull(AppHost.next(1000));
	}

	@Test
	public void aLostLinkDuringTheNightKeepsTheNightOnTheDevice() throws Exception {
		BleSensor sensor = new BleSensor("C0:FF:EE:00:00:08", "R100000000008", (short) 1);
		MainActivity main = connected("lost@example.com", sensor);
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		AppHost.run(5000);
		sensor.dropLink();
		AppHost.run(5000);
		DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
		assertEquals(67, server.getConnState());
		assertFalse(MainActivity.exceptDrawable.isEmpty()); // the no-link notice
		assertTrue(sensor.isCollecting());
		main.findViewById(R.id.img_can_click_startsleep).performClick(); // connects again
		AppHost.run(8000);
		assertEquals(65, server.getConnState());
		assertEquals(1, server.getCollectState());
		sensor.passTime(6 * 3600);
		main.findViewById(R.id.iv_getup).performClick();
		AppHost.run(15000);
		assertEquals(1, AppHost.cloud().nights(AppHost.cloud().user("lost@example.com").id).size());
	}
}
