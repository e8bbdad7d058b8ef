/*
 * Part of the stand-in for the app's cloud (for tests and the start command): one profile the
 * cloud keeps. An account has an e-mail and a password; a family member (an "old" member of an
 * account) has neither and names its account in owner. Public fields so tests can inspect them.
 */
package cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class User {
	public final int id;
	public String email, password;
	public String nickname = "", birthday = "", mobile = "", avatar = "";
	public int gender, height, weight;
	/** Time zone in seconds, from the S-timezone header of the time-zone upload. */
	public int timezone;
	/** The account of a family member; null for an account. */
	public User owner;
	public final List<User> members = new ArrayList<User>();
	/** The next log in asks to choose the main profile among this account and its members. */
	public boolean chooseMain;
	/** Settings of /pro/account/user/ext/edit (temperatureType, timeType, wifiName, sleepFlag...). */
	public final Map<String, Object> ext = new LinkedHashMap<String, Object>();
	/** Sleep-helper, bedtime-reminder and auto-start settings; null until first saved. */
	public Map<String, Object> aiding, remind, timing;
	/** Smart alarm clocks by seqid; weekday is kept as the int bit mask the app sends. */
	public final Map<Integer, Map<String, Object>> clocks = new TreeMap<Integer, Map<String, Object>>();
	public final Set<Integer> friends = new LinkedHashSet<Integer>();
	/** Names this user gave to friends, by friend id. */
	public final Map<Integer, String> remarkNames = new TreeMap<Integer, String>();
	public final List<Map<String, Object>> platforms = new ArrayList<Map<String, Object>>();

	User(int id) {
		this.id = id;
	}

	/** A device bound to a profile: type 1 RestOn, 2 Nox, 3 Pillow. */
	public static class Device {
		public final int type;
		public final String id;
		public String name = "", version = "";
		public User owner;

		Device(int type, String id) {
			this.type = type;
			this.id = id;
		}
	}
}
