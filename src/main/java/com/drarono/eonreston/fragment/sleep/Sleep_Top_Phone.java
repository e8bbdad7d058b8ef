/*
 * Phone version of the sleep top panel that, while a sleep session is active, counts down the
 * minutes to the first alarm in GlobalInfo.clocks and keeps a music checkbox in step with the
 * device. beginSleep and onResume post messages to the handler, whose 6005 case runs getClock;
 * getClock rebuilds a list of alarm times counted in minutes from Monday 00:00 and starts a worker
 * thread. Every 15 seconds the worker computes the time left and posts it back as message 6001,
 * which the handler shows on the main thread. The static isRunCalculateTime flag is shared with
 * that thread, and clearing it is how the loop is stopped.
 */
package com.drarono.eonreston.fragment.sleep;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.AppDeviceServerImpi;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.SleepTipsHelper;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.TimeUtill;

import java.util.ArrayList;
import java.util.Calendar;

public class Sleep_Top_Phone extends Sleep_Top {
	private static final String TAG = Sleep_Top_Phone.class.getSimpleName();
    TextView tv_sleepTip,tv_leave_clock_time_hour,tv_leave_clock_time_minute,tv_remind_time;
    Button iv_getup;
    private View LeaveBedView,ll_data,ll_leave_clock_time,ll_needSetAlarm,ll_sleep_no_data;
    private TextView tv_unit;
    /**
     * Public and static, so every instance and the worker thread read the same flag; the loop in
     * runnableCalculate exits once it sees false.
     */
    public static boolean isRunCalculateTime=false;
    /**
     * Stored by beginSleep and read by getClock and startClock(2), so a resume only restarts the
     * countdown during an active session.
     */
    static boolean isSleepLocal=false;
    SmartClock smartClock;
    Thread threadCurrent; 
    /**
     * Doubles as a flag: NOWEEK marks a repeating alarm, while a real Calendar.DAY_OF_WEEK value
     * is set only for a one-off alarm by calculateCurrentTime.
     */
    int dayOfWeek=NOWEEK;
    MainActivity mainActivity;
    AppDeviceServerImpi appDeviceServerImpi;
    
    /**
     * When sleepHelperChange sets the checkbox, the tag "wen" makes this listener skip the device
     * command, so a state that came from the device is not sent back to it.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListenerImpl = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.cb_music:
				LogUtil.showMsg(TAG+" onCheckedChanged check:"+isChecked+",tag: "+buttonView.getTag());
				if(!"wen".equals(buttonView.getTag())){
					// The first argument is 0 to turn music on and 2 to turn it off. A successful
					// result reports the requested state to the UI through message 6004.
					appDeviceServerImpi.actionSleepHelper(isChecked?(byte)0:(byte)2, (byte)-1, (byte)-1, musicCB);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * On success it reads the checkbox again rather than the requested value and posts it as
	 * message 6004; a failed result leaves the UI as it is.
	 */
	private final SleepCallBack musicCB = new SleepCallBack() {
		
		@Override
		public void sleepCallBack(int result, Object obj) {
			LogUtil.showMsg(TAG+" musicCB res:"+result);
			if(result==0){
				Message msg = handler.obtainMessage(6004);
				msg.arg1 = cbMusic.isChecked() ? 1 : 0;
				handler.sendMessage(msg);
			}
		}
	};
    
    
    /**
     * The device server is fetched before init attaches the checkbox listener, because that
     * listener calls appDeviceServerImpi.
     */
    public Sleep_Top_Phone(View v, MainActivity main, short DeviceType,
			SleepAnimUtill sleepAnimUtill, SleepCallBack top_fragment_cb) {
		super(v, main, DeviceType, sleepAnimUtill, top_fragment_cb);
		mainActivity=main;
		setRealDataNeedShow(false);
		appDeviceServerImpi=(AppDeviceServerImpi) SleepApplication.getScreenManager().getDeviceServer();	
		init(v);
	}

    /**
     * Caches the views and hides the raw-data link, the light button, the music, leave-bed, data
     * and unit views; beginSleep later decides what the phone layout shows.
     */
    public void init(View view) {
    	LogCustom.e(TAG, "--init-- ");
    	view.findViewById(R.id.view_goRawData).setVisibility(View.GONE);
        view.findViewById(R.id.btn_light).setVisibility(View.INVISIBLE);
        this.tv_sleepTip =  (TextView) view.findViewById(R.id.tv_sleep_tip);
        this.ll_leave_clock_time=view.findViewById(R.id.ll_leave_clock_time);
        this.ll_needSetAlarm=view.findViewById(R.id.ll_needSetAlarm);
        this.ll_sleep_no_data=view.findViewById(R.id.ll_sleep_no_data);
        this.tv_leave_clock_time_hour=(TextView) view.findViewById(R.id.tv_leave_clock_time_hour);
        this.tv_leave_clock_time_minute=(TextView) view.findViewById(R.id.tv_leave_clock_time_minute);
        this.iv_getup=(Button) view.findViewById(R.id.iv_getup);
		this.iv_getup.setVisibility(View.INVISIBLE);
        this.tv_remind_time=(TextView) view.findViewById(R.id.tv_remind_time);
        this.musicLayout.setVisibility(View.INVISIBLE);
        this.cbMusic.setOnCheckedChangeListener(onCheckedChangeListenerImpl);
        tv_unit=(TextView)view.findViewById(R.id.tv_unit); 
        LeaveBedView = view.findViewById(R.id.ll_leavebed);
        ll_data= view.findViewById(R.id.ll_data);
        LeaveBedView.setVisibility(View.GONE);
        ll_data.setVisibility(View.GONE);
        tv_unit.setVisibility(View.GONE);
        showEvronment(false);
    }
    
	@Override
	public void beginSleep(boolean isSleep) {
		LogCustom.e(TAG, "--beginSleep-- isSleep:"+isSleep+"  isSleepLocal: "+isSleepLocal);
		setRealDataNeedShow(false);
		// The assignment both stores the new state for the static flag and chooses the branch.
		if((isSleepLocal=isSleep)){
			this.ll_sleep_no_data.setVisibility(View.VISIBLE);
			this.iv_getup.setVisibility(View.VISIBLE);
			this.tv_sleepTip.setText(R.string.tv_tip_app_monitor);
			// Stopping the thread here and loading the clock after 300 ms through message 6005
			// keeps two countdown threads from running at once.
			startClock(1);
		}else{
			musicLayout.setVisibility(View.INVISIBLE);
			this.tv_sleepTip.setText(SleepTipsHelper.getRandomSleepTip());
	        this.ll_sleep_no_data.setVisibility(View.GONE);
	        this.iv_getup.setVisibility(View.INVISIBLE);
	        closeThread();
		}
	}
	
	/**
	 * Only the first clock in GlobalInfo.clocks is used; an empty list shows the set-alarm prompt,
	 * and a null list or an inactive session changes nothing.
	 */
	private void getClock(){
		LogCustom.e(TAG, "--getClock--01--isSleepLocal:  "+isSleepLocal);
		LogCustom.e(TAG, "--getClock--02--GlobalInfo.clocks:  "+GlobalInfo.clocks);
		if(isSleepLocal && null!=GlobalInfo.clocks){
			if(GlobalInfo.clocks.size()==0){
				this.ll_leave_clock_time.setVisibility(View.GONE);
	        	this.ll_needSetAlarm.setVisibility(View.VISIBLE);
	        	return;
			}
			smartClock=GlobalInfo.clocks.get(0);
			LogCustom.e(TAG, "--getClock---03--smartClock:  "+smartClock);
			if(!isShowClock()){
				this.ll_leave_clock_time.setVisibility(View.GONE);
				this.ll_needSetAlarm.setVisibility(View.VISIBLE);
			}else{
				this.ll_leave_clock_time.setVisibility(View.VISIBLE);
	        	this.ll_needSetAlarm.setVisibility(View.GONE);
	        	LogCustom.e(TAG, "--getClock***04**" +"smartClock：   "+smartClock);
	            threadCurrent = new Thread(runnableCalculate);
	        	threadCurrent.start();
			}
		}
	}
	
	/**
	 * Besides returning minutes since midnight, this sets dayOfWeek to today, which
	 * setClockArrayList and calculateLeaveTime depend on.
	 */
	private int calculateCurrentTime(){
		Calendar calendar = TimeUtill.getCalendar(-100.0F);
		LogCustom.w(TAG, "--calculateCurrentTime--calendar: "+calendar);
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		return timeTransformMinutes(currentHour, currentMinute);
	}
	
	final static int MINUTES1HOUR=60;
	final static int MINUTES1DAY=MINUTES1HOUR*24;
    static final int NOWEEK = 9;
	/**
	 * Returns the minutes from now to the next alarm in clockArrayList that falls within the next
	 * 24 hours, or -1 if there is none.
	 */
	private int calculateLeaveTime(SmartClock smartClock){
		int timeClock = -1;
		if(null==smartClock){
			return timeClock;
		}
		//timeClock就是最后相差的分钟数！
		Calendar calendar = TimeUtill.getCalendar(-100.0F);
		LogCustom.i(TAG, "--calculateLeaveTime001--calendar: "+calendar);
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMintute = calendar.get(Calendar.MINUTE);
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        int currentTime;
        // Days are counted from Monday as 0, so DAY_OF_WEEK 2 to 7 become 0 to 5 and Sunday
        // becomes 6. Example: Tuesday 22:00 gives 1*1440+1320 = 2760.
        if(Calendar.SUNDAY==currentDay){
        	currentTime=timeTransformMinutes(6,currentHour, currentMintute);
        }else{
        	currentTime=timeTransformMinutes(currentDay-2,currentHour, currentMintute);
        }
        LogCustom.i(TAG, "--calculateLeaveTime002--minutes: "+currentTime);
        LogCustom.i(TAG, "--calculateLeaveTime003--clockArrayList: "+clockArrayList);
        for (int i = 0; i < clockArrayList.size(); i++) {
			// The alarm must fall in the window [now, now+1440). Example: with 2760 for Tuesday
			// 22:00 and 3300 for Wednesday 07:00, the result is 540. If several entries match, the
			// last one in the list wins.
			if(currentTime<=clockArrayList.get(i) && currentTime+MINUTES1DAY>clockArrayList.get(i)){
				// A difference of 0 means the alarm is due now. The thread is stopped 5 s later,
				// and a one-off alarm is disabled.
				if(clockArrayList.get(i)-currentTime==0){
					//闹钟时间已到，停止计时线程
					handler.sendEmptyMessageDelayed(6003, 5000);
					if(dayOfWeek!=NOWEEK)
						smartClock.enable=0;
				}
				timeClock=clockArrayList.get(i)-currentTime;
			}
			// When an alarm falls on Monday (day 0) and it is now late Sunday, the alarm is
			// shifted one week ahead by 10080 minutes. Example: Sunday 23:00 is 9900, and Monday
			// 06:00 + 10080 = 10440, which leaves 540 minutes.
			if(currentTime<=clockArrayList.get(i)+10080 && currentTime+MINUTES1DAY>clockArrayList.get(i)+10080){
				timeClock=clockArrayList.get(i)+10080-currentTime;
			}
		}
        LogCustom.w(TAG, "--calculateLeaveTime004--leaveTime: "+timeClock);
        return timeClock;
	}
	
	ArrayList<Integer> clockArrayList =new ArrayList<Integer>();
	private int timeTransformMinutes(int hour,int minute){
		return hour*MINUTES1HOUR+minute;
	}
	
	private int timeTransformMinutes(int day,int hour,int minute){
		return day*MINUTES1DAY+timeTransformMinutes(hour, minute);
	}
	
	/**
	 * Rebuilds the list with one entry for each day whose repeat flag is 1; the repeat index uses
	 * the same Monday-is-0 numbering.
	 */
	private void setClockArrayList(SmartClock smartClock){
		LogCustom.i(TAG, "--setClockArrayList001--clockArrayList: "+clockArrayList);
		if(null==smartClock){
			return;
		}
		this.clockArrayList=new ArrayList<Integer>();
		dayOfWeek=NOWEEK;
		for (int i = 0; i < smartClock.repeat.length; i++) {
			if(smartClock.repeat[i]==1){
				this.clockArrayList.add(timeTransformMinutes(i,smartClock.hour, smartClock.minute));
			}
        }
		if(clockArrayList.size()!=0){//周期闹钟
			LogCustom.i(TAG, "--setClockArrayList---end001--clockArrayList: "+clockArrayList);
			return;
		}
		//无周期闹钟 , 判断是否响过，如果没响，则执行一次，如果响过，enable=0，则没有任何数据！
		if(smartClock.enable==1){
			//根据时间判断是否执行过一次！
			int time=timeTransformMinutes(smartClock.hour, smartClock.minute)-calculateCurrentTime();
			// A time that is exactly now counts as passed. Example: Wednesday (4) at 10:00 with an
			// 08:00 alarm gives 480-600 = -120, so the alarm goes on index 4-2+1 = 3 (Thursday),
			// which is 3*1440+480 = 4800. Saturday rolls to 6 and Sunday to 0.
			if(time>0){
				if(dayOfWeek==Calendar.SUNDAY)//1-6-0-1-2
					clockArrayList.add(timeTransformMinutes(6, smartClock.hour, smartClock.minute));
				else
					clockArrayList.add(timeTransformMinutes(dayOfWeek-2,smartClock.hour, smartClock.minute));
			}else{
				//时间已过，则设为下一天
				if(dayOfWeek==Calendar.SUNDAY)
					clockArrayList.add(timeTransformMinutes(0, smartClock.hour, smartClock.minute));
				else
					clockArrayList.add(timeTransformMinutes(dayOfWeek-2+1,smartClock.hour, smartClock.minute));
			}
		}
		LogCustom.i(TAG, "--setClockArrayList---end00206--clockArrayList: "+clockArrayList);
	}
	
	/**
	 * 修改为十二小时，或二十四小时
	 * @param minutes
	 * @return
	 */
	private String minutesTransformTime12OR24(int minutes){
		// Formats a minute of the day as HH:MM. In 12-hour mode, hour 0 shows as 12AM and hour 12
		// as 12PM. Example: 750 gives 12:30PM, 45 gives 12:45AM and 540 gives 09:00AM.
		String data="";
		int time;
        String hourString = "";
        String minuteString = "";
    	if(TimeUtill.HourIs24()){
    		if(minutes%MINUTES1HOUR==0){
            	time=minutes/MINUTES1HOUR;
            	data=time+":00";
            	if(data.length()<5)
            		data="0"+data;
            }else{
            	hourString=""+minutes/MINUTES1HOUR;
            	minuteString=""+minutes%MINUTES1HOUR;
            	if(hourString.length()<2)
            		hourString="0"+hourString;
            	if(minuteString.length()<2)
            		minuteString="0"+minuteString;
            	data=hourString+":"+minuteString;
            }
    	}else{
    		if(minutes%MINUTES1HOUR==0){
            	time=minutes/MINUTES1HOUR;
            	if(time<12){
            		if(time==0)
            			time=12;
            		data=time+":00";
            		if(data.length()<5)
                		data="0"+data;
            		data=data+"AM";
            	}else{
            		time=time-12;
            		if(time==0)
            			time=12;
            		data=time+":00";
            		if(data.length()<5)
                		data="0"+data;
            		data=data+"PM";
            	}
            }else{
            	minuteString=""+minutes%MINUTES1HOUR;
            	time=minutes/MINUTES1HOUR;
            	if(time<12){
            		if(time==0)
            			time=12;
            		hourString=""+time;
            		if(hourString.length()<2)
            			hourString="0"+hourString;
            		if(minuteString.length()<2)
                		minuteString="0"+minuteString;
            		data=hourString+":"+minuteString+"AM";
            	}else{
            		time=time-12;
            		if(time==0)
            			time=12;
            		hourString=""+time;
            		if(hourString.length()<2)
            			hourString="0"+hourString;
            		if(minuteString.length()<2)
                		minuteString="0"+minuteString;
            		data=hourString+":"+minuteString+"PM";
            	}
            }
    	}
		return data;
	}
	
	/**
	 * 分钟数转字符时间
	 * @param minutes
	 * @return
	 */
	private String minutesTransformTime(int minutes){
		// Turns a countdown below 1440 minutes into a zero-padded HH:MM that the handler splits on
		// ':'. Example: 540 gives 09:00 and 65 gives 01:05.
		String data;
		if(minutes%MINUTES1HOUR==0){
        	data=minutes/MINUTES1HOUR +":00";
        	if(data.length()<5)
        		data="0"+data;
        }else{
        	String hours=""+minutes/MINUTES1HOUR;
        	String min=""+minutes%MINUTES1HOUR;
        	if(hours.length()<2)
        		hours="0"+hours;
        	if(min.length()<2)
        		min="0"+min;
        	data=hours+":"+min;
        }
		return data;
	}
	
	/**
	 * Also refreshes the reminder text and the alarm list. An enabled clock passes even when the
	 * period is -1; the thread then posts 6002, which swaps the countdown for the set-alarm
	 * prompt.
	 */
	private boolean isShowClock(){
		LogCustom.w(TAG, "--isShowClock--01--");
		if(null!=smartClock){
			setRemindTime(smartClock);
			setClockArrayList(smartClock);
			int period=calculateLeaveTime(smartClock);
			LogCustom.w(TAG, "--isShowClock---02-period: "+period);
			if(smartClock.enable!=0 && period<=MINUTES1DAY){
				return true;
			}
		}
		return false;
	}
	 /**
	  * 设置提醒时间
	  */
	private void setRemindTime(SmartClock smartClock){
		if(null!=smartClock){
			// The reminder window ends at the alarm and starts remindTimeRange minutes earlier,
			// wrapping past midnight. Example: alarm 00:20 with range 30 gives -10, then 1430,
			// shown as 23:50.
			int time=timeTransformMinutes(smartClock.hour, smartClock.minute)-smartClock.remindTimeRange;
			if(time<0)
				time=time+MINUTES1DAY;
			String timeStart=minutesTransformTime12OR24(time);
            String timeEnd=minutesTransformTime12OR24(timeTransformMinutes(smartClock.hour, smartClock.minute));
            tv_remind_time.setText(timeStart+"~"+timeEnd);
		}
	}
	
	private void startClock(int flag){
    	switch (flag) {
		case 1:
			closeThread();
			handler.sendEmptyMessageDelayed(6005, 300);
			break;
		case 2:
			// Message 6003 at 500 ms stops the old thread before 6005 at 800 ms reloads the clock
			// and starts a new one.
			if(isSleepLocal){
				handler.sendEmptyMessageDelayed(6003, 500);
	            handler.sendEmptyMessageDelayed(6005, 800);
			}
			break;
		}
    }
	
	@Override
	public void QuaryDeviceWorkModel(boolean b) {
		appDeviceServerImpi.isMusicPlaying(new SleepCallBack() {
			
			@Override
			public void sleepCallBack(int result, Object obj) {
				//检查是否正在播放音乐
				LogUtil.showMsg(TAG+" QuaryDeviceWorkModel res:"+result);					
				// The raw result goes into arg1, and the 6004 case treats only 1 as music playing.
				Message msg = handler.obtainMessage(6004);
				msg.arg1 = result;
				handler.sendMessage(msg);
			}
		});
	}
	
	
	@Override
	public void onResume() {
		LogCustom.e(TAG, "--onResume-- ");
		isOnTop=true;
		startClock(2);
	}
	 
	@Override
	public void onStop() {
		LogCustom.e(TAG, "----onStop-------- ");
		// Lets the countdown loop end after its current sleep; onPause only clears isOnTop, which
		// keeps the loop running but stops its 6001 posts.
		isRunCalculateTime=false;
		isOnTop=false;
		super.onStop();
	}	
	
	@Override
	public String getStringAddress() {
		return null;
	}

	@Override
	public int getPort() {
		return 0;
	}

	@Override
	public void beginGetRealData(boolean beginGetRealData) {
		
	}

	@Override
	public void judgeException(int exception) {
	}
	 
    @Override
	public void onPause() {
		LogCustom.e(TAG, "----onPause-------- ");
		isOnTop=false;
    	super.onPause();
     }
    
     @Override
 	 public void onDestroyView() {
    	closeThread();
 	 }  
 	
	/**
	 * Each pass recomputes the time left. A result of -1 posts 6002, which also clears the running
	 * flag and ends the loop.
	 */
	Runnable runnableCalculate = new Runnable() {
		
		@Override
		public void run() {
			isRunCalculateTime=true;
			// Set on start so the first countdown is posted even if a pause cleared the flag
			// earlier.
			isOnTop=true;
			while (isRunCalculateTime) {
				int timeClock=calculateLeaveTime(smartClock);
				if(timeClock==-1){
					handler.sendEmptyMessage(6002);
				}else if(isOnTop){
					try {
						Message msg=handler.obtainMessage();
						msg.what=6001;
						msg.obj=minutesTransformTime(timeClock);
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					// closeThread interrupts this sleep; the exception is caught and the loop then
					// sees the cleared flag and exits.
					Thread.sleep(15000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	@Override
	public boolean heartAnimBeginGetupSetEnable() {
		return true;
	}
	
	/**
	 * Created with no Looper argument, so it runs on the thread that builds this panel, and the
	 * worker thread reaches the views only through these messages.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			LogCustom.i(TAG, "--handleMessage-- msg: "+msg);
			switch (msg.what) {
			case 6001://距离闹钟的时间
				tv_leave_clock_time_hour.setText(msg.obj.toString().split(":")[0]);
				tv_leave_clock_time_minute.setText(msg.obj.toString().split(":")[1]);
				break;
			case 6002://没有可设置的睡眠闹钟
				ll_leave_clock_time.setVisibility(View.GONE);
				ll_needSetAlarm.setVisibility(View.VISIBLE);
				isRunCalculateTime=false;
				break;
			case 6003:
				closeThread();
				break;
			case 6004://1：音乐播放
				boolean musicPlaying = msg.arg1==1 ? true : false;
				setMusicStatus(musicPlaying, false);
				break;
			case 6005:
				getClock();
				break;
			default:				
				break;
			}		
		}
	};
	/**
	 * Only clears the flag and wakes the thread; it does not wait for the thread to finish.
	 */
	private  void closeThread(){
		 isRunCalculateTime=false;
    	 if(null!=threadCurrent && threadCurrent.isAlive()){
     		threadCurrent.interrupt();
         }
    }
    @Override
    public void onClickSleepSuccess() {
    }
    
    @Override
    public void sleepHelperChange(boolean lightState, boolean musiceState) {
		// The tag is set around setChecked so the listener ignores this change, and it is cleared
		// afterwards so user taps reach the device again.
		cbMusic.setTag("wen");
		cbMusic.setChecked(musiceState);
		cbMusic.setTag(null);
    }
}
