/*
 * Stand-in for a Nox (also called Luna), the Wi-Fi bedside light, in its Wi-Fi setup mode, as the
 * app reaches it on the phone's network (ui/ConfigureLuna2Activity, utils/NoxAddressDialog). It
 * lives at ADDRESS (127.0.0.2: a loopback address other than the phone's 127.0.0.1, since the app
 * drops a reply from an address ending in ".1") and has one Wi-Fi network in range, whose name and
 * password it knows as the router would check them. The user starts one of the two setup modes:
 * - one-key (oneKey()): it hears the credentials the WinnerMicro stand-in sends, UDP to
 *   127.0.0.1:SmartConfigFactory.SETUP_PORT, "ssid=<name>\npwd=<password>\n". With the right ones it
 *   joins the network and answers each datagram with its device id, from ADDRESS to the sender's
 *   port 65534; with wrong ones it stays off the network and silent.
 * - access point (accessPoint()): its hotspot ("Pelrerex Nox_" + the id's last 4 characters) has
 *   ADDRESS as gateway, where the phone sends the Wi-Fi frame over TCP.
 * TCP ADDRESS:65533 (open in access-point mode, or once joined) takes the frames the app writes:
 * AC 98, type, length after the 6-byte header, main and sub packet number, data, CRC8
 * (bluetooth/CRC, seed 0) over all before it. Type 01 sub 02 device id: 37 bytes back (header, id
 * 14, name 14, 2 zero, CRC); type 03 sub 04: setup acknowledged, no reply; type 01 sub 01 Wi-Fi
 * (SSID 0..31, security 33, password 34..97, IP type 99, IP, mask, gateway, DNS at 100..115 of the
 * 120 data bytes): 7 bytes back, then it leaves its hotspot and joins; type 01 sub 06: its server
 * address, 41 bytes back (header, address 32, port 2 little-endian like StringUtil.int2byte, CRC);
 * type 01 sub 05 sets that address: 7 bytes back. A frame with a bad CRC gets no answer.
 * Its server address starts as the cloud's socket server; once joined it comes online there
 * (SocketServer.setNoxOnline) when that is still its address. It is offline from switching on
 * (a Nox in setup mode has left its network) until then.
 *
 * Use:
 *   WifiNox nox = new WifiNox(cloud.getSocketServer(), "NOX0000000042", "Nox 42", "Home", "secret1").oneKey();
 *   // the app sends the credentials; nox.joined, nox.ssid tell what it got
 *   nox.switchOff();
 */
package devices;

import com.drarono.eonreston.bluetooth.CRC;
import com.winnermicro.smartconfig.SmartConfigFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cloud.SocketServer;

public class WifiNox {
	public static final String ADDRESS = "127.0.0.2";
	public static final int TCP_PORT = 65533, REPLY_PORT = 65534;

	public final String deviceId, name;
	private final SocketServer cloud;
	private final String rangeSsid, rangePassword;
	/** What it was given: the network's name and password, and whether it is on that network. */
	public volatile String ssid, password;
	public volatile boolean joined;
	/** The socket server it goes online on. */
	public volatile String serverHost;
	public volatile int serverPort;

	private DatagramSocket udp;
	private ServerSocket tcp;

	public WifiNox(SocketServer cloud, String deviceId, String name, String rangeSsid, String rangePassword) {
		this.cloud = cloud;
		this.deviceId = deviceId;
		this.name = name;
		this.rangeSsid = rangeSsid;
		this.rangePassword = rangePassword;
		serverHost = cloud.getHost();
		serverPort = cloud.getPort();
	}

	/** The name of its hotspot in access-point mode. */
	public String hotspot() {
		return "Pelrerex Nox_" + deviceId.substring(Math.max(0, deviceId.length() - 4));
	}

	/** Switched into one-key setup: waits for the credentials. */
	public synchronized WifiNox oneKey() throws IOException {
		cloud.setNoxOnline(deviceId, false);
		udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), SmartConfigFactory.SETUP_PORT));
		thread("WifiNox-udp", new Runnable() {
			@Override
			public void run() {
				hear();
			}
		});
		return this;
	}

	/** Switched into access-point setup: its hotspot is up with the setup port on its gateway. */
	public synchronized WifiNox accessPoint() throws IOException {
		cloud.setNoxOnline(deviceId, false);
		listen();
		return this;
	}

	public synchronized void switchOff() {
		if (udp != null) {
			udp.close();
		}
		try {
			if (tcp != null) {
				tcp.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		udp = null;
		tcp = null;
		cloud.setNoxOnline(deviceId, false);
	}

	private static void thread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void hear() {
		DatagramSocket in = udp;
		DatagramSocket out = null;
		byte[] buf = new byte[512];
		try {
			out = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ADDRESS), 0));
			byte[] id = deviceId.getBytes(StandardCharsets.US_ASCII);
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				in.receive(p);
				String ssid = null, pwd = null;
				for (String line : new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).split("\n")) {
					if (line.startsWith("ssid=")) {
						ssid = line.substring(5);
					} else if (line.startsWith("pwd=")) {
						pwd = line.substring(4);
					}
				}
				if (ssid == null || pwd == null) {
					continue;
				}
				if (!joined) {
					join(ssid, pwd);
				}
				// on the network: tell the phone where it is, for each datagram it sends
				if (joined) {
					out.send(new DatagramPacket(id, id.length, p.getAddress(), REPLY_PORT));
				}
			}
		} catch (IOException e) {
			// switched off
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/** Tries the network with these credentials; on it, it serves the setup port and comes online. */
	private synchronized void join(String ssid, String pwd) throws IOException {
		this.ssid = ssid;
		this.password = pwd;
		joined = rangeSsid.equals(ssid) && rangePassword.equals(pwd);
		if (joined) {
			listen();
			if (serverHost.equals(cloud.getHost()) && serverPort == cloud.getPort()) {
				cloud.setNoxOnline(deviceId, true);
			}
		}
	}

	private void listen() throws IOException {
		if (tcp != null) {
			return;
		}
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName(ADDRESS), TCP_PORT));
		tcp = ss;
		thread("WifiNox-tcp", new Runnable() {
			@Override
			public void run() {
				while (!ss.isClosed()) {
					try {
						Socket s = ss.accept();
						try {
							serve(s);
						} catch (IOException e) {
							// the phone hung up
						} finally {
							s.close();
						}
					} catch (IOException e) {
						// switched off
					}
				}
			}
		});
	}

	/** Answers the frames of one connection until the phone closes it. */
	private void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		while (true) {
			byte[] head = new byte[6];
			try {
				in.readFully(head);
			} catch (IOException e) {
				return;
			}
			byte[] f = Arrays.copyOf(head, 6 + (head[3] & 0xff));
			in.readFully(f, 6, f.length - 6);
			if ((head[0] & 0xff) != 0xAC || (head[1] & 0xff) != 0x98 || f[f.length - 1] != CRC.CRC8((byte) 0, f, f.length - 1)) {
				continue;
			}
			int type = head[2], sub = head[5];
			byte[] reply = null;
			boolean wifi = false;
			if (type == 1 && sub == 2) {
				reply = frame(1, 2, 37);
				System.arraycopy(Arrays.copyOf(deviceId.getBytes(StandardCharsets.US_ASCII), 14), 0, reply, 6, 14);
				System.arraycopy(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 14), 0, reply, 20, 14);
			} else if (type == 1 && sub == 1 && f.length == 127) {
				reply = frame(1, 1, 7);
				wifi = true;
			} else if (type == 1 && sub == 6) {
				reply = frame(1, 6, 41);
				byte[] host = serverHost.getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(host, 0, reply, 6, Math.min(32, host.length));
				reply[38] = (byte) serverPort;
				reply[39] = (byte) (serverPort >> 8);
			} else if (type == 1 && sub == 5 && f.length == 41) {
				serverHost = new String(f, 6, 32, StandardCharsets.US_ASCII).trim();
				serverPort = (f[38] & 0xff) | (f[39] & 0xff) << 8;
				reply = frame(1, 5, 7);
			}
			if (reply != null) {
				reply[reply.length - 1] = CRC.CRC8((byte) 0, reply, reply.length - 1);
				out.write(reply);
				out.flush();
			}
			if (wifi) {
				// the settings taken: it leaves its hotspot and tries the network
				String ssid = new String(f, 6, 32, StandardCharsets.UTF_8).trim();
				int pwdEnd = 6 + 34;
				while (pwdEnd < 6 + 98 && f[pwdEnd] != 0) {
					pwdEnd++;
				}
				join(ssid, new String(f, 6 + 34, pwdEnd - 6 - 34, StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] frame(int type, int sub, int length) {
		byte[] r = new byte[length];
		r[0] = (byte) 0xAC;
		r[1] = (byte) 0x98;
		r[2] = (byte) type;
		r[3] = (byte) (length - 6);
		r[5] = (byte) sub;
		return r;
	}
}
