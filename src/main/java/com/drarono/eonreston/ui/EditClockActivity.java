/*
 * Lets the user create or edit the single smart alarm clock. Wheels pick the hour, minute and
 * AM/PM, checkboxes set the weekday repeat, dialogs pick the wake-up range and snooze time, and
 * SelectMusicActivity picks the ring music. onCreate builds the views, wires the listeners, loads
 * the clock into working fields, then puts the device server into sleep-help setting mode, which
 * goBack ends. Edits stay in fields and in two TextView tags until isModify finds a change and the
 * server confirms the save. Only then are they copied into the clock and GlobalInfo.clocks.
 */
package com.drarono.eonreston.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.ui.help.BindResultDialog;
import com.drarono.eonreston.ui.help.ClockHelper;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.SelectItemDialog;
import com.drarono.eonreston.view.SlipButton;
import com.drarono.eonreston.view.YesNoDialog;
import com.drarono.eonreston.view.wheelview.ArrayWheelAdapter;
import com.drarono.eonreston.view.wheelview.OnWheelChangedListener;
import com.drarono.eonreston.view.wheelview.WheelAdapter;
import com.drarono.eonreston.view.wheelview.WheelView;

import java.util.Calendar;

/**
 * 编辑智能闹钟
 */
public class EditClockActivity extends BaseActivity {

	/**
	 * Matched in onActivityResult to recognise the result coming back from SelectMusicActivity.
	 */
	private static final int REQCODE_SELECT_MUSIC = 0;

	private WheelView wvHour, wvMinute, wvAPM;
	/**
	 * hourItems is sized to 24 or 12 in initUI and minuteItems always holds 60 labels; the wheel
	 * listener turns a wheel index into a value by parsing these labels.
	 */
	private String[] hourItems, minuteItems = new String[60];
	private WheelAdapter hourAdapter, minuteAdapter, apmAdapter;
	/**
	 * hour is always kept in 24-hour form, even when the wheels show a 12-hour clock.
	 */
	private byte hour, minute;
	/**
	 * 0 means AM and 1 means PM; apmOriginal keeps the loaded value so isModify can detect an
	 * AM/PM-only change.
	 */
	private int apmCurrent, apmOriginal;
	private CheckBox[] cbWs = new CheckBox[7];

	private View selectMusicView, selectTimeRangeView, lightRemindView;
	private View selectGreedyTime;
	private TextView tvMusic, tvRemindTimeRage, tvGreedyTime;
	private SlipButton sbLightRemind;

	private String[] remindTimeRangeItems, greedySleepTimeItems;
	/**
	 * Each value array runs parallel to its string array from resources, so index i of the values
	 * matches label i; a remind range of 0 turns the wake-up range flag off in saveClock.
	 */
	private int[] remindTimeRangeValues = { 0, 20, 30, 45 }, greedySleepTimeValues = { 5, 10, 15, 20 };

	private Button btnDelete;
	private ScrollView scrollView;

	private SmartClock clock;

	/**
	 * Comes from the intent extra "action"; "add" builds a fresh clock and makes isModify always
	 * report a change, and "edit" loads the stored clock.
	 */
	private String action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_editclock);
		findView();
		initListener();
		initUI();

		// The same argument 3 is passed to stopSetSleepHelp in goBack, so these two calls are kept
		// as a pair.
		if (server != null) {
			// 进入睡眠辅助设置
			server.beginSetSleepHelp((byte) 3, null);
		}
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivRight = (ImageView) findViewById(R.id.iv_right);

		scrollView = (ScrollView) findViewById(R.id.scrollview);

		wvHour = (WheelView) findViewById(R.id.hour);
		wvMinute = (WheelView) findViewById(R.id.minute);
		wvAPM = (WheelView) findViewById(R.id.apm);

		// Index 0..6 of cbWs lines up with the same index in repeat and clock.repeat.
		cbWs[0] = (CheckBox) findViewById(R.id.w1);
		cbWs[1] = (CheckBox) findViewById(R.id.w2);
		cbWs[2] = (CheckBox) findViewById(R.id.w3);
		cbWs[3] = (CheckBox) findViewById(R.id.w4);
		cbWs[4] = (CheckBox) findViewById(R.id.w5);
		cbWs[5] = (CheckBox) findViewById(R.id.w6);
		cbWs[6] = (CheckBox) findViewById(R.id.w7);

		tvMusic = (TextView) findViewById(R.id.tv_music);
		tvRemindTimeRage = (TextView) findViewById(R.id.tv_wakeup_timerange);
		tvGreedyTime = (TextView) findViewById(R.id.tv_greedsleep_time);
		lightRemindView = findViewById(R.id.light_remind);
		sbLightRemind = (SlipButton) findViewById(R.id.light_wake);
		selectMusicView = findViewById(R.id.select_music);
		selectTimeRangeView = findViewById(R.id.select_wakeup_timerange);
		selectGreedyTime = findViewById(R.id.select_greedsleep_time);
		btnDelete = (Button) findViewById(R.id.btn_delete);
	}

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

		sbLightRemind.SetOnChangedListener(sbBtnOnCheckedChangedListener);
		selectMusicView.setOnClickListener(this);
		selectTimeRangeView.setOnClickListener(this);
		selectGreedyTime.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		// The same touch listener on all three wheels keeps the scroll view from taking vertical
		// drags while a wheel is being turned.
		wvHour.setOnTouchListener(touchListener);
		wvMinute.setOnTouchListener(touchListener);
		wvAPM.setOnTouchListener(touchListener);
		scrollView.setOnTouchListener(touchListener);
	}

	@Override
	public void initUI() {
		action = getIntent().getStringExtra("action");

		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setImageResource(R.drawable.btn_ok);

		if (TimeUtill.HourIs24()) {
			hourItems = new String[24];
		} else
			hourItems = new String[12];

		// One 60-step loop fills both arrays and writes hour labels only while i is below the hour
		// count; in 12-hour mode index 0 gets "1" and index 11 gets "12".
		for (int i = 0; i < minuteItems.length; i++) {
			if (hourItems.length == 24) {
				if (i < hourItems.length)
					hourItems[i] = StringUtil.DF_2.format(i);
			} else {
				if (i < hourItems.length)
					hourItems[i] = String.valueOf(i + 1);
			}
			minuteItems[i] = StringUtil.DF_2.format(i);
		}

		String[] apm = { getString(R.string.am), getString(R.string.pm) };

		hourAdapter = new ArrayWheelAdapter<String>(hourItems);
		minuteAdapter = new ArrayWheelAdapter<String>(minuteItems);
		apmAdapter = new ArrayWheelAdapter<String>(apm);

		wvHour.setAdapter(hourAdapter);
		wvMinute.setAdapter(minuteAdapter);
		wvAPM.setAdapter(apmAdapter);

		wvHour.setCyclic(true);
		wvMinute.setCyclic(true);
		wvAPM.setCyclic(false);

		if ("add".equals(action)) {
			// 新增
			tvTitle.setText(R.string.add_smart_clock);

			btnDelete.setVisibility(View.GONE);

			Calendar calendar = Calendar.getInstance();

			// A new clock starts at the current time, uses the first available ring music if there
			// is one, and has light remind on.
			clock = new SmartClock();
			clock.hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
			clock.minute = (byte) calendar.get(Calendar.MINUTE);
			if (GlobalInfo.clockMusics.size() > 0) {
				clock.musicId = GlobalInfo.clockMusics.get(0).id;// 默认声音
			}
			clock.lightRemind = true;

			hour = clock.hour;
			minute = clock.minute;
			musicId = clock.musicId;
			volume = clock.volume;
			lightRemind = clock.lightRemind;

		} else if ("edit".equals(action)) {
			// 编辑
			tvTitle.setText(R.string.edit_clock);
			btnDelete.setVisibility(View.VISIBLE);
			// Edit mode always works on the first stored clock; saveClock keeps that list down to
			// this one clock.
			clock = GlobalInfo.clocks.get(0);

			hour = clock.hour;
			minute = clock.minute;
			musicId = clock.musicId;
			volume = clock.volume;
			lightRemind = clock.lightRemind;
		}

		// apm:0(am);1(pm)
		apmCurrent = TimeUtill.isAM(hour, minute) ? 0 : 1;
		apmOriginal = apmCurrent;

		if (TimeUtill.HourIs24()) {
			wvAPM.setVisibility(View.GONE);
			wvHour.setCurrentItem(hour);
		} else {
			wvAPM.setVisibility(View.VISIBLE);

			// Calendar converts the 24-hour value to a 12-hour wheel position; for hour 15, HOUR
			// gives 3 and the wheel shows item 2, labelled "3".
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.AM_PM, apmCurrent);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);

			int h12 = cal.get(Calendar.HOUR);
			wvHour.setCurrentItem(h12 - 1);
			if (apmCurrent == 0)
				wvAPM.setCurrentItem(0);
			else
				wvAPM.setCurrentItem(1);
		}

		wvMinute.setCurrentItem(minute);

		for (int i = 0; i < 7; i++) {
			// Copying into repeat lets unsaved changes stay apart from clock.repeat until a save
			// succeeds.
			cbWs[i].setChecked(clock.repeat[i] == 1);
			repeat[i] = clock.repeat[i];
		}

		String musicName = SleepUtil.getMusicName(GlobalInfo.clockMusics, clock.musicId);
		tvMusic.setText(musicName);

		// The light-remind row is shown only when the user has a nox device; otherwise lightRemind
		// keeps the clock's value.
		if (GlobalInfo.userInfo.nox != null) {
			lightRemindView.setVisibility(View.VISIBLE);
			sbLightRemind.setChecked(lightRemind);
		} else {
			lightRemindView.setVisibility(View.GONE);
		}

		// 唤醒时间范围
		remindTimeRangeItems = getResources().getStringArray(R.array.remind_time_range);
		greedySleepTimeItems = getResources().getStringArray(R.array.greedy_sleep_time);

		// getValueIndex falls back to index 0 when the stored value is not in the table, so the
		// label may show the first entry while the tag still holds the stored value.
		int timeRageIndex = getValueIndex(remindTimeRangeValues, clock.remindTimeRange);
		tvRemindTimeRage.setText(remindTimeRangeItems[timeRageIndex]);
		// The tag holds the numeric value; onSleepClick, isModify and saveClock read it back by
		// parsing its string form.
		tvRemindTimeRage.setTag(clock.remindTimeRange);

		int greedyTimeIndex = getValueIndex(greedySleepTimeValues, clock.greedyTime);
		tvGreedyTime.setText(greedySleepTimeItems[greedyTimeIndex]);
		tvGreedyTime.setTag(clock.greedyTime);

		scrollView.requestDisallowInterceptTouchEvent(true);
	}

	private OnWheelChangedListener changedListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// The hour is rebuilt from the selected label; in 12-hour mode TimeUtill.getHour24
			// combines it with the minute and the current AM/PM.
			if (wheel == wvHour) { // 时
				byte h = Byte.valueOf(hourItems[newValue]);
				if (TimeUtill.HourIs24()) {
					hour = h;
				} else {
					hour = TimeUtill.getHour24(h, minute, apmCurrent);
				}
				LogUtil.showMsg(TAG + " hour changed apm:" + apmCurrent + ",h:" + h + ",hour:" + hour);
			} else if (wheel == wvMinute) { // 分
				minute = Byte.valueOf(minuteItems[newValue]);
			} else if (wheel == wvAPM) { // AM/PM
				// An AM/PM change has to recompute the 24-hour hour from the hour label currently
				// shown, or hour would keep the old half of the day.
				apmCurrent = newValue;
				if (!TimeUtill.HourIs24()) {
					byte h = Byte.valueOf(hourItems[wvHour.getCurrentItem()]);
					hour = TimeUtill.getHour24(h, minute, apmCurrent);
					LogUtil.showMsg(TAG + " apm changed apm:" + apmCurrent + ",h:" + h + ",hour:" + hour);
				}
			}
		}
	};

	private byte[] repeat = new byte[7];

	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			for (int i = 0; i < 7; i++) {
				// The checkbox that fired is found by identity, and only its slot in repeat is
				// updated.
				if (buttonView == cbWs[i]) {
					repeat[i] = (byte) (isChecked ? 1 : 0);
					break;
				}
			}
		}
	};

	private boolean lightRemind;

	private SlipButton.OnCheckChangedListener sbBtnOnCheckedChangedListener = new SlipButton.OnCheckChangedListener() {
		@Override
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {
			if (slipButton == sbLightRemind) {
				lightRemind = checkState;
			}
		}
	};

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) { // 返回
			checkBeforeExit();
		} else if (v == ivRight) { // 保存
			saveClock();
		} else if (v == btnDelete) { // 删除
			deleteClock();
		} else if (v == selectMusicView) {
			// Nothing happens when there is no ring music; otherwise playback is paused before the
			// picker opens and resumed in onActivityResult.
			if (GlobalInfo.clockMusics.size() > 0) {
				// 暂停音乐
				server.actionSleepHelper((byte) 3, (byte) 1, (byte) 0, new SleepCallBack() {
					@Override
					public void sleepCallBack(int result, Object obj) {
						LogUtil.showMsg(TAG + " pause sleepHelper res:" + result + ",obj:" + obj);
					}
				});

				// 选择闹钟铃声
				Intent intent = new Intent(mContext, SelectMusicActivity.class);
				intent.putExtra("from", "smartClock");
				intent.putExtra("clock", clock);
				startActivity4Result(intent, REQCODE_SELECT_MUSIC);
			}
		} else if (v == selectTimeRangeView) { // 选择剩余唤醒时间范围
			// The dialog starts on the current tag value, and on OK both the label and the tag are
			// replaced with the value chosen.
			int timeRange = Integer.valueOf(tvRemindTimeRage.getTag().toString());
			final SelectItemDialog dataDialog = new SelectItemDialog(mContext, R.string.select_remind_timerange, remindTimeRangeItems, remindTimeRangeValues, timeRange);
			dataDialog.setOKListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int time = dataDialog.getData();
					int idx = getValueIndex(remindTimeRangeValues, time);
					tvRemindTimeRage.setText(remindTimeRangeItems[idx]);
					tvRemindTimeRage.setTag(time);
				}
			});
			dataDialog.show();
		} else if (v == selectGreedyTime) { // 选择贪睡时间
			int greedyTime = Integer.valueOf(tvGreedyTime.getTag().toString());
			final SelectItemDialog dataDialog = new SelectItemDialog(mContext, R.string.select_greedytime, greedySleepTimeItems, greedySleepTimeValues, greedyTime);
			dataDialog.setOKListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int time = dataDialog.getData();
					int idx = getValueIndex(greedySleepTimeValues, time);
					tvGreedyTime.setText(greedySleepTimeItems[idx]);
					tvGreedyTime.setTag(time);
				}
			});
			dataDialog.show();
		}
	}

	private void checkBeforeExit() {
		// Asks before leaving only when something changed: yes saves through saveClock, and
		// without changes it leaves at once.
		if (isModify()) {
			final YesNoDialog dialog = new YesNoDialog(mContext);
			dialog.setInfo(0, R.string.content_modify_save);
			dialog.setBtnLabel(R.string.ok, R.string.cancel);
			dialog.setOnYesBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					saveClock();
				}
			});
			// Choosing no leaves through goBack, so the device's setting mode ends too.
			dialog.setOnNoBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			dialog.show();
		} else {
			goBack();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// The back key is always consumed here so that leaving goes through the unsaved-changes
		// check.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkBeforeExit();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	private boolean isModify() {
		final boolean res = true;
		// Edit mode compares every working value with the clock, with the repeat days compared in
		// their encoded form from getWeekRepeat; add mode never returns false.
		if (!"add".equals(action)) {
			byte remindTimeRange = Byte.valueOf(tvRemindTimeRage.getTag().toString());
			byte greedyTime = Byte.valueOf(tvGreedyTime.getTag().toString());
			if (clock.hour == hour && clock.minute == minute && apmOriginal == apmCurrent && clock.getWeekRepeat() == SleepUtil.getWeekRepeat(repeat)
					&& clock.musicId == musicId && clock.lightRemind == lightRemind && clock.remindTimeRange == remindTimeRange
					&& clock.greedyTime == greedyTime) {
				return false;
			}
		}
		return res;
	}

	/**
	 * Stays 0 until a save succeeds and is then passed to stopSetSleepHelp in goBack.
	 */
	private byte saveAlarm = 0;

	private void saveClock() {
		if (!isModify()) {
			goBack();
		} else {
			final byte remindTimeRange = Byte.valueOf(tvRemindTimeRage.getTag().toString());
			final byte greedyTime = Byte.valueOf(tvGreedyTime.getTag().toString());

			// The network and online checks apply only to LightAndRODeviceServer; with any other
			// server, light remind is forced on before saving.
			if (server instanceof LightAndRODeviceServer && !NetWorkUtil.isNetworkConnected(mContext)) {
				DialogUtil.showTips(mContext, R.string.not_connect_internet);
			} else if (server instanceof LightAndRODeviceServer && !server.isNoxOnline()) {
				DialogUtil.showTips(mContext, R.string.tips_save_sleephelper_light_notonline);
			} else {
				if (!(server instanceof LightAndRODeviceServer)) {
					lightRemind = true; // 不显示光感设备，光提醒默认开启
				}

				final LoadingDialog dialog = new LoadingDialog(mContext);
				dialog.setMessage(R.string.waiting);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				// Sends the enable flag 1, a wake-range flag that is 0 when the range is 0, the
				// range, the 24-hour time, the encoded repeat days, the snooze time, the volume,
				// and light level 100 or 0, together with the music id.
				server.addAlarmClockConfig(clock.id, (byte) 1, (byte) (remindTimeRange == 0 ? 0 : 1), remindTimeRange, hour, minute, SleepUtil.getWeekRepeat(repeat),
						clock.cycle, greedyTime, // 贪睡时间以分钟为单位
						volume, lightRemind ? (byte) 100 : (byte) 0, (byte) 0, musicId, new SleepCallBack() {
							@Override
							public void sleepCallBack(final int result, final Object obj) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The reply may come after the activity has started
										// finishing; returning early leaves the views alone.
										if (isFinishing())
											return;
										dialog.dismiss();
										LogUtil.showMsg(TAG + " addAlarmClock res:" + result);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// A failure is reported only for
												// LightAndRODeviceServer; it shows the server's
												// message if there is one, keeps saveAlarm at 0, and
												// leaves once the tip is dismissed.
												if (result != 0 && server instanceof LightAndRODeviceServer) {
													String msg = getString(R.string.save_data_fail);
													if (obj != null) {
														msg = obj.toString();
													}
													DialogUtil.showTips(mContext, msg, 1500, new DialogInterface.OnDismissListener() {
														@Override
														public void onDismiss(DialogInterface dialog) {
															goBack();
														}
													});
												} else {
													// A new clock gets its id from the SmartClock the
													// server returns.
													if (obj != null && obj instanceof SmartClock) {
														SmartClock clock = (SmartClock) obj;
														EditClockActivity.this.clock.id = clock.id;
													}

													EditClockActivity.this.clock.enable = 1;
													// The clock now shares the activity's repeat array
													// instead of holding a copy.
													EditClockActivity.this.clock.repeat = repeat;
													EditClockActivity.this.clock.hour = hour;
													EditClockActivity.this.clock.minute = minute;
													EditClockActivity.this.clock.greedyTime = greedyTime;
													EditClockActivity.this.clock.volume = volume;
													EditClockActivity.this.clock.musicId = musicId;
													EditClockActivity.this.clock.lightRemind = lightRemind;
													EditClockActivity.this.clock.remindTimeRange = remindTimeRange;

													// The global list is reset to hold only this clock,
													// which edit mode reads back from index 0.
													GlobalInfo.clocks.clear();
													GlobalInfo.clocks.add(clock);

													saveAlarm = 1;
													server.upateAlarm();
													goBack();
												}
											}
										});
									}
								});
							}
						});
			}
		}
	}

	private void goBack() {
		// 退出睡眠辅助设置
		if (server != null) {
			// Ends the setting mode opened in onCreate and passes saveAlarm, which tells whether a
			// save succeeded.
			server.stopSetSleepHelp((byte) 3, saveAlarm, new SleepCallBack() {
				@Override
				public void sleepCallBack(int result, Object obj) {
				}
			});
		}

		String from = getIntent().getStringExtra("from");
		// When the screen was opened from account creation or the device screen, a
		// BindResultDialog is shown instead of closing the activity.
		if ("createAccount".equals(from) || "myDevice".equals(from)) {
			final BindResultDialog dialog = new BindResultDialog(mContext, (short) 2, from);
			dialog.show();
		} else
			exit();
	}

	private void deleteClock() {
		final LoadingDialog dialog = new LoadingDialog(mContext);
		dialog.setMessage(R.string.waiting);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// On success, deleteClock clears the stored clock, cancels the alarm through ClockHelper
		// and closes with exit() directly rather than through goBack; on failure it shows the
		// server's message or a default one.
		server.removeAlartClock(clock.id, new SleepCallBack() {
			@Override
			public void sleepCallBack(final int result, final Object obj) {
				LogUtil.showMsg(TAG + " delete clock res:" + result + ",obj:" + obj);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (result == 0) { // 删除成功
							GlobalInfo.clocks.clear();
							ClockHelper.cancelAlarm(mContext);
							exit();
						} else {
							String msg = getString(R.string.delete_clock_fail);
							if (obj != null) {
								msg = obj.toString();
							}
							DialogUtil.showTips(mContext, msg);
						}
					}
				});
			}
		});
	}

	/**
	 * Working copies of the ring music id and volume, set from the clock in initUI and replaced by
	 * the music picker's result.
	 */
	private short musicId;
	private byte volume;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQCODE_SELECT_MUSIC) {
			// 恢复音乐播放
			server.actionSleepHelper((byte) 4, (byte) -1, (byte) -1, null);
			if (resultCode == RESULT_OK) {
				musicId = data.getShortExtra("musicId", (short) 0);
				String musicName = SleepUtil.getMusicName(GlobalInfo.clockMusics, musicId);
				tvMusic.setText(musicName);
				volume = data.getByteExtra("volume", (byte) 0);
			}
		}
	}

	/**
	 * Linear search that returns the index of the first match, or 0 when there is none; with
	 * {0,20,30,45}, 30 gives 2 and 25 gives 0.
	 */
	private int getValueIndex(int[] values, int value) {
		int idx = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// While a finger is down on a wheel, the scroll view may not intercept the touch; up
			// or cancel lets it scroll again, and returning false lets the wheel still handle the
			// event.
			if (v == wvHour || v == wvMinute || v == wvAPM) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					scrollView.requestDisallowInterceptTouchEvent(false);
				} else {
					scrollView.requestDisallowInterceptTouchEvent(true);
				}
			}
			return false;
		}
	};
}
