/*
 * Drives the app's add-Nox and change-Wi-Fi screens end to end against a WifiNox that talks to the
 * socket server of the CloudServer from AppHost. Each test logs an account in with login, walks
 * the screens with clicks and AppHost.next, and sets the phone's Wi-Fi state with phoneOn, which
 * the app reads through WifiManager, DhcpInfo and ConnectivityManager. While the progress screen
 * works, follow plays the phone's part and joins any saved network the app enables.
 * assertBoundAndOnline or assertFailed then check the outcome on the cloud, on the Nox and in the
 * app. The Nox in the field nox is switched off and AppHost is stopped after every test.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.eonreston.ui.ConfigureLuna1Activity;
import com.drarono.eonreston.ui.ConfigureLuna2Activity;
import com.drarono.eonreston.ui.HandSettingActivity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.NoxDetailActivity;
import com.drarono.eonreston.ui.SetSleepHelperModelActivity;
import com.drarono.eonreston.ui.SplashActivity;
import com.drarono.eonreston.utils.GlobalInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import cloud.CloudServer;
import devices.WifiNox;

/** Wi-Fi setup and binding of a new Nox, and changing the Wi-Fi of a bound one (ConfigureLuna1/2 and around). */
@RunWith(RobolectricTestRunner.class)
public class NoxSetupTest {
	/** A new Nox for each test: the cloud stand-in lives as long as the JVM. */
	private static int made;
	/**
	 * JUnit builds a new instance for each test, so each test gets the next id: NOX0000000010 for
	 * the first, NOX0000000011 for the second. While made stays below 90 the id keeps 13
	 * characters, so id.substring(9) is its last four, 0010 for the first.
	 */
	private final String id = "NOX00000000" + (10 + made++);

	/**
	 * Set by each test that makes a Nox and left null by the one that makes none, which is why the
	 * After method checks it.
	 */
	private WifiNox nox;

	@After
	public void switchOff() {
		if (nox != null) {
			// A test may already have switched its Nox off, as the failure test does, before this
			// runs.
			nox.switchOff();
		}
		AppHost.stop();
	}

	@Test
	public void oneKeySetupBindsTheNewNox() throws Exception {
		CloudServer cloud = login("onekey@example.com", false);
		phoneOn("Home", "127.0.0.254");
		// The Nox is given the network Home with password secret1; the failure test shows that a
		// different password typed in the app keeps it off the network.
		nox = new WifiNox(cloud.getSocketServer(), id, "Nox 42", "Home", "secret1").oneKey();
		Activity configure = addNox();
		configure.findViewById(R.id.next).performClick();
		// AppHost.next waits up to the given milliseconds for the next started screen, here the
		// password screen, which must show the SSID the phone reports.
		Activity pwd = AppHost.next(2000);
		assertEquals("Home", ((TextView) pwd.findViewById(R.id.tv_ssid)).getText().toString());
		((EditText) pwd.findViewById(R.id.et_pwd)).setText("secret1");
		pwd.findViewById(R.id.ok).performClick();
		// follow gets up to 60 s while the app hands the network to the Nox and binds it; a newly
		// bound Nox ends on SetSleepHelperModelActivity.
		assertEquals(SetSleepHelperModelActivity.class, follow(AppHost.next(2000), 60000).getClass());
		assertEquals("Home", nox.ssid);
		assertBoundAndOnline(cloud, "onekey@example.com");
	}

	@Test
	public void manualSetupThroughTheNoxHotspotBindsTheNewNox() throws Exception {
		CloudServer cloud = login("manual@example.com", false);
		phoneOn("Home", "127.0.0.254");
		WifiManager wm = wifi();
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		// The home network is saved first so the phone has a configuration to return to; phoneOn
		// takes its networkId by matching the SSID.
		wm.addNetwork(home);
		nox = new WifiNox(cloud.getSocketServer(), id, "Nox 42", "Home", "secret1").accessPoint();
		Activity configure = addNox();
		configure.findViewById(R.id.hand_setting).performClick();
		Activity hand = AppHost.next(2000);
		assertEquals(HandSettingActivity.class, hand.getClass());
		// the user joins the Nox's hotspot in the phone's settings
		WifiConfiguration hotspot = new WifiConfiguration();
		hotspot.SSID = "\"" + nox.hotspot() + "\"";
		wm.addNetwork(hotspot);
		// The phone now reports the hotspot's SSID and WifiNox.ADDRESS as gateway while the manual
		// screens talk to the Nox.
		phoneOn(nox.hotspot(), WifiNox.ADDRESS);
		hand.findViewById(R.id.btn_next).performClick();
		Activity input = AppHost.next(2000);
		// the home network picked from the scan list comes back without quotes
		shadowOf(wm).setScanResults(scan("Neighbour", -70, nox.hotspot(), -30, "Home", -50));
		// Tapping the SSID field opens the list built from the three scan results above.
		input.findViewById(R.id.ssid).performClick();
		Activity list = AppHost.next(2000);
		ListView lv = (ListView) list.findViewById(R.id.list);
		// Row 0 must be Home without quotes, even though Neighbour comes first in the scan.
		assertEquals("Home", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_name)).getText());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// Hands the list screen's result back to the input screen, which fills its SSID from it.
		AppHost.returnResult(list, input);
		((EditText) input.findViewById(R.id.et_pwd)).setText("secret1");
		input.findViewById(R.id.btn_ok).performClick();
		assertEquals(SetSleepHelperModelActivity.class, follow(AppHost.next(2000), 60000).getClass());
		// the phone went back to the home network it knew, with no second copy of it
		assertEquals(2, wm.getConfiguredNetworks().size());
		assertEquals("Home", nox.ssid);
		assertBoundAndOnline(cloud, "manual@example.com");
	}

	@Test
	public void changingTheWifiOfABoundNoxBringsItOnlineOnTheNewNetwork() throws Exception {
		CloudServer cloud = login("change@example.com", true);
		phoneOn("Upstairs", "127.0.0.254");
		MainActivity main = (MainActivity) main();
		main.findViewById(R.id.mydevice).performClick();
		// Lets the device list load before the Nox row is tapped.
		AppHost.run(2000);
		main.findViewById(R.id.layout_nox).performClick();
		Activity detail = AppHost.next(2000);
		assertEquals(NoxDetailActivity.class, detail.getClass());
		detail.findViewById(R.id.tv_change_wifi).performClick();
		Activity configure = AppHost.next(2000);
		// Made only now, with the same id that login bound through addDevice, so the cloud sees
		// the bound Nox come online on Upstairs with secret2.
		nox = new WifiNox(cloud.getSocketServer(), id, "Nox 42", "Upstairs", "secret2").oneKey();
		configure.findViewById(R.id.next).performClick();
		Activity pwd = AppHost.next(2000);
		((EditText) pwd.findViewById(R.id.et_pwd)).setText("secret2");
		pwd.findViewById(R.id.ok).performClick();
		// A Nox that was already bound returns to its details screen instead of the helper setup.
		assertEquals(NoxDetailActivity.class, follow(AppHost.next(2000), 60000).getClass());
		assertEquals("Upstairs", nox.ssid);
		assertTrue(cloud.getSocketServer().nox(id).online);
		// The account's ext map keeps the Nox's network name under wifiName.
		assertEquals("Upstairs", cloud.user("change@example.com").ext.get("wifiName"));
	}

	@Test
	public void wrongPasswordOrASilentNoxEndsInTheFailureScreen() throws Exception {
		CloudServer cloud = login("fail@example.com", false);
		phoneOn("Home", "127.0.0.254");
		// one-key: the Nox cannot join with the wrong password and stays silent; the subnet scan finds nothing
		nox = new WifiNox(cloud.getSocketServer(), id, "Nox 42", "Home", "secret1").oneKey();
		Activity configure = addNox();
		configure.findViewById(R.id.next).performClick();
		Activity pwd = AppHost.next(2000);
		((EditText) pwd.findViewById(R.id.et_pwd)).setText("wrong");
		pwd.findViewById(R.id.ok).performClick();
		Activity progress = AppHost.next(2000);
		assertFailed(progress, R.string.wifi_configure_fail_title);
		// The typed password did reach the Nox as typed, so the failure comes from the Nox not
		// joining, not from a lost message.
		assertEquals("wrong", nox.password);
		// manual: no Nox on the gateway the phone is on
		nox.switchOff();
		// The failure screen offers the manual path, which starts at the hand setting screen.
		progress.findViewById(R.id.tv_hand_setting).performClick();
		Activity hand = AppHost.next(2000);
		phoneOn("Pelrerex Nox_" + id.substring(9), "127.0.0.3");
		hand.findViewById(R.id.btn_next).performClick();
		Activity input = AppHost.next(2000);
		((EditText) input.findViewById(R.id.et_pwd)).setText("secret1");
		input.findViewById(R.id.btn_ok).performClick();
		assertFailed(AppHost.next(2000), R.string.wifi_configure_fail_title);
		// Neither path bound the Nox to any account.
		assertEquals(null, cloud.deviceOwner(id));
	}

	@Test
	public void theHiddenAddressDialogReadsAndWritesTheServerOfTheNox() throws Exception {
		CloudServer cloud = login("address@example.com", false);
		phoneOn("Home", "127.0.0.254");
		nox = new WifiNox(cloud.getSocketServer(), id, "Nox 42", "Home", "secret1").accessPoint();
		Activity configure = addNox();
		configure.findViewById(R.id.hand_setting).performClick();
		Activity hand = AppHost.next(2000);
		phoneOn(nox.hotspot(), WifiNox.ADDRESS);
		hand.findViewById(R.id.btn_next).performClick();
		Activity input = AppHost.next(2000);
		// Ten taps on the title open the hidden address dialog.
		for (int i = 0; i < 10; i++) {
			input.findViewById(R.id.tv_title).performClick();
		}
		AppHost.run(1000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText address = (EditText) dialog.findViewById(R.id.et_socket_url);
		EditText port = (EditText) dialog.findViewById(R.id.et_socket_port);
		// The dialog starts filled with the socket host and port the app uses, those of the
		// CloudServer.
		assertEquals(cloud.getSocketHost(), address.getText().toString());
		assertEquals(String.valueOf(cloud.getSocketPort()), port.getText().toString());
		address.setText("203.0.113.10");
		port.setText("8071");
		dialog.findViewById(R.id.btn_save).performClick();
		// Waits for both: the Nox taking the new port and the dialog closing after save.
		AppHost.until(() -> nox.serverPort == 8071 && !dialog.isShowing());
		assertEquals("203.0.113.10", nox.serverHost);
		assertEquals(8071, nox.serverPort);
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void theHotspotOfANoxIsNoNetworkToSetItUpOn() throws Exception {
		login("hotspot@example.com", false);
		phoneOn("Pelrerex Nox_" + id.substring(9), WifiNox.ADDRESS);
		Activity configure = addNox();
		// Neither the one-key nor the manual button may start a screen while the phone is on a Nox
		// hotspot SSID; getNextStartedActivity takes each started intent off the queue, so each
		// check sees only that button's.
		for (int button : new int[] {R.id.next, R.id.hand_setting}) {
			configure.findViewById(button).performClick();
			AppHost.run(500);
			assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}
	}

	/** The account made on the cloud stand-in and saved as a former login, with a bound Nox if asked. */
	private CloudServer login(String email, boolean withNox) throws Exception {
		AppHost.start();
		CloudServer cloud = AppHost.cloud();
		cloud.addAccount(email, "secret1", "Sleeper");
		if (withNox) {
			// Type 2 with the test's id, so the account starts with the Nox already bound.
			cloud.addDevice(email, 2, id, "1.0");
		}
		// Saved as a former login so the splash screen logs in by itself.
		AppHost.saveLogin(email, "secret1");
		return cloud;
	}

	/** From the start to the main screen, as the auto login takes the user there. */
	private static Activity main() throws Exception {
		AppHost.launch(SplashActivity.class);
		Activity screen = AppHost.next(5000);
		// Skips the screens between splash and main; a null from AppHost.next after 10 s without a
		// new screen ends the loop and fails the assertion.
		while (screen != null && !(screen instanceof MainActivity)) {
			screen = AppHost.next(10000);
		}
		assertNotNull(screen);
		// the live page's first-time guide comes up; the user closes it
		AppHost.run(2000);
		Dialog guide = ShadowDialog.getLatestDialog();
		if (guide != null && guide.isShowing()) {
			guide.dismiss();
		}
		// More app time for the main screen to settle before the caller clicks.
		AppHost.run(3000);
		return screen;
	}

	/** Main screen, My devices, "+", the Nox row, the install guide's Next: ConfigureLuna1Activity. */
	private static Activity addNox() throws Exception {
		Activity main = main();
		main.findViewById(R.id.mydevice).performClick();
		AppHost.run(2000);
		main.findViewById(R.id.iv_right).performClick();
		Activity select = AppHost.next(2000);
		View noxRow = select.findViewById(R.id.layout_item2);
		// The Nox row must be offered on the device selection screen.
		assertEquals(View.VISIBLE, noxRow.getVisibility());
		noxRow.performClick();
		Activity guide = AppHost.next(2000);
		guide.findViewById(R.id.btn_next).performClick();
		Activity configure = AppHost.next(2000);
		assertEquals(ConfigureLuna1Activity.class, configure.getClass());
		return configure;
	}

	/**
	 * Follows the app from the progress screen to the next one it starts, as the phone does: when the app asks to
	 * switch to a saved network, the phone joins it.
	 */
	private static Activity follow(Activity progress, long timeoutMillis) throws Exception {
		WifiManager wm = wifi();
		// The last network request already acted on, so a request seen again next round is not
		// joined twice.
		Pair<Integer, Boolean> joined = null;
		// Runs timeoutMillis / 500 rounds, 120 for the 60 s the tests pass, each running the app
		// for 500 ms.
		for (long t = 0; t < timeoutMillis; t += 500) {
			Pair<Integer, Boolean> asked = shadowOf(wm).getLastEnabledNetwork();
			if (asked != null && !asked.equals(joined)) {
				joined = asked;
				phoneOn(shadowOf(wm).getWifiConfiguration(asked.first).SSID.replace("\"", ""), "127.0.0.254");
			}
			Activity next = AppHost.next(500);
			if (next != null) {
				return next;
			}
			// (the Nox and the radio work in real time, slower than the app's clock runs here)
			Thread.sleep(100);
		}
		// The message carries the progress screen's last title and text, showing where the setup
		// stopped.
		throw new AssertionError("no screen after the progress screen: "
				+ ((TextView) progress.findViewById(R.id.tv_progress_title)).getText() + " / "
				+ ((TextView) progress.findViewById(R.id.tv_progress_msg)).getText());
	}

	/**
	 * Requires ConfigureLuna2Activity and runs its clock in 500 ms steps, at most 240 steps or 120
	 * s of app time, until the title shows the given string; then the title and a visible retry
	 * button are asserted.
	 */
	private static void assertFailed(Activity progress, int title) throws Exception {
		assertEquals(ConfigureLuna2Activity.class, progress.getClass());
		TextView tvTitle = (TextView) progress.findViewById(R.id.tv_progress_title);
		for (int t = 0; t < 120000 && !progress.getString(title).equals(tvTitle.getText().toString()); t += 500) {
			AppHost.run(500);
		}
		assertEquals(progress.getString(title), tvTitle.getText().toString());
		assertEquals(View.VISIBLE, progress.findViewById(R.id.btn_retry).getVisibility());
	}

	/**
	 * Waits for the three cloud facts, then asserts each along with the app side: GlobalInfo holds
	 * the Nox's id and the login preferences' deviceInfo string contains it. The network name is
	 * always checked as Home, so only tests that set up on Home can use this.
	 */
	private void assertBoundAndOnline(CloudServer cloud, String email) throws Exception {
		AppHost.until(() -> cloud.user(email).equals(cloud.deviceOwner(id)) && cloud.getSocketServer().nox(id).online
				&& "Home".equals(cloud.user(email).ext.get("wifiName")));
		assertEquals(cloud.user(email), cloud.deviceOwner(id));
		assertTrue(cloud.getSocketServer().nox(id).online);
		assertEquals(id, GlobalInfo.userInfo.nox.deviceId);
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE)
				.getString("deviceInfo", "").contains(id));
		assertEquals("Home", cloud.user(email).ext.get("wifiName"));
	}

	private static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** The phone on the Wi-Fi network ssid, at 127.0.0.1, with the given gateway. */
	private static void phoneOn(String ssid, String gateway) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		// Stays -1 unless a saved network matches the SSID; if several match, the last one's
		// networkId wins.
		shadowOf(info).setNetworkId(-1);
		for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
			if (c.SSID != null && c.SSID.replace("\"", "").equals(ssid)) {
				shadowOf(info).setNetworkId(c.networkId);
			}
		}
		shadowOf(wifi()).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		byte[] g = InetAddress.getByName(gateway).getAddress();
		dhcp.gateway = (g[0] & 0xff) | (g[1] & 0xff) << 8 | (g[2] & 0xff) << 16 | (g[3] & 0xff) << 24;
		shadowOf(wifi()).setDhcpInfo(dhcp);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi as the active network, so the app sees the phone online.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Scan results: name, level, name, level, ... all WPA2. */
	private static List<ScanResult> scan(Object... nameLevel) {
		List<ScanResult> l = new ArrayList<ScanResult>();
		// Takes name and level in pairs; an odd count throws at nameLevel[i + 1], and each level
		// must be an Integer.
		for (int i = 0; i < nameLevel.length; i += 2) {
			ScanResult r = new ScanResult();
			r.SSID = (String) nameLevel[i];
			r.level = (Integer) nameLevel[i + 1];
			r.capabilities = "[WPA2-PSK-CCMP][ESS]";
			l.add(r);
		}
		return l;
	}
}
