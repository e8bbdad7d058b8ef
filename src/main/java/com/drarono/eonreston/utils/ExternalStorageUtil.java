/*
 * Reports whether external storage is mounted and how many bytes on it are free for the app. The
 * size check calls the availability check first, so it never queries a volume that is not mounted.
 */
package com.drarono.eonreston.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * State of the external storage (the "SD card").
 */
public class ExternalStorageUtil {

	/** True when external storage is mounted and writable. */
	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Free bytes on external storage that the app may use; 0 when it is not available. */
	public static long getSDCardFreeSize() {
		if (!isSDCardAvailable()) {
			return 0;
		}
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			return stat.getAvailableBytes();
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}
}
