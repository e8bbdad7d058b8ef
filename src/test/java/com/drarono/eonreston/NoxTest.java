/*
 * Runs the app from its splash screen against the socket server of the CloudServer from AppHost,
 * where a Nox with the given id answers, and checks each feature on both sides: on the screens and
 * in the Nox's fields. start creates the account and its devices and logs in, connected waits
 * until the app's device server has logged in, and answered waits until no request to the Nox is
 * open, so the next tap does not go out over one still in flight. start, connected, answered,
 * sleepPage and noxDetails are package-visible static helpers; email is set by start and read by
 * the tests afterwards.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.impl.AppDeviceServerImpi;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.server.impl.OnlyNoxServer;
import com.drarono.eonreston.ui.ClockSleepActivity;
import com.drarono.eonreston.ui.LightColorSetActivity;
import com.drarono.eonreston.ui.LightSelectModelActivity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.NoxDetailActivity;
import com.drarono.eonreston.ui.SelectMusicActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.SleepHelperModelActivity;
import com.drarono.eonreston.ui.SocketUpdateActivity;
import com.drarono.eonreston.ui.SplashActivity;
import com.drarono.eonreston.ui.WebViewUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import cloud.CloudServer;
import cloud.Nox;

/** The Nox through the cloud's socket server, from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoxTest extends AppHost.ScreenTest {

	private static String email;

	/** Makes an account with a Nox (and a RestOn paired to it if restOnId is given) and logs in from the start. */
	static MainActivity start(String noxId, String restOnId) throws Exception {
		AppHost.start();
		// frames at the pace of the clock, as a display's vsync: the night's endless animations would otherwise never let time pass
		ShadowChoreographer.setPaused(true);
		CloudServer cloud = AppHost.cloud();
		email = noxId.toLowerCase() + "@example.com";
		cloud.addAccount(email, "secret1", "Nox");
		// Type 2 binds the Nox id and type 1 the RestOn id to the account, both at version 1.0.
		cloud.addDevice(email, 2, noxId, "1.0");
		if (restOnId != null) {
			cloud.addDevice(email, 1, restOnId, "1.0");
		}
		AppHost.saveLogin(email, "secret1");
		AppHost.launch(SplashActivity.class);
		Activity screen = AppHost.next(5000);
		while (screen != null && !(screen instanceof MainActivity)) {
			screen = AppHost.next(10000);
		}
		AppHost.reportsLoaded(screen);
		return (MainActivity) screen;
	}

	/** Runs the app until the device server is connected and logged in (state 65), for up to 30 s. */
	static DeviceServer connected() throws Exception {
		// The limit is 30 s of real time, while each round advances the app's clock by 100 ms.
		for (long t0 = System.currentTimeMillis(); System.currentTimeMillis() - t0 < 30000;) {
			DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
			// getDeviceServer may give null before the app has made a server.
			if (server != null && server.getConnState() == 65) {
				return server;
			}
			AppHost.run(100);
		}
		throw new AssertionError("not connected");
	}

	/**
	 * Runs the app until it has awaited no answer from the Nox (its socket held no open request) for 300 ms of real
	 * time: the Nox answers within tens of milliseconds, and an answer, or a notice the Nox sends, may ask again.
	 */
	static void answered() throws Exception {
		// Reads the private socket of the current device server, then its cachUtils and that
		// object's hashmap of requests awaiting an answer. The server must be a
		// LightAndRODeviceServer or a subclass, since the field is looked up on that class.
		Object socket = field(LightAndRODeviceServer.class, SleepApplication.getScreenManager().getDeviceServer(), "socket");
		Object requests = field(socket.getClass(), socket, "cachUtils");
		Map<?, ?> open = (Map<?, ?>) field(requests.getClass(), requests, "hashmap");
		// Held in an array so the lambda can update it; set to now whenever a request is open, so
		// the 300 ms count restarts.
		long[] asked = { System.currentTimeMillis() };
		AppHost.until(() -> {
			if (!open.isEmpty()) {
				asked[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - asked[0] > 300;
		});
	}

	private static Object field(Class<?> cls, Object of, String name) throws Exception {
		// getDeclaredField sees only fields declared on cls itself, not inherited ones, and throws
		// NoSuchFieldException for any other name.
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	/** Opens the sleep page from the left menu and waits up to 10 s for its view id. */
	static View sleepPage(MainActivity main, int id) throws Exception {
		main.findViewById(R.id.sleep_realtime).performClick();
		// The page is built after the tap, so the view appears only once it has loaded.
		AppHost.until(() -> main.findViewById(id) != null);
		return main.findViewById(id);
	}

	@Test
	public void connectsAndLogsIn() throws Exception {
		start("NOX0000000001", null);
		DeviceServer server = connected();
		// A Nox without a RestOn gives an OnlyNoxServer.
		assertTrue(server instanceof OnlyNoxServer);
		// The cloud's socket server must show the account's user logged in.
		assertTrue(AppHost.cloud().getSocketServer().isLoggedIn(AppHost.cloud().user(email).id));
	}

	@Test
	public void liveRoomValuesReachTheSleepPage() throws Exception {
		MainActivity main = start("NOX0000000002", null);
		connected();
		TextView temp = (TextView) main.findViewById(R.id.value_eTemp);
		// Waits until the room temperature shows as a whole number.
		AppHost.until(() -> temp.getText().toString().matches("\\d+"));
		Nox nox = AppHost.cloud().getSocketServer().nox("NOX0000000002");
		// Within 1 degree of the Nox's reading for the current second: temp100 is in hundredths,
		// so 2250 gives 22.5 and a shown 22 or 23 passes.
		assertEquals(nox.temp100(System.currentTimeMillis() / 1000) / 100.0, Integer.parseInt(temp.getText().toString()), 1);
	}

	@Test
	public void lightModeColourAndBrightnessReachTheNox() throws Exception {
		MainActivity main = start("NOX0000000003", null);
		connected();
		Nox nox = AppHost.cloud().getSocketServer().nox("NOX0000000003");
		// the sleep page's light switch, shown beside the music row that the Nox hides while no helper plays
		ToggleButton light = (ToggleButton) sleepPage(main, R.id.btn_light);
		// The switch is tapped only after the page's requests to the Nox are answered.
		answered();
		assertTrue(light.isShown());
		light.performClick();
		AppHost.until(() -> nox.lightOn);
		assertTrue(nox.lightOn);
		answered();
		light.performClick();
		AppHost.until(() -> !nox.lightOn);
		assertFalse(nox.lightOn);
		// A long press opens the light mode screen; it is closed again before the same screen is
		// opened from the text link.
		light.performLongClick();
		Activity held = AppHost.next(3000);
		assertEquals(LightSelectModelActivity.class, held.getClass());
		held.findViewById(R.id.iv_left).performClick();
		AppHost.closeFinished(held);
		main.findViewById(R.id.tv_light_set).performClick();
		Activity modes = AppHost.next(3000);
		assertEquals(LightSelectModelActivity.class, modes.getClass());
		AppHost.run(1000);
		modes.findViewById(R.id.tb_rgb_cycle_light).performClick();
		AppHost.until(() -> nox.lightOn && nox.lightMode == 2);
		assertTrue(nox.lightOn);
		assertEquals(2, nox.lightMode);
		modes.findViewById(R.id.tv_rgb_light).performClick();
		Activity colour = AppHost.next(3000);
		assertEquals(LightColorSetActivity.class, colour.getClass());
		AppHost.run(1000);
		SeekBar hue = (SeekBar) colour.findViewById(R.id.sb_color);
		// Hue at progress 640 (512 + 128), for which the test expects the Nox to receive red 0,
		// green 255 and blue 128.
		hue.setProgress(512 + 128);
		// Tells the screen the drag ended, as a lifted finger would.
		shadowOf(hue).getOnSeekBarChangeListener().onStopTrackingTouch(hue);
		SeekBar level = (SeekBar) colour.findViewById(R.id.sb_light);
		level.setProgress(40);
		shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
		AppHost.until(() -> nox.blue == 128 && nox.brightness == 40);
		assertEquals("0,255,128 at 40", nox.red + "," + nox.green + "," + nox.blue + " at " + nox.brightness);
		// Leaving the colour screen must put the Nox in mode 1 and check the colour mode toggle.
		colour.findViewById(R.id.iv_left).performClick();
		ToggleButton colourMode = (ToggleButton) modes.findViewById(R.id.tb_rgb_light);
		AppHost.until(() -> nox.lightMode == 1 && colourMode.isChecked());
		assertEquals(1, nox.lightMode);
		assertTrue(colourMode.isChecked());
		answered();
		// Tapping the checked colour mode switches the light off.
		colourMode.performClick();
		AppHost.until(() -> !nox.lightOn);
		assertFalse(nox.lightOn);
	}

	@Test
	public void nightWithNoxAndRestOnIsStored() throws Exception {
		MainActivity main = start("NOX0000000004", "RESTON0000004");
		// With a RestOn paired, the device server is a LightAndRODeviceServer.
		assertTrue(connected() instanceof LightAndRODeviceServer);
		AppHost.run(3000);
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		Nox nox = AppHost.cloud().getSocketServer().nox("NOX0000000004");
		TextView value = (TextView) main.findViewById(R.id.tv_value_heart);
		AppHost.until(() -> value.getText().toString().matches("\\d+"));
		// The Nox has started collecting with type 1.
		assertEquals(1, nox.collectType);
		int heart = Integer.parseInt(value.getText().toString());
		// Within 2 beats of the Nox's heart rate for the current second.
		assertEquals(nox.heart(System.currentTimeMillis() / 1000), heart, 2);
		// Changed while holding the cloud's lock; moving the start back 3600 s makes the stored
		// night span an hour, which gives the 60 records asserted below.
		synchronized (AppHost.cloud()) {
			nox.collectStart -= 3600; // an hour's night
		}
		main.findViewById(R.id.iv_getup).performClick();
		int member = AppHost.cloud().user(email).id;
		// Waits for the local SummaryDao to hold a night for the account's member id.
		AppHost.until(() -> new SummaryDao().queryLastData(member, true) != null);
		Summary night = new SummaryDao().queryLastData(member, true);
		assertEquals(1, AppHost.cloud().nights(member).size());
		// The stored night is credited to the RestOn, not to the Nox.
		assertEquals("RESTON0000004", night.getDeviceId());
		assertEquals(60, night.getRecordCount());
	}

	/** My devices -> the Nox row: its details screen. */
	static Activity noxDetails(MainActivity main) throws Exception {
		main.findViewById(R.id.mydevice).performClick();
		AppHost.run(2000);
		main.findViewById(R.id.layout_nox).performClick();
		Activity detail = AppHost.next(3000);
		assertEquals(NoxDetailActivity.class, detail.getClass());
		return detail;
	}

	@Test
	public void clockSleepFromNoxDetailsReachesTheNox() throws Exception {
		MainActivity main = start("NOX0000000005", null);
		connected();
		Activity detail = noxDetails(main);
		detail.findViewById(R.id.layout_sleepclock).performClick();
		Activity clock = AppHost.next(3000);
		assertEquals(ClockSleepActivity.class, clock.getClass());
		View slip = clock.findViewById(R.id.sb_switch_clock_sleep);
		// A drag from x 1 to x 1000 within 10 ms slides the clock sleep switch on.
		slip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		slip.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1000, 1, 0));
		// iv_right saves; once the screen is finishing, the Nox must hold clockSleep.
		clock.findViewById(R.id.iv_right).performClick();
		AppHost.until(() -> clock.isFinishing());
		Nox nox = AppHost.cloud().getSocketServer().nox("NOX0000000005");
		assertTrue(nox.clockSleep);
		assertTrue(clock.isFinishing());
	}

	@Test
	public void manualFromNoxDetailsLoadsTheWebHostsPage() throws Exception {
		MainActivity main = start("NOX0000000009", null);
		connected();
		noxDetails(main).findViewById(R.id.layout_tutorial).performClick();
		Activity web = AppHost.next(2000);
		assertEquals(WebViewUI.class, web.getClass());
		assertEquals("Nox manual", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
		String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		// The cloud's web address plus /noxManual/ with lang=zh.
		assertEquals(AppHost.cloud().getWebUrl() + "/noxManual/?lang=zh", url);
		// RegisterTest.get fetches the page, which must contain the manual's text.
		assertTrue(RegisterTest.get(url).contains("Plug in the Nox"));
	}

	@Test
	public void firmwareUpdateOverTheSocket() throws Exception {
		// Both firmware records exist before login, so the app can offer the update right after
		// connecting.
		AppHost.cloud().addFirmware(2, "1.2", "Nox 1.2", false, new byte[4096]);
		AppHost.cloud().addFirmware(1, "1.1", "RestOn 1.1", false, new byte[4096]);
		MainActivity main = start("NOX0000000006", "RESTON0000006");
		connected();
		// Up to 10 s for the app to start the update screen by itself.
		Activity update = AppHost.next(10000);
		assertEquals(SocketUpdateActivity.class, update.getClass());
		update.findViewById(R.id.btn_upgrede).performClick();
		// right after the log in, the Nox knows the account's RestOn: both are offered
		assertEquals(update.getString(R.string.SocketUpdate_title, "(1/2)"), ((TextView) update.findViewById(R.id.tv_title)).getText().toString());
		Nox nox = AppHost.cloud().getSocketServer().nox("NOX0000000006");
		TextView msg = (TextView) update.findViewById(R.id.tv_msg);
		// Waits for the success message, then checks both devices' versions.
		AppHost.until(() -> msg.getText().toString().equals(update.getString(R.string.dev_upgrade_success)));
		assertEquals("1.2", nox.version);
		assertEquals("1.1", AppHost.cloud().device("RESTON0000006").version);
		assertEquals(update.getString(R.string.dev_upgrade_success), msg.getText().toString());
	}

	@Test
	public void helperMusicChosenAndSavedOnTheNox() throws Exception {
		AppHost.cloud().addMusic(false, "Sea", "mp3", new byte[4000]);
		// addMusic returns the id the Nox reports for a track; only Night rain's is kept.
		int rainId = AppHost.cloud().addMusic(false, "Night rain", "mp3", new byte[4000]);
		MainActivity main = start("NOX0000000007", null);
		connected();
		Nox nox = AppHost.cloud().getSocketServer().nox("NOX0000000007");
		AlarmsHelperTest.openHelperTab(main);
		main.findViewById(R.id.sleep_model).performClick();
		Activity model = AppHost.next(3000);
		assertEquals(SleepHelperModelActivity.class, model.getClass());
		AppHost.run(1000);
		model.findViewById(R.id.select_music).performClick();
		Activity select = AppHost.next(3000);
		assertEquals(SelectMusicActivity.class, select.getClass());
		AppHost.run(500);
		// the Nox plays each track of the cloud's list: the chosen one is played on it
		ListView list = (ListView) select.findViewById(R.id.list);
		View row = AlarmsHelperTest.musicRow(select, "Night rain");
		// The row is found by name, and its position among the list's children is passed as the
		// item position.
		list.performItemClick(row, list.indexOfChild(row), 0);
		AppHost.until(() -> nox.music == rainId);
		assertEquals(rainId, nox.music);
		select.findViewById(R.id.iv_left).performClick();
		// Hands the music screen's result back to the helper mode screen.
		AppHost.returnResult(select, model);
		// Saving must both finish the screen and leave helper music on, with Night rain as the
		// Nox's helper track.
		model.findViewById(R.id.iv_right).performClick();
		AppHost.until(() -> model.isFinishing() && nox.helperMusicOn);
		assertTrue(model.isFinishing());
		assertEquals(rainId, nox.helperMusic);
		assertTrue(nox.helperMusicOn);
	}

	@Test
	public void noxDetailsTemperatureUnitAndUnbind() throws Exception {
		MainActivity main = start("NOX0000000008", null);
		connected();
		Activity detail = noxDetails(main);
		// degrees Fahrenheit: saved on the account, and the sleep page shows the room in them
		detail.findViewById(R.id.layout_temp).performClick();
		// Child 1 of the unit dialog is the Fahrenheit choice, stored as tempUnit 2 on the cloud.
		ViewGroup units = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_content);
		units.getChildAt(1).findViewById(R.id.btn_menu).performClick();
		Nox nox = AppHost.cloud().getSocketServer().nox("NOX0000000008");
		TextView unit = (TextView) detail.findViewById(R.id.tv_temp_unit);
		AppHost.until(() -> nox.tempUnit(AppHost.cloud()) == 2 && "°F".equals(unit.getText().toString()));
		assertEquals(2, nox.tempUnit(AppHost.cloud()));
		assertEquals("°F", unit.getText().toString());
		detail.findViewById(R.id.iv_left).performClick();
		AppHost.closeFinished(detail);
		TextView temp = (TextView) sleepPage(main, R.id.value_eTemp);
		AppHost.until(() -> temp.getText().toString().matches("\\d+"));
		double c = nox.temp100(System.currentTimeMillis() / 1000) / 100.0;
		// Fahrenheit from the Nox's Celsius: 22.5 °C gives 72.5 °F, and the shown whole number may
		// differ by up to 2.
		assertEquals(c * 1.8 + 32, Integer.parseInt(temp.getText().toString()), 2);
		assertEquals(main.getString(R.string.Temp_unit_f), ((TextView) main.findViewById(R.id.unit_eTemp)).getText().toString());

		// unbind: the cloud lets the Nox go and the app is back to no device
		detail = noxDetails(main);
		detail.findViewById(R.id.btn_unbind).performClick();
		// Confirms the unbind in its dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		AppHost.until(detail::isFinishing);
		assertTrue(detail.isFinishing());
		assertEquals(null, AppHost.cloud().deviceOwner("NOX0000000008"));
		// With no device bound, the app is back on an AppDeviceServerImpi.
		assertTrue(SleepApplication.getScreenManager().getDeviceServer() instanceof AppDeviceServerImpi);
		AppHost.closeFinished(detail);
		assertEquals(main.getString(R.string.not_bind_device), ((TextView) sleepPage(main, R.id.tv_startSleep_msg)).getText().toString());
	}
}
