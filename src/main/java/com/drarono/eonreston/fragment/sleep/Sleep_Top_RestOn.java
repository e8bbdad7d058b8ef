/*
 * Shows the top sleep panel for a device whose only control here is a music checkbox, and keeps
 * that checkbox in step with the device server. A user tap sends a play or stop command through
 * actionSleepHelper; the reply, play-state queries and sleepHelperChange all set the checkbox back
 * without re-sending anything. This works through the "ron" tag: code sets it before setChecked
 * and clears it after, so the listener skips that change. Device callbacks are posted to the
 * handler as messages, so checkbox and view changes happen on the handler's looper thread.
 */
package com.drarono.eonreston.fragment.sleep;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.drarono.eonreston.R;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.OnlyRODeviceServerImpi;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.SleepTipsHelper;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;

public class Sleep_Top_RestOn extends Sleep_Top {

	/**
	 * Set by beginSleep to whether a sleep session is running.
	 */
	boolean isSleepLocal;

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
	
	private OnlyRODeviceServerImpi deviceServer;
	
	/**
	 * Message codes for the handler: Result_Toggle carries a command reply, GetSleepHelper carries
	 * a play-state query result.
	 */
	private final byte Result_Toggle = 1, GetSleepHelper = 2;
	/**
	 * The state the user last chose; musicCB reads it to decide which state to restore.
	 */
	private boolean isChecked;

	public Sleep_Top_RestOn(View view,  MainActivity activity, short DeviceType, SleepAnimUtill alarm, SleepCallBack cb) {
		super(view, activity,DeviceType,alarm,cb);
		// The cast expects the screen manager to hold this device server type, and the field is
		// set before initView wires the listener that uses it.
		deviceServer = (OnlyRODeviceServerImpi) SleepApplication.getScreenManager().getDeviceServer();
		initView(view);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Result_Toggle:
				// arg2 is 1 when the last choice was unchecked and 0 when it was checked, so the
				// checkbox returns to the opposite of the user's choice; for example, checking it
				// and then getting a nonzero status leaves it unchecked.
				boolean result = msg.arg2 > 0 ? true : false;
				cbMusic.setTag("ron");
				cbMusic.setChecked(result);
				// setChecked calls the listener only if the state changes, so the tag is also
				// cleared here for the case where nothing changed.
				cbMusic.setTag(null);
				
				break;
			case GetSleepHelper:
				// arg1 is the status from isMusicPlaying; only 1 counts as playing.
				boolean isPlay = (msg.arg1 == 1);
				initDeviceModel(isPlay);
				break;

			default:
				break;
			}
		}

	};

	@Override
	public void beginGetRealData(boolean isNeedLookRealData) {
		if (isNeedLookRealData) {
			SleepLog.e(getClass(), "beginGetRealData:开始采集数据");
			this.beginSleep(true);
			// The play-state reply is posted to the handler, which updates the music row and
			// checkbox.
			deviceServer.isMusicPlaying(new SleepCallBack() {
				@Override
				public void sleepCallBack(int status, Object obj) {
					handler.obtainMessage(GetSleepHelper, status, 0).sendToTarget();
				}
			});
		}
	}

	@Override
	public void beginSleep(boolean isBegin) {
		LogCustom.i(TAG, "---beginSleep--isSleep: "+isBegin);
		this.isSleepLocal = isBegin;
		if (isBegin) {
			tv_tip.setText(SleepTipsHelper.getRestOnSleepTip());
		}else{
			tv_tip.setText(SleepTipsHelper.getRandomSleepTip());
			setPlayMusicVisiable(false);
			cbMusic.setTag("ron");
			cbMusic.setChecked(false);
			cbMusic.setTag(null);
		}
	}



	private void initView(View temp) {
		LogCustom.i(TAG, "---initView--");

		toggleBtn.setVisibility(View.INVISIBLE);

		this.onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				LogUtil.showMsg("sleep_top_reston onCheckedChangeListener-----------tag:" + v.getTag() + ",isChecked:" + isChecked);
				// the "ron" tag marks a programmatic change that must not be sent to the device
				if (v.getTag() != null && v.getTag().toString().equals("ron")) {
					v.setTag(null);
					return;
				}
				Sleep_Top_RestOn.this.isChecked = isChecked;

				if (deviceServer != null) {
					// Checked sends the bytes 0, -1, 1 and unchecked sends 2, -1, 0; the reply
					// goes to musicCB.
					deviceServer.actionSleepHelper(isChecked?(byte)0:(byte)2, (byte) -1, (byte) (isChecked ? 1 : 0), musicCB);
				}
			}
		};
		cbMusic.setOnCheckedChangeListener(onCheckedChangeListener);

		setPlayMusicVisiable(false);
		showEvronment(false);
	}

	public void initDeviceModel(boolean isPlay) {
		LogCustom.i(TAG, "---initDeviceModel--");
		// The name comes from the global music list and the configured music id.
		String name = SleepUtil.getMusicName(GlobalInfo.sleepMusics,GlobalInfo.sleepConfig.musicId);
		tvMusic.setText(name);
		LogUtil.showMsg(TAG+" initDeviceModel isPlay:"+isPlay+",mid:"+ GlobalInfo.sleepConfig.musicId);
		// The music row is shown only when the name is non-empty and the collect state is 1.
		if (!TextUtils.isEmpty(name)) {
			if (deviceServer.getCollectState() == 1) {
				setPlayMusicVisiable(true);
			} else {
				setPlayMusicVisiable(false);
			}
		} else
			setPlayMusicVisiable(false);
		cbMusic.setTag("ron");
		if (isPlay) {
			cbMusic.setChecked(true);
		} else {
			cbMusic.setChecked(false);
		}
		cbMusic.setTag(null);
	}

	@Override
	public void onDestroyView() {
		if (deviceServer != null) {
			if (deviceServer.getCollectState() == 1) {
				// Real-data viewing is switched off only while the collect state is 1.
				deviceServer.lookRealData(false,(short)1, null);
			}
		}
	}

	@Override
	public void judgeException(int state) {
		switch (state) {
		// Only state 101 is handled: with a saved BLE device it shows the not-connected message
		// and tells the activity, otherwise it shows the not-bound message.
		case 101:
			if(GlobalInfo.userInfo.bleDevice!=null){
				showMsgStart.setVisibility(View.VISIBLE);
				showMsgStart.setText(R.string.deviceNoConn);
				main.addBleConnectException();
			}else{
				showMsgStart.setVisibility(View.VISIBLE);
				showMsgStart.setText(R.string.not_bind_device);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public int getPort() {
		return 0;
	}

	@Override
	public String getStringAddress() {
		return null;
	}

	@Override
	public void sleepHelperChange(boolean LightIsOpen, boolean musicIsOpen) {
		cbMusic.setTag("ron");
		cbMusic.setChecked(musicIsOpen);
		cbMusic.setTag(null);
	}

	@Override
	public void QuaryDeviceWorkModel(boolean inner) {
		deviceServer.isMusicPlaying(new SleepCallBack() {
			@Override
			public void sleepCallBack(int status, Object obj) {
				handler.obtainMessage(GetSleepHelper, status, 0).sendToTarget();
			}
		});
	}

	@Override
	public void onClickSleepSuccess() {

	}
	
	private SleepCallBack musicCB = new SleepCallBack() {
		public void sleepCallBack(int status, Object obj) {
			switch(status){
				// Status 0 leaves the checkbox as the user set it; any other status makes the
				// handler revert it.
				case 0:
					break;
				default:
					handler.obtainMessage(Result_Toggle, toggleBtn.getId(), isChecked?0:1, obj).sendToTarget();
					break;
			}
		}
	};
}
