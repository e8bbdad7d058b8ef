/*
 * Serves the DeviceServer interface with the phone itself in place of an external device. A single
 * instance binds to SleepHelperService and, once connected, takes its AppRealtimeServer. That
 * server's results arrive in appRealTimeCB and become RealTimeBean updates, phone-test tips or
 * alarm enabling. Music, sleep-helper and alarm calls are forwarded to the service, ClockHelper or
 * AudioManager, while device-only commands are empty or answer at once. Binding completes
 * asynchronously, so the service fields are null until onServiceConnected runs, and many methods
 * check them first.
 */
package com.drarono.eonreston.server.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.drarono.eonreston.bean.BaseClock;
import com.drarono.eonreston.bean.RealTimeBean;
import com.drarono.eonreston.bean.SleepHelperConfig;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.server.ClientAnalyzeData;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.help.ClockHelper;
import com.drarono.eonreston.ui.help.SleepHelperService;
import com.drarono.eonreston.utils.AlarmUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.renledex.jni.Algorithm_OUT_ACT;

/**
 * APP模式下的DEviceSever的实现
 */
public class AppDeviceServerImpi extends DeviceServer {
	
	/**
	 * Created once by getInstance and shared; it keeps the context from the first call.
	 */
	private static AppDeviceServerImpi instance;
	//==================================私有常量===========================//
	private static final byte[] mLock = new byte[0];
	
	private Context context;
	
 	private SleepHelperService sleepHelperService;			//睡眠助手服务和闹钟管理服务
 	
 	private AppRealtimeServer appRealTimeServer;			//APP版本的测试服务
 	
 	private AlarmUtil alarmUtil;				//闹钟声音相关类
	
	/**
	 * Private so construction goes through getInstance; starts binding at once, and the connection
	 * arrives later on the main thread.
	 */
	private AppDeviceServerImpi(Context context){	
		
		this.context = context;
		connAppService();
	}

	/**
	 * Double-checked locking on mLock: the outer null test skips the lock once the instance
	 * exists, and the inner one stops two threads that both saw null from each creating one. The
	 * context argument is ignored after the first call.
	 */
	public static AppDeviceServerImpi getInstance(Context context) {
		if (instance == null) {
			synchronized (mLock) {
				if (instance == null) {
					instance = new AppDeviceServerImpi(context);
					LogCustom.e("AppDeviceServerImpi", "------getInstance-----");
				}
			}
		}
		return instance;
	}
	
	@Override
	public String toString() {
		return TAG;
	}
	
	/**
	 * Creates AlarmUtil lazily and reinitialises it on each call; realtimeAction calls this when a
	 * test begins so the alarm check in appRealTimeCB has an initialised AlarmUtil.
	 */
	public void initLabel() {
		if (alarmUtil == null) {
			alarmUtil = new AlarmUtil();
		}
		alarmUtil.init();
	}
	
	@Override
	public void upateAlarm() {
		if (alarmUtil != null)
			alarmUtil.init();
	}

	@Override
	public void ConnAndLogin(String devieIps, int devicePort, String appID, SleepCallBack callBk) {
		// There is no network login here: the connection state is marked and success code 0 is
		// reported right away.
		setConnState((byte) 65, true);
		
		if (callBk != null)
			callBk.sleepCallBack(0, "");
	}

	@Override
	public void loginDevice(SleepCallBack callBk, String appID) {
	}

	@Override
	public void lookRealData(boolean OnOFF, short DeviceState, SleepCallBack sCB) {
		if (sCB != null) {
			sCB.sleepCallBack(0, "");
		}
	}
	
	public SleepHelperService getSleepHelperService() {
		return sleepHelperService;
	}
	
	public AppRealtimeServer getAppRealTimeServer() {
		return appRealTimeServer;
	}
	
	/**
	 * Binds through the application context, so the binding is not tied to the caller's lifetime.
	 * It is skipped once the service is connected, but a second call made before the first
	 * connection completes binds again.
	 */
	public void connAppService() {
		
		LogCustom.e(TAG, "---------connAppService--------sleepHelperService: "+sleepHelperService);
		
		if (sleepHelperService == null) {
			Intent intent = new Intent(context, SleepHelperService.class);
			context.getApplicationContext().bindService(intent, new AppServiceConnection(), Context.BIND_AUTO_CREATE);
		}
	}
	
	private class AppServiceConnection implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.showMsg(TAG + " onServiceDisconnected name:" + name.getShortClassName());
			// Both are cleared together because appRealTimeServer is obtained from the service;
			// the null checks elsewhere then treat the server as unavailable.
			sleepHelperService = null;
			appRealTimeServer = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.showMsg(TAG + " onServiceConnected name:" + name.getShortClassName());

			sleepHelperService = ((SleepHelperService.LocalBinder) service).getService();

			appRealTimeServer = sleepHelperService.getAppRealTimeServer();
			// Routes the real-time algorithm results to appRealTimeCB below.
			appRealTimeServer.setCallBack(appRealTimeCB);
		}
	}

	long t1 = 0;
	long t2 = 0;
	
	/**
	 * Counts results whose alarm flag is 0, so that only every 20th one posts a sleep-state
	 * update.
	 */
	private int count = 0;
	/**
	 * Set by beginTest and cleared by endTest; while it is set, results only feed placement tips
	 * to it.
	 */
	private SleepCallBack PhoneTestTip;
	/**
	 * Handles each algorithm result. During a phone test it forwards just the placement tip.
	 * Otherwise it enables alerts when the alarm window applies, posts a sleep flag when the music
	 * flag is 0, and reads the alarm-clock flag: 0 advances count, while 1 posts a wake flag at
	 * once.
	 */
	private SleepCallBack appRealTimeCB = new SleepCallBack() {
		
		@Override
		public void sleepCallBack(int iResult, Object obj) {
			
			Algorithm_OUT_ACT out_ACT = (Algorithm_OUT_ACT) obj;
			if (out_ACT != null) {
				if (PhoneTestTip != null) {
					PhoneTestTip.sleepCallBack(0, out_ACT.getFlag_Placement_TestTip());
				} else {
					if (alarmUtil != null && alarmUtil.alarmTime()) {
						appRealTimeServer.setAlertEnable(alarmUtil.getAlarmRangeTime());
					}

					if (out_ACT.getFlag_Sleep_Music() == 0) {
						RealTimeBean realtime = new RealTimeBean();
						realtime.setDeviceState((short) 0);
						realtime.setSleepFlag(1);
						putRealTime(realtime);
					}

					if (out_ACT.getFlag_Alarm_Clock() == 0) {
						count++;
						// Results 1 to 19 only increment count; the 20th posts sleepFlag 0 and
						// resets count, giving one update per 20 such results.
						if (count % 20 == 0) {
							RealTimeBean realTime = new RealTimeBean();
							realTime.setSleepFlag(0);
							realTime.setDeviceState((short) 0);
							putRealTime(realTime);
							count = 0;
						}
					} else if (out_ACT.getFlag_Alarm_Clock() == 1) {
						RealTimeBean realtime = new RealTimeBean();
						realtime.setDeviceState((short) 0);
						realtime.setWakeFlag(1);
						putRealTime(realtime);
					}
				}
				
			}
		}
	};	
	
	@Override
	public void setRealTimesHandler(Handler realHander) {
		System.out.println("添加RealtimeHandler");
		// realHandler is inherited from DeviceServer; the check keeps a handler from being added
		// twice and receiving each update twice.
		if (!realHandler.contains(realHander)) {
			realHandler.add(realHander);
		}
	}

	@Override
	public boolean setLightIntenSity(byte mByte, byte mByte2, SleepCallBack sCB) {
		//设置灯光强度
		return false;
	}

	@Override
	public boolean setVoice(byte type, byte vol, SleepCallBack sCB) {
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// Treats vol as a fraction of 16 of the stream maximum and rounds up, e.g. vol 8 with max
		// 15 gives ceil(7.5) = 8, and vol 16 gives 15. The method returns false even after
		// changing the volume.
		byte volume = (byte) Math.ceil((vol/16f)*maxVolume);
		// Skips setStreamVolume when the level already matches, so a repeated call changes
		// nothing.
		if (volume != curVolume) {
			LogUtil.showMsg(TAG + " setVoice max:" + maxVolume + ",cur:" + curVolume + ",value:" + vol + ",volume:" + volume);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}	
		
		return false;
	}

	@Override
	public void playMusic(byte musicID, short appPackMusicID, byte iTime, SleepCallBack sCB) {

		LogUtil.showMsg(TAG + " playMusic type:" + musicID + ",musicId:" + appPackMusicID + ",service:" + (sleepHelperService == null) + ",volume:" + iTime);
		// The request is dropped, and sCB is not called, if music is already playing or the
		// service is unbound.
		if (sleepHelperService != null && !sleepHelperService.isPlaying()) {
			sleepHelperService.playMusic(musicID, appPackMusicID, iTime, sCB);
		}
	}

	/**
	 * Waits one second on a new thread before asking the service, then reports 1 if playing and 0
	 * otherwise; sCB runs on that background thread. With no service it answers 0 at once on the
	 * caller's thread.
	 */
	public void isMusicPlaying(final SleepCallBack sCB) {
		if (sleepHelperService != null) {
			new Thread() {
				public void run() {
					SystemClock.sleep(1000);
					boolean paly = sleepHelperService.isPlaying();
					if (sCB != null) {
						sCB.sleepCallBack(paly ? 1 : 0, null);
					}
				};
			}.start();
		} else {
			if (sCB != null) {
				sCB.sleepCallBack(0, null);
			}
		}
	}
	
	@Override
	public void stopPlayMusic(byte a, short b, SleepCallBack sCB) {
		if (sleepHelperService != null) {
			sleepHelperService.stopMusic();
		}
	}

	@Override
	public void adjustLightOver(byte musicID, SleepCallBack sCB) {
		//调整灯光结束命令
	}

	@Override
	public void notifyAlarmClock(long alarmIndex, SleepCallBack sCB) {
		//通知闹钟开始
	}

	@Override
	public void notifyAlarmClockOver(long alarmIndex, SleepCallBack sCB) {
		//通知闹钟结束
	}
	
	@Override
	public void removeAlartClock(long id, SleepCallBack sCB) {
		ClockHelper.delClock(context, id, sCB);
	}
	
	@Override
	public void addSleepHelperConfig(byte slumberInSpeed, byte artificialdusk, short shakingTimeRange, byte shakingFrequency, byte baseLight, byte colorLight, byte shakingTimeSpan, SleepCallBack sCB, byte red, byte green, byte blue, byte baseLight1) {

		// Only four arguments are used: shakingTimeRange becomes musicId, shakingFrequency becomes
		// volume, shakingTimeSpan becomes continueTime and baseLight becomes light; the rest are
		// ignored.
		SleepHelperConfig config = new SleepHelperConfig();
		config.musicId = shakingTimeRange;
		config.volume = shakingFrequency;
		config.continueTime = shakingTimeSpan;
		config.light = baseLight;
		
		SleepHelperService.saveConfig2Server(config, sCB);
	}

	@Override
	public void closeServer() {
	}

	// ============================设置自动监测的功能
	@Override
	public void setAutoMonite(BaseClock alarm, SleepCallBack sCB, short deviceState) {

	}

	@Override
	public void queryHistoryRange(int startTime, int endTime, SleepCallBack sCB) {

	}


	// ============================下载历史睡眠回放数据
	@Override
	public void downHistory(int startTime, int endTime, SleepCallBack sCB) {
		
		new Thread(){
			@Override
			public void run() {
				
				// The delay lets the real-time server finish its last result before it is read;
				// if appRealTimeServer is not bound, no report is produced.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Stays 0 unless a report is produced; sCB always receives code 0 with this value
				// as its object.
				int result = 0;
				
				 AppRealtimeServer server = appRealTimeServer;
				 Algorithm_OUT_ACT out_ACT = server != null ? server.getSleepResult() : null;
				 if (server != null && server.getSleepCount() > 0) {
					 ClientAnalyzeData cad = new ClientAnalyzeData(); 			//用于生成报告日志数据的类 
					 // Builds the report from the server's start time, the current user's member
					 // ID and the final algorithm result.
					 cad.analyzeAppRealData(server.getStartTime(), SleepApplication.getScreenManager().getCurrentUserMemberID(), "", out_ACT, null, null, null, null);
					 result = 1;
				 }
				 
				 if (sCB != null) {
					sCB.sleepCallBack(0, result);
				}
			}
		}.start();
	}

	@Override
	public void getDeviceBattery(SleepCallBack sCB, short iTime) {

	}

	@Override
	public void getDeviceVersion(String deviceCode, SleepCallBack sCB) {
		// the phone has no device version: answered at once, as ConnAndLogin is
		if (sCB != null)
			sCB.sleepCallBack(0, "");
	}

	@Override
	public void addAlarmClockConfig(
			long id,				//当前闹钟的ID
			byte iSwitct, 			// 闹钟开关
			byte autoGet,
			byte autoMove, 			// 提醒时间范围
			byte hours, 			// 时
			byte miunte, 			// 分
			byte weekDay, 			// 周期
			byte continueTime, 		// 播放次数
			byte resetTime, 		// 再响时间
			byte musicVolume, 		// 音量等级
			byte light, 			// 灯光
			byte vibratorOff, 		// 震动开关
			short musicID, 			// 音乐ID
			SleepCallBack sCB) {
		
		// autoGet, light and vibratorOff are not copied; autoMove becomes remindTimeRange, and
		// weekDay is converted by SleepUtil.getWeekRepeat.
		SmartClock sClock = new SmartClock();
		sClock.id = id;
		sClock.enable = iSwitct;
		sClock.repeat = SleepUtil.getWeekRepeat(weekDay);
		sClock.hour = hours;
		sClock.minute = miunte;
		sClock.cycle = continueTime;
		sClock.greedyTime = resetTime;
		sClock.volume = musicVolume;
		sClock.musicId = musicID;
		sClock.remindTimeRange = autoMove;
		
		// The clock is both sent to the server and scheduled on the phone through ClockHelper.
		ClockHelper.saveClock2Server(sClock, sCB);
		ClockHelper.setAlarmClock(context, sClock);
	}

	@Override
	public void setRawDataCb(SleepCallBack sCB) {}

	@Override
	public boolean connDevice(String devieIps, int devicePort, String appID) {
		return false;
	}

	@Override
	public void setRawDataHandler(Handler rawHandler) {}

	/**
	 * Drives the sleep helper through GlobalInfo.sleepConfig.status, which becomes 0 after stop, 1
	 * after start, continue or resume, and 2 after pause. Pause and resume change status only when
	 * the service reports success, whereas start and stop set it before calling the service. Start
	 * is skipped when status is already 1, stop when it is already 0, and continue acts only from
	 * 2; other action values do nothing.
	 */
	@Override
	public void actionSleepHelper(byte action, byte light, byte music, SleepCallBack sCB) {
		
		if (sleepHelperService != null) {
			String msg = TAG + " actionSleepHelper action:" + action + ",light:" + light + ",music:" + music;
			LogUtil.logSleepHelper(msg);
			LogUtil.showMsg(msg);
			
			if (action == 3) {
				//暂停,只是在数据返回成功之后才设置数值
				boolean result = sleepHelperService.pauseSleepHelper(null);
				if (result) {
					GlobalInfo.sleepConfig.status = 2;
				}
				
			} else if (action == 2 || action == 5) {
				//停止
				if (GlobalInfo.sleepConfig.status != 0) {
					GlobalInfo.sleepConfig.status = 0;
					sleepHelperService.stopSleepHelper(null);
				}
			} else if (action == 0) {
				//开始睡眠助手
				if (GlobalInfo.sleepConfig.status != 1) {
					GlobalInfo.sleepConfig.status = 1;
					sleepHelperService.startSleepHelper(GlobalInfo.sleepConfig.musicId, 
							GlobalInfo.sleepConfig.volume, sCB);
				}
			} else if (action == 1) {
				//继续睡眠助手
				if (GlobalInfo.sleepConfig.status == 2) {
					GlobalInfo.sleepConfig.status = 1;
					sleepHelperService.startSleepHelper(GlobalInfo.sleepConfig.musicId, 
							GlobalInfo.sleepConfig.volume, sCB);
				}
			} else if (action == 4) {
				//恢复睡眠助手,只是在数据返回成功之后才设置数值
				boolean result = sleepHelperService.resumeSleepHelper(GlobalInfo.sleepConfig.musicId, 
						GlobalInfo.sleepConfig.volume, sCB);
				LogUtil.showMsg(TAG + " actionSleepHelper res:" + result);
				if (result) {
					GlobalInfo.sleepConfig.status = 1;
				}
			}
			
		} else {
			String msg = TAG + " actionSleepHelper action:" + action + ",light:" + light + ",music:" + music + ",sleepHelperService null";
			LogUtil.showMsg(msg);
		}
	}

	@Override
	public void actionSeeRawData(boolean OnOFF, short DeviceState, SleepCallBack sCB) {}

	@Override
	public boolean deviceHasUpdate() {
		return false;
	}

	@Override
	public void getCollectState(SleepCallBack sCB) {
		if (appRealTimeServer != null) {
			// Converts the server's boolean collect state to byte 1 or 0, and reports 0 when the
			// service is not bound.
			sCB.sleepCallBack(0, appRealTimeServer.getCollectState() ? (byte) 1 : 0);
		} else {
			sCB.sleepCallBack(0, (byte) 0);
		}
	}

	@Override
	public boolean setRealTimeFrequency(int iTime) {
		return false;
	}

	@Override
	public void realtimeAction(boolean isBeginTest, SleepCallBack callBack) {

		// Without a bound real-time server the callback gets code 68 instead of 0, and nothing
		// starts.
		if (appRealTimeServer == null) {
			if (callBack != null) {
				callBack.sleepCallBack(68, "");
			}
			
			return;
		}
		
		if (isBeginTest) {
			// initLabel runs before startSleep so alarmUtil is ready when results reach
			// appRealTimeCB.
			initLabel();
			setCollectState((byte) 1, false);
			appRealTimeServer.startSleep(false);
		} else {
			appRealTimeServer.stopSleep(false);
		}
		
		if (callBack != null) {
			callBack.sleepCallBack(0, "");
		}
	}
	
	public SleepCallBack getPhoneTestCB() {
		return PhoneTestTip;
	}

	@Override
	public void beginTest(SleepCallBack PhoneTestTip) {
		LogUtil.showMsg(TAG + " beginTest PhoneTestTip:" + (PhoneTestTip == null));
		// Storing the callback switches appRealTimeCB into test mode; appRealTimeServer must
		// already be bound for beginTest to be called.
		this.PhoneTestTip = PhoneTestTip;
		appRealTimeServer.beginTest();
	}

	@Override
	public void endTest() {
		LogUtil.showMsg(TAG + " endTest PhoneTestTip-----------");

		// The server is told to end the test before the tip callback is cleared, so results
		// handled in between still reach it.
		appRealTimeServer.endTest();
		if (PhoneTestTip != null) {
			PhoneTestTip = null;
		}
	}
	
	@Override
	public void onAppExit() {
		super.onAppExit();
		
		// Stops real-time collection on exit; with no bound server it just returns, because the
		// callback is null.
		realtimeAction(false, null);
	}

	@Override
	public void stopSetSleepHelp(byte action, byte devicesave, SleepCallBack sCB) {
		
		LogUtil.showMsg(TAG + " stopSetSleepHelp model:" + action + ",save:" + devicesave + ",enable:" + GlobalInfo.sleepConfig.status);
		
		// Acts only while the helper runs (status 1), and only for action 2 with devicesave 1. It
		// stops first, which sets status to 0, so the following start is not skipped by the
		// status-1 check. The restart reads musicId and volume from GlobalInfo.sleepConfig.
		if (GlobalInfo.sleepConfig.status == 1) {
			if (action == 2 && devicesave == 1) {
				actionSleepHelper((byte) 2, (byte) 0, (byte) 0, null);
				actionSleepHelper((byte) 0, (byte) 0, (byte) 1, sCB);
			}
		}
	}
}
