/*
 * Holds the sleep helper's settings, running state and bedtime reminder in public fields. The
 * constructor and clear put everything back to the defaults, including a freshly initialised
 * reminder, so sleepRemind is never null after either. copy moves only the settings between
 * configs. getJson serialises the settings under the server's key names and derives the smart-stop
 * flag from continueTime.
 */
package com.drarono.eonreston.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sleep helper's settings (music, volume, light and how long it plays), its running state and
 * the bedtime reminder. A new or cleared config holds what JsonParser.parseSleepHelperConfig gives
 * for a record without values.
 */
public class SleepHelperConfig {
	/** continueTime value that means "stop when the user falls asleep" */
	private static final int SMART_STOP_TIME = 10;

	public short musicId;
	public int volume;
	public int light;
	/** minutes; 10 means smart stop */
	public int continueTime;
	public int lightR;
	public int lightG;
	public int lightB;
	public int lightW;
	/** 0 stopped, 1 running, 2 paused */
	public byte status;
	public BaseClock sleepRemind;

	public SleepHelperConfig() {
		// Everything, including sleepRemind, is set through clear, so the constructor and clear
		// cannot drift apart.
		clear();
	}

	/**
	 * Takes the settings of another config; its running state and reminder stay as they are.
	 */
	public void copy(SleepHelperConfig config) {
		if (config == null) {
			return;
		}
		musicId = config.musicId;
		volume = config.volume;
		light = config.light;
		continueTime = config.continueTime;
		lightR = config.lightR;
		lightG = config.lightG;
		lightB = config.lightB;
		lightW = config.lightW;
	}

	/**
	 * Back to the defaults, as after logging out.
	 */
	public void clear() {
		musicId = 0;
		volume = 0;
		// The default light level is 30, while the volume defaults to 0.
		light = 30;
		// A fresh config starts in smart-stop mode.
		continueTime = SMART_STOP_TIME;
		lightR = 0;
		lightG = 0;
		lightB = 0;
		lightW = 0;
		status = 0;
		sleepRemind = new BaseClock();
		// The reminder is replaced with a new object rather than reset, so anyone still holding
		// the old BaseClock keeps its values.
		sleepRemind.init();
	}

	public boolean isSmartStop() {
		return continueTime == SMART_STOP_TIME;
	}

	/**
	 * The settings with the server's keys, which JsonParser.parseSleepHelperConfig reads back.
	 */
	public String getJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("musicSeqid", musicId);
			json.put("volum", volume);
			json.put("lightIntensity", light);
			json.put("aidingTime", continueTime);
			// The flag is derived from continueTime: 10 gives 1, while 30 gives 0. aidingTime
			// still carries the raw 10, so both keys agree.
			json.put("smartStopFlag", isSmartStop() ? 1 : 0);
			// RGB goes as one comma-separated string, for example "255,0,0"; the white channel
			// goes under its own key.
			json.put("lightRGB", lightR + "," + lightG + "," + lightB);
			json.put("lightW", lightW);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public String toString() {
		return "SleepHelperConfig [musicId=" + musicId + ", volume=" + volume + ", light=" + light
				+ ", continueTime=" + continueTime + ", rgbw=" + lightR + "," + lightG + ","
				+ lightB + "," + lightW + ", status=" + status + ", sleepRemind=" + sleepRemind
				+ "]";
	}
}
