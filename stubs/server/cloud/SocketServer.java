/*
 * Stand-in for the app's cloud socket server with the Noxes (also called Luna) behind it, for
 * tests and the start command: one TCP listener on the loopback address, port <= 32767 (the app
 * reads the long socket's port as a signed short), serving both the address server (msgType
 * 0x0404, which names this same listener as the long socket) and the long socket: log in,
 * heartbeats, every request of server/impl/LightAndRODeviceServer and OnlyNoxServer with the reply
 * the app reads, and the pushes (live values 0x0500, raw data 0x0506, online 0x0401, work mode
 * 1031, sleep-helper end 1029, alarm end 1033, firmware progress 0x0100/0x21, music download
 * 0x0045). Frames as com.renledex.socket.bean.FrameBean.FrameBean2Byte writes them, every number
 * little-endian like com.renledex.socket.ByteUtils. CloudServer starts and stops it and lends it
 * its accounts and devices (a Nox is bound with addDevice(email, 2, deviceId, version)); state is
 * guarded by the CloudServer's lock. Tests reach a Nox with nox(deviceId).
 */
package cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class SocketServer {
	static final byte ACK = 0, POST = 1, REQUEST = 2, RESPONSE = 3;
	/** Results the app translates (LightAndRODeviceServer.translateResultCode); 256 a failed log in. */
	static final short OK = 0, SERVER_ERROR = 1, NOT_LOGGED_IN = 2, NO_NOX = 3, NO_RESTON = 4, NOX_OFFLINE = 6,
			RESTON_OFFLINE = 8, NO_DATA = 9, UPDATING = 15, BAD_LOGIN = 256;
	private static final byte[] END = {0x24, 0x5F, 0x40, 0x2D};
	/** Every frame goes out this late: the app registers a request's callback only after queuing it. */
	private static final int DELAY_MS = 30, TICK_MS = 250, LIVE_MS = 2000, RING_SECONDS = 60;

	private final CloudServer cloud;
	private ServerSocket listener;
	private ScheduledExecutorService ticker;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final Map<String, Nox> noxes = new LinkedHashMap<String, Nox>();
	private int nextGallery = 1, lastMinute;
	private short nextSerial;

	SocketServer(CloudServer cloud) {
		this.cloud = cloud;
	}

	SocketServer start() throws IOException {
		Random r = new Random();
		for (int i = 0; listener == null; i++) {
			ServerSocket ss = new ServerSocket();
			try {
				ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 20000 + r.nextInt(12768)), 50);
				listener = ss;
			} catch (BindException e) {
				ss.close();
				if (i > 50) {
					throw e;
				}
			}
		}
		lastMinute = (int) (System.currentTimeMillis() / 60000);
		ticker = Executors.newSingleThreadScheduledExecutor(daemon("nox-stand-in"));
		ticker.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (cloud) {
						tick();
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
		Thread t = daemon("socket-stand-in").newThread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		});
		t.start();
		return this;
	}

	void stop() {
		try {
			listener.close();
		} catch (IOException e) {
			// closing anyway
		}
		ticker.shutdownNow();
		for (Session s : sessions) {
			s.close();
		}
	}

	/** The app's SOCKETADRESS (TestModel "SocketIP"): the address server and the long socket. */
	public String getHost() {
		return listener.getInetAddress().getHostAddress();
	}

	/** The app's SOCKETPORT (TestModel "SocketPoint"). */
	public int getPort() {
		return listener.getLocalPort();
	}

	// ---- for tests ----

	/** The Nox with this id, made on first use (online, with the version its binding names, paired with the RestOn or Pillow of its account). */
	public Nox nox(String deviceId) {
		synchronized (cloud) {
			Nox n = noxes.get(deviceId);
			if (n == null) {
				n = new Nox(deviceId);
				User.Device d = cloud.devices.get(deviceId);
				if (d != null && d.version.length() > 0) {
					n.version = d.version;
				}
				if (d != null && d.owner != null) {
					for (User.Device b : cloud.devicesOf(d.owner)) {
						if (b.type != 2) {
							n.restOn = b.id;
							n.restOnType = b.type;
						}
					}
				}
				noxes.put(deviceId, n);
			}
			return n;
		}
	}

	/** Whether a long socket is logged in for this profile id. */
	public boolean isLoggedIn(int memberId) {
		for (Session s : sessions) {
			if (s.user != null && s.user.id == memberId) {
				return true;
			}
		}
		return false;
	}

	/** Takes a Nox on or off line, telling the apps that watch it (push 0x0401). */
	public void setNoxOnline(String deviceId, boolean on) {
		synchronized (cloud) {
			Nox n = nox(deviceId);
			n.online = on;
			online(n, 2, n.id, on);
		}
	}

	/** Takes the RestOn/Pillow a Nox relays on or off line (push 0x0401). */
	public void setRestOnOnline(String noxId, boolean on) {
		synchronized (cloud) {
			Nox n = nox(noxId);
			n.restOnOnline = on;
			if (n.restOn != null) {
				online(n, n.restOnType, n.restOn, on);
			}
		}
	}

	/** Sets the relayed device's battery; below 20 % the Nox pushes the low-power notice (256/11). */
	public void setRestOnBattery(String noxId, int percent) {
		synchronized (cloud) {
			Nox n = nox(noxId);
			n.restOnBattery = percent;
			if (percent < 20 && n.restOn != null) {
				push(n, (short) 256, new Bytes().s(11).id(n.restOn).s(n.restOnType).b(percent).get());
			}
		}
	}

	/** Rings an alarm of a Nox now, as its clock would. */
	public void ringAlarm(String noxId, long alarmId) {
		synchronized (cloud) {
			Nox n = nox(noxId);
			if (n.alarms.containsKey(alarmId)) {
				n.ring(alarmId, (int) (System.currentTimeMillis() / 1000));
				changed(n);
			}
		}
	}

	/** Ends a ringing alarm as the user would on the Nox: the app hears alarm end (1033) and gets up. */
	public void endAlarm(String noxId) {
		synchronized (cloud) {
			Nox n = nox(noxId);
			if (n.ringing >= 0) {
				n.stopRing();
				push(n, (short) 1033, new byte[] {0});
				changed(n);
			}
		}
	}

	// ---- connections ----

	private static ThreadFactory daemon(final String name) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				Session s = new Session(listener.accept());
				sessions.add(s);
				daemon("socket-session").newThread(s).start();
			} catch (IOException e) {
				// listener closed
			}
		}
	}

	/** One connection from the app: the short-lived address query or the long socket. */
	private class Session implements Runnable {
		final Socket sock;
		final ScheduledExecutorService out = Executors.newSingleThreadScheduledExecutor(daemon("socket-writer"));
		/** The profile logged in (msgType 512) and the channel number its frames carry. */
		User user;
		int gallery;
		/** Device types whose live values go out (256/7), raw view (256/15), last pushes (ms). */
		final Set<Integer> looking = new HashSet<Integer>();
		boolean raw;
		long lastLive, lastRaw;
		/** Devices the app asked to watch though not bound (256/66, a Nox being set up). */
		final Set<String> attended = new LinkedHashSet<String>();
		private final Map<Short, byte[]> joining = new HashMap<Short, byte[]>();

		Session(Socket sock) {
			this.sock = sock;
		}

		void send(byte type, short msgType, short serial, byte[] content, int delay) {
			final List<byte[]> frames = frames(gallery, type, serial, msgType, content);
			out.schedule(new Runnable() {
				@Override
				public void run() {
					try {
						OutputStream os = sock.getOutputStream();
						for (byte[] f : frames) {
							os.write(f);
						}
						os.flush();
					} catch (IOException e) {
						close();
					}
				}
			}, delay, TimeUnit.MILLISECONDS);
		}

		void close() {
			sessions.remove(this);
			out.shutdown();
			try {
				sock.close();
			} catch (IOException e) {
				// closing anyway
			}
		}

		@Override
		public void run() {
			byte[] a = new byte[4096];
			int n = 0;
			try {
				InputStream in = sock.getInputStream();
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					for (int k = 0; k < len; k++) {
						if (n == a.length) {
							a = Arrays.copyOf(a, n * 2);
						}
						a[n++] = buf[k];
						if (n >= 4 && a[n - 4] == END[0] && a[n - 3] == END[1] && a[n - 2] == END[2] && a[n - 1] == END[3]) {
							frame(Arrays.copyOf(a, n));
							n = 0;
						}
					}
				}
			} catch (IOException e) {
				// connection gone
			}
			close();
		}

		/** One frame: CRC check as SleepSocket.readRun does, then joined by serial until the last. */
		private void frame(byte[] f) {
			if (f.length < 23) {
				return;
			}
			CRC32 crc = new CRC32();
			crc.update(f, 0, f.length - 8);
			if (crc.getValue() != (i32(f, f.length - 8) & 0xFFFFFFFFL)) {
				return;
			}
			byte type = f[6];
			short count = (short) s16(f, 7), num = (short) s16(f, 9), serial = (short) s16(f, 11), msgType = (short) s16(f, 13);
			byte[] part = Arrays.copyOfRange(f, 15, f.length - 8);
			byte[] content = num == 0 || !joining.containsKey(serial) ? part : concat(joining.get(serial), part);
			if (num + 1 < count) {
				joining.put(serial, content);
				return;
			}
			joining.remove(serial);
			if (type == ACK || type == RESPONSE) {
				return; // the app's answer to a push or heartbeat of ours
			}
			if (msgType == 0) {
				send(ACK, msgType, serial, new Bytes().s(OK).get(), DELAY_MS);
				return;
			}
			byte[] reply;
			synchronized (cloud) {
				try {
					reply = answer(this, msgType, content);
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply = new Bytes().s(SERVER_ERROR).get();
				}
			}
			send(type == REQUEST ? RESPONSE : ACK, msgType, serial, reply, DELAY_MS);
		}
	}

	// ---- requests ----

	/** The reply content to one request of the app (under the cloud's lock). */
	private byte[] answer(Session s, short msgType, byte[] c) {
		if (msgType == 0x0404) {
			// address server: the long socket is this listener
			byte[] ip = listener.getInetAddress().getAddress();
			return new Bytes().s(OK).raw(ip.length == 4 ? ip : new byte[] {127, 0, 0, 1}).s(getPort()).get();
		}
		if (msgType == 512) {
			User u = cloud.users.get(i32(c, 1));
			User account = u == null ? null : u.owner != null ? u.owner : u;
			String pw = new String(c, 5, c.length - 5, StandardCharsets.UTF_8);
			if (account == null || account.password == null || !account.password.equals(pw)) {
				return new Bytes().s(BAD_LOGIN).get();
			}
			s.user = u;
			s.gallery = nextGallery++;
			Nox n = noxOf(s);
			if (n != null) {
				online(n, 2, n.id, n.online);
			}
			return new Bytes().s(OK).get();
		}
		if (s.user == null) {
			return result(NOT_LOGGED_IN);
		}
		if (msgType == 256 && s16(c, 0) == 66) {
			// watch a Nox being set up: it reports on line once it is
			String id = id(c, 2);
			if (id.isEmpty()) {
				return result(NO_NOX);
			}
			s.attended.add(id);
			Nox n = nox(id);
			if (n.online) {
				s.send(POST, (short) 0x0401, serial(), new Bytes().id(id).s(2).b(1).get(), 500);
			}
			return result(OK);
		}
		if (msgType == 514) {
			String id = id(c, 0);
			User.Device d = cloud.devices.get(id);
			String v = noxes.containsKey(id) || d != null && d.type == 2 ? nox(id).version : d != null ? d.version : null;
			if (v == null) {
				return new Bytes().s(NO_DATA).raw(new byte[26]).get();
			}
			return new Bytes().s(OK).id(id).s(s16(c, 14)).s(ver(v)).raw(new byte[8]).get();
		}
		if (msgType == 1025) {
			String id = id(c, 0);
			int type = s16(c, 14);
			Nox n = type == 2 ? nox(id) : noxOf(s);
			boolean on = n != null && n.online && (type == 2 || id.equals(n.restOn) && n.restOnOnline);
			return new Bytes().s(OK).id(id).s(type).b(on ? 1 : 0).get();
		}
		Nox n = noxOf(s);
		if (n == null) {
			return result(NO_NOX);
		}
		if (!n.online) {
			return result(NOX_OFFLINE);
		}
		switch (msgType) {
		case 256: return result(notice(s, n, s16(c, 0), c));
		case 516: return updateInfo(s, n, i32(c, 1));
		case 768: {
			Nox.Alarm a = new Nox.Alarm();
			a.enabled = c[8] == 1;
			a.smart = c[9] == 1;
			a.range = c[10];
			a.hour = c[11];
			a.minute = c[12];
			a.week = c[13] & 0xff;
			a.plays = c[14];
			a.snooze = c[15];
			a.volume = c[16];
			a.light = c[17] & 0xff;
			a.vibrate = c[18];
			a.music = s16(c, 19);
			n.alarms.put(i64(c, 0), a);
			return result(OK);
		}
		case 800:
			if (n.ringing == i64(c, 0)) {
				n.stopRing();
			}
			n.alarms.remove(i64(c, 0));
			return result(OK);
		case 770:
			n.helperEnabled = c[0] == 1;
			n.helperMusicOn = c[1] == 1;
			n.helperMusic = s16(c, 2);
			n.helperVolume = c[4];
			n.helperLight = c[5] & 0xff;
			n.helperRed = c[6] & 0xff;
			n.helperGreen = c[7] & 0xff;
			n.helperBlue = c[8] & 0xff;
			n.helperWhite = c[9] & 0xff;
			n.helperSmart = c[10] == 1;
			n.helperMinutes = c[11] & 0xff;
			return result(OK);
		case 802:
			n.autoCollect.put(s16(c, 14), new int[] {c[16], c[17], c[18], c[19] & 0xff});
			return result(OK);
		case 803: {
			int[] a = n.autoCollect.containsKey(s16(c, 14)) ? n.autoCollect.get(s16(c, 14)) : new int[4];
			return new Bytes().s(OK).id(id(c, 0)).s(s16(c, 14)).b(a[0]).b(a[1]).b(a[2]).b(a[3]).get();
		}
		case 804:
			n.brightness = c[0] & 0xff;
			n.lightMode = c[1];
			n.cycle = c[2];
			n.red = c[3] & 0xff;
			n.green = c[4] & 0xff;
			n.blue = c[5] & 0xff;
			n.white = c[6] & 0xff;
			n.lightOn = true;
			n.lightModeHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			changed(n);
			return result(OK);
		case 805: return new Bytes().s(OK).b(n.lightModeHour).b(n.lightMode).get();
		case 806:
			n.clockSleep = c[16] == 1;
			n.sleepHour = c[17];
			n.sleepMinute = c[18];
			n.wakeHour = c[19];
			n.wakeMinute = c[20];
			return result(OK);
		case 1026: {
			String id = id(c, 0);
			int type = s16(c, 14);
			boolean on = n.collectType == type && id.equals(n.restOn);
			return new Bytes().s(OK).id(id).s(type).b(on ? 1 : 0).i(on ? n.collectStart : 0).get();
		}
		case 1027: {
			User.Device d = cloud.devices.get(id(c, 0));
			short r = pair(s, n, id(c, 0), d == null ? 1 : d.type);
			return r != OK ? result(r) : new Bytes().s(OK).id(n.restOn).b(0).b(n.restOnBattery).get();
		}
		case 1031: return new Bytes().s(OK).raw(n.workMode(System.currentTimeMillis())).get();
		case 68: {
			List<Map<String, Object>> list = c[16] == 2 ? cloud.clockMusic : cloud.sleepMusic;
			int sound = s16(c, 18);
			n.loadOk = false;
			for (Map<String, Object> m : list) {
				if (((Number) m.get("seqid")).intValue() == sound) {
					n.loadOk = file(String.valueOf(m.get("filePath"))) != null;
				}
			}
			n.loadMusic = sound;
			n.loadProgress = 0;
			return result(OK);
		}
		default: return result(SERVER_ERROR);
		}
	}

	/** msgType 256: a command, its sub id first. */
	private short notice(Session s, Nox n, int sub, byte[] c) {
		int now = (int) (System.currentTimeMillis() / 1000);
		switch (sub) {
		case 0: case 53: case 54: // user on line; alarm notify and alarm over: noted
			return OK;
		case 2: case 3:
			n.lightOn = sub == 2;
			break;
		case 4: case 5:
			if (sub == 5) {
				n.stopRing();
			} else if (n.alarms.containsKey(i64(c, 2))) {
				n.ring(i64(c, 2), now);
			} else {
				return NO_DATA;
			}
			break;
		case 7: case 8: {
			int type = s16(c, 16);
			if (sub == 8) {
				s.looking.remove(type);
				return OK;
			}
			short r = type == 2 ? OK : pair(s, n, id(c, 2), type);
			if (r == OK) {
				s.looking.add(type);
				s.lastLive = 0;
			}
			return r;
		}
		case 9: case 10: {
			int type = s16(c, 16), when = i32(c, 22);
			if (sub == 9) {
				short r = type == 2 ? OK : pair(s, n, id(c, 2), type);
				if (r != OK) {
					return r;
				}
				n.collectType = type;
				n.collectStart = when;
				n.collectMember = s.user.id;
			} else if (n.collectType != 0) {
				int minutes = (when - n.collectStart) / 60;
				if (n.collectType != 2 && minutes >= 10) {
					cloud.addNights(Json.write(Arrays.asList(n.night(n.restOn, n.collectType, n.collectMember,
							n.collectStart, minutes, true))));
					push(n, (short) 256, new Bytes().s(0x22).i(minutes).get());
				}
				n.collectType = 0;
			}
			break;
		}
		case 15: case 16: {
			User.Device d = cloud.devices.get(id(c, 2));
			short r = sub == 16 ? OK : pair(s, n, id(c, 2), d == null ? 1 : d.type);
			s.raw = sub == 15 && r == OK;
			return r;
		}
		case 32: return firmware(s, n, id(c, 2), s16(c, 16), s16(c, 19));
		case 48:
			if (c[2] != 0) {
				n.save();
			}
			n.lightOn = true;
			n.brightness = c[3] & 0xff;
			break;
		case 49:
			n.volume = c[3];
			break;
		case 50:
			n.play(c[2], s16(c, 3), n.volume);
			break;
		case 51:
			n.music = 0;
			break;
		case 52:
			if (n.setting == 0) {
				n.restore(false);
			}
			break;
		case 55:
			n.helperAction(c[2], c[3], c[4]);
			break;
		case 56:
			n.restore(true);
			n.setting = c[2];
			n.save();
			return OK;
		case 57:
			n.restore(n.setting == 1 && c[3] == 1);
			n.setting = 0;
			break;
		case 58:
			n.lightOn = true;
			n.red = c[2] & 0xff;
			n.green = c[3] & 0xff;
			n.blue = c[4] & 0xff;
			n.white = c[5] & 0xff;
			break;
		case 67: {
			// the room values of a night the phone monitored, for the report
			int start = i32(c, 22), minutes = i32(c, 26);
			if (minutes <= 0) {
				return NO_DATA;
			}
			cloud.addNights(Json.write(Arrays.asList(n.night(n.id, -1, s.user.id, start, minutes, false))));
			return OK;
		}
		default:
			return SERVER_ERROR;
		}
		changed(n);
		return OK;
	}

	/** The RestOn/Pillow of a command must be the one bound with the Nox's profile; the Nox relays it. */
	private short pair(Session s, Nox n, String bleId, int type) {
		User.Device d = cloud.devices.get(bleId);
		if (d == null || d.owner != s.user || d.type != type) {
			return NO_RESTON;
		}
		if (!bleId.equals(n.restOn)) {
			n.restOn = bleId;
			n.restOnType = type;
		}
		return n.restOnOnline ? OK : RESTON_OFFLINE;
	}

	/** msgType 516: whether the app needs an update, and each device with newer firmware held. */
	private byte[] updateInfo(Session s, Nox n, int appVersionCode) {
		boolean app = false;
		for (Map<String, Object> a : cloud.apps) {
			app |= ((Number) a.get("appVerCode")).intValue() > appVersionCode;
		}
		Bytes o = new Bytes().s(OK).b(app ? 1 : 0);
		User.Device ble = n.restOn == null ? null : cloud.devices.get(n.restOn);
		for (int type = 1; type <= 2; type++) {
			// the app names the device of an entry by type: 1 its RestOn, 2 its Nox
			Map<String, Object> fw = cloud.firmwares.get(type);
			String have = type == 2 ? n.version : ble != null && ble.owner == s.user && ble.type == 1 ? ble.version : null;
			if (fw != null && have != null && ver(String.valueOf(fw.get("devVer"))) > ver(have)) {
				o.s(type).s(ver(String.valueOf(fw.get("devVer"))));
			}
		}
		return o.get();
	}

	/** 256/32: the Nox fetches the held image from the file host, checks its CRC and installs it. */
	private short firmware(Session s, Nox n, String id, int type, int version) {
		Map<String, Object> fw = cloud.firmwares.get(type == 3 ? 1 : type);
		short r = type == 2 ? OK : pair(s, n, id, type);
		if (r != OK) {
			return r;
		}
		if (fw == null || ver(String.valueOf(fw.get("devVer"))) != version) {
			return NO_DATA;
		}
		if (n.fwProgress >= 0) {
			return UPDATING;
		}
		byte[] bin = file(String.valueOf(fw.get("url")));
		CRC32 crc = new CRC32();
		if (bin != null) {
			crc.update(bin);
		}
		n.fwOk = bin != null && crc.getValue() == ((Number) fw.get("crcBin")).longValue();
		n.fwType = type;
		n.fwVersion = String.valueOf(fw.get("devVer"));
		n.fwProgress = 0;
		return OK;
	}

	private byte[] file(String url) {
		int k = url.indexOf("/files/");
		return k < 0 ? null : cloud.files.get(url.substring(k + 7));
	}

	// ---- pushes ----

	/** The Nox a profile uses: the one bound to it, else the last it asked to watch. */
	private Nox noxOf(Session s) {
		for (User.Device d : cloud.devices.values()) {
			if (d.type == 2 && d.owner == s.user) {
				return nox(d.id);
			}
		}
		String last = null;
		for (String id : s.attended) {
			last = id;
		}
		return last == null ? null : nox(last);
	}

	private boolean watches(Session s, Nox n) {
		User.Device d = cloud.devices.get(n.id);
		return s.user != null && (d != null && d.owner == s.user || s.attended.contains(n.id));
	}

	private void push(Nox n, short msgType, byte[] content) {
		for (Session s : sessions) {
			if (watches(s, n)) {
				s.send(POST, msgType, serial(), content, 3 * DELAY_MS);
			}
		}
	}

	private void online(Nox n, int type, String id, boolean on) {
		push(n, (short) 0x0401, new Bytes().id(id).s(type).b(on ? 1 : 0).get());
	}

	/** Pushes the work mode after the light, music or sleep helper changed. */
	private void changed(Nox n) {
		push(n, (short) 1031, n.workMode(System.currentTimeMillis()));
	}

	/**
	 * Serials of pushes are negative: the app's own run 0..32767 (FrameBean.createNewSerialCode) and
	 * it hands any frame whose serial matches a pending request to that request's callback.
	 */
	private short serial() {
		nextSerial = (short) (nextSerial == Short.MIN_VALUE ? -1 : nextSerial - 1);
		return nextSerial;
	}

	/** Every TICK_MS: timers of the Noxes and the live pushes. */
	private void tick() {
		long ms = System.currentTimeMillis();
		int now = (int) (ms / 1000);
		boolean newMinute = ms / 60000 != lastMinute;
		lastMinute = (int) (ms / 60000);
		Calendar cal = Calendar.getInstance();
		for (Nox n : noxes.values()) {
			if (n.helperState == 1 && n.helperMinutes > 0 && ms - n.helperStart >= n.helperMinutes * 60000L) {
				n.endHelper(false, false);
				push(n, (short) 1029, new byte[] {0});
				changed(n);
			}
			if (n.ringing >= 0 && now - n.ringStart >= RING_SECONDS) {
				endAlarm(n.id);
			}
			for (Map.Entry<Long, Nox.Alarm> e : n.alarms.entrySet()) {
				if (newMinute && n.online && n.ringing < 0 && Nox.due(e.getValue(), cal)) {
					n.ring(e.getKey(), now);
					changed(n);
				}
			}
			if (n.fwProgress >= 0) {
				n.fwProgress += 10;
				int state = !n.fwOk && n.fwProgress >= 50 ? 2 : n.fwProgress >= 100 ? 1 : 0;
				if (state == 1) {
					setVersion(n);
				}
				push(n, (short) 256, new Bytes().s(0x21).id(n.fwVersion).s(n.fwType).b(state).b(Math.min(100, n.fwProgress)).get());
				n.fwProgress = state == 0 ? n.fwProgress : -1;
			}
			if (n.loadProgress >= 0) {
				n.loadProgress = n.loadOk ? n.loadProgress + 20 : -1;
				Bytes o = new Bytes().id(n.id).s(2).s(n.loadMusic);
				push(n, (short) 0x45, o.b(n.loadOk ? 0 : 2).b(Math.max(0, n.loadProgress)).get());
				if (n.loadProgress >= 100) {
					n.loadedMusic.add(n.loadMusic);
					push(n, (short) 0x45, new Bytes().id(n.id).s(2).s(n.loadMusic).b(1).b(100).get());
					n.loadProgress = -1;
				}
			}
		}
		for (Session s : sessions) {
			Nox n = s.user == null ? null : noxOf(s);
			if (n == null || !n.online) {
				continue;
			}
			boolean relay = n.restOn != null && n.restOnOnline;
			if (!s.looking.isEmpty() && ms - s.lastLive >= LIVE_MS) {
				s.lastLive = ms;
				for (int type : s.looking) {
					if (type == 2 || relay) {
						byte[] rec = n.record(now, type);
						s.send(POST, (short) 0x0500, serial(), new Bytes().id(type == 2 ? n.id : n.restOn).s(type).b(1).raw(rec).get(), DELAY_MS);
					}
				}
			}
			if (s.raw && relay && ms - s.lastRaw >= 1000) {
				s.lastRaw = ms;
				s.send(POST, (short) 0x0506, serial(), new Bytes().id(n.restOn).s(n.restOnType).i(now).s(50).s(50)
						.raw(n.rawSecond(now)).get(), DELAY_MS);
			}
		}
	}

	/** A finished update: the new version on the device and in the cloud's binding. */
	private void setVersion(Nox n) {
		String id = n.fwType == 2 ? n.id : n.restOn;
		if (n.fwType == 2) {
			n.version = n.fwVersion;
		}
		User.Device d = id == null ? null : cloud.devices.get(id);
		if (d != null) {
			d.version = n.fwVersion;
		}
	}

	// ---- frames ----

	/**
	 * The frames of one message, as FrameBean.FrameBean2Byte lays them out: version 0, from 1,
	 * gallery, type, frame count, frame number, serial, msgType, content, CRC32 of all before, "$_@-";
 * from is 0 here (the app writes 1).
	 * Content holding the terminator is cut after its '$', as PackageUtils.createPackage does.
	 */
	static List<byte[]> frames(int gallery, byte type, short serial, short msgType, byte[] content) {
		List<byte[]> parts = new ArrayList<byte[]>();
		int start = 0;
		for (int i = 0; i + 4 <= content.length; i++) {
			if (content[i] == END[0] && content[i + 1] == END[1] && content[i + 2] == END[2] && content[i + 3] == END[3]) {
				parts.add(Arrays.copyOfRange(content, start, i + 1));
				start = i + 1;
			}
		}
		parts.add(Arrays.copyOfRange(content, start, content.length));
		List<byte[]> frames = new ArrayList<byte[]>();
		for (int k = 0; k < parts.size(); k++) {
			byte[] f = new Bytes().b(0).b(0).i(gallery).b(type).s(parts.size()).s(k).s(serial).s(msgType).raw(parts.get(k)).get();
			CRC32 crc = new CRC32();
			crc.update(f);
			frames.add(new Bytes().raw(f).i(crc.getValue()).raw(END).get());
		}
		return frames;
	}

	private static byte[] result(short r) {
		return new Bytes().s(r).get();
	}

	/** Version "major.minor" as the socket's short: x 100 (LongSocketUpdateInfo, ConfigureLuna2Activity). */
	static int ver(String v) {
		try {
			return Math.round(Float.parseFloat(v) * 100);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static int s16(byte[] b, int off) {
		return (short) ((b[off] & 0xff) | (b[off + 1] & 0xff) << 8);
	}

	static int i32(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	static long i64(byte[] b, int off) {
		return (i32(b, off) & 0xFFFFFFFFL) | (long) i32(b, off + 4) << 32;
	}

	/** A device id: up to 14 ASCII bytes, zero padded. */
	static String id(byte[] b, int off) {
		int end = off;
		while (end < Math.min(b.length, off + 14) && b[end] != 0) {
			end++;
		}
		return new String(b, off, end - off, StandardCharsets.US_ASCII);
	}

	/** Little-endian content builder, in the order of the app's ByteUtils. */
	static final class Bytes {
		private final ByteArrayOutputStream o = new ByteArrayOutputStream();

		Bytes b(int v) {
			o.write(v);
			return this;
		}

		Bytes s(int v) {
			return b(v).b(v >> 8);
		}

		Bytes i(long v) {
			return s((int) v).s((int) (v >> 16));
		}

		/** A device id (or version) as exactly 14 ASCII bytes, zero padded (ByteUtils.Str2Byte). */
		Bytes id(String id) {
			return raw(Arrays.copyOf((id == null ? "" : id).getBytes(StandardCharsets.US_ASCII), 14));
		}

		Bytes raw(byte[] a) {
			o.write(a, 0, a.length);
			return this;
		}

		byte[] get() {
			return o.toByteArray();
		}
	}
}
