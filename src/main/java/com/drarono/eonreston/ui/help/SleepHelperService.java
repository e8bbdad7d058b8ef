/*
 * Runs as a bound and started Android service that holds a partial wake lock, keeps a foreground
 * notification while real-time collection or a valid clock is active, and fires clock alarms from
 * minute ticks. The sleep helper plays looping music and stops after the configured minutes, after
 * a fixed three-hour limit in smart mode, or ten minutes after real-time data reports sleep. Its
 * running, start and pause state lives in per-user SharedPreferences, so the static accessors work
 * without a service instance. One Handler both receives device real-time messages and runs the
 * stop timers. Settings are posted to the server by an AsyncTask and always saved locally
 * afterwards, with a flag recording whether a later sync is needed.
 */
package com.drarono.eonreston.ui.help;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.RealTimeBean;
import com.drarono.eonreston.bean.SleepHelperConfig;
import com.drarono.eonreston.bean.SleepMusic;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.AppRealtimeServer;
import com.drarono.eonreston.server.impl.OnlyRODeviceServerImpi;
import com.drarono.eonreston.ui.AlarmActivity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SelectMusicActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepHelperService extends Service {
	
	
	private static final String TAG = SleepHelperService.class.getSimpleName();
	
	/**
	 * Handled by onStartCommand: the SmartClock in the "clock" extra replaces the watched clock
	 * and, if valid, minute ticks start being watched.
	 */
	public static final String ACTION_SET_CLOCK = "com.medicatech.pelrerex.SET_CLOCK";
	
	/**
	 * Handled by onStartCommand through cancelAlarm(true), so the clock is not saved to the
	 * server.
	 */
	public static final String ACTION_CANCEL_CLOCK = "com.medicatech.pelrerex.CANCEL_CLOCK";
	
	/**
	 * 睡眠助手结束
	 */
	public static final String ACTION_SLEEPHELPER_OVER = "com.medicatech.pelrerex.SLEEPHELPER_OVER";
	
	
	/**
	 * The one clock being watched; each ACTION_SET_CLOCK replaces it, cancelAlarm nulls it only
	 * when GlobalInfo.clocks is empty, and the receiver, handler and triggerAlarm mutate its
	 * trigger and connectTrigger flags.
	 */
	private SmartClock clock;
	
	/**
	 * Built once in onCreate; startForeground shows the real-time one while collection runs and
	 * the clock one when only a clock is set.
	 */
	private Notification clockNotify,realTimeNotify;
	
	private final IBinder mBinder = new LocalBinder();

	private AppRealtimeServer appRealtimeServer;
	
	private MediaPlayer mediaPlayer;
	
	/**
	 * Two distinct ids keep the real-time and clock notifications separate entries.
	 */
	private int clockNotifyId= -120110,realTimeNotifyId=-120111;
	
	/**
	 * Created lazily and nulled after release, so the next acquireWakeLock builds a fresh lock.
	 */
	private PowerManager.WakeLock wakeLock;
	
	
	/**
	 * Null until onCreate has run.
	 */
	public AppRealtimeServer getAppRealTimeServer() {
		return appRealtimeServer;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The wake lock is taken for the whole service lifetime and released only in onDestroy.
		acquireWakeLock();
		appRealtimeServer = new AppRealtimeServer(this);
		appRealtimeServer.onCreate();
		
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(getString(R.string.Label_appRealTime));
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setWhen(System.currentTimeMillis());
		realTimeNotify = builder.build();
		// Assigning flags replaces any flags the builder set with only the foreground-service
		// flag.
		realTimeNotify.flags = Notification.FLAG_FOREGROUND_SERVICE;
		
		builder = new Notification.Builder(this);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(getString(R.string.smart_clock));
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setWhen(System.currentTimeMillis());
		clockNotify = builder.build();
		clockNotify.flags = Notification.FLAG_FOREGROUND_SERVICE;
		
		LogUtil.showMsg(TAG + " onCreate------------");
	}
	
	/**
	 * The same lock is reused. It is acquired from onCreate and from every startSleep; it is not
	 * reference counted, so a single release frees it.
	 */
	public void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"Pelrerex");
			wakeLock.setReferenceCounted(false);
		}
		
		wakeLock.acquire();
	}

	public void releaseWakeLock() {
		// Releasing only a held lock avoids an exception from releasing an unheld one.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent maps to "--" and only reaches the logging branch.
		String action = intent==null?"--":intent.getAction();
		if(ACTION_SET_CLOCK.equals(action)){
			clock = (SmartClock) intent.getSerializableExtra("clock");
			String msg = TAG+" onStartCommand setClock:"+clock;
			LogUtil.showMsg(msg);
			LogUtil.logClock(msg);
			// ACTION_TIME_TICK arrives once per minute, which sets the resolution of every time
			// check in receiver; while collection runs, the real-time notification stays in the
			// foreground instead.
			if(ClockHelper.isValidClock(clock,System.currentTimeMillis())){
				IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
				registerReceiver(receiver,filter);
				if(!appRealtimeServer.getCollectState()){
					startForeground(clockNotifyId, clockNotify);
				}
			}
		}else if(ACTION_CANCEL_CLOCK.equals(action)){
			String msg = TAG+" onStartCommand cancel clock";
			LogUtil.showMsg(msg);
			LogUtil.logClock(msg);
			cancelAlarm(true);
		}else{
			String msg = TAG+" onStartCommand-------action:"+action+",startId:"+startId;
			LogUtil.logTemp(msg);
		}
		return super.onStartCommand(intent, 1, startId);
	}

	private void triggerAlarm() {
		// Nothing happens while GlobalInfo.userInfo.nox is non-null.
		if(GlobalInfo.userInfo.nox == null){
			// trigger stops the repeat branch from firing again in the same window; clearing
			// connectTrigger lets the next occurrence reconnect the device.
			clock.trigger = true;
			clock.connectTrigger = false;
			Intent intent = new Intent(this,AlarmActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("clock", clock);
			startActivity(intent);
		}
	}
	
	private void cancelAlarm(boolean fromUser){
		String msg = TAG+" cancelAlarm fromUser:"+fromUser+",clockSize:"+GlobalInfo.clocks.size();
		LogUtil.showMsg(msg);
		LogUtil.logClock(msg);
		
		// With no clocks left the watched clock is forgotten; otherwise it is disabled, and only
		// an alarm-driven cancel (fromUser false) pushes the disabled clock to the server.
		if(GlobalInfo.clocks.size()==0){
			clock = null;
		}else{
			if(clock != null){
				clock.enable = 0;
				if(!fromUser){
					ClockHelper.saveClock2Server(clock,null);
				}
			}
		}
		// Foreground falls back to the real-time notification if collection is still running,
		// otherwise the service leaves the foreground.
		if(appRealtimeServer.getCollectState()){
			startForeground(realTimeNotifyId, realTimeNotify);
		}else{
			stopForeground(true);
		}
		// unregisterReceiver throws when the receiver is not registered, which happens on repeat
		// cancels or when no valid clock was set.
		try{
			unregisterReceiver(receiver);
		}catch(Exception e){
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The tick time is truncated to the start of the minute so it compares exactly with
			// minute-based clock times.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			boolean isValid = ClockHelper.isValidClock(clock, calendar.getTimeInMillis());
			String msg = TAG+" onReceive clock:"+clock+",valid:"+isValid;
			LogUtil.logClock(msg);
			if(isValid){
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int min = calendar.get(Calendar.MINUTE);
				int week = calendar.get(Calendar.DAY_OF_WEEK);
				// One-shot clock. A smart clock connects the device remindTimeRange minutes before
				// its trigger time: trigger 07:00 with range 30 gives 06:30, so any tick from
				// 06:30 up to 07:00 sets connectTrigger and connects once.
				if(clock.getWeekRepeat()==0){
					if(clock.isSmartClock() && !clock.connectTrigger && (calendar.getTimeInMillis()<clock.getTriggerTime())){
						//提前remindTimeRange分钟触发连接设备
						calendar.setTimeInMillis(clock.getTriggerTime());
						calendar.add(Calendar.MINUTE,-clock.remindTimeRange);
						if(calendar.getTimeInMillis()<=System.currentTimeMillis()){
							clock.connectTrigger = true;
							connectDeviceIfNeed();
						}else{
							int tHour = calendar.get(Calendar.HOUR_OF_DAY);
							int tMin = calendar.get(Calendar.MINUTE);
							if(hour==tHour && min==tMin){
								clock.connectTrigger = true;
								connectDeviceIfNeed();
							}
						}
					}else if(clock.hour==hour && clock.minute==min){
						triggerAlarm();
						cancelAlarm(false);
					}
				}else{
					// Maps index i to Calendar.DAY_OF_WEEK: i 0..5 gives 2..7 (Monday..Saturday)
					// and i 6 gives 1 (Sunday), so repeat[0] is Monday and repeat[6] Sunday.
					for(int i=0; i<7; i++){
						int tw = 0;
						if(i<6)tw=i+2;
						else tw = 1;
						if(week==tw && clock.repeat[i]==1){
							boolean clockTime = ClockHelper.isClockTime(calendar.getTimeInMillis(), clock);
							msg = TAG+" onReceive repeatClock tw:"+tw+",isClockTime:"+clockTime;
							LogUtil.logClock(msg);
							if(clockTime){
								if(clock.isSmartClock()){
									
									if(!clock.trigger){
										// A smart repeat clock connects the device on its first
										// tick inside the window before trigger time, then fires
										// at the exact minute unless the wake flag has already
										// triggered it.
										if(!clock.connectTrigger && (calendar.getTimeInMillis()<clock.getTriggerTime())){
											clock.connectTrigger = true;
											connectDeviceIfNeed();
										}else{
											if(clock.hour==hour && clock.minute==min){
												triggerAlarm();
											}
										}
									}
								}else{
									if(!clock.trigger && clock.hour==hour && clock.minute==min){
										triggerAlarm();
									}
								}
							}else{
								// Leaving the clock window resets trigger so the next repeat day
								// can fire again.
								clock.trigger = false;
							}
						}
					}
				}
			}
			
		}
	};
	
	/**
	 * Passed to LoginHelper.connAndLogin; the service has no Activity to give it.
	 */
	private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(false) {
		@Override
		public Activity getActivity() {
			return null;
		}
	};


	/**
	 * connS is only logged. Device real-time messages are routed to this service's handler so wake
	 * flags can reach the smart clock check, and a login starts whenever the connection state is
	 * anything other than 65.
	 */
	private void connectDeviceIfNeed() {
		DeviceServer deviceServer = SleepApplication.getScreenManager().getDeviceServer();
		//-100 表示没有设备服务
		byte connS = -100;
		if(deviceServer==null){
			connS = -100;
		}else{
			connS = deviceServer.getConnState();
		}
		String msg = TAG+" connectDeviceIfNeed connS:"+connS;
		LogUtil.logClock(msg);
		if(deviceServer!=null){
			deviceServer.setRealTimesHandler(handler);
			if(deviceServer.getConnState() != 65){
				LoginHelper.connAndLogin(socketHandler);
			}
		}
	};
	
	@Override
	public void onDestroy() {
		// Cleanup mirrors setup: receiver (guarded as in cancelAlarm), media player, then wake
		// lock.
		super.onDestroy();
		String msg = TAG+" onDestroy-------------";
		LogUtil.showMsg(msg);
		LogUtil.logTemp(msg);
		try{
			unregisterReceiver(receiver);
		}catch(Exception e){
		}
		if(mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		releaseWakeLock();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	
	/**
	 * Lets in-process clients that bind call the public methods directly on the service.
	 */
	public class LocalBinder  extends Binder {
		
		public SleepHelperService getService() {
			return SleepHelperService.this;
		}
		
	}

	public void startSleep(boolean fromTest) {
		// Test runs still take the wake lock but stay out of the foreground.
		acquireWakeLock();
		if(!fromTest){
			startForeground(realTimeNotifyId, realTimeNotify);
		}
	}
	
	/**
	 * Ending collection does not release the wake lock; foreground switches to the clock
	 * notification if a valid clock remains.
	 */
	public void stopSleep(boolean fromTest){
		if(!fromTest){
			if(ClockHelper.isValidClock(clock, System.currentTimeMillis())){
				startForeground(clockNotifyId, clockNotify);
			}else{
				stopForeground(true);
			}
		}
	}
	
	public void startSleepHelper(final short musicId,final int volume,final SleepCallBack cb){
		// Does nothing while a session is already active, whether playing or paused; a paused
		// session continues through resumeSleepHelper.
		if(isSleepHelperOver()){
			long stime = System.currentTimeMillis();
			setSleepHelperStartTime(stime);
			setSleepHelperPauseTime(0);
			String msg = TAG+" startSleepHelper config:"+GlobalInfo.sleepConfig;
			LogUtil.showMsg(msg);
			LogUtil.logSleepHelper(msg);
			setSleepHelperOver(false);
			playMusic((byte) 1, musicId, volume, cb);
			//如果睡眠助手时间为智能停止，则接收实时数据
			DeviceServer deviceServer = SleepApplication.getScreenManager().getDeviceServer();
			// Removing any pending stop first keeps a single timer. continueTime 10 means smart
			// stop, capped at 3 h (10,800,000 ms) and ended early by real-time sleep flags;
			// continueTime 30 gives 30*60*1000 = 1,800,000 ms.
			handler.removeCallbacks(stopSleepHelperTask);
			if(GlobalInfo.sleepConfig.continueTime==10){
				handler.postDelayed(stopSleepHelperTask, SMART_SLEEPHELPER_TIMEOUT);
				if(deviceServer!=null){
					deviceServer.setRealTimesHandler(handler);
				}
			}else{
				handler.postDelayed(stopSleepHelperTask, GlobalInfo.sleepConfig.continueTime*60*1000);
			}
		}
	}
	
	public boolean resumeSleepHelper(final short musicId,final int volume,final SleepCallBack cb){
		boolean resume = false;
		long ptime = getSleepHelperPauseTime();
		// Only a running session with a recorded pause resumes; a pause time of 0 means not
		// paused.
		if(!isSleepHelperOver() && ptime>0){
			resume = true;
			String msg = TAG+" restartSleepHelper config:"+GlobalInfo.sleepConfig+",server:";
			LogUtil.showMsg(msg);
			long stime = getSleepHelperStartTime();
			// turn is the play time before the pause. Start 10:00 and pause 10:20 give turn 20
			// min; resuming at 11:00 moves the start to 10:40 and, with continueTime 30, posts the
			// stop after 30 - 20 = 10 min. A pause earlier than the start is clamped to 0.
			long turn = ptime-stime;
			if(turn<0){
				turn = 0;
			}
			setSleepHelperPauseTime(0);
			setSleepHelperStartTime(System.currentTimeMillis()-turn);
			playMusic((byte) 1, musicId, volume, cb);
			if(GlobalInfo.sleepConfig.continueTime==10){
				handler.postDelayed(stopSleepHelperTask, SMART_SLEEPHELPER_TIMEOUT-turn);
			}else{
				handler.postDelayed(stopSleepHelperTask, GlobalInfo.sleepConfig.continueTime*60*1000-turn);
			}
		}
		return resume;
	}
	
	public boolean pauseSleepHelper(final SleepCallBack cb){
		boolean pause = false;
		// The over flag stays false and the pause time is stored, which is what resumeSleepHelper
		// requires.
		if(!isSleepHelperOver()){
			pause = true;
			handler.removeCallbacks(stopSleepHelperTask);
			long time = System.currentTimeMillis();
			String msg = TAG+" pauseSleepHelper time:"+StringUtil.DATE_FORMAT.format(new Date(time));
			LogUtil.showMsg(msg);
			setSleepHelperPauseTime(time);
			stopMusic();
		}
		return pause;
	}
	
	public void stopSleepHelper(final SleepCallBack cb){
		// Only the first call after a start does work, so the timeout, the smart stop and the user
		// can all call it safely.
		boolean isOver = isSleepHelperOver();
		String msg = TAG+" stopSleepHelper isOver:"+isOver;
		LogUtil.showMsg(msg);
		LogUtil.logSleepHelper(msg);
		if(!isOver){
			handler.removeCallbacks(stopSleepHelperTask);
			GlobalInfo.sleepConfig.status = 0;
			setSleepHelperPauseTime(0);
			setSleepHelperOver(true);
			stopMusic();
			if(cb!=null){
				cb.sleepCallBack(0, null);
			}
			// Broadcast only when the helper actually moves from running to over.
			Intent intent = new Intent(ACTION_SLEEPHELPER_OVER);
			sendBroadcast(intent);
		}
		
	}
	
	/**
	 * 3 h = 10,800,000 ms.
	 */
	private static final int SMART_SLEEPHELPER_TIMEOUT = 3*60*60*1000;
	/**
	 * Created with no Looper, so it is bound to the looper of the thread that constructs the
	 * service; timers and device messages run there.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 3://实时数据
				RealTimeBean bean = (RealTimeBean) msg.obj;
				if(bean != null){
					if(bean.getSleepFlag()==1){
						// In smart mode a sleep flag schedules one stop ten minutes later;
						// setSmartStopFlag stops further sleep flags from stacking more stops
						// until that one runs.
						if(GlobalInfo.sleepConfig.continueTime==10 && !isSleepHelperOver() && !setSmartStopFlag){
							setSmartStopFlag = true;
							String msg1 = TAG+" smart sleephelper trigger----------------";
							LogUtil.logSleepHelper(msg1);
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									setSmartStopFlag = false;
									stopSleepHelper(null);
									// When the app is in the background, an OnlyRODeviceServerImpi
									// server is also closed after the stop.
									if(MainActivity.app2Background){
										DeviceServer deviceServer = SleepApplication.getScreenManager().getDeviceServer();
										if(deviceServer instanceof OnlyRODeviceServerImpi){
											String msg1 = TAG+" smart sleephelper stop close server-------";
											LogUtil.showMsg(msg1);
											deviceServer.closeServer();
										}
									}
								}
							}, 1000*60*10);//10分钟后停止
						}
					}
					if(bean.getWakeFlag()==1){
						// A wake flag fires a smart clock early anywhere inside its clock window;
						// one-shot clocks are then cancelled, while repeat clocks rely on trigger
						// being reset when the window ends.
						if(ClockHelper.isValidClock(clock, System.currentTimeMillis())
							&& !clock.trigger && clock.isSmartClock() && ClockHelper.isClockTime(System.currentTimeMillis(),clock)){
							String msg1 = TAG+" smart clock trigger------------clock:"+clock;
							LogUtil.logClock(msg1);
							triggerAlarm();
							if(clock.getWeekRepeat()==0){
								cancelAlarm(false);
							}
						}
					}
				}
				break;
			}
		}
	};
	
	private boolean setSmartStopFlag = false;
	/**
	 * Posted by the start and resume methods; removed by start, pause and stop.
	 */
	private Runnable stopSleepHelperTask = new Runnable() {
		@Override
		public void run() {
			String msg = TAG+" stopSleepHelper by timeout";
			LogUtil.showMsg(msg);
			LogUtil.logSleepHelper(msg);
			stopSleepHelper(null);
		}
	};
	
	/**
	 * -1 means not yet captured; the first prepared track saves the user's music volume and
	 * stopMusic restores it. It is never reset, so that first value is the one restored each time.
	 */
	private int systemVolume = -1;
	
	public void playMusic(byte musicType,final short musicId,final int volume,final SleepCallBack cb){
		LogUtil.showMsg(TAG+" playMusic type:"+musicType+",id:"+musicId+",volume:"+volume+",brand:"+Build.BRAND+",model:"+Build.MODEL);
		try {
			if(mediaPlayer==null ){
				mediaPlayer = new MediaPlayer();
			}
			// reset lets the single player be reused for each new track.
			mediaPlayer.reset();
			// musicId 1 and 2 always use the bundled tracks. Other ids play the downloaded file
			// from the sleep dir (type 1) or the clock dir; if it is not downloaded, type 1 falls
			// back to the ocean track and type 2 to birds.
			if(musicId==1){
				AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.ocean_sea_waves_80kbps);
				mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				afd.close();
			}else if(musicId==2){
				AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.birds_48kpbs);
				mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				afd.close();
			}else{
				SleepMusic music  = GlobalInfo.getMusic(musicType, musicId);
				boolean down = music!=null?SleepUtil.isMusicDownload(musicType, music):false;
				if(music!=null && down){
					File file = null;
					String name = StringUtil.getFileNameFromUrl(music.fileUrl);
					if(musicType==1){
						file = new File(SelectMusicActivity.SLEEP_MUSIC_DIR,name);
					}else{
						file = new File(SelectMusicActivity.CLOCK_MUSIC_DIR,name);
					}
					mediaPlayer.setDataSource(file.getPath());
				}else{
					if(musicType==1){
						AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.ocean_sea_waves_80kbps);
						mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
						afd.close();
					}else if(musicType==2){
						AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.birds_48kpbs);
						mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
						afd.close();
					}
				}
			}
			mediaPlayer.setLooping(true);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// On one device model the loop is restarted by seeking to 0.
					if(SleepUtil.isHTC_M8St()){
						LogUtil.showMsg(TAG+" playMusic onCompletion-------------");
						mediaPlayer.seekTo(0);
					}
				}
			});
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						float max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						if(systemVolume==-1){
							systemVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
						}
						//volume取值范围为0~16，换算为系统音量
						byte v = (byte)Math.ceil(volume/16.0F*max);
						am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
						mediaPlayer.start();
						if(cb!=null){
							cb.sleepCallBack(0, "");
						}
					}
			});
			// prepareAsync returns at once; playback and the 0 callback come from onPrepared,
			// while synchronous failures report 0x100 through the catch.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			if(cb!=null){
				cb.sleepCallBack(0x100, "");
			}
		}
	}
	
	public void stopMusic() {
		// The player is kept for reuse and released only in onDestroy.
		boolean isPlaying = isPlaying();
		LogUtil.showMsg(TAG+" stopMusic systemVolume:"+systemVolume+",isPlaying:"+isPlaying);
		if(isPlaying){
			mediaPlayer.stop();
		}
		if(systemVolume!=-1){
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, systemVolume, 0);
		}
	}
	
	public boolean isPlaying() {
		if(mediaPlayer!=null && mediaPlayer.isPlaying()){
			return true;
		}
		return false;
	}
	
	
	/**
	 * 保存睡眠助手配置信息
	 * 
	 * @param config
	 */
	public static void saveConfig2Server(SleepHelperConfig config,SleepCallBack callback){
		// The task reports back on the main thread through callback.
		new SaveConfigTask(config, callback).execute();
	}
	private static class SaveConfigTask extends AsyncTask<Void, Void, Boolean>{
		private SleepHelperConfig config;
		private SleepCallBack callback;
		public SaveConfigTask(SleepHelperConfig config,SleepCallBack callback ){
			this.config = config;
			this.callback = callback;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("flag", String.valueOf(1));
			map.put("musicSeqid", String.valueOf(config.musicId));
			map.put("volum", String.valueOf(config.volume));
			map.put("aidingTime", String.valueOf(config.continueTime));
			// continueTime 10 is sent as smartStop "1", any other value as "0".
			map.put("smartStop", String.valueOf(config.continueTime==10?"1":"0"));
			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_SETTING, map);
				LogUtil.showMsg(TAG+" setSleepHelper res:"+res);
				// Only a parsed response with status 0 counts as success; network and JSON errors
				// are logged and return false.
				if(res!=null){
					JSONObject json = new JSONObject(res);
					int status = json.optInt("status");
					if(status==0){
						return true;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The local copy is saved whatever the result; a failure sets the needs-sync flag so a
			// later call can retry the upload.
			saveConfig2Local(config);
			if(result){
				setConfigNeedSync(false);
			}else{
				setConfigNeedSync(true);
			}
			if(callback!=null){
				callback.sleepCallBack(result?0:-1, null);
			}
		}
		
	}
	/**保存配置到本地**/
	public static void saveConfig2Local(SleepHelperConfig config){
		// Every helper value lives in the "login" preferences file under a key suffixed with the
		// current userId; commit writes synchronously.
		SharedPreferences preferences = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		preferences.edit().putString("sleepHelperConfig_"+userId, config.getJson()).commit();
	}
	
	public static void setSleepHelperOver(boolean over){
		SharedPreferences preferences = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		preferences.edit().putBoolean("sleepHelperOver_"+userId, over).commit();
	}
	public static boolean isSleepHelperOver(){
		SharedPreferences preferences = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		// Defaults to true, so with no stored value a new session may start.
		return preferences.getBoolean("sleepHelperOver_"+userId, true);
	}
	
	public static long getSleepHelperStartTime(){
		SharedPreferences preferences = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		return preferences.getLong("sleepHelper_stime_"+userId, 0);
	}
	public static void setSleepHelperStartTime(long stime){
		SharedPreferences preferences = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		preferences.edit().putLong("sleepHelper_stime_"+userId, stime).commit();
	}
	public static long getSleepHelperPauseTime(){
		SharedPreferences preferences = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		// 0, the default, means no pause is recorded.
		return preferences.getLong("sleepHelper_ptime_"+userId, 0);
	}
	public static void setSleepHelperPauseTime(long ptime){
		SharedPreferences preferences = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		preferences.edit().putLong("sleepHelper_ptime_"+userId, ptime).commit();
	}
	
	public static boolean isConfigNeedSync(){
		SharedPreferences preferences = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		return preferences.getBoolean("sleepHelperConfig_"+userId+"_needSyc",false);
	}
	public static void setConfigNeedSync(boolean v){
		SharedPreferences preferences = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		preferences.edit().putBoolean("sleepHelperConfig_"+userId+"_needSyc",v).commit();
	}
	
	/**获取本地配置**/
	public static SleepHelperConfig getLocalConfig(){
		SharedPreferences preferences = SleepApplication.getScreenManager().getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		String json = preferences.getString("sleepHelperConfig_"+userId, null);
		SleepHelperConfig config = null;
		try {
			// A missing or empty value returns null, and so does malformed JSON after its error is
			// logged.
			if(!TextUtils.isEmpty(json))config = JsonParser.parseSleepHelperConfig(new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return config;
	}
	
}
