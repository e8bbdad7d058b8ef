/*
 * Streams accelerometer readings into a native sleep algorithm while a monitoring session runs.
 * The sensor listener scales each reading to g units and queues it, and a worker thread drains the
 * queue, fills the shared input object, calls `phoneSleep` and passes results to the callback.
 * `onCreate` must run before any other method, because it creates the sensor manager, the JNI
 * object and the queue. `startSleep` and `stopSleep` open and close a session: they set the native
 * state, register or unregister the listener and the screen-off receiver, and start or end the
 * worker through `writeOver`.
 */
package com.drarono.eonreston.server.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.drarono.eonreston.R;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.NoneActivity;
import com.drarono.eonreston.ui.help.SleepHelperService;
import com.drarono.eonreston.utils.AppSleepTestFile;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.utils.TraceLog;
import com.renledex.jni.Algorithm_IN_ACT;
import com.renledex.jni.Algorithm_OUT_ACT;
import com.renledex.jni.PhoneSleepJni;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class AppRealtimeServer {
	private PhoneSleepJni sleepJni;
	private int startTime;
	/**
	 * Sampling period in microseconds for `registerListener`: 1,000,000 / 32 = 31250 µs, which is
	 * 32 samples per second.
	 */
	private final int frequency = 1000 * 1000 / 32; // 32hz
	private AppSleepTestFile testFile;
	private Thread writeThread;
	/**
	 * Exit flag for the worker's outer loop. `stopSleep` and the worker itself set it to true, and
	 * `startSleep` clears it.
	 */
	private boolean writeOver = false;
	/**
	 * Number of consecutive idle rounds in state 2 in which no sample was processed.
	 */
	private int failCount = 0;
	private BlockingQueue<float[]> dataQueue;
	private Runnable run = new Runnable() {

		public void run() {
			try {
				if (sleepJni.getAppState() == 2) {
				}
				outer:
				while (!writeOver) {
					// Resets after every empty poll, so it counts only the samples in one unbroken
					// run.
					int count = 0;
					while (true) {
						// Re-read before every poll so that a state change reaches the algorithm
						// without restarting the thread.
						in.Flag_Control = sleepJni.getAppState();
						// Waits at most 20 ms. A null result means the queue stayed empty for that
						// whole time.
						float[] data = dataQueue.poll(20, TimeUnit.MILLISECONDS);
						if (data != null) {
							in.X_Data = data[0];
							in.Y_Data = data[1];
							in.Z_Data = data[2];
							in.Alarm_Duration = sleepJni.getAlartBegin();
							Algorithm_OUT_ACT out = sleepJni
									.phoneSleep(in);
							// In state 2 the count rises once per sample, so only every other
							// result is reported. In any other state the count stays 0, so every
							// result is reported.
							if (callBack != null && count % 2 == 0) {
								callBack.sleepCallBack(0, out);
							}
							if (in.Flag_Control == 2) {
								count++;
							}
						} else {
							// Empty polls outside state 2 go straight back to polling.
							if (in.Flag_Control == 2) {
								String log = TAG + " collect count:" + count
										+ ",flag:" + in.Flag_Control;
								boolean res = LogUtil.logAppMonitor(log);
								LogUtil.showMsg(TAG + " " + log + ",fail:" + failCount);
								// When the monitor log write fails, a toast is posted to the main
								// Looper and collection on this worker thread stops.
								if (!res) {
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											Toast.makeText(sleepService,
													R.string.sdcard_not_available,
													Toast.LENGTH_LONG).show();
										}
									});
									writeOver = true;
									writeThread = null;
									break;
								}
								// The 5 s pause lets the sensor refill the queue before the next
								// round.
								SystemClock.sleep(5000);
								if (count == 0) {
									failCount++;
									// Stops on the fifth idle round in a row, which is roughly 25
									// s of pauses with nothing collected.
									if (failCount != 2 && failCount >= 5) {
										writeOver = true;
										writeThread = null;
										break;
									}
								} else {
									// Any collected sample ends the idle streak.
									failCount = 0;
								}
							}
							// 队列暂时为空时重新开始计数
							continue outer;
						}
					}
				}
				// Reached once `writeOver` ends the loop or one of the breaks runs.
				String log = TAG + " collect data over------fail:" + failCount;
				LogUtil.logAppMonitor(log);
			} catch (Exception e) {
				String log = TAG + " collect data exception=======e:"+e.getMessage();
				LogUtil.logAppMonitor(log);
			}
		}
	};
	private SleepCallBack callBack;
	private boolean collectState = false;
	/**
	 * A single input object reused for every sample. Only its fields change between calls.
	 */
	private Algorithm_IN_ACT in = new Algorithm_IN_ACT();
	private static final String TAG = AppRealtimeServer.class.getSimpleName();

	private SensorManager sensorManager;
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			// Events from any other sensor are ignored.
			if (event.sensor == accelerometerSensor) {
				if (collectState) {
					float[] values = event.values;
					float value0 = values[0];
					float value1 = values[1];
					float value2 = values[2];
					// 1/g，g=9.80665
					final float sr = 0.10197162F;
					float[] newValues = new float[3];
					newValues[0] = value0 * sr;
					newValues[1] = value1 * sr;
					newValues[2] = value2 * sr;
					// `offer` does not block. When the queue already holds 10240 samples, the new
					// sample is dropped.
					dataQueue.offer(newValues);
				}

			}

		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			SleepLog.e(getClass(), "onAccuracyChanged:" + accuracy);

		}
	};
	private Sensor accelerometerSensor;
	private SleepHelperService sleepService;

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setCallBack(SleepCallBack callBack) {
		this.callBack = callBack;
	}

	public AppRealtimeServer(SleepHelperService sleepService) {
		this.sleepService = sleepService;
	}

	public void onCreate() {
		sensorManager = (SensorManager) sleepService
				.getSystemService(Context.SENSOR_SERVICE);
		accelerometerSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sleepJni = new PhoneSleepJni();
		// At 32 Hz, 10240 entries hold about 320 s of samples.
		dataQueue = new LinkedBlockingDeque<float[]>(10240);
	}

	public void setAlertEnable(short alartBegin) {
		sleepJni.setAlartBegin(alartBegin);
	}

	public boolean getCollectState() {
		return collectState;
	}

	public void startSleep(boolean isTest) {
		String log = TAG + " startMonitor test:" + isTest + ",collS:"
				+ collectState;
		LogUtil.showMsg(log);
		LogUtil.logAppMonitor(log);
		if (!collectState) {
			// Native state 5 marks a test session and state 2 a normal one. The worker uses state
			// 2 to count samples.
			sleepJni.setAppState(isTest ? (byte) 5 : (byte) 2);
			collectState = true;
			// Freeing before initialising resets native buffers left from an earlier session.
			sleepJni.freeMemory();
			sleepJni.initMemory();
			sleepService.startSleep(isTest);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			sleepService.registerReceiver(screenReceiver, intentFilter);
			registerLis();

			if (!isTest) {
				// Test sessions keep the previous start time.
				startTime = TimeUtill.getCurrentTimeInt();
			}
			failCount = 0;
			writeOver = false;
			// An old worker that is still alive is kept. Because `writeOver` is false again, it
			// carries on serving the new session.
			if (writeThread == null || !writeThread.isAlive()) {
				writeThread = new Thread(run);
				writeThread.start();
			} else {
				LogUtil.showMsg(TAG + " run alive----------");
			}
			TraceLog.LogAction(TraceLog.BeginRealTime, startTime);
		}
	}

	public Algorithm_OUT_ACT getSleepResult() {
		// Returns null if `onCreate` has not yet run.
		return sleepJni != null ? sleepJni.getSleepResult() : null;
	}

	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				SharedPreferences sp = sleepService.getSharedPreferences(
						"login", Context.MODE_PRIVATE);
				boolean appForeground = sp.getBoolean(
						"appMonitorForeground", false);
				// The activity is launched only when the `appMonitorForeground` preference in
				// "login" is true.
				if (appForeground) {
					// After a 500 ms delay, `NoneActivity` is started unless it already reports
					// `screenOff`.
					handler.postDelayed(new Runnable() {

						public void run() {
							boolean foreground = SleepUtil
									.isAppForeground(sleepService);
							LogUtil.showMsg(TAG
									+ " screen off------------foreground:"
									+ foreground + ",screenOff:"
									+ NoneActivity.screenOff);
							if (!NoneActivity.screenOff) {
								Intent intentAct = new Intent(sleepService,
										NoneActivity.class);
								intentAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								sleepService.startActivity(intentAct);
							}
						}
					}, 500);
				}
			}

		}
	};
	/**
	 * Posts to the Looper of the thread that constructs this object.
	 */
	private Handler handler = new Handler();

	public void registerLis() {
		LogUtil.showMsg(TAG + " registerLis-------------------------");
		sensorManager.registerListener(sensorEventListener,
				accelerometerSensor, frequency);
	}

	public void beginTest() {
		startSleep(true);
	}

	public void endTest() {
		stopSleep(true);
	}

	public void stopSleep(boolean isTest) {
		String log = TAG + " stopMonitor test:" + isTest + ",collS:"
				+ collectState;
		LogUtil.showMsg(log);
		LogUtil.logAppMonitor(log);
		if (collectState) {
			collectState = false;
			SleepLog.e(getClass(), "调用stopSleep");

			// Exceptions from unregistering are swallowed, so a stop still completes when the
			// receiver or listener was not registered.
			try {
				sleepService.unregisterReceiver(screenReceiver);
			} catch (Exception e1) {
			}
			try {
				sensorManager.unregisterListener(sensorEventListener);
			} catch (Exception e) {
			}
			// Ends the worker's loop, and clearing the queue drops samples not yet processed.
			writeOver = true;
			dataQueue.clear();
			sleepService.stopSleep(isTest);
			sleepJni.SleepOver();
		}
	}

	public int getSleepCount() {		
		// Throws a NullPointerException if `onCreate` has not run, because `sleepJni` is still
		// null.
		return sleepJni.SleepCountTime();
	}
}
