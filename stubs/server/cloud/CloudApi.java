/*
 * Part of the stand-in for the app's cloud (for tests and the start command): the endpoints of
 * config/WebUrlConfig under /pro/, in the form utils/HttpUtil sends them (form-encoded POST, the
 * avatar as multipart part "file") and answered as the app's parsers read them:
 * {"status":0,"msg":...,"data":...}, status 0 meaning success. Runs under the server's lock.
 */
package cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

final class CloudApi {
	static final int OK = 0, FAIL = 1, NOT_LOGGED_IN = 1000, ACCOUNT_EXISTS = 2001, NO_ACCOUNT = 2002,
			BAD_LOGIN = 2003, BAD_OLD_PASSWORD = 2004;
	/** Nights and remarks per page of a download. */
	static final int PAGE = 10;
	private final CloudServer s;

	CloudApi(CloudServer s) {
		this.s = s;
	}

	/** The reply (a JSON value, or a String sent as it is), or null for an unknown path. */
	Object handle(CloudServer.Req r) {
		String p = r.path.substring(4);
		switch (p) { // open without a session
		case "/version/update/v2": return checkUpdate();
		case "/account/login": return login(r);
		case "/account/register": return register(r);
		case "/account/pwd/forget": return forgetPassword(r);
		case "/account/activate/send": return sendCheckCode(r);
		case "/data/advicecomment": return s.advice != null ? s.advice : fail(FAIL, "no advice set held");
		}
		User u = s.session(r);
		if (u == null) {
			return fail(NOT_LOGGED_IN, "not logged in");
		}
		switch (p) {
		case "/account/pwd/reset": return changePassword(r, u);
		case "/account/user/edit": return editProfile(r, u);
		case "/account/user/avator": return uploadAvatar(r, u);
		case "/account/user/ext/edit": return editExt(r, u);
		case "/account/timezone":
			u.timezone = toInt(r.header("S-timezone"));
			return ok(null);
		case "/account/device/info": return deviceList(u);
		case "/account/device/isbind": {
			User.Device d = s.devices.get(r.p("deviceId"));
			return ok(d != null && d.owner != u);
		}
		case "/account/device/bind": return bindDevice(r, u);
		case "/account/device/unbind":
		case "/account/device/version": return deviceChange(r, u, p.endsWith("unbind"));
		case "/feedback/upload":
			if (r.p("message").trim().isEmpty()) {
				return fail(FAIL, "empty message");
			}
			s.feedback.add(Json.obj("lang", r.p("lang"), "email", r.p("email"), "message", r.p("message"), "userId", u.id));
			return ok(null);
		case "/account/sleep/aiding": return sleepHelperInfo(r, u);
		case "/account/sleep/aiding/replace":
			if (u.aiding == null) {
				u.aiding = new LinkedHashMap<String, Object>();
			}
			u.aiding.putAll(ints(r, "flag", "musicSeqid", "volum", "aidingTime"));
			// sent as smartStop, read back as smartStopFlag
			u.aiding.put("smartStopFlag", r.i("smartStop"));
			return ok(null);
		case "/account/sleep/remind": {
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			if (u.remind != null) {
				data.put("remind", u.remind);
			}
			if (u.timing != null) {
				data.put("timing", u.timing);
			}
			return ok(data);
		}
		case "/account/sleep/remind/replace":
			u.remind = ints(r, "flag", "weekday", "hour", "minute");
			return ok(null);
		case "/account/sleep/timing/replace":
			u.timing = ints(r, "flag", "weekday", "hour", "minute");
			return ok(null);
		case "/account/sleep/clock/repalce": {
			int seq = r.i("seqid");
			if (!u.clocks.containsKey(seq)) {
				seq = s.nextSeq++;
			}
			Map<String, Object> c = ints(r, "isOpen", "weekday", "hour", "minute", "cycle", "lazy", "volum",
					"musicSeqid", "smartFlag", "smartOffset", "lightIntensity");
			c.put("seqid", seq);
			u.clocks.put(seq, c);
			return ok(Json.obj("seqid", seq));
		}
		case "/account/sleep/clock/del":
			return u.clocks.remove(r.i("seqid")) != null ? ok(null) : fail(FAIL, "no such clock");
		case "/old/member/choose": return chooseMain(r, u);
		case "/old/member/create": return memberToAccount(r, u);
		case "/old/member/del": {
			User m = member(u, r.i("memberId"));
			if (m == null || !u.email.equalsIgnoreCase(r.p("username").trim())) {
				return fail(FAIL, "no such member");
			}
			u.members.remove(m);
			for (User.Device d : s.devicesOf(m)) {
				s.devices.remove(d.id);
			}
			return ok(null);
		}
		case "/account/user/search": return search(r, u);
		case "/account/friend/request/list": {
			List<Object> l = new ArrayList<Object>();
			for (Map.Entry<String, Integer> e : s.requests.entrySet()) {
				if (e.getValue() == 1 && e.getKey().endsWith(">" + u.id)) {
					l.add(user(s.users.get(toInt(e.getKey().substring(0, e.getKey().indexOf('>')))), u));
				}
			}
			return ok(l);
		}
		case "/account/friend/agree":
		case "/account/friend/ignore": {
			User f = s.users.get(r.i("friendUserId"));
			if (f == null || !Integer.valueOf(1).equals(s.requests.get(f.id + ">" + u.id))) {
				return fail(FAIL, "no such friend request");
			}
			if (p.endsWith("ignore")) {
				s.requests.put(f.id + ">" + u.id, 3);
				return ok(null);
			}
			befriend(u, f);
			return ok(Json.obj("friends", friends(u)));
		}
		case "/account/friend/request/v2": return follow(r, u);
		case "/account/friend/del": {
			User f = s.users.get(r.i("friendUserId"));
			if (f == null || !u.friends.remove(f.id)) {
				return fail(FAIL, "not a friend");
			}
			f.friends.remove(u.id);
			s.requests.put(u.id + ">" + f.id, 5);
			s.requests.put(f.id + ">" + u.id, 5);
			return ok(null);
		}
		case "/account/friend/remark":
			if (!u.friends.contains(r.i("friendUserId"))) {
				return fail(FAIL, "not a friend");
			}
			u.remarkNames.put(r.i("friendUserId"), r.p("remarkName"));
			return ok(null);
		case "/account/third/bind": {
			Map<String, Object> pf = new LinkedHashMap<String, Object>();
			for (String k : new String[] {"account", "nickname", "otherInfo", "uid"}) {
				pf.put(k, r.p(k));
			}
			pf.put("platform", r.i("platform"));
			pf.put("userId", u.id);
			pf.put("createTime", String.valueOf(System.currentTimeMillis() / 1000));
			u.platforms.add(pf);
			return ok(null);
		}
		case "/data/history/count":
			if (!canSee(u, r.i("userId"))) {
				return fail(FAIL, "no access to this member's data");
			}
			return ok(Json.obj("count", range(s.nights, r.i("userId"), r).size()));
		case "/data/history":
			if (!canSee(u, r.i("userId"))) {
				return fail(FAIL, "no access to this member's data");
			}
			return ok(page(range(s.nights, r.i("userId"), r), r.i("page")));
		case "/data/history/upload":
			return storeNights(r.p("historyList"), u) > 0 ? ok(null) : fail(FAIL, "no night could be stored");
		case "/data/remark":
			if (!canSee(u, r.i("memberId"))) {
				return fail(FAIL, "no access to this member's data");
			}
			return ok(page(range(s.remarks, r.i("memberId"), r), r.i("page")));
		case "/data/remark/upload": return storeRemarks(r, u);
		default: return null;
		}
	}

	// ---- account ----

	private Object login(CloudServer.Req r) {
		User u = s.account(r.p("username"));
		// 2003 is the status the app takes as "do not fall back to the offline log in".
		if (u == null) {
			return fail(BAD_LOGIN, "account does not exist");
		}
		if (!u.password.equals(r.p("password"))) {
			return fail(BAD_LOGIN, "wrong password");
		}
		openSession(r, u);
		if (u.chooseMain && !u.members.isEmpty()) {
			List<Object> all = new ArrayList<Object>();
			all.add(user(u, u));
			all.addAll(members(u));
			return ok(Json.obj("fistLogin2", true, "members", all));
		}
		Map<String, Object> data = Json.obj("fistLogin2", false);
		if (s.advice != null) {
			data.put("system", Json.obj("adviceCommentVersion", String.valueOf(s.adviceVersion)));
		}
		data.put("user", user(u, u));
		data.put("userExt", u.ext);
		data.put("friends", friends(u));
		data.put("members", members(u));
		data.put("thirdPlatform", u.platforms);
		return ok(data);
	}

	private Object register(CloudServer.Req r) {
		String email = r.p("username").trim(), pw = r.p("password");
		if (!email.matches("[^@\\s]+@[^@\\s]+")) {
			return fail(FAIL, "invalid e-mail address");
		}
		if (pw.length() < 6 || !pw.equals(r.p("password2"))) {
			return fail(FAIL, "the password is too short or the two differ");
		}
		if (s.account(email) != null) {
			return fail(ACCOUNT_EXISTS, "account already exists");
		}
		User u = s.newUser();
		u.email = email;
		u.password = pw;
		openSession(r, u);
		return ok(user(u, u));
	}

	private Object forgetPassword(CloudServer.Req r) {
		User u = s.account(r.p("username"));
		if (u == null) {
			return fail(NO_ACCOUNT, "account does not exist");
		}
		s.mails.add("password reset link to " + u.email);
		return ok(null);
	}

	private Object sendCheckCode(CloudServer.Req r) {
		if (r.p("username").trim().isEmpty()) {
			return fail(FAIL, "no number");
		}
		s.mails.add("check code " + (100000 + new java.util.Random().nextInt(900000)) + " to " + r.p("username").trim());
		return ok(null);
	}

	private Object changePassword(CloudServer.Req r, User u) {
		if (!u.password.equals(r.p("password"))) {
			return fail(BAD_OLD_PASSWORD, "the old password is wrong");
		}
		String n = r.p("newPassword");
		if (n.length() < 6 || !n.equals(r.p("newPassword2"))) {
			return fail(FAIL, "the new password is too short or the two differ");
		}
		u.password = n;
		return ok(null);
	}

	private Object editProfile(CloudServer.Req r, User u) {
		if (r.params.containsKey("nickname")) {
			u.nickname = r.p("nickname");
		}
		if (r.params.containsKey("birthday")) {
			u.birthday = r.p("birthday");
		}
		if (r.params.containsKey("gender")) {
			u.gender = r.i("gender");
		}
		if (r.params.containsKey("height")) {
			u.height = r.i("height");
		}
		if (r.params.containsKey("weight")) {
			u.weight = r.i("weight");
		}
		return ok(user(u, u));
	}

	private Object uploadAvatar(CloudServer.Req r, User u) {
		if (r.file == null || r.file.length == 0) {
			return fail(FAIL, "no file");
		}
		String ext = r.fileName.toLowerCase().endsWith("png") ? ".png" : ".jpg";
		u.avatar = s.putFile("avatar/" + u.id + "-" + (s.nextSeq++) + ext, r.file);
		return ok(Json.obj("filePath", u.avatar));
	}

	private Object editExt(CloudServer.Req r, User u) {
		if (r.params.isEmpty()) {
			return fail(FAIL, "nothing to save");
		}
		for (Map.Entry<String, String> e : r.params.entrySet()) {
			u.ext.put(e.getKey(), e.getValue().matches("-?\\d{1,9}") ? (Object) Long.valueOf(e.getValue()) : e.getValue());
		}
		return ok(null);
	}

	/** The first log in of an old account: the chosen profile becomes the account, the others its members. */
	private Object chooseMain(CloudServer.Req r, User u) {
		int mid = r.i("memberId");
		User m = mid == u.id ? u : member(u, mid);
		if (m == null || !u.email.equalsIgnoreCase(r.p("username").trim())) {
			return fail(FAIL, "no such member");
		}
		if (m != u) {
			m.email = u.email;
			m.password = u.password;
			u.email = null;
			u.password = null;
			m.owner = null;
			u.members.remove(m);
			m.members.addAll(u.members);
			m.members.add(u);
			u.members.clear();
			for (User x : m.members) {
				x.owner = m;
			}
			m.platforms.addAll(u.platforms);
			u.platforms.clear();
			for (Map.Entry<String, User> e : s.sessions.entrySet()) {
				if (e.getValue() == u) {
					e.setValue(m);
				}
			}
		}
		u.chooseMain = false;
		m.chooseMain = false;
		return ok(Json.obj("user", user(m, m), "friends", friends(m), "members", members(m)));
	}

	/** A family member gets its own e-mail and password; the two become friends. */
	private Object memberToAccount(CloudServer.Req r, User u) {
		User m = member(u, r.i("memberId"));
		String email = r.p("username").trim(), pw = r.p("password");
		if (m == null) {
			return fail(FAIL, "no such member");
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+")) {
			return fail(FAIL, "invalid e-mail address");
		}
		if (s.account(email) != null) {
			return fail(ACCOUNT_EXISTS, "account already exists");
		}
		if (pw.length() < 6 || !pw.equals(r.p("password2"))) {
			return fail(FAIL, "the password is too short or the two differ");
		}
		m.email = email;
		m.password = pw;
		m.owner = null;
		u.members.remove(m);
		befriend(u, m);
		return ok(null);
	}

	// ---- devices ----

	private Object deviceList(User u) {
		List<Object> l = new ArrayList<Object>();
		for (User.Device d : s.devicesOf(u)) {
			String version = d.type == 2 ? s.getSocketServer().nox(d.id).version : d.version; // a Nox tells its own
			l.add(Json.obj("deviceType", d.type, "deviceId", d.id, "deviceName", d.name, "deviceVersion", version));
		}
		return ok(l);
	}

	private Object bindDevice(CloudServer.Req r, User u) {
		int type = r.i("deviceType");
		String id = r.p("deviceId").trim();
		if (id.isEmpty() || type < 1 || type > 3) {
			return fail(FAIL, "bad device");
		}
		User.Device d = s.devices.get(id);
		if (d != null && d.owner != u) {
			return fail(FAIL, "the device is bound to another account");
		}
		s.bind(u, type, id, r.p("deviceName"));
		return ok(null);
	}

	private Object deviceChange(CloudServer.Req r, User u, boolean unbind) {
		User.Device d = s.devices.get(r.p("deviceId").trim());
		if (d == null || d.owner != u) {
			return fail(FAIL, "the device is not bound to this account");
		}
		if (unbind) {
			s.devices.remove(d.id);
		} else {
			d.version = r.p("deviceVersion");
		}
		return ok(null);
	}

	private Object checkUpdate() {
		Map<String, Object> newest = null;
		for (Map<String, Object> a : s.apps) {
			if (newest == null || (Integer) a.get("appVerCode") > (Integer) newest.get("appVerCode")) {
				newest = a;
			}
		}
		Map<String, Object> data = Json.obj("deviceVersions", new ArrayList<Object>(s.firmwares.values()));
		if (newest != null) {
			data.put("newestApp", newest);
		}
		return ok(data);
	}

	private Object sleepHelperInfo(CloudServer.Req r, User u) {
		Map<String, Object> data = Json.obj("musicVersion", s.musicVersion);
		long have;
		try {
			have = Long.parseLong(r.p("musicVersion").trim());
		} catch (NumberFormatException e) {
			have = 0;
		}
		// the music lists only when the app's copy is older
		if (have < s.musicVersion) {
			data.put("allMusicSleep", s.sleepMusic);
			data.put("allMusicClock", s.clockMusic);
		}
		List<Object> clocks = new ArrayList<Object>();
		for (Map<String, Object> c : u.clocks.values()) {
			Map<String, Object> out = new LinkedHashMap<String, Object>(c);
			// Saved as the bit mask (bit i = day i), read back as the 8-entry array text whose
			// entry 7 - i holds day i (JsonParser.parseClock).
			int mask = (Integer) c.get("weekday");
			StringBuilder sb = new StringBuilder("[0");
			for (int bit = 6; bit >= 0; bit--) {
				sb.append(',').append((mask >> bit) & 1);
			}
			out.put("weekday", sb.append(']').toString());
			clocks.add(out);
		}
		data.put("alarmClock", clocks);
		if (u.aiding != null) {
			data.put("sleepAiding", u.aiding);
		}
		return ok(data);
	}

	// ---- friends ----

	private Object search(CloudServer.Req r, User u) {
		User t = s.account(r.p("username"));
		if (t == null) {
			return fail(NO_ACCOUNT, "account does not exist");
		}
		if (t == u) {
			return fail(FAIL, "this is your own account");
		}
		List<Object> devs = new ArrayList<Object>();
		for (User.Device d : s.devicesOf(t)) {
			Map<String, Object> m = Json.obj("deviceType", d.type, "deviceId", d.id);
			if (d.version.matches("\\d+(\\.\\d+)?")) {
				m.put("deviceVersion", Double.valueOf(d.version));
			}
			devs.add(m);
		}
		// SleepConfig.RELATIONSHIP_*: 1 asked, 2 asked by them, 3 ignored, 4 friends, 5 deleted
		int rel = 0;
		Integer mine = s.requests.get(u.id + ">" + t.id);
		if (u.friends.contains(t.id)) {
			rel = 4;
		} else if (Integer.valueOf(1).equals(s.requests.get(t.id + ">" + u.id))) {
			rel = 2;
		} else if (mine != null) {
			rel = mine;
		}
		return ok(Json.obj("relationship", rel, "userInfo", user(t, u), "devices", devs));
	}

	private Object follow(CloudServer.Req r, User u) {
		User t = s.account(r.p("username"));
		if (t == null) {
			return fail(NO_ACCOUNT, "account does not exist");
		}
		if (t == u || u.friends.contains(t.id)) {
			return fail(FAIL, t == u ? "this is your own account" : "already friends");
		}
		if (Integer.valueOf(1).equals(s.requests.get(t.id + ">" + u.id))) {
			befriend(u, t); // both asked
		} else {
			s.requests.put(u.id + ">" + t.id, 1);
		}
		return ok(null);
	}

	private void befriend(User a, User b) {
		a.friends.add(b.id);
		b.friends.add(a.id);
		s.requests.remove(a.id + ">" + b.id);
		s.requests.remove(b.id + ">" + a.id);
	}

	// ---- nights and remarks ----

	/** Stores {summary, detail, analysis} items by summary.memberId and startTime; returns how many. */
	@SuppressWarnings("unchecked")
	int storeNights(String json, User u) {
		int n = 0;
		try {
			for (Object o : (List<Object>) Json.parse(json)) {
				Map<String, Object> item = (Map<String, Object>) o;
				Map<String, Object> sum = (Map<String, Object>) item.get("summary");
				int mid = toInt(String.valueOf(sum.get("memberId")));
				if (mid == 0 && u != null) {
					mid = u.id;
					sum.put("memberId", (long) mid);
				}
				if (u != null && !canWrite(u, mid)) {
					continue;
				}
				store(s.nights, mid).put(toInt(String.valueOf(sum.get("startTime"))), item);
				n++;
			}
		} catch (RuntimeException e) {
			return n;
		}
		return n;
	}

	@SuppressWarnings("unchecked")
	private Object storeRemarks(CloudServer.Req r, User u) {
		int mid = r.i("memberId");
		if (!canWrite(u, mid)) {
			return fail(FAIL, "no access to this member's data");
		}
		List<Object> list;
		try {
			list = (List<Object>) Json.parse(r.p("remarkList"));
		} catch (RuntimeException e) {
			return fail(FAIL, "bad remarkList");
		}
		for (Object o : list) {
			Map<String, Object> b = (Map<String, Object>) o;
			b.put("memberId", (long) mid);
			store(s.remarks, mid).put(toInt(String.valueOf(b.get("startTime"))), b);
		}
		return ok(null);
	}

	private static TreeMap<Integer, Map<String, Object>> store(Map<Integer, TreeMap<Integer, Map<String, Object>>> all, int id) {
		TreeMap<Integer, Map<String, Object>> m = all.get(id);
		if (m == null) {
			m = new TreeMap<Integer, Map<String, Object>>();
			all.put(id, m);
		}
		return m;
	}

	/** Entries with startTime..endTime (inclusive), oldest first for order 1, else newest first. */
	private static List<Map<String, Object>> range(Map<Integer, TreeMap<Integer, Map<String, Object>>> all, int id, CloudServer.Req r) {
		TreeMap<Integer, Map<String, Object>> m = all.get(id);
		int a = r.i("startTime"), b = r.i("endTime");
		if (m == null || b < a) {
			return new ArrayList<Map<String, Object>>();
		}
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>(m.subMap(a, true, b, true).values());
		if (r.i("order") != 1) {
			Collections.reverse(l);
		}
		return l;
	}

	private static Map<String, Object> page(List<Map<String, Object>> l, int page) {
		int pages = (l.size() + PAGE - 1) / PAGE;
		page = Math.max(page, 1);
		List<Map<String, Object>> sub = page > pages ? new ArrayList<Map<String, Object>>()
				: l.subList((page - 1) * PAGE, Math.min(l.size(), page * PAGE));
		return Json.obj("recordCount", l.size(), "totalPages", pages, "targetPage", page, "recordList", sub);
	}

	private boolean canWrite(User u, int id) {
		return id == u.id || member(u, id) != null;
	}

	private boolean canSee(User u, int id) {
		return canWrite(u, id) || u.friends.contains(id);
	}

	// ---- replies ----

	/** The user object of JsonParser.parseUserInfo, as the viewer sees it (with the viewer's remark name). */
	Map<String, Object> user(User t, User viewer) {
		String birthday = t.birthday.isEmpty() || t.birthday.contains(" ") ? t.birthday : t.birthday + " 00:00:00";
		String remark = viewer.remarkNames.get(t.id);
		Map<String, Object> m = Json.obj("userId", t.id, "email", t.email == null ? "" : t.email,
				"nickname", t.nickname, "remarkName", remark == null ? "" : remark, "gender", t.gender,
				"height", t.height, "weight", t.weight, "birthday", birthday, "mobile", t.mobile, "avatar", t.avatar);
		// one device per user object: the BLE device, else the Nox
		for (User.Device d : s.devicesOf(t)) {
			if (d.type != 2 || !m.containsKey("deviceId")) {
				m.put("deviceId", d.id);
			}
		}
		return m;
	}

	private List<Object> friends(User u) {
		List<Object> l = new ArrayList<Object>();
		for (Integer id : u.friends) {
			l.add(user(s.users.get(id), u));
		}
		return l;
	}

	private List<Object> members(User u) {
		List<Object> l = new ArrayList<Object>();
		for (User m : u.members) {
			l.add(user(m, u));
		}
		return l;
	}

	private static User member(User u, int id) {
		for (User m : u.members) {
			if (m.id == id) {
				return m;
			}
		}
		return null;
	}

	private void openSession(CloudServer.Req r, User u) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		String remember = UUID.randomUUID().toString().replace("-", "");
		s.sessions.put("sid:" + sid, u);
		s.sessions.put("remember:" + remember, u);
		r.setCookie = "sid=" + sid + ";remember=" + remember + ";Path=/";
	}

	private static Map<String, Object> ints(CloudServer.Req r, String... keys) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : keys) {
			m.put(k, r.i(k));
		}
		return m;
	}

	static int toInt(String v) {
		try {
			return (int) Double.parseDouble(v.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static Map<String, Object> ok(Object data) {
		Map<String, Object> m = Json.obj("status", OK, "msg", "ok");
		if (data != null) {
			m.put("data", data);
		}
		return m;
	}

	private static Map<String, Object> fail(int status, String msg) {
		return Json.obj("status", status, "msg", msg);
	}
}
