/*
 * Sets up app-wide services only in the main process, where the process name equals the package
 * name: it records the static instance, configures the image loader and default display options,
 * builds the database helper, reads preferences, installs the crash handler and stores version
 * info in GlobalInfo. A static stack of activities lets callers push activities as they start and
 * later finish them from the top, by class, or all at once. uploadWifiName writes the name into
 * global user info and then posts it on a background thread.
 */
package com.drarono.eonreston.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bitmaputil.RoundedBitmapDisplayer;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.dao.SleepDBHelper;
import com.drarono.eonreston.exception.CrashHandler;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TestModelUtils;
import com.drarono.eonreston.utils.TimeUtill;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;
import java.util.Stack;

public class SleepApplication extends Application {

	private static final String TAG = SleepApplication.class
			.getSimpleName();
	/**
	 * Static, so one stack is shared by all callers. The top is the last element, and the pop
	 * methods call finish on what they remove.
	 */
	private static final Stack<Activity> activityStack = new Stack<Activity>();
	/**
	 * Assigned only in onCreate of the main process, so getScreenManager returns null in any other
	 * process.
	 */
	private static SleepApplication instance;

	private int userId;
	private SleepDBHelper helper;

	private DeviceServer deviceServer;

	public void setDeviceServer(DeviceServer server) {
		deviceServer = server;
	}

	public DeviceServer getDeviceServer() {
		return deviceServer;
	}

	public byte getCurrentUserSex() {
		return (byte) GlobalInfo.userInfo.gender;
	}

	public int getCurrentUserMemberID() {
		// A stored 0 means the global id is used instead. For example, stored 0 and global 42
		// gives 42.
		return this.userId != 0 ? this.userId : GlobalInfo.userInfo.userId;
	}

	public void setCurrentUserMemberID(int userId) {
		// Passing 0 copies the current global id. If that global id is also 0, the getter keeps
		// following later changes to the global id.
		if (userId == 0)
			this.userId = GlobalInfo.userInfo.userId;
		else
			this.userId = userId;

	}

	public SleepDBHelper getDBHelper() {
		return this.helper;
	}

	private CrashHandler crashHandler;

	private DisplayImageOptions options;

	public DisplayImageOptions getImageOption() {
		return this.options;
	}

	public void setImageOption(DisplayImageOptions options) {
		this.options = options;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		String processName = SleepUtil.getProcessName(this,
				android.os.Process.myPid());
		String packageName = getPackageName();

		// In other processes helper, crashHandler and options stay null, so getDBHelper,
		// getImageOption and setCrashHandlerEnable are meant for the main process.
		if (processName != null && processName.equals(packageName)) {

			// Set before the helper is built, because the helper receives this instance.
			instance = this;

			initImageLoader(this);

			helper = new SleepDBHelper(instance);

			readSharedPreferences();

			crashHandler = CrashHandler.getInstance();
			crashHandler.init(getApplicationContext());

			GlobalInfo.appVerInfo.curVerCode = SleepUtil.getVerCode(this);
			GlobalInfo.appVerInfo.curVerName = SleepUtil.getVerName(this);

			boolean isHour24 = TimeUtill.HourIs24();
			String msg = TAG + " onCreate lan:" + GlobalInfo.language
					+ ",is24Hour:" + isHour24;
			LogUtil.showMsg(msg);
			LogUtil.logTemp(msg);

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		String msg = TAG + " onTerminate" + "---------";

		LogUtil.logTemp(msg);

	}

	// 内存清理回调
	@Override
	public void onLowMemory() {

		super.onLowMemory();

		String msg = TAG + " onLowMemory" + "---------";

		LogUtil.logTemp(msg);

	}

	// 内存清理回调,level决定内存清理力度
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		String msg = TAG + " onTrimMemory" + "---------level:" + level;
		LogUtil.logTemp(msg);
	}

	public void setCrashHandlerEnable(boolean isEnable) {
		crashHandler.setEnable(isEnable);
	}

	/**
	 * 单例模式中获取唯一的SleepApplication实例
	 */
	public static SleepApplication getScreenManager() {
		return instance;
	}

	private void initImageLoader(Context context) {

		// Threads run at priority 3 (NORM_PRIORITY 5 minus 2). The disk cache is 50*1024*1024 =
		// 52,428,800 bytes, and LIFO means the most recently requested image loads first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
		ImageLoader.getInstance().init(config);

		// default_icon is shown while loading, for an empty URI and on failure. Images are cached
		// on disk but not in memory, and setImageOption can replace these defaults.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_icon)
				.showImageForEmptyUri(R.drawable.default_icon)
				.showImageOnFail(R.drawable.default_icon).cacheInMemory(false)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(false)).build();
	}

	public static void popActivity() {
		// Does nothing on an empty stack.
		if (activityStack.isEmpty()) {
			return;
		}
		Activity act = activityStack.pop();
		act.finish();

	}

	public void popActivity(Activity act) {
		if (act != null) {

			// remove takes only the first equal entry, and finish is called even if the activity
			// was not in the stack.
			activityStack.remove(act);
			act.finish();

		}
	}

	public Activity currentActivity() {
		Activity act = null;
		if (activityStack.size() > 0) {
			act = activityStack.lastElement();
		}

		return act;
	}

	public void pushActivity(Activity act) {
		activityStack.add(act);
	}

	public void popOneActivity(Class<?> cls) {
		for (int i = 0; i < activityStack.size(); i++) {
			if (activityStack.get(i) != null
					&& activityStack.get(i).getClass().equals(cls)) {
				popActivity(activityStack.get(i));
				// Removal shifts later entries left, so the index steps back to recheck the same
				// slot. In [A,B,B] with cls B, the match at 1 is removed, the second B moves to 1,
				// and i-- then i++ revisits 1.
				i--;
			}
		}
	}

	public boolean isExitOneActivity(Class<?> cls) {
		boolean flag = false;
		for (int i = 0; i < activityStack.size(); i++) {
			if (activityStack.get(i) != null
					&& activityStack.get(i).getClass().equals(cls)) {
				// Only the first activity of the class decides the result: true if it is not
				// finishing.
				flag = !activityStack.get(i).isFinishing();

				break;
			}
		}
		return flag;
	}

	public void popAllActivity() {

		// Pops the top repeatedly until the stack is empty, finishing activities from newest to
		// oldest.
		while (true) {

			Activity act = currentActivity();
			if (act == null)
				break;
			popActivity(act);

		}

	}

	public void popAllActivityExceptOne(Class<?> cls) {

		// Stops at the first top entry whose class equals cls, leaving it and everything below. In
		// [A,X,B] with cls X, B is popped and A and X remain.
		while (true) {
			Activity act = currentActivity();
			String s = null;
			if (act != null)
				s = act.getClass().getSimpleName();
			if (act == null)
				break;
			if (act.getClass().equals(cls)) {
				break;
			} else {
				popActivity(act);
			}

		}

	}

	public void finishAllExceptOne(Class<?> cls) {
		// Finishes the non-matching activities but leaves them in the stack, unlike the pop
		// methods.
		for (Activity ac : activityStack) {
			if (!ac.getClass().equals(cls) && ac != null) {
				ac.finish();
			}
		}
		return;
	}

	public void readSharedPreferences() {

		TestModelUtils test = new TestModelUtils(null);
		test.initIp();
	}

	public void uploadWifiName(String name) {
		// The global value is updated at once, whether or not the later post succeeds.
		GlobalInfo.userInfo.noxClockSleep.wifi = name;
		NoxWifiThread noxWifiThread = new NoxWifiThread(name);
		noxWifiThread.start();
	}

	class NoxWifiThread extends Thread {
		String wifiName;

		NoxWifiThread(String name) {
			wifiName = name;
		}

		@Override
		public void run() {
			super.run();
			// Posts the name under the key "wifiName". Any exception is only printed, and the
			// response is only logged.
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("wifiName", wifiName);
				LogCustom.e(TAG, "+++++ NoxWifiTask" + "    args:" + args);
				String res = HttpUtil.sendPost(
						WebUrlConfig.URL_EDIT_USER_EXT_INFO, args);
				LogCustom.e(TAG, "+++++ NoxWifiTask" + "    res:" + res);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
}
