/*
 * Stand-in for the app's cloud, for tests and the start command: the HTTP API of
 * config/WebUrlConfig (under getApiUrl(), paths /pro/...), the HTML5 web host (getWebUrl(): licence,
 * ranking and manual pages) and the file host (getFileUrl(): upgrade packages, music, avatars).
 * JDK only (com.sun.net.httpserver). It runs on 127.0.0.1, keeps its state in memory and answers
 * from it. Tests start it in the same JVM (new CloudServer().start(), then seed it with the add*
 * methods, which need the server started for their URLs, and point the app at it through the
 * "TestModel" preferences: WebUrl = getApiUrl(), HTML5_WEB = getWebUrl()); it also runs on its own
 * (main).
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class CloudServer {
	private int wantedPort;
	private HttpServer http;
	private ExecutorService pool;
	private final CloudApi api = new CloudApi(this);
	private final CloudPages pages = new CloudPages(this);
	/** The socket server (address server and long socket) with the Noxes behind it. */
	private SocketServer socket;

	// State, guarded by this object's lock.
	int nextId = 1000, nextSeq = 1;
	/** Music ids 1 (sleep) and 2 (alarm) are the tracks built into the app; held music comes after them. */
	int nextMusic = 3;
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, User.Device> devices = new LinkedHashMap<String, User.Device>();
	/** Session tokens: "sid:" + sid and "remember:" + remember, both naming the user. */
	final Map<String, User> sessions = new HashMap<String, User>();
	/** Users who logged in (or registered) since the start: see session(). */
	/** Friend requests "from>to" -> 1 pending, 3 ignored, 5 friends once and deleted. */
	final Map<String, Integer> requests = new HashMap<String, Integer>();
	/** Uploaded nights {summary, detail, analysis} and remarks, by member id then start time. */
	final Map<Integer, TreeMap<Integer, Map<String, Object>>> nights = new HashMap<Integer, TreeMap<Integer, Map<String, Object>>>();
	final Map<Integer, TreeMap<Integer, Map<String, Object>>> remarks = new HashMap<Integer, TreeMap<Integer, Map<String, Object>>>();
	/** Held upgrade packages (newestApp / deviceVersions entries) and music (allMusic* entries). */
	final List<Map<String, Object>> apps = new ArrayList<Map<String, Object>>();
	final Map<Integer, Map<String, Object>> firmwares = new TreeMap<Integer, Map<String, Object>>();
	final List<Map<String, Object>> sleepMusic = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> clockMusic = new ArrayList<Map<String, Object>>();
	long musicVersion;
	/** The advice and comment set served whole by /pro/data/advicecomment; null when none is held. */
	String advice;
	int adviceVersion;
	/** Files served under /files/, by path below it. */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** What users sent: feedback {lang, email, message, userId} and mails the cloud would send. */
	public final List<Map<String, Object>> feedback = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	public final List<String> mails = Collections.synchronizedList(new ArrayList<String>());

	public CloudServer() {
		this(0);
	}

	/** @param port the port to listen on, 0 for a free one */
	public CloudServer(int port) {
		this.wantedPort = port;
	}

	public synchronized CloudServer start() throws IOException {
		if (http != null) {
			return this;
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 50);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "cloud-stand-in");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.start();
		// started again after a stop, it listens where it did
		wantedPort = http.getAddress().getPort();
		socket = new SocketServer(this).start();
		return this;
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
			http = null;
			socket.stop();
			socket = null;
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** SERVER_HOST of the app (the TestModel "WebUrl"). */
	public String getApiUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** HTML5_Web of the app (the TestModel "HTML5_WEB"). */
	public String getWebUrl() {
		return getApiUrl() + "/h5";
	}

	public String getFileUrl() {
		return getApiUrl() + "/files";
	}

	/** SOCKETADRESS and SOCKETPORT of the app (the TestModel "SocketIP" and "SocketPoint"). */
	public String getSocketHost() {
		return socket.getHost();
	}

	public int getSocketPort() {
		return socket.getPort();
	}

	/** The socket server, through which tests reach a Nox: getSocketServer().nox(deviceId). */
	public SocketServer getSocketServer() {
		return socket;
	}

	// ---- seeding and inspection, for tests ----

	/** Adds an account as if registered; returns its user id. */
	public synchronized int addAccount(String email, String password, String nickname) {
		if (account(email) != null) {
			throw new IllegalArgumentException("account exists: " + email);
		}
		User u = newUser();
		u.email = email;
		u.password = password;
		u.nickname = nickname == null ? "" : nickname;
		return u.id;
	}

	/** Adds a family member to an account; returns the member's id. */
	public synchronized int addMember(String accountEmail, String nickname) {
		User a = need(accountEmail);
		User m = newUser();
		m.nickname = nickname;
		m.owner = a;
		a.members.add(m);
		return m.id;
	}

	/** Makes the next log in of an account with members ask which profile is the main one. */
	public synchronized void setChooseMain(String email, boolean choose) {
		need(email).chooseMain = choose;
	}

	public synchronized void addDevice(String email, int type, String deviceId, String version) {
		addDevice(need(email).id, type, deviceId, version);
	}

	/** Binds a device to any profile (an account or a member), as /pro/account/device/bind does. */
	public synchronized void addDevice(int userId, int type, String deviceId, String version) {
		if (users.get(userId) == null) {
			throw new IllegalArgumentException("no user " + userId);
		}
		User.Device d = bind(users.get(userId), type, deviceId, "");
		d.version = version == null ? "" : version;
	}

	public synchronized void makeFriends(String email1, String email2) {
		User a = need(email1), b = need(email2);
		a.friends.add(b.id);
		b.friends.add(a.id);
	}

	/** A pending request from one account to follow another. */
	public synchronized void addFriendRequest(String fromEmail, String toEmail) {
		requests.put(need(fromEmail).id + ">" + need(toEmail).id, 1);
	}

	/** Holds an app package for the update check; returns its download URL. */
	public synchronized String addAppPackage(int verCode, String verName, String descr, boolean force, byte[] apk) {
		String url = putFile("app/app-" + verName + ".apk", apk);
		apps.add(Json.obj("appVerCode", verCode, "appVerName", verName, "descr", descr, "url", url,
				"force", force ? 1 : 0));
		return url;
	}

	/** Withdraws every held app package: the update check offers none again. */
	public synchronized void removeAppPackages() {
		apps.clear();
	}

	/**
	 * Holds a device firmware (devType 1 RestOn/Pillow, 2 Nox) with version "M.m" for the update
	 * check; crcBin is the CRC32 of the image, crcDes that of the description. Returns its URL.
	 */
	public synchronized String addFirmware(int devType, String version, String descr, boolean forced, byte[] bin) {
		String url = putFile("fw/" + devType + "-" + version + ".bin", bin);
		firmwares.put(devType, Json.obj("devType", devType, "devVer", version, "descr", descr, "url", url,
				"crcBin", crc(bin), "crcDes", crc(descr.getBytes(StandardCharsets.UTF_8)),
				"forcedVer", forced ? version : "0"));
		return url;
	}

	/** Withdraws a device firmware from the update check. */
	public synchronized void removeFirmware(int devType) {
		firmwares.remove(devType);
	}

	/** Holds a sleep-helper (clock false) or alarm (clock true) music file; returns its seqid. */
	public synchronized int addMusic(boolean clock, String name, String format, byte[] data) {
		int seq = nextMusic++;
		String url = putFile("music/" + seq + "." + format, data);
		(clock ? clockMusic : sleepMusic).add(Json.obj("seqid", seq, "format", format, "filePath", url,
				"name", name, "size", data.length));
		musicVersion++;
		return seq;
	}

	/** Holds an advice and comment set ({status, data:{version, zhAdvices, enAdvices}}). */
	@SuppressWarnings("unchecked")
	public synchronized void setAdviceComment(String json) {
		Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) Json.parse(json)).get("data");
		adviceVersion = ((Number) data.get("version")).intValue();
		advice = json;
	}

	/** Stores nights as /pro/data/history/upload does (a JSON array of {summary, detail, analysis}). */
	public synchronized int addNights(String historyListJson) {
		return api.storeNights(historyListJson, null);
	}

	/** Stores a profile's remarks as /pro/data/remark/upload does (a JSON array of RemarkBean). */
	@SuppressWarnings("unchecked")
	public synchronized void addRemarks(int memberId, String remarkListJson) {
		for (Object o : (List<Object>) Json.parse(remarkListJson)) {
			Map<String, Object> b = (Map<String, Object>) o;
			b.put("memberId", (long) memberId);
			TreeMap<Integer, Map<String, Object>> m = remarks.get(memberId);
			if (m == null) {
				remarks.put(memberId, m = new TreeMap<Integer, Map<String, Object>>());
			}
			m.put(((Number) b.get("startTime")).intValue(), b);
		}
	}

	public synchronized User user(String email) {
		return account(email);
	}

	public synchronized User user(int id) {
		return users.get(id);
	}

	/** The nights held for a profile, oldest first. */
	public synchronized List<Map<String, Object>> nights(int memberId) {
		TreeMap<Integer, Map<String, Object>> m = nights.get(memberId);
		return m == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(m.values());
	}

	public synchronized List<Map<String, Object>> remarks(int memberId) {
		TreeMap<Integer, Map<String, Object>> m = remarks.get(memberId);
		return m == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(m.values());
	}

	/** The profile a device is bound to, null when unbound (for the socket stand-in). */
	public synchronized User deviceOwner(String deviceId) {
		User.Device d = devices.get(deviceId);
		return d == null ? null : d.owner;
	}

	/** A bound device (its version and owner), null when unbound. */
	public synchronized User.Device device(String deviceId) {
		return devices.get(deviceId);
	}

	// ---- state helpers ----

	/** The user of a request: by its sid (cookie, or the rank page's query) or remember cookie. */
	User session(Req r) {
		String sid = r.cookies.containsKey("sid") ? r.cookies.get("sid") : r.params.get("sid");
		User u = sessions.get("sid:" + sid);
		if (u == null) {
			u = sessions.get("remember:" + r.cookies.get("remember"));
		}
		return u;
	}

	User newUser() {
		User u = new User(++nextId);
		users.put(u.id, u);
		u.ext.put("temperatureType", 1L);
		return u;
	}

	User account(String email) {
		for (User u : users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(email.trim())) {
				return u;
			}
		}
		return null;
	}

	private User need(String email) {
		User u = account(email);
		if (u == null) {
			throw new IllegalArgumentException("no account " + email);
		}
		return u;
	}

	/** Binds a device to u in its slot (the Nox, or the one BLE device), unbinding the slot's old one. */
	User.Device bind(User u, int type, String deviceId, String name) {
		for (User.Device d : new ArrayList<User.Device>(devices.values())) {
			if (d.owner == u && (d.type == 2) == (type == 2) && !d.id.equals(deviceId)) {
				devices.remove(d.id);
			}
		}
		User.Device d = devices.get(deviceId);
		if (d == null || d.type != type) {
			d = new User.Device(type, deviceId);
			devices.put(deviceId, d);
		}
		d.owner = u;
		if (name != null && name.length() > 0) {
			d.name = name;
		} else if (d.name.isEmpty()) {
			d.name = deviceId; // a bind that sends no name: the device shows its id
		}
		return d;
	}

	List<User.Device> devicesOf(User u) {
		List<User.Device> l = new ArrayList<User.Device>();
		for (User.Device d : devices.values()) {
			if (d.owner == u) {
				l.add(d);
			}
		}
		return l;
	}

	String putFile(String path, byte[] data) {
		// The app's upgrade download reads in Content-Length / 50 byte steps.
		if (!path.startsWith("avatar/") && data.length < 50) {
			throw new IllegalArgumentException("a package or music file must hold at least 50 bytes");
		}
		files.put(path, data);
		return getFileUrl() + "/" + path;
	}

	private static long crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return c.getValue();
	}

	// ---- HTTP ----

	/** One request: its parameters (query, form or multipart text parts), cookies, headers, upload. */
	static class Req {
		String path;
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, String> cookies = new HashMap<String, String>();
		HttpExchange ex;
		byte[] file;
		String fileName = "", setCookie;

		String p(String k) {
			String v = params.get(k);
			return v == null ? "" : v.trim();
		}

		int i(String k) {
			try {
				return (int) Double.parseDouble(p(k));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		String header(String k) {
			String v = ex.getRequestHeaders().getFirst(k);
			return v == null ? "" : v.trim();
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			Req r = new Req();
			r.ex = ex;
			r.path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			form(r.params, ex.getRequestURI().getRawQuery());
			String type = r.header("Content-Type");
			if (type.startsWith("multipart/form-data")) {
				multipart(r, body, type.substring(type.indexOf("boundary=") + 9).trim());
			} else {
				form(r.params, new String(body, StandardCharsets.UTF_8));
			}
			List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
			if (cookieHeaders != null) {
				for (String h : cookieHeaders) {
					for (String c : h.split(";")) {
						int eq = c.indexOf('=');
						if (eq > 0) {
							r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
						}
					}
				}
			}
			if (r.path.startsWith("/pro/")) {
				Object reply;
				synchronized (this) {
					reply = api.handle(r);
				}
				if (reply == null) {
					send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
					return;
				}
				if (r.setCookie != null) {
					// One header holding both parts, without spaces: the app splits it on ';' and
					// keeps the parts starting with "sid" and "remember".
					ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
				}
				byte[] out = (reply instanceof String ? (String) reply : Json.write(reply)).getBytes(StandardCharsets.UTF_8);
				send(ex, 200, "application/json;charset=UTF-8", out);
			} else if (r.path.startsWith("/h5/")) {
				String html;
				synchronized (this) {
					html = pages.page(r);
				}
				send(ex, html == null ? 404 : 200, "text/html;charset=UTF-8",
						(html == null ? "<html><body>Not found</body></html>" : html).getBytes(StandardCharsets.UTF_8));
			} else if (r.path.startsWith("/files/")) {
				byte[] data;
				synchronized (this) {
					data = files.get(r.path.substring(7));
				}
				String name = r.path.toLowerCase();
				String ctype = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
						: name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
				send(ex, data == null ? 404 : 200, ctype, data == null ? new byte[0] : data);
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(data);
			os.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void form(Map<String, String> into, String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			try {
				if (eq > 0) {
					into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} else if (!pair.isEmpty()) {
					into.put(URLDecoder.decode(pair, "UTF-8"), "");
				}
			} catch (IOException | IllegalArgumentException e) {
				// a malformed pair is dropped
			}
		}
	}

	/** Text parts become parameters; the part named "file" is the upload. */
	private static void multipart(Req r, byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int headStart = pos + delim.length + 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headStart);
			if (headEnd < 0 || next < 0 || headEnd > next) {
				return;
			}
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			byte[] part = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
			String name = attr(head, "name");
			if ("file".equals(name)) {
				r.file = part;
				r.fileName = attr(head, "filename");
			} else if (name != null) {
				r.params.put(name, new String(part, StandardCharsets.UTF_8));
			}
			pos = next + 2;
		}
	}

	private static String attr(String head, String key) {
		int k = head.indexOf(" " + key + "=\"");
		if (k < 0) {
			k = head.indexOf(";" + key + "=\"");
		}
		if (k < 0) {
			return null;
		}
		int start = k + key.length() + 3;
		return head.substring(start, head.indexOf('"', start));
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Runs on its own: java cloud.CloudServer [port] [advice_comment.json]. */
	public static void main(String[] args) throws Exception {
		CloudServer s = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
		if (args.length > 1) {
			s.setAdviceComment(new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8));
		}
		System.out.println("api   " + s.getApiUrl());
		System.out.println("web   " + s.getWebUrl());
		System.out.println("files " + s.getFileUrl());
		System.out.println("socket " + s.getSocketHost() + ":" + s.getSocketPort());
		Thread.currentThread().join();
	}
}
