/*
 * Lets the user edit the sleep reminder: an on/off switch, a time picked on hour, minute and AM/PM
 * wheels, and seven weekday checkboxes. After views and listeners are set up, initUI loads the
 * stored values from GlobalInfo.sleepConfig.sleepRemind into local fields, and the listeners keep
 * those fields in step with the controls. On leaving, isModify compares the fields with the stored
 * config. If they differ, saveConfig writes a new BaseClock into the global config, schedules it
 * through SleepRemindHelper, sends it to the server, and exits when the server callback runs. The
 * hour field is always held in 24-hour form, whatever the wheels display.
 */
package com.drarono.eonreston.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.BaseClock;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.help.SleepRemindHelper;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.view.SlipButton;
import com.drarono.eonreston.view.YesNoDialog;
import com.drarono.eonreston.view.wheelview.ArrayWheelAdapter;
import com.drarono.eonreston.view.wheelview.OnWheelChangedListener;
import com.drarono.eonreston.view.wheelview.WheelAdapter;
import com.drarono.eonreston.view.wheelview.WheelView;

import java.util.Calendar;

/**
 * 睡眠时间提醒配置Activity
 *
 */
public class SleepRemindActivity extends BaseActivity {

	private View body;
	private TextView tvTips;
	private SlipButton sbSleepRemind;

	private WheelView wvHour, wvMinute, wvAPM;
	private CheckBox[] cbWs = new CheckBox[7];
	private String[] hourItems;
	private String[] minuteItems = new String[60];
	private WheelAdapter hourAdapter, minuteAdapter, apmAdapter;

	/**
	 * Working copies of the reminder being edited: enable is 1 for on and 0 for off, and hour is
	 * 0..23 even when the wheels show 12-hour labels.
	 */
	private byte sleepRemind, hour, minute;
	/**
	 * One flag per weekday (1 = repeat), indexed the same way as cbWs.
	 */
	private byte repeat[] = new byte[7];

	/**
	 * 0 means AM and 1 means PM; apmOriginal keeps the loaded value so isModify can tell whether
	 * only the AM/PM choice changed.
	 */
	private int apmCurrent, apmOriginal;// 上下午的选择

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_sleepremind);
		findView();
		// Listeners are registered before initUI, so any change callbacks fired while initUI sets
		// the controls also update the local fields.
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		body = findViewById(R.id.body);

		tvTips = (TextView) findViewById(R.id.sleepremind_tips);

		wvHour = (WheelView) findViewById(R.id.hour);
		wvMinute = (WheelView) findViewById(R.id.minute);
		wvAPM = (WheelView) findViewById(R.id.apm);

		cbWs[0] = (CheckBox) findViewById(R.id.w1);
		cbWs[1] = (CheckBox) findViewById(R.id.w2);
		cbWs[2] = (CheckBox) findViewById(R.id.w3);
		cbWs[3] = (CheckBox) findViewById(R.id.w4);
		cbWs[4] = (CheckBox) findViewById(R.id.w5);
		cbWs[5] = (CheckBox) findViewById(R.id.w6);
		cbWs[6] = (CheckBox) findViewById(R.id.w7);

		sbSleepRemind= (SlipButton) findViewById(R.id.sleep_remind_switch);
	}

	/**
	 * 事件监听
	 */
	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);

		wvHour.addChangingListener(changedListener);
		wvMinute.addChangingListener(changedListener);
		wvAPM.addChangingListener(changedListener);

		for (int i = 0; i < 7; i++) {
			cbWs[i].setOnCheckedChangeListener(checkedChangeListener);
		}
		sbSleepRemind.SetOnChangedListener(sbBtnOnCheckedChangedListener);
	}
	
	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setImageResource(R.drawable.btn_ok);
		
		tvTitle.setText(R.string.Sleep_Alarm);

		tvTips.setText(R.string.tips_sleep_remind);
		
		sleepRemind = GlobalInfo.sleepConfig.sleepRemind.enable;
		sbSleepRemind.setChecked(sleepRemind == 1);
	
		// In 24-hour mode the labels are "00".."23", so the wheel index equals the hour. In
		// 12-hour mode they are "1".."12", so the index is the hour minus one.
		if(TimeUtill.HourIs24()){
			hourItems =new String[24];
		}else{
			hourItems =new String[12];
		}
		// The loop runs over the 60 minute slots and fills hourItems only while i is below its
		// length (24 or 12).
		for (int i = 0; i < minuteItems.length; i++) {
			if(hourItems.length==24){
				if(i<hourItems.length){
					hourItems[i]= StringUtil.DF_2.format(i);
				}
			}else{
				if(i<hourItems.length){
					hourItems[i]= String.valueOf(i+1);
				}
			}
			minuteItems[i] = StringUtil.DF_2.format(i);
		}
		String[] apm = { getString(R.string.am),
				getString(R.string.pm) };
		hourAdapter = new ArrayWheelAdapter<String>(hourItems);
		minuteAdapter = new ArrayWheelAdapter<String>(minuteItems);
		apmAdapter = new ArrayWheelAdapter<String>(apm);
		wvHour.setAdapter(hourAdapter);
		wvMinute.setAdapter(minuteAdapter);
		wvAPM.setAdapter(apmAdapter);
		wvHour.setCyclic(true);
		wvMinute.setCyclic(true);
		wvAPM.setCyclic(false);
		
		hour = GlobalInfo.sleepConfig.sleepRemind.hour;
		minute = GlobalInfo.sleepConfig.sleepRemind.minute;
		// AM/PM is derived from the stored 24-hour time, and apmOriginal is fixed here for later
		// comparison.
		apmCurrent = apmOriginal = TimeUtill.isAM(hour,minute)?0:1;
		if(TimeUtill.HourIs24()){//24小时制
			wvAPM.setVisibility(View.GONE);
			wvHour.setCurrentItem(hour);
		}else{//12小时制
			wvAPM.setVisibility(View.VISIBLE);
			//如果是12小时制 需要根据24小时旋转

			Calendar cal = Calendar.getInstance();
			// The 12-hour wheel position comes from Calendar: for example, HOUR_OF_DAY 15 gives
			// HOUR 3, which selects index 2, labelled "3".
			cal.set(Calendar.AM_PM, apmCurrent);
            cal.set(Calendar.HOUR_OF_DAY,hour);
            cal.set(Calendar.MINUTE, minute);
            int h12= cal.get(Calendar.HOUR);
            wvHour.setCurrentItem(h12-1);
            if(apmCurrent==0){
				wvAPM.setCurrentItem(0);
			}else{
				wvAPM.setCurrentItem(1);
			}
		}
		// Minute labels run from "00" to "59", so the stored minute is also its wheel index.
		wvMinute.setCurrentItem(minute);
		for (int i = 0; i < 7; i++) {
			cbWs[i].setChecked(GlobalInfo.sleepConfig.sleepRemind.repeat[i] == 1);
			// The values are copied into this activity's own array, so toggling checkboxes does
			// not change the stored config until it is saved.
			repeat[i] = GlobalInfo.sleepConfig.sleepRemind.repeat[i];
		}
	}
	
	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			checkBeforeExit();
		} else if (v == ivRight) {
			saveAndExit();
		}
	}
	
	/**
	 * With unsaved changes, a dialog asks whether to save: OK saves and then exits, Cancel exits
	 * and discards the edits. With no changes it exits at once.
	 */
	private void checkBeforeExit(){
		if (isModify()) {
			YesNoDialog dialog=new YesNoDialog(mContext);
			dialog.setInfo(0, R.string.content_modify_save);
			dialog.setBtnLabel(R.string.ok, R.string.cancel);
			dialog.setOnYesBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					saveAndExit();
				}
			});
			dialog.setOnNoBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exit();
				}
			});
			dialog.show();
		} else {
			exit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the same unsaved-changes check, and returning true consumes
		// the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkBeforeExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A change to the switch always counts. Time and weekdays are compared only while the reminder
	 * is on, so editing the time of a disabled reminder is not treated as a modification. Weekdays
	 * are compared as packed bytes built by getWeekRepeat.
	 */
	private boolean isModify() {
		if (sleepRemind != GlobalInfo.sleepConfig.sleepRemind.enable) {
			return true;
		}else if(sleepRemind==1){
			//只有提醒启动的时候 才判断具体时间
			if (hour != GlobalInfo.sleepConfig.sleepRemind.hour
					|| minute != GlobalInfo.sleepConfig.sleepRemind.minute||apmCurrent!=apmOriginal) {
				return true;
			} else {
				byte repeat1 = SleepUtil.getWeekRepeat(repeat);
				byte repeat2 = GlobalInfo.sleepConfig.sleepRemind.getWeekRepeat();
				if (repeat1 != repeat2) {
					return true;
				}
			}
		}

		return false;
	}

	private void saveAndExit() {
		// When something was saved, exit happens later in the server callback rather than here.
		if (isModify()) {
			saveConfig();
		} else {
			exit();
		}
	}

	/**
	 * 构造当前配置的睡眠提醒
	 * 
	 * @return
	 */
	private BaseClock getCurSleepRemindConfig() {
		BaseClock remind = new BaseClock();
		remind.enable = sleepRemind;
		remind.hour = hour;
		remind.minute = minute;
		// The repeat array is shared with this activity and not copied, so after saving the global
		// config refers to the same array.
		remind.repeat = repeat;
		return remind;
	}

	private void saveConfig() {
		final BaseClock remind = getCurSleepRemindConfig();
		GlobalInfo.sleepConfig.sleepRemind = remind;
		SleepRemindHelper.setRemind(mContext,remind);
		SleepRemindHelper.saveConfig2Server(remind, new SleepCallBack() {
			@Override
			public void sleepCallBack(int resultCode, Object obj) {
				// Exits whatever resultCode the server returns.
				exit();
			}
		});
	}

	/**
	 * 时分时间监听器
	 */
	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (wheel == wvHour) {
				// Byte.valueOf parses the selected label, so "07" becomes 7.
				byte h= Byte.valueOf(hourItems[newValue]);
				if(TimeUtill.HourIs24()){
					hour = h;
				}else{
					// In 12-hour mode the label is turned back into 24-hour form using the current
					// AM/PM choice.
					hour = TimeUtill.getHour24(h,minute,apmCurrent);//内部自己转换 用统一24小时制
				}
			} else if (wheel == wvMinute) {
				minute = Byte.valueOf(minuteItems[newValue]);
			} else if (wheel == wvAPM) {
				// Switching AM/PM recomputes the hour from the label currently shown on the hour
				// wheel, so the 24-hour value follows the new half of the day.
				apmCurrent = newValue;
				if(!TimeUtill.HourIs24()){
					byte h= Byte.valueOf(hourItems[wvHour.getCurrentItem()]);
					hour = TimeUtill.getHour24(h,minute,apmCurrent);//内部自己转换 用统一24小时制
				}
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Finds which weekday box fired and records its new state at the same index.
			for (int i = 0; i < 7; i++) {
				if (buttonView == cbWs[i]) {
					repeat[i] = (byte) (isChecked ? 1 : 0);
					break;
				}
			}
		}
	};

	private SlipButton.OnCheckChangedListener sbBtnOnCheckedChangedListener = new SlipButton.OnCheckChangedListener() {
        @Override
        public void onCheckChanged(SlipButton v, boolean checkState) {
            byte tmp=(byte) (checkState ? 1 : 0);
            if(v==sbSleepRemind){
                sleepRemind = tmp;
                // The time and weekday controls are shown only while the reminder is on; otherwise
                // the tip text is shown in their place.
                body.setVisibility(checkState?View.VISIBLE:View.GONE);
                tvTips.setVisibility(checkState?View.GONE:View.VISIBLE);
            }
        }
    };
}
