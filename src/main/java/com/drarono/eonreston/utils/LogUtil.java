/*
 * Debug logging in two ways. showMsg writes to logcat while isLog is true. Each topic method
 * passes its message to the synchronized writeLine, which also writes it to logcat and then
 * appends a line with a timestamp to that topic's file in LOG_DIR. Only logAppMonitor returns
 * whether the file write worked; the other topic methods drop that result.
 */
package com.drarono.eonreston.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.os.Environment;
import android.util.Log;

/**
 * Debug logging: showMsg goes to logcat; the log* methods append a time-stamped line to a
 * diagnostic file per topic on external storage (nothing in the app reads these files back).
 */
public class LogUtil {
	private static final String TAG = "pelrerex";
	/**
	 * Public switch for the logcat output of showMsg; the file writes in writeLine ignore it.
	 */
	public static boolean isLog = true;

	/** Folder of the topic log files, beside the TraceLog folder. */
	public static final String LOG_DIR = Environment.getExternalStorageDirectory() + "/medica/log/";

	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside the synchronized writeLine.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public static void showMsg(String msg) {
		if (isLog) {
			// String.valueOf turns a null message into the text "null" rather than passing null to
			// Log.
			Log.d(TAG, String.valueOf(msg));
		}
	}

	/** Temporary diagnostics (device connection, realtime data, reports). */
	public static void logTemp(String msg) {
		writeLine("temp.log", msg);
	}

	/** Alarm clock events. */
	public static void logClock(String msg) {
		writeLine("clock.log", msg);
	}

	/** Sleep helper (music and light) events. */
	public static void logSleepHelper(String msg) {
		writeLine("sleephelper.log", msg);
	}

	/** Getting up: the end of a night and the report built from it. */
	public static void logGetup(String msg) {
		writeLine("getup.log", msg);
	}

	/**
	 * Monitoring by the phone itself.
	 * 
	 * @return false when the line could not be written (no external storage, I/O error)
	 */
	public static boolean logAppMonitor(String msg) {
		return writeLine("appmonitor.log", msg);
	}

	/**
	 * Synchronized, so lines from different threads do not interleave within a file and only one
	 * thread at a time uses TIME_FORMAT.
	 */
	private static synchronized boolean writeLine(String fileName, String msg) {
		showMsg(msg);
		if (!ExternalStorageUtil.isSDCardAvailable()) {
			return false;
		}
		FileWriter writer = null;
		try {
			File dir = new File(LOG_DIR);
			if (!dir.exists() && !dir.mkdirs()) {
				return false;
			}
			// The second argument true opens the file in append mode, so each call adds one line
			// made of the timestamp, a space, the message and a newline.
			writer = new FileWriter(new File(dir, fileName), true);
			writer.append(TIME_FORMAT.format(new Date()));
			writer.append(' ');
			writer.append(String.valueOf(msg));
			writer.append('\n');
			writer.flush();
			return true;
		} catch (IOException e) {
			Log.w(TAG, "cannot write " + fileName + ": " + e.getMessage());
			return false;
		} finally {
			if (writer != null) {
				try {
					// Closed in finally, so the file handle is released even when a write throws.
					writer.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}
}
