/*
 * Stand-in for the Umeng social SDK's log switch (com.umeng.socialize.utils.Log), written from its
 * caller in this project (MainActivity, which turns it off). The stand-in logs through it.
 */
package com.umeng.socialize.utils;

public class Log {

	/** Whether the SDK writes to the log. */
	public static boolean LOG = true;

	public static void d(String tag, String msg) {
		if (LOG) {
			android.util.Log.d(tag, msg);
		}
	}
}
