/*
 * Shows the ringing alarm over the lock screen, plays the clock's music and keeps the screen awake
 * until the user snoozes or dismisses it. A tap anywhere snoozes, which stops the music and counts
 * down the clock's snooze minutes once per second; at zero the screen comes back to front and the
 * music rings again. A swipe of the slider to the right, or running out of snoozes, leads to
 * closeClockTask, which opens the follow-up screen, stops the music and removes this activity. All
 * delayed work goes through one Handler, so closeClock can cancel it.
 */
package com.drarono.eonreston.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.fragment.SleepFragment;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.utils.TimeUtill;

import java.util.Calendar;

/**
 * 闹钟响起的界面
 *
 */
public class AlarmActivity extends BaseActivity {
	/**
	 * 360000 ms is six minutes: how long each ring lasts before greedySleep or closeClockTask
	 * runs.
	 */
	private static final int CLOCK_CONTINUE_TIME = 360000;
	/**
	 * Pixels the slider must sit right of its resting x when released for the alarm to close.
	 */
	private static final float MOVE_SENSEITIVE = 100f;
	
	private View parent;
	private TextView tvHour;
	private TextView tvMinute;
	private TextView tvApm;
	private TextView tvTips;
	private View closeAlarmView;
	
	private SmartClock clock;
	// 闹钟是否已经结束
	private boolean clockOver = false;
	// 贪睡的时间
	private int greedyTime;

	private Handler handler = new Handler();
	private ActivityManager activityManger;
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * ACTION_TIME_TICK arrives each minute, so the shown time stays current while ringing.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setAlarmTime();
		}
	};
	
	/**
	 * True from the start of a snooze until its countdown ends, so further taps cannot restart it.
	 */
	private boolean isGreedySleep = false;
	
	private Runnable closeClockTask = new Runnable() {
		@Override
		public void run() {
			// Set before closeClock so that onDestroy does not run closeClock a second time.
			clockOver = true;
			go2CreateReport();
			closeClock();
			server.actionSleepHelper((byte) 2, (byte) -1, (byte) -1, null);
		}
	};
	
	private Runnable updateTimeTask = new Runnable() {
		@Override
		public void run() {
			updateGreedyTime();
		}
	};
	
	/**
	 * 		贪睡
	 */
	private Runnable greedySleep = new Runnable() {
		@Override
		public void run() {
			isGreedySleep=true;
			server.stopPlayMusic((byte) 2, clock.musicId, null);
			// clock.greedyTime holds minutes as text; "5" gives 300 seconds. Text that is not a
			// whole number makes Integer.valueOf throw NumberFormatException.
			int min = Integer.valueOf(clock.greedyTime);
			greedyTime = min * 60;
			// Each snooze uses up one cycle; a tap snoozes only while cycle is above zero.
			clock.cycle--;
			
			LogUtil.showMsg(TAG+" greedySleep run---------greedyTime:"+greedyTime+",cycle:"+clock.cycle);
			updateGreedyTime();
		}
	};
	
	private int startX;
	
	private int originalX;
	private int originalY;
	
	private View.OnTouchListener onTouchListener =  new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:{
				startX = (int) event.getX();
				// The resting position is recorded once, on the first touch, so later drags are
				// measured from it; 0 means not yet recorded.
				if(originalX==0) {
					originalX = (int) closeAlarmView.getX();
					originalY = (int) closeAlarmView.getY();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:{
				
				int curX = (int) event.getX();
				int dx = curX - startX;
				// Only rightward moves shift the slider. startX is advanced so the next dx counts
				// from the latest point.
				if(dx>0) {
					int left = (int) (closeAlarmView.getX()+dx);
					closeAlarmView.layout(left, originalY, left+closeAlarmView.getWidth(), originalY+closeAlarmView.getHeight());
					startX = curX;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:{
				// For example, a release 120 px right of the start closes the alarm, while 80 px
				// snaps the slider back.
				if(closeAlarmView.getX()-originalX>MOVE_SENSEITIVE) {
					// Removed first so that a delayed closeClockTask already queued cannot run a
					// second time.
					handler.removeCallbacks(closeClockTask);
					handler.post(closeClockTask);
				} else {
					closeAlarmView.layout(originalX, originalY, originalX+closeAlarmView.getWidth(), originalY+closeAlarmView.getHeight());
				}
				break;
			}
			default:
				break;
			}
			// Returns true for every event so this view keeps the whole gesture.
			return true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These flags let the window appear above the keyguard and switch the screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_alarm);
		
		findView();
		initListener();
		initUI();
	}
	
	@Override
	public void findView() {
		parent=  (View) findViewById(R.id.parent);
		tvHour = (TextView) findViewById(R.id.tv_hour);
		tvMinute = (TextView) findViewById(R.id.tv_minute);
		tvApm = (TextView) findViewById(R.id.time_unit);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		closeAlarmView = (View)findViewById(R.id.close_alarm);
	}

	@Override
	public void initListener() {
		parent.setOnClickListener(this);
		closeAlarmView.setOnTouchListener(onTouchListener);
	}

	@Override
	public void initUI() {
		PowerManager pm=(PowerManager) getSystemService(Context.POWER_SERVICE);
	    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
	            PowerManager.ACQUIRE_CAUSES_WAKEUP,TAG);
		// Not reference counted, so a single release frees it even though updateGreedyTime calls
		// acquire again.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
		activityManger = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		
		clock = (SmartClock) getIntent().getSerializableExtra("clock");
		LogUtil.showMsg(TAG+" initUI clock:"+clock+",server:"+server+",screenLight:"+GlobalInfo.screenLight);
		if(clock==null)	{
			// nothing rang: nothing to close when the screen goes
			clockOver = true;
			wakeLock.release();
			finish();
			return;
		}
		
		// 0 means no saved brightness, and the current setting is kept.
		if(GlobalInfo.screenLight!=0){
			SleepUtil.setScreenBrightness(this, GlobalInfo.screenLight);
		}
		
		clockOver = false;
		setAlarmTime();
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		registerReceiver(receiver, filter);
		
		// If the user does nothing for six minutes, greedySleep runs by itself.
		handler.postDelayed(greedySleep, CLOCK_CONTINUE_TIME);
		server.actionSleepHelper((byte) 3, (byte) -1, (byte) 0, null);
		server.playMusic((byte) 2, clock.musicId, clock.volume, null);
		
		String log = TAG+" rang clockInfo:"+clock.toString();
		LogUtil.logClock(log);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Only stores the new intent; the clock read in initUI is not reloaded here.
		setIntent(intent);
	}
	
	@SuppressWarnings("deprecation")
	private void setAlarmTime() {
		Calendar calendar = Calendar.getInstance();
		int sysHour = calendar.get(Calendar.HOUR_OF_DAY);
		int sysMinute = calendar.get(Calendar.MINUTE);
		// For 14:05, the 24-hour format shows "14" and "05" and hides the AM/PM label, while the
		// 12-hour format shows the TimeUtill hour with an AM or PM label.
		boolean hour24 = DateFormat.is24HourFormat(mContext);
		if(hour24) {
			tvApm.setVisibility(View.GONE);
			tvHour.setText(StringUtil.DF_2.format(sysHour));
		} else {
			tvApm.setVisibility(View.VISIBLE);
			if(TimeUtill.isAM(sysHour, sysMinute)) {
				tvApm.setText(R.string.am);
			} else {
				tvApm.setText(R.string.pm);
			}
			tvHour.setText(String.valueOf(TimeUtill.getHour12(sysHour)));
		}
		tvMinute.setText(StringUtil.DF_2.format(sysMinute));
	}
	
	@Override
	protected void onSleepClick(View v) {
		LogUtil.showMsg(TAG+" onSleepClick---------v:"+v);
		if(v==parent) {
			LogUtil.showMsg(TAG+" sleep again-----------clock:"+clock);
			if(clock.cycle>0 && !isGreedySleep) {// 贪睡
				isGreedySleep=true;
				// Cancels the pending six-minute automatic snooze and runs it at once.
				handler.removeCallbacks(greedySleep);
				handler.post(greedySleep);
			}
		}
	}

	/**
	 * Shows the snooze time left as -m:ss and re-posts itself every second. For example, 300 shows
	 * "-5:00" and 299 shows "-4:59". When it reaches zero, the alarm rings again.
	 */
	private void updateGreedyTime() {
		LogUtil.showMsg(TAG+" updateGreedyTime greedyTime:"+greedyTime+",cycle:"+clock.cycle);
		if(greedyTime>0) {
			int min = greedyTime / 60;
			int sec = greedyTime % 60;
			String time = getString(R.string.greedy_slee_time, "-"+min+":"+StringUtil.DF_2.format(sec));
			tvTips.setText(time);
			greedyTime--;
			handler.postDelayed(updateTimeTask, 1000);
		} else {
			isGreedySleep=false;
			wakeLock.acquire();
			// Brings this task back above any app the user opened during the snooze.
			activityManger.moveTaskToFront(getTaskId(), 0);
			server.playMusic((byte) 2, clock.musicId, clock.volume, null);
			// Any cycles left allow another snooze after six minutes; otherwise the alarm closes
			// itself after six minutes.
			if(clock.cycle>0) {
				tvTips.setText(R.string.click_sleep);
				handler.postDelayed(greedySleep, CLOCK_CONTINUE_TIME);
			} else {
				tvTips.setText(null);
				handler.postDelayed(closeClockTask, CLOCK_CONTINUE_TIME);
			}
		}
	}
	
	private void go2CreateReport() {
		
		// The flag is set before any screen opens.
		SleepFragment.setAutoStopSleep(true);
		
		Intent intent = null;
		SharedPreferences loginPref = getSharedPreferences("login", Context.MODE_PRIVATE);
		boolean autoLogin = loginPref.getBoolean("autoLogin", true);
		String account = loginPref.getString("account", "");
		String password = loginPref.getString("password", "");
		String log=null;
		// Saved credentials are needed, and autoLogin counts as true when it was never stored.
		// MainActivity opens if the app is running and Login2Activity if it is not; without
		// credentials, Login1Activity opens with from=alarm.
		if(autoLogin && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
			
			if(SleepUtil.isAppRunning(mContext)){
				intent = new Intent(mContext, MainActivity.class);
				log=TAG+" go2CreateReport login run--------";
				LogUtil.showMsg(log);
			}else{
				intent = new Intent(mContext, Login2Activity.class);
				log=TAG+" go2CreateReport login not run--------";
				LogUtil.showMsg(log);
			}
		} else {
			intent = new Intent(mContext, Login1Activity.class);
			intent.putExtra("from", "alarm");
			log=TAG+" go2CreateReport login not login--------";
			LogUtil.showMsg(log);
		}
		LogUtil.logClock(log);

		// CLEAR_TOP drops any activities above an existing instance of the target in its task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	private void closeClock() {
		LogUtil.showMsg(TAG+" closeClock---------------finish");
		handler.removeCallbacks(greedySleep);
		handler.removeCallbacks(updateTimeTask);
		server.stopPlayMusic((byte) 2, clock.musicId, null);
		
		// The null check and reset keep a second closeClock from releasing the lock again.
		if(wakeLock!=null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		
		SleepApplication.getScreenManager().popActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.showMsg(TAG+" onDestroy----------------clockOver:"+clockOver);
		// Destroyed while still ringing, the alarm only stops its timers and music; the follow-up
		// screen is not opened.
		if(!clockOver) {
			closeClock();
		}
		// When clock was null, the receiver was never registered, and unregisterReceiver throws
		// IllegalArgumentException, which is swallowed here.
		try {
			unregisterReceiver(receiver);
		} catch(final Exception ex) {
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so only a tap (snooze) or a swipe (close) acts on the alarm.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
}
