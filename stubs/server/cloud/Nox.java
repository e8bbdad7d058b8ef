/*
 * Part of the stand-in for the app's cloud socket server and a Nox (also called Luna), for tests
 * and the start command: one Nox behind the socket server, kept per device id by SocketServer.
 * Its state (night light, music, sleep helper, alarms, clock sleep, firmware version, the RestOn or
 * Pillow it relays, collecting) is what the app's commands set. Its room values (temperature,
 * humidity, noise, light) and the relayed RestOn's heart rate, breath rate and bed status are
 * computed from the time and a seed and vary slowly; turning the light on raises the lux and
 * playing music the noise. Public fields so tests can seed and inspect them; while the server
 * runs, change them under the CloudServer's lock (synchronized on it).
 */
package cloud;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

public class Nox {
	public final String id;
	/** Firmware version "major.minor"; the socket carries it as a short, version x 100. */
	public String version = "1.0";
	public boolean online = true;
	/** Seeds the phases of the computed values; the room's mean temperature (C) and humidity (%). */
	public long seed;
	public double baseTemp = 22.5;
	public int baseHumidity = 45;

	/** Night light: on, brightness 0..100, colour, mode 0 white, 1 colour, 2 colour cycle. */
	public boolean lightOn;
	public int brightness = 100, red = 155, green = 32, blue = 93, white = 255, lightMode, cycle = -1;
	/** Hour of the day the light mode was last set (msgType 805). */
	public int lightModeHour;
	/** The sound playing (0 none), for whom (0 preview, 1 sleep helper, 2 alarm) and its volume. */
	public int music, musicTarget, volume = 8;
	/** Sounds downloaded to the Nox (msgType 68). */
	public final Set<Integer> loadedMusic = new TreeSet<Integer>();

	/** Sleep-helper settings (msgType 770). */
	public boolean helperEnabled, helperMusicOn, helperSmart;
	public int helperMusic, helperVolume = 8, helperLight = 30, helperRed = 255, helperGreen, helperBlue,
			helperWhite, helperMinutes = 30;
	/** Sleep helper: 0 stopped, 1 running, 2 paused; started at helperStart (ms). */
	public int helperState;
	public long helperStart;
	private int pausedMusic;
	/** The setting being previewed on the Nox (1 night light, 2 sleep helper, 3 alarm), 0 none. */
	public int setting;
	/** Light and music before a preview: on, brightness, r, g, b, w, mode, music, target. */
	private int[] saved;

	public final Map<Long, Alarm> alarms = new TreeMap<Long, Alarm>();
	/** The alarm ringing, -1 none; since ringStart (epoch s); whether it turned the light on. */
	public long ringing = -1;
	public int ringStart;
	private boolean ringLight;

	/** Clock sleep (msgType 806): the Nox's night window. */
	public boolean clockSleep;
	public int sleepHour, sleepMinute, wakeHour, wakeMinute;
	/** Auto start of collecting (msgType 802) per device type: {valid, hour, minute, week bits}. */
	public final Map<Integer, int[]> autoCollect = new TreeMap<Integer, int[]>();

	/** The RestOn (type 1) or Pillow (3) this Nox relays, null for none, and its state. */
	public String restOn;
	public int restOnType = 1, restOnBattery = 80, restHeart = 62;
	public boolean restOnOnline = true, inBed = true;

	/** Collecting: device type (1, 2 or 3, 0 none), start (epoch s) and the member it is for. */
	public int collectType, collectStart, collectMember;

	/** Firmware update in progress: device type, target version, progress (-1 none), image ok. */
	int fwType, fwProgress = -1;
	String fwVersion;
	boolean fwOk;
	/** Music download in progress: sound id, progress (-1 none), found in the cloud. */
	int loadMusic, loadProgress = -1;
	boolean loadOk;

	Nox(String id) {
		this.id = id;
		this.seed = id.hashCode();
	}

	/** An alarm as msgType 768 sets it. */
	public static class Alarm {
		public boolean enabled, smart;
		/** Smart window (min), time, week bits (bit 0 Monday, 0 once), plays, snooze (min). */
		public int range, hour, minute, week, plays, snooze, volume, light, vibrate, music;
	}

	// ---- computed values ----

	private double osc(double t, double period, int k) {
		long h = (seed + k) * 0x9E3779B97F4A7C15L;
		h ^= h >>> 29;
		h *= 0xBF58476D1CE4E5B9L;
		double phase = ((h >>> 11) / (double) (1L << 53)) * 2 * Math.PI;
		return Math.sin(2 * Math.PI * t / period + phase);
	}

	/** Room temperature in hundredths of a degree C at epoch second t. */
	public int temp100(double t) {
		return (int) Math.round(100 * (baseTemp + 1.2 * osc(t, 86400, 1) + 0.4 * osc(t, 1800, 2) + 0.08 * osc(t, 113, 3)));
	}

	public int humidity(double t) {
		return clamp((int) Math.round(baseHumidity + 6 * osc(t, 43200, 4) + 2 * osc(t, 900, 5)), 5, 95);
	}

	/** Noise in dB; music playing adds to it. */
	public int noise(double t) {
		double db = 32 + 5 * osc(t, 700, 6) + 3 * Math.max(0, osc(t, 47, 7)) + (music != 0 ? 12 : 0);
		return clamp((int) Math.round(db), 20, 120);
	}

	/** Light in lux: daylight by the local hour, plus the Nox's own light when it is on. */
	public int lux(double t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis((long) (t * 1000));
		double hour = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0;
		double day = hour > 6 && hour < 20 ? Math.sin(Math.PI * (hour - 6) / 14) : 0;
		double lux = 2 + 380 * day * (1 + 0.1 * osc(t, 600, 8)) + (lightOn ? brightness * 3 : 0);
		return clamp((int) Math.round(lux), 0, 65534);
	}

	public int heart(double t) {
		return (int) Math.round(restHeart + 5 * osc(t, 1500, 9) + 2 * osc(t, 73, 10));
	}

	public int breath(double t) {
		return (int) Math.round(14 + 2 * osc(t, 1300, 11) + 0.7 * osc(t, 57, 12));
	}

	/** Live bed status of the relayed device: 5 out of bed, 1 settling in after the start, else 0. */
	int bedStatus(int now) {
		return !inBed ? 5 : collectType != 0 && now - collectStart < 15 ? 1 : 0;
	}

	/**
	 * One 20-byte record of push 0x0500 (bean/RealTimeBean's layout): the room values, and for a
	 * relayed device (type 1 or 3) its heart, breath and status; a Nox record has none (-1, 0xff).
	 */
	byte[] record(int now, int type) {
		boolean body = type != 2;
		return new SocketServer.Bytes().i(now).s(type).b(body ? bedStatus(now) : -1).b(body ? heart(now) : 0xff)
				.b(body ? breath(now) : 0xff).s(temp100(now)).b(humidity(now)).b(noise(now)).s(lux(now))
				.raw(new byte[5]).get();
	}

	/** 50 raw samples of one second from the relayed device: breath and heartbeat waves. */
	byte[] rawSecond(int now) {
		SocketServer.Bytes o = new SocketServer.Bytes();
		for (int i = 0; i < 50; i++) {
			double t = now + i / 50.0;
			double v = 1200 * Math.sin(2 * Math.PI * breath(now) / 60 * t) + 150 * Math.sin(2 * Math.PI * heart(now) / 60 * t)
					+ 20 * osc(t, 0.37, 13);
			o.s((int) Math.round(v));
		}
		return o.get();
	}

	/** The work mode: model (1 sleep helper running), collecting, helper minutes left, light, music. */
	byte[] workMode(long ms) {
		int left = helperState == 0 ? 0 : Math.max(0, (int) ((helperMinutes * 60000L - (ms - helperStart) + 59999) / 60000));
		return new byte[] {(byte) (helperState == 1 ? 1 : 0), (byte) (collectType != 0 ? 1 : 0), (byte) left,
				(byte) (lightOn ? 1 : 0), (byte) brightness, (byte) (music != 0 ? 1 : 0), (byte) volume};
	}

	/** The temperature unit of the owner's account (1 C, 2 F), which the Nox shows. */
	public int tempUnit(CloudServer cloud) {
		synchronized (cloud) {
			User u = cloud.deviceOwner(id);
			Object t = u == null ? null : (u.owner != null ? u.owner : u).ext.get("temperatureType");
			return t instanceof Number ? ((Number) t).intValue() : 1;
		}
	}

	// ---- state changes ----

	/** Light slot of a command: 1 on, 0 off, anything else leaves it. */
	void lightSlot(int slot, int level) {
		if (slot == 1) {
			lightOn = true;
			brightness = level;
		} else if (slot == 0) {
			lightOn = false;
		}
	}

	/** Music slot: 1 plays the sleep-helper sound, 0 stops, anything else leaves it. */
	void musicSlot(int slot) {
		if (slot == 1) {
			play(1, helperMusic, helperVolume);
		} else if (slot == 0) {
			music = 0;
		}
	}

	void play(int target, int sound, int vol) {
		musicTarget = target;
		music = sound;
		volume = vol;
	}

	/** msgType 256/55: 0, 1 start; 2 stop; 3 pause; 4 resume; 5 stop (asleep). */
	void helperAction(int action, int light, int sound) {
		if (action == 0 || action == 1) {
			if (helperState == 0) {
				helperStart = System.currentTimeMillis();
			}
			helperState = 1;
			if (light == 1) {
				red = helperRed;
				green = helperGreen;
				blue = helperBlue;
				white = helperWhite;
			}
			lightSlot(light, helperLight);
			musicSlot(sound);
		} else if (action == 2 || action == 5) {
			endHelper(light == 1, sound == 1);
		} else if (action == 3) {
			if (helperState == 1) {
				helperState = 2;
				pausedMusic = music;
			}
			lightSlot(light, brightness);
			musicSlot(sound);
		} else if (action == 4) {
			if (helperState == 2) {
				helperState = 1;
				if (pausedMusic != 0) {
					play(1, pausedMusic, helperVolume);
				}
			}
			lightSlot(light, brightness);
			musicSlot(sound);
		}
	}

	void endHelper(boolean keepLight, boolean keepMusic) {
		helperState = 0;
		pausedMusic = 0;
		if (!keepLight) {
			lightOn = false;
		}
		if (!keepMusic) {
			music = 0;
		}
	}

	/** Keeps the light and music before a preview (msgType 256/56, or a preview outside one). */
	void save() {
		if (saved == null) {
			saved = new int[] {lightOn ? 1 : 0, brightness, red, green, blue, white, lightMode, music, musicTarget};
		}
	}

	/** Ends a preview: back to the light and music kept by save(), unless keep. */
	void restore(boolean keep) {
		if (saved != null && !keep) {
			lightOn = saved[0] == 1;
			brightness = saved[1];
			red = saved[2];
			green = saved[3];
			blue = saved[4];
			white = saved[5];
			lightMode = saved[6];
			music = saved[7];
			musicTarget = saved[8];
		}
		saved = null;
	}

	void ring(long alarmId, int now) {
		Alarm a = alarms.get(alarmId);
		ringing = alarmId;
		ringStart = now;
		play(2, a.music, a.volume);
		ringLight = a.light > 0 && !lightOn;
		if (a.light > 0) {
			lightOn = true;
			brightness = Math.min(100, a.light);
		}
	}

	void stopRing() {
		if (ringing >= 0) {
			Alarm a = alarms.get(ringing);
			if (a != null && a.week == 0) {
				a.enabled = false;
			}
			if (musicTarget == 2) {
				music = 0;
			}
			if (ringLight) {
				lightOn = false;
			}
		}
		ringing = -1;
	}

	/** Whether alarm a rings at this local time (hour, minute, Monday-based day of week). */
	static boolean due(Alarm a, Calendar c) {
		int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		return a.enabled && a.hour == c.get(Calendar.HOUR_OF_DAY) && a.minute == c.get(Calendar.MINUTE)
				&& (a.week == 0 || (a.week & (1 << day)) != 0);
	}

	/**
	 * A night of the relayed device (body true) or the room values alone, one value a minute, as
	 * the cloud holds it for /pro/data/history: {summary, detail}, without analysis (the app
	 * analyses such a night itself and uploads the result).
	 */
	Map<String, Object> night(String deviceId, int source, int member, int start, int minutes, boolean body) {
		List<Object> heart = new ArrayList<Object>(), breath = new ArrayList<Object>(), status = new ArrayList<Object>(),
				moves = new ArrayList<Object>(), temp = new ArrayList<Object>(), hum = new ArrayList<Object>(),
				noise = new ArrayList<Object>(), light = new ArrayList<Object>();
		for (int i = 0; i < minutes; i++) {
			double t = start + 60 * i + 30;
			temp.add(temp100(t));
			hum.add(humidity(t));
			noise.add(noise(t));
			light.add(lux(t));
			if (body) {
				// more movement near the ends of each 90-minute sleep cycle
				int cyclePos = i % 90, roll = (int) ((osc(i, 7.77, 14) + 1) * 50);
				boolean move = roll < (cyclePos < 8 || cyclePos > 84 ? 30 : 4);
				heart.add(heart(t) - (int) Math.round(4 * Math.sin(Math.PI * cyclePos / 90)));
				breath.add(breath(t));
				status.add(move ? 4 : roll > 97 ? 6 : 0);
				moves.add(move ? 1 + roll % 3 : roll > 97 ? 1 : 0);
			}
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start * 1000L);
		int zone = TimeZone.getDefault().getOffset(start * 1000L) / 1000;
		Map<String, Object> summary = Json.obj("deviceId", deviceId, "source", source, "stopMode", 0, "memberId", member,
				"recordCount", minutes, "score", 0, "startTime", start, "timeStep", 60, "timezone", zone,
				"year", c.get(Calendar.YEAR), "month", c.get(Calendar.MONTH) + 1, "day", c.get(Calendar.DAY_OF_MONTH),
				"arithmeticVer", "");
		Map<String, Object> detail = Json.obj("memberId", member, "startTime", start, "breathRate", breath,
				"heartRate", heart, "status", status, "statusValue", moves, "sleepState", new ArrayList<Object>(),
				"eCo2", new ArrayList<Object>(), "eHumidity", hum, "eLight", light, "eNoise", noise, "eTemp", temp,
				"mTemp", new ArrayList<Object>(), "mHumidity", new ArrayList<Object>());
		return Json.obj("summary", summary, "detail", detail);
	}

	static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}
}
