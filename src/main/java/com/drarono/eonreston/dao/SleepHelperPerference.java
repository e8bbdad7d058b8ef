/*
 * Stores three sleep-helper switches as booleans in a private SharedPreferences file: a main
 * on/off flag and separate light and music states. The main flag reads false until it is saved,
 * while light and music read true until saved. The two-argument saveSleepHelper writes light and
 * music together in a single commit.
 */
package com.drarono.eonreston.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.drarono.eonreston.ui.SleepApplication;

public class SleepHelperPerference {

	private final String LabelLightState = "LabelLightState";
	private final String LabelMusicState = "LabelMusicState";

	private final String LableSleepHelper = "LableSleepHelper";
	private SharedPreferences sp;

	public SleepHelperPerference() {
		sp = SleepApplication.getScreenManager().getSharedPreferences(
				"SleepHelperPerference", Context.MODE_PRIVATE);
	}

	public void saveSleepHelper(boolean flag) {
		Editor editor = sp.edit();
		editor.putBoolean(LableSleepHelper, flag);
		editor.commit();
	}

	public boolean getSleepHelper() {
		return sp.getBoolean(LableSleepHelper, false);
	}

	/**
	 * Both states go into one editor and one commit, so neither is written without the other.
	 */
	public void saveSleepHelper(boolean lightState, boolean musicState) {
		Editor editor = sp.edit();
		editor.putBoolean(LabelLightState, lightState);
		editor.putBoolean(LabelMusicState, musicState);
		editor.commit();
	}

	public boolean getSleepHelper_lightState() {
		return sp.getBoolean(LabelLightState, true);
	}

	public boolean getSleepHelper_musicState() {
		return sp.getBoolean(LabelMusicState, true);
	}
}
