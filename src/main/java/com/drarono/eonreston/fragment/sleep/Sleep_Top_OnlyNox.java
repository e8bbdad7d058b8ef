/*
 * Drives the sleep-monitoring top page for a Nox device: it reuses the parent page but hides its
 * real-data views, follows the device going on- and offline, reads the device's work mode, and
 * shows a countdown to the next alarm. The alarm path runs getClock. getClock builds
 * clockArrayList from the first entry of GlobalInfo.clocks, as minutes since Monday 00:00. It then
 * starts a background thread that recomputes the remaining minutes every 15 seconds. That thread
 * and the socket callback do not touch views directly; they post numbered messages to handler. The
 * static flags isSleepLocal and isRunCalculateTime are shared by all instances and gate the
 * countdown loop.
 */
package com.drarono.eonreston.fragment.sleep;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.OnlyNoxServer;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.TimeUtill;
import com.renledex.socket.ByteUtils;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Nox监测时页面
 */
public class Sleep_Top_OnlyNox extends Sleep_Top_Nox {

	private static final String TAG = Sleep_Top_OnlyNox.class.getSimpleName();

	/**
	 * Alarm times of the current clock, each as day index times 1440 plus time of day, so index 0
	 * is Monday 00:00 on calculateLeaveTime's scale; rebuilt from scratch by setClockArrayList.
	 */
	ArrayList<Integer> clockArrayList = new ArrayList<Integer>();

	private View ll_sleep_no_data;
	/**
	 * Static and public, so one flag governs every countdown loop; runnableCalculate sets it on
	 * start, and closeThread, onStop and message 6002 clear it.
	 */
	public static boolean isRunCalculateTime = false;
	Thread threadCurrent;
	/**
	 * Static copy of the last beginSleep argument; getClock and startClock(2) do nothing unless it
	 * is true.
	 */
	static boolean isSleepLocal;
	static boolean isShowTip = false;
	private View LeaveBedView;
	private View ll_data;
	private TextView tv_unit;
	private OnlyNoxServer server;
	// 闹钟
	SmartClock smartClock;
	// 闹钟时间
	TextView tv_leave_clock_time_hour;
	TextView tv_leave_clock_time_minute;
	// 提醒时间
	TextView tv_remind_time;
	// 睡眠提示
	TextView tv_sleepTip;
	// 闹钟
	private View ll_leave_clock_time;
	// 没有设置闹钟时显示
	private View ll_needSetAlarm;

	/**
	 * Takes the shared device server from the screen manager as an OnlyNoxServer, so another
	 * server type fails with ClassCastException here, and swaps the parent's online callback for
	 * onLineCB so status frames reach this page's handler.
	 */
	public Sleep_Top_OnlyNox(View v, MainActivity main, short DeviceType, SleepAnimUtill sleepAnimUtill, SleepCallBack top_fragment_cb) {
		super(v, DeviceType, main, sleepAnimUtill, top_fragment_cb);
		server =  (OnlyNoxServer) SleepApplication.getScreenManager().getDeviceServer();
		server.removeDeviceOnLine(super.onLineCB);
		server.addDeviceOnLine(onLineCB);

		setRealDataNeedShow(false);

		if (server.getCollectState() == 1) {
			server.setConnState((byte) 65);
		}
	}

	@Override
	public void init(View view) {
		LogCustom.i(TAG, "--init-- ");
		super.init(view);
		view.findViewById(R.id.view_goRawData).setVisibility(View.GONE);
		view.findViewById(R.id.ll_data).setVisibility(View.GONE);
		ll_leave_clock_time = view.findViewById(R.id.ll_leave_clock_time);
		tv_sleepTip = (TextView) view.findViewById(R.id.tv_sleep_tip);
		ll_needSetAlarm = view.findViewById(R.id.ll_needSetAlarm);
		
		
		ll_sleep_no_data = view.findViewById(R.id.ll_sleep_no_data);
		tv_leave_clock_time_hour = (TextView) view.findViewById(R.id.tv_leave_clock_time_hour);
		tv_leave_clock_time_minute = (TextView) view.findViewById(R.id.tv_leave_clock_time_minute);
		tv_remind_time = (TextView) view.findViewById(R.id.tv_remind_time);
		tv_unit = (TextView) view.findViewById(R.id.tv_unit);

		LeaveBedView = view.findViewById(R.id.ll_leavebed);
		ll_data = view.findViewById(R.id.ll_data);
		LeaveBedView.setVisibility(View.GONE);
		ll_data.setVisibility(View.GONE);
		
		tv_unit.setVisibility(View.GONE);

		showEvronment(true);

	}

	/**
	 * isSleepLocal is stored before super.beginSleep runs. Starting sleep shows the no-data panel
	 * and schedules getClock through startClock(1); ending it shows the environment view and stops
	 * the countdown thread.
	 */
	@Override
	public void beginSleep(boolean isSleep) {
		LogCustom.e(TAG, "--beginSleep-- isSleep:" + isSleep+"  isSleepLocal: " + isSleepLocal);

		setRealDataNeedShow(false);
		isSleepLocal = isSleep;
		super.beginSleep(isSleep);
		if (isSleep) {
			ll_sleep_no_data.setVisibility(View.VISIBLE);
			startClock(1);
		} else {
			ll_sleep_no_data.setVisibility(View.GONE);
			showEvronment(true);
			closeThread();

		}
	}

	/**
	 * Only the first alarm in GlobalInfo.clocks is used. When isShowClock accepts it, the
	 * countdown panel is shown and a new thread runs runnableCalculate; otherwise the set-alarm
	 * prompt is shown.
	 */
	private void getClock() {
		LogCustom.e(TAG, "--getClock--isSleepLocal:  "+isSleepLocal);
		if (isSleepLocal == true) {
			if (GlobalInfo.clocks.size() != 0) {
				smartClock = GlobalInfo.clocks.get(0);
				LogCustom.i(TAG, "--getClock--smartClock:  " + smartClock);
				if (!isShowClock()) {
					ll_leave_clock_time.setVisibility(View.GONE);
					ll_needSetAlarm.setVisibility(View.VISIBLE);
				} else {
					ll_leave_clock_time.setVisibility(View.VISIBLE);
					ll_needSetAlarm.setVisibility(View.GONE);
					LogCustom.e(TAG, "getClock*****smartClock：   " + smartClock);
					threadCurrent = new Thread(runnableCalculate);
					threadCurrent.start();
				}
			} else {
				ll_leave_clock_time.setVisibility(View.GONE);
				ll_needSetAlarm.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Refreshes the remind-time text and rebuilds clockArrayList before testing, and the order
	 * matters because calculateLeaveTime reads the rebuilt list.
	 */
	private boolean isShowClock() {
		boolean isShowClock = false;
		if (smartClock != null) {
			LogCustom.e(TAG, "--isShowClock--smartClock: " + smartClock);
			setRemindTime(smartClock);
			setClockArrayList(smartClock);
			if (smartClock.enable != 0 && calculateLeaveTime(smartClock) <= 24 * 60) {
				isShowClock = true;
			}
		}
		return isShowClock;
	}

	/**
	 * Loops every 15 seconds while isRunCalculateTime holds. Each pass posts 6001 with the
	 * remaining time while the page is on top, or 6002 when no alarm falls in the coming day,
	 * which hides the panel and ends the loop. An interrupt during the sleep is caught, so only
	 * the cleared flag ends the loop.
	 */
	Runnable runnableCalculate = new Runnable() {

		@Override
		public void run() {
			isRunCalculateTime = true;
			isOnTop = true;
			while (isRunCalculateTime) {
				int minutes = calculateLeaveTime(smartClock);
				if (minutes == (-1)) {
					handler.sendEmptyMessage(6002);
				} else {
					if (isOnTop) {
						try {
							Message msg = new Message();
							msg.what = 6001;
							msg.obj = minutesTransformTime(minutes);
							handler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				try {
					Thread.sleep(15000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	// 9 until calculateCurrentTime has read the day of week
	int dayOfWeek = 9;

	/**
	 * A non-zero result goes to judgeException. On success startSleep is overridden from the
	 * server's collect state rather than taken from the reply, and the music index comes from the
	 * saved sleep config.
	 */
	@Override
	public void QuaryDeviceWorkModel(boolean onlySleepHelper) {
		LogUtil.showMsg("QuaryDeviceWorkModel server:"+server);
		if(server!=null){
			server.quaryDeviceWorkModel(new SleepCallBack() {
				
				@Override
				public void sleepCallBack(int result, Object obj) {
					if(result!=0){
						judgeException(result);
					}else{
						server.setNoxOnline(true);
						FrameBean frame = (FrameBean)obj;
						byte[] msgContent = frame.getMsgContent();
						DeviceWorkModel workModel = new DeviceWorkModel();
						// Offsets 2 to 8 of the message content are read in order, so a shorter
						// reply throws ArrayIndexOutOfBoundsException inside the callback.
						int index = 2;
						workModel.model = msgContent[index++];
						workModel.startSleep = msgContent[index++];
						workModel.helperLeftTime = msgContent[index++];
						workModel.lightState = msgContent[index++];
						workModel.lightValue = msgContent[index++];
						workModel.musicState = msgContent[index++];
						workModel.musicVolume = msgContent[index++];
						workModel.musicIndex = GlobalInfo.sleepConfig.musicId;
						if(server.getCollectState() == 1){
							workModel.startSleep=1;
						}else{
							//set real data
							server.lookRealData(true,(short) 2,null);
							workModel.startSleep=0;
						}
						GlobalInfo.workModel = workModel;
						LogUtil.showMsg("quaryDeviceWorkModel workModel:"+workModel+",DeviceHadUpdate:"+DeviceHadUpdate);
						
						// The two messages share what 2 and differ only in arg1 and arg2 being 1
						// when onlySleepHelper is set.
						if(onlySleepHelper){
							noxHandler.obtainMessage(2,1,1,workModel).sendToTarget();
						}else{
							noxHandler.obtainMessage(2,workModel).sendToTarget();
						}
						// Without braces this condition guards only the getUpdateInfo call; update
						// info is requested while the device is not sleeping until a successful
						// result sets DeviceHadUpdate.
						if(workModel.startSleep==0 && !DeviceHadUpdate)
						server.getUpdateInfo(new SleepCallBack() {
							
							@Override
							public void sleepCallBack(int result, Object obj) {
								switch (result) {
								case 0:
									DeviceHadUpdate = true;
									noxHandler.obtainMessage(9, obj).sendToTarget();
									break;

								default:
									break;
								}
							}
						});
					}
				}
			});
		}
		
	}

	// 返回值：-1：没有闹钟；否则为距闹钟响起的分钟数
	private int calculateLeaveTime(SmartClock smartClock) {
		// Now is mapped to the same scale as clockArrayList, with Calendar's Sunday=1 becoming
		// index 6 and other days DAY_OF_WEEK minus 2. An entry counts when it lies in [now,
		// now+1440), either this week or next week by adding 10080. Example: Sunday 23:00 is
		// 6×1440+1380 = 10020; a Monday 07:00 alarm is 420 and fails the first test, but 420+10080
		// = 10500 passes, giving 480 minutes.
		if (smartClock != null) {
			// 时间
			Calendar calendar = TimeUtill.getCalendar(-100);
			LogCustom.i(TAG, "--calculateLeaveTime001--calendar: " + calendar);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int minutes = 0;
			int dayOfWeekl = calendar.get(Calendar.DAY_OF_WEEK);
			// 星期几（星期天为第一天）
			if (dayOfWeekl == 1) {
				minutes = timeTransformMinutes(6, hour, minute);
			} else {
				minutes = timeTransformMinutes(dayOfWeekl - 2, hour, minute);
			}
			LogCustom.i(TAG, "--calculateLeaveTime002--minutes: " + minutes);
			LogCustom.i(TAG, "--calculateLeaveTime003--clockArrayList: " + clockArrayList);
			for (int i = 0; i < clockArrayList.size(); i++) {
				if ((minutes <= clockArrayList.get(i)) && (minutes + 1440 > clockArrayList.get(i))) {
					// At the alarm minute the thread is stopped 5 seconds later through 6003. A
					// one-shot alarm, the only case where dayOfWeek differs from 9, is disabled so
					// isShowClock rejects it afterwards.
					if ((clockArrayList.get(i) - minutes) == 0) {
						handler.sendEmptyMessageDelayed(6003, 5000);
						if (dayOfWeek != 9) {
							smartClock.enable = 0;
						}
					}
					return (clockArrayList.get(i) - minutes);
				} else {
					// 一周后的同一时刻
					if ((minutes <= clockArrayList.get(i) + 10080) && (minutes + 1440 > clockArrayList.get(i) + 10080)) {
						return (clockArrayList.get(i) + 10080 - minutes);
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Returns minutes since midnight and stores Calendar's DAY_OF_WEEK (Sunday=1) in dayOfWeek,
	 * which setClockArrayList and calculateLeaveTime then read.
	 */
	private int calculateCurrentTime() {
		// 时间
		Calendar calendar = TimeUtill.getCalendar(-100);
		LogCustom.i(TAG, "--calculateCurrentTime--calendar: " + calendar);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// 星期几（星期天为第一天）
		return timeTransformMinutes(hour, minute);
	}

	/**
	 * Each repeat flag equal to 1 adds its day index times 1440 plus the alarm time; repeat at
	 * indexes 0 and 4 at 06:30 gives [390, 6150]. dayOfWeek is reset to 9 so a repeating alarm is
	 * not disabled when it fires.
	 */
	private void setClockArrayList(SmartClock smartClock) {
		LogCustom.i(TAG, "--setClockArrayList001--clockArrayList: " + clockArrayList);
		if (smartClock != null) {
			clockArrayList = new ArrayList<Integer>();
			dayOfWeek = 9;
			for (int i = 0; i < smartClock.repeat.length; i++) {
				if (smartClock.repeat[i] == 1) {
					clockArrayList.add(timeTransformMinutes(i, smartClock.hour, smartClock.minute));
				}
			}
			if (clockArrayList.size() != 0) {
				LogCustom.i(TAG, "--setClockArrayList---end001--clockArrayList: " + clockArrayList);
			} else {
				// A one-shot alarm is placed today if it is still ahead, otherwise tomorrow. On
				// Sunday, tomorrow is day index 0 (Monday).
				// calculateLeaveTime still reaches it on Sunday through its one-week-later check,
				// and on Monday directly.
				if (smartClock.enable == 1) {
					// A difference of zero counts as passed, so an alarm for the current minute
					// moves to tomorrow. Example: Saturday (7) at 22:00 with a 07:00 alarm gives a
					// negative difference, so index 6 is used: 6×1440+420 = 9060.
					int minutes = timeTransformMinutes(smartClock.hour, smartClock.minute) - calculateCurrentTime();
					LogCustom.i(TAG, "--setClockArrayList---end00201--minutes: " + minutes);
					if (minutes > 0) {
						if (dayOfWeek == 1) {
							clockArrayList.add(timeTransformMinutes(6, smartClock.hour, smartClock.minute));
						} else {
							clockArrayList.add(timeTransformMinutes(dayOfWeek - 2, smartClock.hour, smartClock.minute));
						}
					} else {
						if (dayOfWeek == 1) {
							clockArrayList.add(timeTransformMinutes(0, smartClock.hour, smartClock.minute));
						} else {
							clockArrayList.add(timeTransformMinutes(dayOfWeek - 1, smartClock.hour, smartClock.minute));
						}
					}
				}
				LogCustom.i(TAG, "--setClockArrayList---end00206--clockArrayList: " + clockArrayList);

			}
		}
	}

	/**
	 * Shows the span from remindTimeRange minutes before the alarm up to the alarm, wrapping once
	 * past midnight: 00:20 with range 30 gives -10, then 1430, shown as 23:50-00:20 in 24-hour
	 * mode.
	 */
	private void setRemindTime(SmartClock smartClock) {
		if (smartClock != null) {
			int minutes = timeTransformMinutes(smartClock.hour, smartClock.minute);
			int range = smartClock.remindTimeRange;
			int remindTimeMinutes = minutes - range;
			if (remindTimeMinutes < 0) {
				remindTimeMinutes = remindTimeMinutes + 24 * 60;
			}
			String hourminute1 = minutesTransformTime12OR24(remindTimeMinutes);
			String hourminute2 = minutesTransformTime12OR24(minutes);
			tv_remind_time.setText(hourminute1 + "-" + hourminute2);
		}
	}

	private int timeTransformMinutes(int hour, int minute) {
		int minutes = hour * 60 + minute;
		return minutes;
	}

	private int timeTransformMinutes(int dayOfWeek, int hour, int minute) {
		int minutes = dayOfWeek * 60 * 24 + hour * 60 + minute;
		return minutes;
	}

	/**
	 * Zero-pads hours and minutes for the countdown: 480 gives "08:00" and 65 gives "01:05". Hours
	 * are not wrapped, so 1440 gives "24:00".
	 */
	private String minutesTransformTime(int minutes) {
		if (minutes % 60 == 0) {
			String time = minutes / 60 + ":00";
			if (time.length() < 5) {
				time = "0" + time;
			}
			return time;
		}
		String hour = "" + minutes / 60;
		String minute = "" + minutes % 60;
		if (hour.length() < 2) {
			hour = "0" + hour;
		}
		if (minute.length() < 2) {
			minute = "0" + minute;
		}
		return hour + ":" + minute;
	}

	/**
	 * The 24-hour branch matches minutesTransformTime. In 12-hour mode hour 0 shows as 12AM, hour
	 * 12 as 12PM, and later hours lose 12, with no space before the suffix: 750 gives "12:30PM"
	 * and 810 gives "01:30PM".
	 */
	private String minutesTransformTime12OR24(int minutes) {
		if (TimeUtill.HourIs24()) {
			if (minutes % 60 == 0) {
				String time = minutes / 60 + ":00";
				if (time.length() < 5) {
					time = "0" + time;
				}
				return time;
			}
			String hour = "" + minutes / 60;
			String minute = "" + minutes % 60;
			if (hour.length() < 2) {
				hour = "0" + hour;
			}
			if (minute.length() < 2) {
				minute = "0" + minute;
			}
			return hour + ":" + minute;
		} else {
			if (minutes % 60 == 0) {
				int m = minutes / 60;
				if (m < 12) {
					if (m == 0) {
						m = 12;
					}
					String time = m + ":00";
					if (time.length() < 5) {
						time = "0" + time;
					}
					return time + "AM";
				} else {
					m = m - 12;
					if (m == 0) {
						m = 12;
					}
					String time = m + ":00";
					if (time.length() < 5) {
						time = "0" + time;
					}
					return time + "PM";
				}
			}
			String minute = "" + minutes % 60;
			int m;
			m = minutes / 60;
			String hour;
			if (m < 12) {
				if (m == 0) {
					m = 12;
				}
				hour = "" + m;
				if (hour.length() < 2) {
					hour = "0" + hour;
				}
				if (minute.length() < 2) {
					minute = "0" + minute;
				}
				return hour + ":" + minute + "AM";
			} else {
				m = m - 12;
				if (m == 0) {
					m = 12;
				}
				hour = "" + m;
				if (hour.length() < 2) {
					hour = "0" + hour;
				}
				if (minute.length() < 2) {
					minute = "0" + minute;
				}
				return hour + ":" + minute + "PM";
			}
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the thread that constructs
	 * this page; the countdown thread and the socket callback reach the views only through these
	 * messages.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			LogCustom.w(TAG, "--handleMessage-- msg: " + msg);
			switch (msg.what) {

			case 6001: // 更新距闹钟时间
				// msg.obj is the "HH:MM" string from minutesTransformTime, split at the colon into
				// the hour and minute views.
				tv_leave_clock_time_hour.setText(msg.obj.toString().split(":")[0]);
				tv_leave_clock_time_minute.setText(msg.obj.toString().split(":")[1]);
				break;
			case 6002: // 没有闹钟
				ll_leave_clock_time.setVisibility(View.GONE);
				ll_needSetAlarm.setVisibility(View.VISIBLE);
				isRunCalculateTime = false;
				break;
			case 6003: // 停止计时线程
				closeThread();

				break;
			case 6004:
				showEvronment(true);
				break;
			case 6005:
				getClock();
				break;
			// Nox在线状态变化
			case 6:
				// arg2 carries the online flag set by onLineCB; arg1 is not read.
				if (msg.arg2 == 0) { // 断开连接
					noxOnline(false);
				} else {
					// 在线
					noxOnline(true);
				}
				break;
			}
		};
	};
	
	/**
	 * Reads a 14-byte version string, a two-byte device state and a one-byte line state. Only
	 * device state 2 posts message 6; any offline line state also clears the server's real-time
	 * data, whatever the device state.
	 */
	private SocketCallBack onLineCB = new SocketCallBack() {
		@Override
		public void callBack(FrameBean frame) {
			if(frame!=null){
				byte[] content = frame.getMsgContent();
				int index = 0;
				String versionStr = new String(content,index,14);
				index+=14;
				short deviceState = ByteUtils.byte2short(content, index);
				index+=2;
				byte lineState = content[index];
				SleepLog.e(Sleep_Top_Nox.class,"deviceState:"+deviceState+",lineState = "+lineState);
				if(lineState==1){
					if(deviceState==2){
						handler.obtainMessage(6,7,1).sendToTarget();
					}
				}else{
					if(deviceState==2){
						beginGetEnvrion=false;
						handler.obtainMessage(6,7,0).sendToTarget();
					}
					SleepApplication.getScreenManager().getDeviceServer().putRealTime(null);
				}
			}
		}
	};

	/**
	 * Re-applies the cached work mode while the server is collecting, then restarts the countdown
	 * through startClock(2).
	 */
	@Override
	public void onResume() {
		LogCustom.e(TAG, "----onResume-------- ");
		isOnTop = true;
		DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
		if (server.getCollectState() == 1 && GlobalInfo.workModel != null) {

			initDeviceModel(GlobalInfo.workModel, false);
		}
		startClock(2);
	}

	/**
	 * Both cases stop the running countdown before getClock starts another, since a second thread
	 * would otherwise loop alongside under the same static flag. Case 1 closes at once and
	 * rebuilds after 300 ms; case 2 uses delayed messages at 500 and 800 ms and acts only while
	 * sleeping.
	 */
	private void startClock(int what) {
		switch (what) {
		case 1:
			closeThread();
			handler.sendEmptyMessageDelayed(6005, 300);
			break;
		case 2:
			if (isSleepLocal == true) {
				handler.sendEmptyMessageDelayed(6003, 500);
				handler.sendEmptyMessageDelayed(6005, 800);
			}
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		closeThread();
		main = null;
	}

	/**
	 * Clearing isOnTop stops 6001 updates, but the thread keeps running until onStop clears its
	 * flag.
	 */
	@Override
	public void onPause() {
		LogCustom.e(TAG, "----onPause-------- ");
		isOnTop = false;
		super.onPause();
	}

	@Override
	public void onStop() {
		LogCustom.e(TAG, "----onStop-------- ");
		isRunCalculateTime = false;
		isOnTop = false;
		super.onStop();
	}

	/**
	 * The flag is cleared before the interrupt, so the woken thread, which catches
	 * InterruptedException, leaves its loop instead of sleeping again.
	 */
	private void closeThread() {
		isRunCalculateTime = false;
		if (threadCurrent != null && threadCurrent.isAlive()) {
			threadCurrent.interrupt();
		}
	}

	/**
	 * Online re-queries the work mode and removes the no-link overlay if the activity is alive.
	 * Offline unchecks toggleBtn with the tag "ron" set only during setChecked, clears real-time
	 * data and adds the overlay.
	 */
	public void noxOnline(boolean online){
		if(online){
			//真正上线,则读取当期那配置
				QuaryDeviceWorkModel(false);
				if(ActivityUtil.changeActivityIsAlive(main)){
					main.removeException(R.drawable.bg_luna_nolink);
				}
		}else{
			//遮罩,
			toggleBtn.setTag("ron");
			toggleBtn.setChecked(false);
			toggleBtn.setTag(null);
			SleepApplication.getScreenManager().getDeviceServer().putRealTime(null);
			if(ActivityUtil.changeActivityIsAlive(main)){
				main.addException(R.drawable.bg_luna_nolink);
			}
		}
	}

	@Override
	public int getExitTip() {
		return R.string.tv_tip_app_monitor;
	}
	@Override
	public boolean heartAnimBeginGetupSetEnable() {
		return true;
	}

}
