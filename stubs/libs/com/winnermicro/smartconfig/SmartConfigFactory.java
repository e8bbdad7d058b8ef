/*
 * Stand-in for the WinnerMicro one-shot Wi-Fi SDK's SmartConfigFactory
 * (com.winnermicro.smartconfig), written from its caller in this project (ConfigureLuna2Activity).
 * The real SDK encodes the credentials in broadcast traffic that a device in setup mode sniffs;
 * this stand-in sends them plainly in one UDP datagram to loopback (127.0.0.1, SETUP_PORT), where a
 * Nox stand-in in setup mode listens. The datagram is UTF-8 text of two lines:
 * "ssid=<Wi-Fi name without quotes>\npwd=<password>\n".
 */
package com.winnermicro.smartconfig;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SmartConfigFactory {

	/**
	 * The UDP port the credentials go to. It is not the app's reply port (65534, which the app
	 * itself binds) nor the device's TCP setup port (65533).
	 */
	public static final int SETUP_PORT = 65532;

	public ISmartConfig createSmartConfig(ConfigType type, Context context) {
		if (type != ConfigType.UDP) {
			throw new IllegalArgumentException("unsupported type " + type);
		}
		return new UdpSmartConfig(context.getApplicationContext());
	}

	private static class UdpSmartConfig implements ISmartConfig {
		private final Context context;
		private DatagramSocket socket;

		UdpSmartConfig(Context context) {
			this.context = context;
		}

		@Override
		public synchronized boolean startConfig(String password) throws OneShotException {
			String ssid = currentSsid();
			String text = "ssid=" + ssid + "\npwd=" + (password == null ? "" : password) + "\n";
			try {
				byte[] data = text.getBytes("UTF-8");
				if (socket == null) {
					socket = new DatagramSocket();
				}
				socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), SETUP_PORT));
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public synchronized void stopConfig() {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}

		/** The name of the Wi-Fi network the phone is on, or OneShotException when there is none. */
		private String currentSsid() throws OneShotException {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wm == null || !wm.isWifiEnabled()) {
				throw new OneShotException("Wi-Fi is off");
			}
			WifiInfo info = wm.getConnectionInfo();
			String ssid = info == null ? null : info.getSSID();
			if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}
			if (ssid == null || ssid.length() == 0 || "<unknown ssid>".equals(ssid)) {
				throw new OneShotException("not connected to a Wi-Fi network");
			}
			return ssid;
		}
	}
}
