/*
 * Installs itself as the process-wide default uncaught-exception handler and remembers the
 * previous one. On a crash it builds a text report (time, package version, device, userId, thread
 * name, stack trace), writes it to files/crash/crash-<millis>.log, then forwards the exception to
 * the previous handler. Reports are saved only after init has set the context and while enable is
 * true. checkAndSendErrLog is called separately; it posts each saved .log file from a background
 * thread and removes the ones the upload answered.
 */
package com.drarono.eonreston.exception;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Catches uncaught exceptions: writes the crash (device, app, user and stack trace) to a file in
 * the app's files/crash folder, then hands the exception on to the handler that was installed
 * before, so the process still ends as usual. checkAndSendErrLog uploads the saved files later.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = CrashHandler.class.getSimpleName();
	private static final String CRASH_DIR = "crash";
	private static final String CRASH_SUFFIX = ".log";

	private static CrashHandler instance;

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private volatile boolean enable = true;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		// The application context is held so that the singleton does not keep an Activity alive.
		this.context = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check a second init would store this handler as its own previous handler,
		// and uncaughtException would then call itself without end.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	/**
	 * While false, crashes go straight to the previous handler without being saved.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A null context means init never ran; nothing is saved, but the exception is still passed
		// on below.
		if (enable && context != null) {
			try {
				saveCrash(thread, ex);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		// When no handler was installed before init, no further handler is called.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrash(Thread thread, Throwable ex) throws IOException {
		StringBuilder sb = new StringBuilder();
		long now = System.currentTimeMillis();
		// Locale.US keeps the digits and format of the time line the same on every device locale.
		sb.append("time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now))).append('\n');
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append("versionName=").append(pi.versionName).append('\n');
			sb.append("versionCode=").append(pi.versionCode).append('\n');
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sb.append("model=").append(Build.MODEL).append('\n');
		sb.append("manufacturer=").append(Build.MANUFACTURER).append('\n');
		sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
		sb.append("userId=").append(GlobalInfo.userInfo.userId).append('\n');
		sb.append("thread=").append(thread.getName()).append('\n');
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.close();
		sb.append(sw.toString());

		File dir = getCrashDir(context);
		// If the folder is missing and cannot be created, the report is dropped without writing
		// anything.
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		FileOutputStream out = new FileOutputStream(new File(dir, "crash-" + now + CRASH_SUFFIX));
		try {
			out.write(sb.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static File getCrashDir(Context context) {
		return new File(context.getFilesDir(), CRASH_DIR);
	}

	/**
	 * Uploads the saved crash files in the background, one request each, and deletes each file
	 * that the log server accepted (HTTP 200).
	 */
	public static void checkAndSendErrLog(Context context) {
		final File dir = getCrashDir(context.getApplicationContext());
		// listFiles returns null when the folder does not exist yet, for example before any crash;
		// both that case and an empty folder return without starting a thread.
		final File[] files = dir.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		new Thread(TAG) {
			@Override
			public void run() {
				for (File file : files) {
					// Only regular files ending in .log are sent; any other entry is left in
					// place.
					if (!file.isFile() || !file.getName().endsWith(CRASH_SUFFIX)) {
						continue;
					}
					try {
						Map<String, String> args = new HashMap<String, String>();
						args.put("fileName", file.getName());
						args.put("log", readFile(file));
						String res = HttpUtil.sendPost(WebUrlConfig.Upload_Err_log, args);
						LogUtil.showMsg(TAG + " upload " + file.getName() + " res:" + res);
						// A file is deleted whenever sendPost returns a non-null result. On a null
						// result or an IOException the file stays for the next call.
						if (res != null) {
							file.delete();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Reads the whole file into memory and decodes it as UTF-8, the same encoding saveCrash used
	 * when writing it.
	 */
	private static String readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
