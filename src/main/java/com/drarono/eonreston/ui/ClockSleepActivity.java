/*
 * Lets the user edit the sleep-clock setting: an on/off switch plus a start and an end time, each
 * picked on hour, minute and optional AM/PM wheels. initUI takes a clone of the global setting as
 * a working copy. Each wheel change is written into the start or end fields of that copy,
 * depending on which time row was last tapped, and then both row labels are redrawn. Hours are
 * kept as 0–23 values and, in 12-hour mode, mapped to wheel positions and back. Saving checks for
 * changes, network, device presence and connection state, then sends the values to the server, and
 * a success result replaces the global setting before leaving.
 */
package com.drarono.eonreston.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.NoxClockSleep;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.SlipButton;
import com.drarono.eonreston.view.YesNoDialog;
import com.drarono.eonreston.view.wheelview.ArrayWheelAdapter;
import com.drarono.eonreston.view.wheelview.OnWheelChangedListener;
import com.drarono.eonreston.view.wheelview.WheelAdapter;
import com.drarono.eonreston.view.wheelview.WheelView;

@SuppressLint("ResourceAsColor")
public class ClockSleepActivity extends BaseActivity {
	
	private View guideView;
	private TextView tvGuide;
	
	private TextView tvClockTips;
	
	private TextView tv_sleepclock_start_time;
	private TextView tv_sleepclock_end_time;
	
	View layout_sleepclock_start_time;
	View layout_sleepclock_end_time;
	
	/**
	 * Panel holding the time rows and wheels; while it is GONE (switch off) the wheel listener
	 * drops every change.
	 */
	View layout_sleepclock_set;
	
	
	SlipButton sb_switch_clock_sleep;

	
	private LoadingDialog loading;
	 /**
     * 滚动显示的
     */
    private WheelView wvHour;

    private WheelView wvMinute;

	/**
	 * AM/PM wheel, hidden in 24-hour mode; index 0 is AM and index 1 is PM.
	 */
	private WheelView wvAPM;
	
    private WheelAdapter hourAdapter;

    private WheelAdapter minuteAdapter;

    private WheelAdapter apmAdapter;
	
    /**
     * Sized 24 ("00"–"23") or 12 ("1"–"12") in initUI, so in 12-hour mode a wheel index is the
     * displayed hour minus one.
     */
    private String[] hourItems;
    /**
     * Labels "00" to "59"; the listener parses the chosen label back into the minute, so index and
     * minute are equal.
     */
    private String[] minuteItems = new String[60];
    
    boolean is24; // 是否24小示
    /**
     * Follows the AM/PM wheel position, which the listener reads when mapping a new hour; it is
     * not recomputed from the stored hours.
     */
    boolean isAM; // 是上午
    
    /**
     * True while the start-time row is selected; decides whether wheel changes go to the start or
     * the end fields.
     */
    boolean isStartTime = true;
    /**
     * Set when switching rows in 12-hour mode while the AM/PM wheel is expected to move; until
     * that AM/PM change arrives and clears it, hour and minute changes are ignored so
     * repositioning the wheels does not overwrite the newly selected time.
     */
    boolean isStartEndChange = false;
    /**
     * True from initUI until onResume, so wheel positions set during setup are not written back
     * into the working copy.
     */
    boolean isinitUI =  false;
    /**
     * Working copy edited on this screen; the global setting is replaced with it only after a
     * successful save.
     */
    NoxClockSleep noxClockSleep;// 临时对象
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock_sleep);
		context = this;
		findView();
		initListener();
		initUI();
		
	}
	
	/**
	 * Assigned in onCreate and used as the dialog context in showYesNoDialog.
	 */
	Context context;

	@Override
	public void findView() {
		
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		
		guideView = findViewById(R.id.layout_guide);
		tvGuide = (TextView) findViewById(R.id.tv_guide);
		
		
		tvClockTips = (TextView) findViewById(R.id.tips_clock_sleep);
		
		tv_sleepclock_start_time = (TextView) findViewById(R.id.tv_sleepclock_start_time);
		tv_sleepclock_end_time = (TextView) findViewById(R.id.tv_sleepclock_end_time);
		layout_sleepclock_start_time = findViewById(R.id.layout_sleepclock_start_time);
		layout_sleepclock_end_time = findViewById(R.id.layout_sleepclock_end_time);
		
		
		layout_sleepclock_set = findViewById(R.id.layout_sleepclock_set);
		
		
		
		sb_switch_clock_sleep = (SlipButton) findViewById(R.id.sb_switch_clock_sleep);
		

        wvHour = (WheelView) findViewById(R.id.hour);
        wvMinute = (WheelView) findViewById(R.id.minute);
        wvAPM = (WheelView) findViewById(R.id.apm);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		
		layout_sleepclock_start_time.setOnClickListener(this);
		layout_sleepclock_end_time.setOnClickListener(this);
		
		sb_switch_clock_sleep.SetOnChangedListener(onCheckChangedListenerImpl);
		wvHour.addChangingListener(changedListener);
		wvMinute.addChangingListener(changedListener);
		wvAPM.addChangingListener(changedListener);

	}

	@Override
	public void initUI() {
		isinitUI = true;
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setImageResource(R.drawable.btn_ok);
		
		tvTitle.setText(R.string.sleepclock_set);
		
		String guide = getString(R.string.tips_add_smart_clock);
		SpannableStringBuilder span = new SpannableStringBuilder(guide);
		
		// Enlarges the '+' character of the guide text to three times its size.
		int sIdx = guide.indexOf("+");
		span.setSpan(new RelativeSizeSpan(3), sIdx, sIdx + 1,
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvGuide.setText(span);
		
		
		// A clone keeps edits away from the global setting until a save succeeds; if cloning
		// throws, the stack trace is printed and the field is left as it was.
		try {
			noxClockSleep = GlobalInfo.userInfo.noxClockSleep.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		LogCustom.e(TAG, "initUI    noxClockSleep:  "+ noxClockSleep);
		if(noxClockSleep != null && noxClockSleep.isClockSleep){ // 已开启闹钟功能
			sb_switch_clock_sleep.setChecked(true);
		}else{
			sb_switch_clock_sleep.setChecked(false);
		}
		
		
		
		
		
		// Hour wheel size follows the 12/24-hour preference as reported by TimeUtill.
		if(TimeUtill.HourIs24()){
			hourItems = new String[24];
		}else{
			hourItems = new String[12];
		}
		
		
		// One pass of 60 fills every minute label and, while i is below the hour count, the hour
		// labels: 24-hour gets zero-padded 0–23, 12-hour gets 1–12 (index 0 shows "1").
		for (int i = 0; i < minuteItems.length; i++) {
			if(hourItems.length == 24){
				if(i < hourItems.length){
					hourItems[i] = StringUtil.DF_2.format(i);
				}
			}else{
				if(i < hourItems.length){
					hourItems[i] = String.valueOf(i+1);
				}
			}
			minuteItems[i] = StringUtil.DF_2.format(i);
		}
		String[] apmItems = {getString(R.string.am), getString(R.string.pm)};
		
		hourAdapter = new ArrayWheelAdapter<String>(hourItems);
		minuteAdapter = new ArrayWheelAdapter<String>(minuteItems);
		apmAdapter = new ArrayWheelAdapter<String>(apmItems);
		
		
		wvHour.setAdapter(hourAdapter);
		wvMinute.setAdapter(minuteAdapter);
		wvAPM.setAdapter(apmAdapter);
		
		
		// Hour and minute wheels wrap around; AM/PM does not.
		wvHour.setCyclic(true);
		wvMinute.setCyclic(true);
		wvAPM.setCyclic(false);

		if(TimeUtill.HourIs24()){
			is24 = true;
			wvHour.setCurrentItem(noxClockSleep.startHour);
			wvAPM.setVisibility(View.GONE);
		}else{
			is24 = false;
			
			// Index is the displayed hour minus one, with hour 12 at index 11: startHour 0 or 12
			// gives convertHour 0 and index 11 ("12"), while 13 gives index 0 ("1").
			wvHour.setCurrentItem(convertHour(noxClockSleep.startHour) == 0 ? 11 : convertHour(noxClockSleep.startHour) - 1); 
			wvAPM.setVisibility(View.VISIBLE);
			// The AM/PM wheel and isAM are set from the stored start hour: below 12 is AM.
			if(noxClockSleep.startHour < 12){
				isAM = true;
				wvAPM.setCurrentItem(0);
			}else{
				isAM = false;
				wvAPM.setCurrentItem(1);
			}
		}
		wvMinute.setCurrentItem(noxClockSleep.startMinute);
		setTimeText();
		
	}

	private void setClockTips(){
		tvClockTips.setText(R.string.tips_clock_sleep);
	}

	@Override
	protected void onResume() {
		LogCustom.e(TAG, "----onResume--0--is24: "+is24 + "   isAM:   "+isAM);
		// Ends the setup window opened in initUI; from here wheel changes update the working copy.
		isinitUI = false;
		super.onResume();
	}
	
	/**
	 * 点击设置闹钟
	 */
	@Override
	protected void onSleepClick(View v) {
		LogCustom.e(TAG, "---onSleepClick--1---isAM: "+isAM + "    isStartTime: "+isStartTime + "   isStartEndChange: "+isStartEndChange);
		// Back asks before discarding changes and the tick starts saving; both clicks then fall
		// through to the id switch, which handles only the two time rows.
		if (v == ivLeft) { // 返回
			exit();
		} else if (v == ivRight) {
			saveConfig();
		}
		
		switch (v.getId()) {
		case R.id.layout_sleepclock_start_time: { // 开始时间
			layout_sleepclock_start_time.setBackgroundResource(R.drawable.clock_sleep_background);
			layout_sleepclock_end_time.setBackgroundColor(Color.TRANSPARENT);
			// In 12-hour mode, moving from the end row to the start row first assumes the AM/PM
			// wheel will move and raises the flag; it is cleared below when the start hour's half
			// of day already matches isAM, since then no AM/PM change will come to clear it.
			if(!isStartTime &&!is24){
				isStartEndChange = true;
			}
			if(isStartTime) { // 已是开始时间，无需切换
				return;
			}
			isStartTime = true;
			
			if(isAM && noxClockSleep.startHour < 12){  
				isStartEndChange = false;
			}
			if(!isAM && noxClockSleep.startHour >= 12){
				isStartEndChange = false;
			}
			
			// Repositions the wheels to the start time with the same index mapping as initUI.
			if(is24){
				wvHour.setCurrentItem(noxClockSleep.startHour);
			}else{
				wvHour.setCurrentItem(convertHour(noxClockSleep.startHour) == 0 ? 11 : convertHour(noxClockSleep.startHour) - 1);
			}
			
			wvMinute.setCurrentItem(noxClockSleep.startMinute);
			if(!is24){
				wvAPM.setCurrentItem(noxClockSleep.startHour < 12 ? 0 : 1);
			}
			
			break;
		}
		case R.id.layout_sleepclock_end_time: { // 结束时间
			layout_sleepclock_end_time.setBackgroundResource(R.drawable.clock_sleep_background);
			layout_sleepclock_start_time.setBackgroundColor(Color.TRANSPARENT);
			
			// Same flag handling as the start row, mirrored for the end time.
			if(isStartTime && !is24){
				isStartEndChange = true;
			}
			
			if(!isStartTime) { // 已是结束时间，无需切换
				return;
			}
			isStartTime = false;
			
			if(isAM && noxClockSleep.endHour < 12){
				isStartEndChange = false;
			}
			if(!isAM && noxClockSleep.endHour >= 12){
				isStartEndChange = false;
			}
			
			if(is24){
				wvHour.setCurrentItem(noxClockSleep.endHour);
			}else{
				wvHour.setCurrentItem(convertHour(noxClockSleep.endHour) == 0 ? 11 : convertHour(noxClockSleep.endHour) - 1);
			}
			
			wvMinute.setCurrentItem(noxClockSleep.endMinute);
			if(!is24){
				wvAPM.setCurrentItem(noxClockSleep.endHour >= 12 ? 1 : 0);
			}
			
			break;
		}
		
		}
		
		
		LogCustom.e(TAG, "---onSleepClick--2---isAM: "+isAM );
		
	}
	
	
	 /**
	  * Folds a 0–23 hour into 0–11: 15 gives 3, 12 gives 0, 7 stays 7.
	  */
	 private int convertHour(int hour) {
	        if (hour >= 12) {
	            return hour - 12;
	        } else {
	            return hour;
	        }
	    }
	 
	 
	
	 
	// 计算小时点
	private String calculateHour(int hour){
		// Turns a displayed hour into a 0–23 string using the current isAM: 24-hour returns it
		// unchanged, AM maps 12 to 0 and keeps 1–11, PM adds 12 except that 12 stays 12. Displayed
		// 3 gives "3" in AM and "15" in PM; displayed 12 gives "0" and "12".
		if(is24){
			return String.valueOf(hour);
		}else{
			// 上午的12点为0点，下午的12点为12点
			if(isAM){
				return String.valueOf(hour == 12 ? 0 : hour);
			}else{
				return String.valueOf(hour + 12 != 24 ? hour + 12 : 12);
			}
		}
	}
	
	/**
	  * 设置开始、结束时间显示
	 */
	private void setTimeText() {
		
		// 24-hour shows zero-padded HH:mm; 12-hour shows the folded hour with 0 as 12, then the AM
		// or PM label, so 0:05 becomes 12:05 AM and 13:30 becomes 01:30 PM.
		if(is24){
			tv_sleepclock_start_time.setText(StringUtil.DF_2.format(noxClockSleep.startHour)+ ":"+
					StringUtil.DF_2.format(noxClockSleep.startMinute));
			tv_sleepclock_end_time.setText(StringUtil.DF_2.format(noxClockSleep.endHour)+ ":"+
					StringUtil.DF_2.format(noxClockSleep.endMinute));
		}else{
			
			tv_sleepclock_start_time.setText(StringUtil.DF_2.format(convertHour(noxClockSleep.startHour) == 0 ? 12 : convertHour(noxClockSleep.startHour))+ ":"+
					StringUtil.DF_2.format(noxClockSleep.startMinute) + (noxClockSleep.startHour < 12 ? getString(R.string.am) : getString(R.string.pm)));
			tv_sleepclock_end_time.setText(StringUtil.DF_2.format(convertHour(noxClockSleep.endHour) == 0 ? 12 : convertHour(noxClockSleep.endHour))+ ":"+
					StringUtil.DF_2.format(noxClockSleep.endMinute) + (noxClockSleep.endHour < 12 ? getString(R.string.am) : getString(R.string.pm)));
		}
		
	}

	 /**
     * 滑轮改变监听
     */
    private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {

        // Writes each wheel movement into the start or end fields of the working copy, then
        // refreshes both row labels; changes are dropped during setup and while the panel is
        // hidden.
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
        	LogCustom.i(TAG, "----onChanged--0--is24: "+is24 + "   isAM:   "+isAM);
        	LogCustom.i(TAG, "----onChanged--0--layout_sleepclock_set.getVisibility(): "+(layout_sleepclock_set.getVisibility() ) +"     isStartEndChange: "+isStartEndChange + "    isStartTime: "+isStartTime  );
        	LogCustom.w(TAG, "----onChanged--0--wheel: "+wheel +"     oldValue: "+oldValue +"    newValue: "+newValue);
        	if(isinitUI || layout_sleepclock_set.getVisibility() == View.GONE ){
        		return;
        	}
        	
        	if(wheel == wvHour){
        		if(isStartEndChange){
        			// 切换开始/结束时间引起的滚动，忽略
        			return;
        		}
        		if(isStartTime){
            		// In 12-hour mode newValue + 1 is the displayed hour; calculateHour maps it to
            		// 0–23 and Byte.valueOf parses the string, so index 2 with PM stores 15.
            		noxClockSleep.startHour = Byte.valueOf(calculateHour(is24? newValue: newValue + 1));
    			}else{
    				noxClockSleep.endHour = Byte.valueOf(calculateHour(is24 ? newValue: newValue + 1));
    			}
        	}else if(wheel == wvMinute){
        		
        		if(isStartEndChange){
        			// 切换开始/结束时间引起的滚动，忽略
        			return;
        		}
        		
        		if(isStartTime){
        			// Parsing the label "07" gives 7.
        			noxClockSleep.startMinute = Byte.valueOf(minuteItems[newValue]);
        		}else{
        			noxClockSleep.endMinute = Byte.valueOf(minuteItems[newValue]);
    			}
        	}else if(wheel == wvAPM){ // 不是24小时的
        		// isAM is updated even when the change is ignored below, so later hour changes use
        		// the new half of day.
        		isAM = newValue == 0;
        		
        		// This is the AM/PM move caused by switching rows; it consumes the flag and leaves
        		// the stored hours as they are.
        		if(isStartEndChange){
        			LogCustom.e(TAG, "++++++onChanged----1--    noxClockSleep:  "+noxClockSleep );
        			isStartEndChange = false;
        			return;
        		}
        		// 12小时制下切换上午/下午，小时加减12
        		if(!is24){
        			// A real AM/PM toggle shifts the selected hour by 12 to keep the same
        			// clock-face hour: 3 AM becomes 15, and 12 PM becomes 0.
        			if(isAM){
            			if(isStartTime){
            				noxClockSleep.startHour -= 12;
				    	}else{
				    		noxClockSleep.endHour -= 12;
				    	}
            		}else{
            			if(isStartTime){
            				noxClockSleep.startHour += 12;
				        }else{
				        	noxClockSleep.endHour += 12;
				        }
            		}
        		}
        	}
        	
        	LogCustom.e(TAG, "++++++onChanged----2--   noxClockSleep:  "+noxClockSleep );
        	setTimeText();
        }

    };
	
	 /**
     * 状态改变监听
     */
    SlipButton.OnCheckChangedListener onCheckChangedListenerImpl = new SlipButton.OnCheckChangedListener() {

        // Switching on creates a working copy if none exists, shows the time panel with the start
        // row highlighted and hides the tips; switching off hides the panel, shows the tips and
        // clears the flag, so a save sends 0.
        @Override
        public void onCheckChanged(SlipButton buttonView, boolean isChecked) {
        	if(isChecked) {
        		if(noxClockSleep == null){
        			noxClockSleep = new NoxClockSleep();
        		}
        		noxClockSleep.isClockSleep = true;
        		layout_sleepclock_set.setVisibility(View.VISIBLE);
        		tvClockTips.setVisibility(View.GONE); 
        		layout_sleepclock_start_time.setBackgroundResource(R.drawable.clock_sleep_background);
        		
        		layout_sleepclock_end_time.setBackgroundColor(Color.TRANSPARENT);
        	}else{
        		layout_sleepclock_set.setVisibility(View.GONE);
        		tvClockTips.setVisibility(View.VISIBLE); 
        		setClockTips();
        		
        		if(noxClockSleep == null){
        			noxClockSleep = new NoxClockSleep();
        		}
        		noxClockSleep.isClockSleep = false;
        	}
        }
    };
    
	
	/**
	 * DialogShow shows a tip and leaves 1700 ms later via DialogDismiss; DialogYesNo shows the
	 * save-failed retry dialog and is posted by the save callback on failure.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DialogDismiss: // 自销毁
				exit2();
				break;
			case DialogShow:
				DialogUtil.showTips(mContext, msg.obj.toString());
				handler.sendEmptyMessageDelayed(DialogDismiss, 1700);
				break;
			case DialogYesNo:
				showYesNoDialog(R.string.save_friend_data_fail,
						R.string.retry, R.string.cancel);
				break;
			}
		}
	};
	/**
	 * Message codes handled by the handler above.
	 */
	public static final int DialogDismiss = 6001;
	public static final int DialogShow = 6002;
	public static final int DialogYesNo = 6003;
	
	
	@Override
	protected void onDestroy() {
		LogCustom.e(TAG, "+++onDestroy---noxClockSleep: "+noxClockSleep);
		LogCustom.e(TAG, "++++onDestroy---GlobalInfo.userInfo.noxClockSleep: "+GlobalInfo.userInfo.noxClockSleep);
		super.onDestroy();
	}
	

	/**
	 * 保存设置并退出
	 */
	private void saveConfig() {
		
		// Unchanged settings leave at once without contacting the server.
		if(!isModify()){
			exit2();
			return;
		}
		LogCustom.e(TAG, "---saveConfig---noxClockSleep: "+noxClockSleep);
		LogCustom.e(TAG, "---saveConfig---GlobalInfo.userInfo.noxClockSleep: "+GlobalInfo.userInfo.noxClockSleep);
		// Each failed check shows a retry/cancel dialog where retry calls saveConfig again and
		// cancel leaves without saving.
		if (!NetWorkUtil.isNetworkConnected(mContext)) {
			showYesNoDialog(R.string.not_connect_internet, R.string.retry,
					R.string.cancel);
			return;
		}
		// 精灵是否在线
		if (!server.isNoxOnline()) {
			showYesNoDialog(R.string.tips_save_sleephelper_light_notonline,
					R.string.retry, R.string.cancel);
			return;
		}
		loading = new LoadingDialog(mContext);
		loading.setMessage(R.string.waiting);
		loading.setCancelable(false);
		loading.setCanceledOnTouchOutside(false);
		// Any connection state other than 65 is treated as a failure; the loading dialog built
		// above is not shown in that case.
		if (server.getConnState() != 65) {
			showYesNoDialog(R.string.save_friend_data_fail, R.string.retry,
					R.string.cancel);
			return;
		}
		loading.show();
		// Sends the on/off flag as 1 or 0 plus start and end hour and minute, with the leading
		// value 2 as given; the loading dialog stays up until the callback.
		server.clockSleepSet(new SleepCallBack() {

			@Override
			public void sleepCallBack(int state, Object object) {
				loading.dismiss();
				
				// State 0 means success: the working copy becomes the global setting and the
				// screen closes; any other state posts DialogYesNo to offer a retry.
				if(state == 0){
					GlobalInfo.userInfo.noxClockSleep = noxClockSleep;
					exit2();
				}else{
					
					handler.sendEmptyMessage(DialogYesNo);
				}
			
				
			}

		},(short) 2, (byte) (noxClockSleep.isClockSleep ? 1 : 0), 
				noxClockSleep.startHour, noxClockSleep.startMinute,
				noxClockSleep.endHour,noxClockSleep.endMinute);
		
		
	}
	
	
	private void getClockSleepInfo(Context context){
		
	}
	
	
	/**
	 * True only when a working copy exists and isSame reports that it differs from the global
	 * setting.
	 */
	private boolean isModify(){
		return noxClockSleep != null && !noxClockSleep.isSame(noxClockSleep, GlobalInfo.userInfo.noxClockSleep);
	}
	
	
	/**
	 * With changes, asks whether to save: yes runs saveConfig, no leaves without saving; without
	 * changes, leaves at once.
	 */
	private void checkBeforeExit() {
		if (isModify()) {
			final YesNoDialog dialog = new YesNoDialog(mContext);
			dialog.setInfo(0, R.string.content_modify_save);
			dialog.setBtnLabel(R.string.ok, R.string.cancel);
			dialog.setOnYesBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					saveConfig();
				}
			});
			dialog.setOnNoBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exit2();
				}
			});
			dialog.show();
		} else {
			exit2();
		}
	}
	
	/*
	 * @see com.drarono.eonreston.ui.BaseActivity#exit()
	 */
	@Override
	protected void exit() {
		// 如果对象有变，提醒用户是否保存
		checkBeforeExit();
	}
	
	
	
	/**
	 * Retry dialog shared by the save checks: yes dismisses and calls saveConfig again, no leaves
	 * without saving.
	 */
	public void showYesNoDialog(int tips, int yesText, int noText) {
		final YesNoDialog dialog = new YesNoDialog(context);
		dialog.setInfo(0, tips);
		dialog.setBtnLabel(yesText, noText);
		dialog.setOnYesBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				saveConfig();
			}
		});
		dialog.setOnNoBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit2();
			}
		});
		dialog.show();
	}
}
