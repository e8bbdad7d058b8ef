/*
 * Answers connectivity questions from ConnectivityManager's active network, and tries to switch
 * mobile data on or off through reflection. The three checks share activeNetwork, which gives null
 * for a null context, a missing service or no active network, so each check returns false in those
 * cases.
 */
package com.drarono.eonreston.utils;

import java.lang.reflect.Method;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the phone.
 */
public class NetWorkUtil {

	private static NetworkInfo activeNetwork(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** True when some network is connected. */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** True when the connected network is Wi-Fi. */
	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		// There is only one active network, and it has one type, so for a single call at most one
		// of the Wi-Fi and mobile checks can be true.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** True when the connected network is mobile data. */
	public static boolean is3GConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Switches mobile data on or off through the hidden ConnectivityManager.setMobileDataEnabled.
	 * Recent Android versions no longer allow it for apps: the failure is logged and ignored.
	 */
	public static void setMobileData(Context context, boolean enabled) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getDeclaredMethod finds the non-public method by its name and parameter type, and
			// setAccessible is needed before it can be invoked.
			Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			method.setAccessible(true);
			method.invoke(cm, enabled);
		} catch (Exception e) {
			LogUtil.showMsg("NetWorkUtil setMobileData(" + enabled + ") not possible: " + e);
		}
	}
}
