/*
 * Part of the stand-in for the app's cloud (for tests and the start command): the HTML5 web host
 * under /h5 (WebUrlConfig.HTML5_Web): the licence page of UserLicenseAgreementActivity, and the
 * ranking, follow-a-friend and manual pages of WebViewUI. The ranking rows and the follow button
 * call the page bridge WebViewUI exposes as "pelrerex": rankInfo(memberId, startTime) and
 * attentionFriend().
 */
package cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

final class CloudPages {
	private final CloudServer s;

	CloudPages(CloudServer s) {
		this.s = s;
	}

	/** The page for a path below /h5, or null when there is none. */
	String page(CloudServer.Req r) {
		String p = r.path.substring(3);
		if (p.equals("/terms/eon.html")) {
			return html("User licence agreement",
					"<p>By creating an account you agree that the app stores your profile, your bound devices and the"
					+ " nights they record on the cloud, so that you can read your reports on any phone and share"
					+ " them with the friends you accept.</p>"
					+ "<p>The reports describe your sleep and are not a medical diagnosis. See a doctor about any"
					+ " health concern.</p>"
					+ "<p>You may delete your family members, unbind your devices and stop sharing with a friend at"
					+ " any time. Keep your password to yourself.</p>");
		} else if (p.startsWith("/noxManual")) {
			return html("Nox manual",
					"<ol><li>Plug in the Nox and wait until its light breathes.</li>"
					+ "<li>In My devices, add a Nox and enter the password of your Wi-Fi network.</li>"
					+ "<li>Once bound, the Nox shows the room's temperature, humidity, light and noise, plays"
					+ " sleep-helper music and wakes you with its alarm light.</li>"
					+ "<li>Tap the light on the sleep page to switch it; hold it to choose white or colour light.</li></ol>");
		} else if (p.startsWith("/pillowManual")) {
			return html("Pillow manual",
					"<ol><li>Put the Pillow sensor under your pillow, at the height of your head.</li>"
					+ "<li>Switch on Bluetooth and add the Pillow in My devices; keep the phone near it.</li>"
					+ "<li>Start the monitoring at bedtime and stop it when you get up: the night is read from the"
					+ " sensor and turned into your day report.</li></ol>");
		} else if (p.equals("/rank/attentionF.html")) {
			return html("Friends ranking", "<p>You do not follow anyone yet. Follow friends to compare your nights.</p>"
					+ FOLLOW);
		} else if (p.equals("/rank/rankList.html")) {
			return rank(r);
		}
		return null;
	}

	private static final String FOLLOW =
			"<p><button onclick=\"window.pelrerex.attentionFriend()\">Follow a friend</button></p>";

	/** The user and friends ranked by the score of their latest night; a row opens that night's report. */
	private String rank(CloudServer.Req r) {
		User u = s.session(r);
		if (u == null) {
			return html("Friends ranking", "<p>Please log in again.</p>");
		}
		List<User> people = new ArrayList<User>();
		people.add(u);
		for (Integer id : u.friends) {
			people.add(s.users.get(id));
		}
		final Map<User, Map<String, Object>> latest = new java.util.HashMap<User, Map<String, Object>>();
		for (User p : people) {
			TreeMap<Integer, Map<String, Object>> n = s.nights.get(p.id);
			if (n != null && !n.isEmpty()) {
				latest.put(p, n.lastEntry().getValue());
			}
		}
		Collections.sort(people, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				return score(latest.get(b)) - score(latest.get(a));
			}
		});
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		fmt.setTimeZone(new SimpleTimeZone(CloudApi.toInt(r.p("timezone")) * 1000, "user"));
		StringBuilder sb = new StringBuilder("<table><tr><th>#</th><th>Name</th><th>Score</th><th>Night</th></tr>");
		int rank = 0;
		for (User p : people) {
			Map<String, Object> night = latest.get(p);
			String name = u.remarkNames.containsKey(p.id) && !u.remarkNames.get(p.id).isEmpty() ? u.remarkNames.get(p.id)
					: p.nickname.isEmpty() ? p.email : p.nickname;
			if (night == null) {
				sb.append("<tr><td></td><td>").append(esc(name)).append("</td><td>-</td><td>no night yet</td></tr>");
				continue;
			}
			int start = CloudApi.toInt(String.valueOf(((Map<?, ?>) night.get("summary")).get("startTime")));
			sb.append("<tr onclick=\"window.pelrerex.rankInfo('").append(p.id).append("','").append(start).append("')\"><td>")
					.append(++rank).append("</td><td>").append(esc(name)).append("</td><td>").append(score(night))
					.append("</td><td>").append(fmt.format(new Date(start * 1000L))).append("</td></tr>");
		}
		return html("Friends ranking", sb.append("</table>").append(FOLLOW).toString());
	}

	/** The night's score: summary.score, else analysis.scale; -1 without a night. */
	private static int score(Map<String, Object> night) {
		if (night == null) {
			return -1;
		}
		int sc = CloudApi.toInt(String.valueOf(((Map<?, ?>) night.get("summary")).get("score")));
		Object an = night.get("analysis");
		if (sc == 0 && an instanceof Map) {
			sc = CloudApi.toInt(String.valueOf(((Map<?, ?>) an).get("scale")));
		}
		return sc;
	}

	private static String esc(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
	}
}
