/*
 * Lets the user switch automatic monitoring on or off and pick its start time on hour, minute and
 * am/pm wheels, then sends the result to the bound device. initUI loads the stored clock from
 * GlobalInfo into the fields hour, minute, apmCurrent and enable. The wheel and switch listeners
 * keep those fields current, and isModify compares them with the stored clock. Saving goes to the
 * device through server.setAutoMonite when the connection state is 65. With an
 * OnlyRODeviceServerImpi it goes there only after the user agrees to connect through
 * LoginHelper.connAndLogin and socketHandler. callBack then stores the clock globally, uploads it
 * to the server and leaves the screen.
 */
package com.drarono.eonreston.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.BaseClock;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.server.impl.OnlyRODeviceServerImpi;
import com.drarono.eonreston.ui.help.AutoStartHelper;
import com.drarono.eonreston.ui.help.BindResultDialog;
import com.drarono.eonreston.ui.help.LoginHelper;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.SlipButton;
import com.drarono.eonreston.view.YesNoDialog;
import com.drarono.eonreston.view.wheelview.ArrayWheelAdapter;
import com.drarono.eonreston.view.wheelview.OnWheelChangedListener;
import com.drarono.eonreston.view.wheelview.WheelAdapter;
import com.drarono.eonreston.view.wheelview.WheelView;

import java.util.Calendar;

public class AutoStartActivity extends BaseActivity {

	private static final String TAG = AutoStartActivity.class.getSimpleName();

	/**
	 * Intent extra "from". When it equals "createAccount", a successful save or a declined
	 * connection shows the bind result dialog instead of leaving the screen.
	 */
	private String from;
	
	// 设备自启动配置
	private BaseClock autoStartConfig;

	// body部分整体隐藏与显示，避免遮住功能提示信息
	private View body;

	// reston 开启静息时的提示信息;时间设置(时间/分钟/上午或下午)
	private TextView tvLabel, tvTips;
	// 小时/分钟/上午或下午滚轮
	private WheelView wvHour, wvMinute, wvAPM;
	/**
	 * Wheel labels: hours are StringUtil.DF_2 renderings of 0..23 or the plain numbers 1..12, and
	 * minutes are sixty DF_2 items. The wheel listener parses the selected label back into a
	 * number, so labels must stay numeric.
	 */
	private String[] hourItems;
	private String[] minuteItems=new String[60];
	private WheelAdapter hourAdapter, minuteAdapter, apmAdapter;

	/**
	 * Edited start time, in the same form as the stored config's hour, which initUI uses directly
	 * as the 24-hour wheel index; isModify and getCurAutoStartConfig read these fields.
	 */
	private byte hour, minute;
	/**
	 * 0 for am and 1 for pm, matching the am/pm wheel index and Calendar.AM_PM. apmOriginal keeps
	 * the starting value so isModify can detect an am/pm flip.
	 */
	private int apmCurrent, apmOriginal;

	// 开启/关闭静息
	private SlipButton sbAutoStart;

	/**
	 * 1 when auto start is switched on, 0 when off; copied into the saved config.
	 */
	private byte enable;
	
	/**
	 * Built in saveConfig and shown while the device call runs; callBack dismisses it on both
	 * outcomes.
	 */
	private LoadingDialog loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BaseActivity.onCreate has already run initDeviceServer while this flag was still false,
		// so the jump to the splash screen on a missing device server can first happen in
		// onResume.
		igoneRom(true); 
		setContentView(R.layout.activity_autostart);

		findView();
		initListener();

		// Must come after findView, since it writes into the views that findView looked up.
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		tvLabel = (TextView) findViewById(R.id.label);

		body = findViewById(R.id.body);
		tvTips = (TextView) findViewById(R.id.sleepremind_tips);
		wvHour = (WheelView) findViewById(R.id.hour);
		wvMinute = (WheelView) findViewById(R.id.minute);
		wvAPM = (WheelView) findViewById(R.id.apm);
		sbAutoStart = (SlipButton) findViewById(R.id.sleep_remind_switch);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);

		wvHour.addChangingListener(changedListener);
		wvMinute.addChangingListener(changedListener);
		wvAPM.addChangingListener(changedListener);

		sbAutoStart.SetOnChangedListener(sbBtnOnCheckedChangedListener);
	}

	@Override
	public void initUI() {
		from = getIntent().getStringExtra("from");
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setImageResource(R.drawable.btn_ok);
		tvTitle.setText(R.string.auto_start_monite);
		tvLabel.setText(R.string.reston_auto_monite);
		// Tip text names the device by type: 1 for reston, 3 for pillow. Other types leave tvTips
		// as the layout set it.
		if(GlobalInfo.userInfo.bleDevice.getDeviceType()==1){//设备开启自启动时的提示
			tvTips.setText(getString(R.string.tips_device_autostart_on_, getString(R.string.reston)));
		}else if(GlobalInfo.userInfo.bleDevice.getDeviceType()==3){
			tvTips.setText(getString(R.string.tips_device_autostart_on_, getString(R.string.pillow)));
		}
		
		// 设备自启动的配置
		autoStartConfig=GlobalInfo.userInfo.bleDevice.autoStart;
		
		// 开关按键的状态与图片
		enable = autoStartConfig.enable;
		sbAutoStart.setChecked(enable == 1);

		// 小时/分钟/上午或下午
		if (TimeUtill.HourIs24()) {
			hourItems = new String[24];
		} else {
			hourItems = new String[12];
		}
		// The loop runs over the sixty minutes and fills the shorter hour array only while i is in
		// range. In 12-hour mode, index i holds hour i + 1, so index 0 is "1" and index 11 is
		// "12".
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
		String[] apm = new String[] { getString(R.string.am),
				getString(R.string.pm) };
		hourAdapter = new ArrayWheelAdapter<String>(hourItems);
		minuteAdapter = new ArrayWheelAdapter<String>(minuteItems);
		apmAdapter = new ArrayWheelAdapter<String>(apm);

		wvHour.setAdapter(hourAdapter);
		wvMinute.setAdapter(minuteAdapter);
		wvAPM.setAdapter(apmAdapter);

		// Hour and minute wrap around past their ends; am/pm has only two items, so it does not.
		wvHour.setCyclic(true);
		wvMinute.setCyclic(true);
		wvAPM.setCyclic(false);
		
		hour = autoStartConfig.hour;
		minute = autoStartConfig.minute;
		apmCurrent = TimeUtill.isAM(hour, minute) ? 0 : 1;
		apmOriginal = apmCurrent;
		LogUtil.showMsg(TAG + " hour:" + hour + ",minute:" + minute);
		// In 24-hour mode the stored hour is the wheel index directly, and the am/pm wheel is
		// hidden.
		if (TimeUtill.HourIs24()) {
			wvAPM.setVisibility(View.GONE);
			wvHour.setCurrentItem(hour);
		} else {
			wvAPM.setVisibility(View.VISIBLE);
			// Calendar turns the 24-hour value into a 12-hour one. For hour 15, Calendar.HOUR
			// gives 3, so item 2, labelled "3", is selected.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.AM_PM, apmCurrent);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			int h12 = cal.get(Calendar.HOUR);
			wvHour.setCurrentItem(h12 - 1);
			if (apmCurrent == 0) {
				wvAPM.setCurrentItem(0);
			} else {
				wvAPM.setCurrentItem(1);
			}
		}
		// Minute labels start at 0, so each minute is also its own wheel index.
		wvMinute.setCurrentItem(minute);
	}

	@Override
	protected void onSleepClick(View v) {
		LogCustom.w(TAG, "--onSleepClick--");
		if (v == ivLeft) {
			checkBeforeExit();
		} else if (v == ivRight) {
			saveAndExit();
		} 
	}

	/**
	 * 重写的返回键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through checkBeforeExit rather than BaseActivity's direct exit, so unsaved
		// edits raise the save prompt. Returning true stops the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkBeforeExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 页面退出前的提示
	 */
	private void checkBeforeExit(){
		// Ok hands over to saveConfig, whose callbacks decide when to leave; cancel exits without
		// saving.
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
					exit();
				}
			});
			dialog.show();
		} else {
			exit();
		}
	}

	/**
	 * 判断当前是否有修改过静息配置
	 */
	private boolean isModify() {
		// Time fields count only while auto start is on. With enable 0 on both sides, moving the
		// wheels is not a change, but flipping the switch always is.
		return enable != autoStartConfig.enable
				|| (enable == 1 && (hour != autoStartConfig.hour
						|| minute != autoStartConfig.minute || apmCurrent != apmOriginal));
	}

	/**
	 * 检测是否有更改过配置状态，有则保存，没有则直接退出该页
	 */
	private void saveAndExit() {
		if (isModify()) {
			saveConfig();
		} else {
			exit();
		}
	}

	/**
	 * Builds the clock to send from the edited fields, set to repeat on all seven days.
	 */
	private BaseClock getCurAutoStartConfig(){
		BaseClock config = new BaseClock();
		config.enable = enable;
		config.hour = hour;
		config.minute = minute;
		config.repeat = new byte[] { 1, 1, 1, 1, 1, 1, 1 };
		return config;
	}
	
	private void saveConfig() {
		// With a LightAndRODeviceServer, saving needs both this phone's network and the light
		// online. Either one missing stops the save with a tip before the loading dialog is built.
		if(server instanceof LightAndRODeviceServer && !NetWorkUtil.isNetworkConnected(mContext)){
			DialogUtil.showTips(mContext, R.string.not_connect_internet);
		}else if(server instanceof LightAndRODeviceServer && !server.isNoxOnline()){//保存时，本APP与灯连接，但灯无法连接网络
			DialogUtil.showTips(mContext, R.string.tips_save_sleephelper_light_notonline);
		}else{
			// Built before the branches so socketHandler can show it once a later connection
			// succeeds.
			loading=new LoadingDialog(mContext);
			loading.setMessage(R.string.waiting);
			loading.setCancelable(false);
			loading.setCanceledOnTouchOutside(false);
			
			BaseClock config = getCurAutoStartConfig();
	
			// State 65 sends the clock straight to the device. Otherwise a LightAndRODeviceServer
			// only reports the device as offline, while an OnlyRODeviceServerImpi offers to
			// connect first.
			if(server.getConnState() == 65){
				loading.show();
				server.setAutoMonite(config, callBack,GlobalInfo.userInfo.bleDevice.getDeviceType());
			}else if(server instanceof LightAndRODeviceServer){
				if(server.getConnState() != 65){//保存时，灯在线，但设备未连接
					String device="";
					if(GlobalInfo.userInfo.bleDevice.getDeviceType()==1){//设备开启静息时的提示
					    device=getString(R.string.reston);
					}else if(GlobalInfo.userInfo.bleDevice.getDeviceType()==3){
						device=getString(R.string.pillow);
					}
					String msg=getString(R.string.tips_set_autostart_device_not_online_, device);
					DialogUtil.showTips(mContext, msg);
				}
			}else if(server instanceof OnlyRODeviceServerImpi){
				// Yes connects through LoginHelper, and socketHandler sends the clock when message
				// 0 arrives. No shows the bind result only when coming from account creation, and
				// otherwise leaves the screen open.
				final YesNoDialog dialog = new YesNoDialog(mContext);
				String msg="";
				if(GlobalInfo.userInfo.bleDevice.getDeviceType()==1){//设备开启静息时的提示
				    msg=getString(R.string.tips_connect_4_set_automonite_, getString(R.string.reston));
				}else if(GlobalInfo.userInfo.bleDevice.getDeviceType()==3){
					msg=getString(R.string.tips_connect_4_set_automonite_, getString(R.string.pillow));
				}
				dialog.setInfo(0, msg);
				dialog.setBtnLabel(R.string.yes, R.string.no);
				dialog.setOnYesBtnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						LoginHelper.connAndLogin(socketHandler);
					}
				});
				dialog.setOnNoBtnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ("createAccount".equals(from)) {
							showBindResult(from);
						}
					}
				});
				dialog.show();
			}
		}
	}


	/**
	 * Receives connection results from LoginHelper.connAndLogin, and also the delayed 3001 that
	 * callBack posts on failure. super.handleMessage runs before this switch.
	 */
	private LoginHelper.SocketHandler socketHandler=new LoginHelper.SocketHandler(true){
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 0: send the clock to the device, the same call saveConfig makes when the state is
			// already 65.
			case 0:
				loading.show();
				// 设置自启动
				BaseClock config=getCurAutoStartConfig();
				server.setAutoMonite(config, callBack,GlobalInfo.userInfo.bleDevice.getDeviceType());
				
				break;
			case 256:
				DialogUtil.showTips(mContext, R.string.connect_fail);
				break;
			// 3001 arrives 1700 ms after callBack's failure tip, so the tip is visible before the
			// screen closes. After account creation the screen stays open.
			case 3001:
				if (!"createAccount".equals(from)) {
					exit();
				}
				break;
			default:
				break;
			}
		};

		@Override
		public Activity getActivity() {
			return AutoStartActivity.this;
		}
	};
	
	// 自启动设置时的回调
	private SleepCallBack callBack = new SleepCallBack() {
		@Override
		public void sleepCallBack(final int result, final Object obj) {
			LogUtil.showMsg(TAG + " autostart callBack res:" + result + ",obj:" + obj);
			// The server may call back on another thread, so all dialog and view work is posted to
			// the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (result == 0){
						// The device accepted the clock, so it becomes the stored config in
						// GlobalInfo before the server upload. The upload's result is not checked:
						// either outcome dismisses loading and then exits, or shows the bind
						// result after account creation.
						final BaseClock config = getCurAutoStartConfig();
						GlobalInfo.userInfo.bleDevice.autoStart = config;
						// 自启动时间成功更新到设备后，再进行服务器连接操作
						AutoStartHelper.saveConfig2Server(config, new SleepCallBack() {
							@Override
							public void sleepCallBack(int result, Object obj) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loading.dismiss();
										if ("createAccount".equals(from)) {
											showBindResult(from);
										} else {
											exit();
										}
									}
								});
							}
						});
					}else {
						loading.dismiss();
						String str=getString(R.string.tips_set_autostart_fail);
						// Results -1 and 13 give the device-not-online tip. Any other failure
						// shows obj's text when present, else the generic failure text.
						if(result==-1 ||  result==13){
							String device="";
							if(GlobalInfo.userInfo.bleDevice.getDeviceType()==1){//设备开启静息时的提示
							    device=getString(R.string.reston);
							}else if(GlobalInfo.userInfo.bleDevice.getDeviceType()==3){
								device=getString(R.string.pillow);
							}
							str=getString(R.string.tips_set_autostart_device_not_online_, device);
						}else if(obj!=null){
							str=obj.toString();
						}
						DialogUtil.showTips(mContext, str);
						socketHandler.sendEmptyMessageDelayed(3001, 1700);
					}
				}
			});
		}
	};

	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (wheel == wvHour) {
				// Labels parse back to numbers, so label "7" gives 7. In 12-hour mode, getHour24
				// combines the wheel hour with the current minute and am/pm to give the stored
				// hour.
				byte h=Byte.valueOf(hourItems[newValue]);
				if (TimeUtill.HourIs24()) {
					hour = h;
				} else {
					hour = TimeUtill.getHour24(h, minute, apmCurrent);
				}
			} else if (wheel == wvMinute) {
				minute=Byte.valueOf(minuteItems[newValue]);
			} else if (wheel == wvAPM) {
				// Switching am/pm recomputes hour from the hour wheel, because hour holds the
				// combined value and would otherwise keep the previous am/pm.
				apmCurrent = newValue;
				if (!TimeUtill.HourIs24()) {
					byte h=Byte.valueOf(hourItems[wvHour.getCurrentItem()]);
					hour = TimeUtill.getHour24(h, minute, apmCurrent);
				}
			}
		}
	};

	private SlipButton.OnCheckChangedListener sbBtnOnCheckedChangedListener = new SlipButton.OnCheckChangedListener() {
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {
			byte tmp = (byte) (checkState ? 1 : 0);
			LogUtil.showMsg(TAG + " onCheckChanged tmp:" + tmp + ", enable:" + enable);
			if (slipButton == sbAutoStart) {
				enable = tmp;
				// When off, the wheels are hidden and the tip text takes their place; when on, the
				// reverse.
				body.setVisibility(checkState ?View.VISIBLE : View.GONE);
				tvTips.setVisibility(checkState ? View.GONE : View.VISIBLE);				
			}
		}
	};
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 2457: on a phone where SleepUtil.isSamsungNote3 is true, both ok and cancelled
		// results reconnect; on other phones only ok does. Any other result sets connection state
		// 68 and, after account creation, shows the bind result.
		if (requestCode == 2457) {
			if (SleepUtil.isSamsungNote3()) {
				if (resultCode == RESULT_CANCELED) {
					LoginHelper.connAndLogin(socketHandler);
				} else if(resultCode==RESULT_OK){
					LoginHelper.connAndLogin(socketHandler);
				} else {
					server.setConnState((byte) 68);
					if ("createAccount".equals(from)) {
						showBindResult(from);
					}
				}
			} else {
				if (resultCode == RESULT_OK) {
					LoginHelper.connAndLogin(socketHandler);
				} else {
					server.setConnState((byte) 68);
					if ("createAccount".equals(from)) {
						showBindResult(from);
					}
				}
			}
		}
	}
	
	/**
	 * Shows the bind result dialog for the current device type and entry point.
	 */
	private void showBindResult(String from) {
		BindResultDialog dialog = new BindResultDialog(mContext,
				GlobalInfo.userInfo.bleDevice.getDeviceType(), from);
		dialog.show();
	}
}
