package com.drarono.eonreston;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.drarono.eonreston.bean.VersionInfo;
import com.drarono.eonreston.server.impl.AppDeviceServerImpi;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.help.SleepHelperService;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import cloud.CloudServer;

/**
 * The host's part of a run, as a phone and its launcher would do it: starts the stand-ins (stubs/server) on loopback,
 * points the app at them through its "TestModel" preferences, starts the activities the app asks for, runs the main
 * looper while the app's background threads work, and writes a PNG of a screen to target/screens/.
 */
public final class AppHost {

	private static CloudServer cloud;
	private static int shots;
	private static ServiceController<SleepHelperService> service;
	/** The activities this host started, in the order they were started. */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers =
			new LinkedHashMap<Activity, ActivityController<? extends Activity>>();
	/** The phone's accelerometer (SensorManager.getDefaultSensor(TYPE_ACCELEROMETER)). */
	public static Sensor accelerometer;

	private AppHost() {
	}

	/** The cloud stand-in, started once for the JVM. */
	public static synchronized CloudServer cloud() throws Exception {
		if (cloud == null) {
			cloud = new CloudServer().start();
		}
		return cloud;
	}

	/** Writes the TestModel preferences that point the app at the stand-ins and lets the application read them. */
	public static SleepApplication start() throws Exception {
		stop();
		CloudServer c = cloud();
		freshProcess();
		SleepApplication app = (SleepApplication) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("TestModel", Context.MODE_PRIVATE).edit()
				.putString("WebUrl", c.getApiUrl())
				.putString("SocketIP", "127.0.0.1")
				.putInt("SocketPoint", c.getSocketPort())
				.putString("HTML5_WEB", c.getWebUrl())
				.commit();
		app.readSharedPreferences();
		// a phone: external storage mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the phone's media player plays any sound it is given, for a minute
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		// and an accelerometer
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		// the system creates the app's service for a bind or a start and hands its binder to the binder
		service = Robolectric.buildService(SleepHelperService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SleepHelperService.class),
				service.get().onBind(null));
		return app;
	}

	/**
	 * A test that starts the app: its screens close in its own run, and a night the phone still monitors ends, so none
	 * of its screens, handlers, loads or collection threads runs on in the next test.
	 */
	public abstract static class ScreenTest {
		@After
		public void closeScreens() {
			stop();
			if (service != null) {
				service.get().getAppRealTimeServer().stopSleep(false);
			}
		}
	}

	/** Ends the run as the system ends a process: the activities it launched are destroyed (a test ends with it). */
	public static void stop() {
		for (ActivityController<? extends Activity> a : new ArrayList<ActivityController<? extends Activity>>(controllers.values())) {
			if (a.get().isDestroyed()) {
				continue;
			}
			// those of a former test too: their handlers and threads would still run in this one
			try {
				a.pause().stop().destroy();
			} catch (RuntimeException e) {
				// a former test's application is gone
			}
			// their windows go too, or the next run's frames would still lay them out
			try {
				a.get().getWindowManager().removeViewImmediate(a.get().getWindow().getDecorView());
			} catch (RuntimeException e) {
				// not shown any more
			}
		}
		controllers.clear();
	}

	/**
	 * A new process for each run in this JVM: the app's static screen stack, session and current user of an earlier
	 * test are dropped (the screens of an earlier test are gone with its looper).
	 */
	private static void freshProcess() throws Exception {
		Field stack = SleepApplication.class.getDeclaredField("activityStack");
		stack.setAccessible(true);
		((java.util.Collection<?>) stack.get(null)).clear();
		HttpUtil.clearCookie();
		Field server = AppDeviceServerImpi.class.getDeclaredField("instance");
		server.setAccessible(true);
		server.set(null, null);
		GlobalInfo.clearCache();
		// the update check's findings of a former run
		GlobalInfo.appVerInfo = new VersionInfo();
		GlobalInfo.bleVerInfo = new VersionInfo();
		GlobalInfo.noxVerInfo = new VersionInfo();
	}

	/** The app's SleepHelperService, as the system created it. */
	public static SleepHelperService service() {
		return service.get();
	}

	/** Saves an account and password as a earlier login would have, so that the splash logs in by itself. */
	public static void saveLogin(String account, String password) {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("account", account).putString("password", password).commit();
	}

	/**
	 * Starts an activity as the launcher or the system does for an intent: created, started, resumed, shown. For one
	 * already running that is singleTask, or asked for with FLAG_ACTIVITY_CLEAR_TOP, the activities above it are
	 * finished; the singleTask one then takes the intent through onNewIntent, the other is made anew.
	 */
	public static Activity launch(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		List<Activity> stack = new ArrayList<Activity>();
		Activity running = null;
		for (Activity a : controllers.keySet()) {
			if (!a.isFinishing() && !a.isDestroyed()) {
				stack.add(a);
				running = a.getClass() == cls ? a : running;
			}
		}
		boolean singleTask = RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
		if (running != null && (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
			for (Activity above : stack.subList(stack.indexOf(running) + (singleTask ? 1 : 0), stack.size())) {
				above.finish();
				closeFinished(above);
			}
			if (singleTask) {
				controllers.get(running).pause().newIntent(intent).resume();
				return running;
			}
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(c.get(), c);
		return c.get();
	}

	/** The controller of an activity this host started, to pause or resume it as the system would. */
	public static ActivityController<? extends Activity> controller(Activity activity) {
		return controllers.get(activity);
	}

	/** Does the system's part for an activity that has finished: pauses, stops and destroys it. */
	public static void closeFinished(Activity activity) {
		ActivityController<? extends Activity> c = controllers.remove(activity);
		if (c != null && activity.isFinishing()) {
			c.pause().stop().destroy();
		}
	}

	public static Activity launch(Class<? extends Activity> cls) throws Exception {
		return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/**
	 * Runs the main looper for the given time of the app's clock, giving background threads real time too, and hands
	 * the intents the app starts its service with to the service.
	 */
	public static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null && service != null) {
				service.withIntent(started).startCommand(0, (int) t);
			}
			Thread.sleep(5);
		}
	}

	/**
	 * Runs the app in steps until the condition holds, for at most 30 s of real time: what the app's own threads, the
	 * stand-ins and the devices produce comes in real time, whatever the app's clock says.
	 */
	public static void until(Callable<Boolean> condition) throws Exception {
		for (long t0 = System.currentTimeMillis(); !condition.call() && System.currentTimeMillis() - t0 < 30000;) {
			run(50);
			Thread.sleep(10);
		}
	}

	/**
	 * Runs the main screen until its report pager has its pages (the nights load on a thread of the app's own), then
	 * the second that the monitor guide, posted half a second after the live page is chosen, takes to show.
	 */
	public static void reportsLoaded(Activity main) throws Exception {
		until(() -> main.findViewById(R.id.loopViewPager) != null
				&& ((ViewPager) main.findViewById(R.id.loopViewPager)).getAdapter() != null);
		run(1000);
	}

	/** Waits up to timeoutMillis of app time for the app to start an activity, then starts it. Null if it started none. */
	public static Activity next(long timeoutMillis) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (long t = 0; t <= timeoutMillis; t += 50) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null) {
				return launch(intent);
			}
			run(50);
		}
		return null;
	}

	/** Hands a finished activity's result to the activity that started it for that result, as the system does. */
	public static void returnResult(Activity finished, Activity caller) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** Draws the activity's window into target/screens/NN-name.png. */
	public static File screenshot(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// a frame at the window's size first, as the phone's display draws each one: scrolls in flight (a pager's
		// smooth scroll runs only in draw) end where they were going before the window is resized for the picture
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
		int w = 1080, h = 1920;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
