/*
 * Keeps a blank, full-screen, screen-on window above the lock screen with brightness set to 0, and
 * flags screenOff for the rest of the app. The brightness in effect before is saved in
 * GlobalInfo.screenLight first. Three seconds after creation it broadcasts ScreenOffAction. When
 * the system screen-off broadcast arrives, it starts MainActivity half a second later and exits.
 * When server is an AppDeviceServerImpi, Wi-Fi, mobile data and Bluetooth are switched off on
 * creation, and only those that were on are switched back on in onDestroy. screenOff is cleared
 * two seconds after destruction.
 */
package com.drarono.eonreston.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.drarono.eonreston.R;
import com.drarono.eonreston.server.impl.AppDeviceServerImpi;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.SleepUtil;

public class NoneActivity extends BaseActivity {
	public static final String ScreenOffAction = "Pelrerex_Screen_off";
	/**
	 * Static and shared: true from onCreate until two seconds after onDestroy.
	 */
	public static boolean screenOff = false;
	public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;

	private String TAG = NoneActivity.class.getSimpleName();
	private WifiManager wifiManager;
	private BluetoothAdapter mAdapter;
	private boolean wifiEnable, networkEnable, btEnable;


	/**
	 * The only message sent is the one delayed 3000 ms in onCreate, so this broadcast goes out
	 * once per creation.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Intent intent = new Intent(ScreenOffAction);
			sendBroadcast(intent);
		}
	};

	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String str=TAG + " screen off------------";
			LogUtil.showMsg(str);
			LogUtil.logTemp(str);
			// The 500 ms delay separates the screen-off event from relaunching MainActivity;
			// CLEAR_TOP brings an existing instance forward rather than stacking another.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent act = new Intent(NoneActivity.this, MainActivity.class);
					act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(act);
					exit();
				}
			}, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(FLAG_HOMEKEY_DISPATCHED);
		setContentView(R.layout.activity_none);
		// The current brightness is saved before being forced to 0 so it can be restored later.
		GlobalInfo.screenLight = SleepUtil.getScreenBrightness(mContext);
		SleepUtil.setScreenBrightness(this, 0);
		screenOff = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filter);

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
 		// The radio states are recorded before anything is switched off, so onDestroy re-enables
 		// only what the user had on.
 		wifiEnable = wifiManager.isWifiEnabled();
		networkEnable=NetWorkUtil.is3GConnected(mContext);

		mAdapter=BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter yields null on devices without Bluetooth, which counts as disabled.
		btEnable=mAdapter!=null && mAdapter.isEnabled();

		handler.sendEmptyMessageDelayed(0, 3000);
		
		String str=TAG + " onCreate wifi:" + wifiEnable+",net:"+networkEnable+",bt:"+btEnable+",screenLight:"+GlobalInfo.screenLight+",server:"+server;
		LogUtil.showMsg(str);
		LogUtil.logTemp(str);
		if(server instanceof AppDeviceServerImpi){
			if (wifiEnable) {
				wifiManager.setWifiEnabled(false);
			}
			if(networkEnable){
				NetWorkUtil.setMobileData(mContext,false);
			}
			if(btEnable){
				mAdapter.disable();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String str=TAG + " onKeyDown kc:" + keyCode;
		LogUtil.showMsg(str);
		LogUtil.logTemp(str);
		// Back, home and menu are consumed, so the user cannot leave this screen with those keys.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		String str=TAG + " onDestroy wifi:" + wifiEnable+",net:"+networkEnable+",bt:"+btEnable;
		LogUtil.showMsg(str);
		LogUtil.logTemp(str);
		if(server instanceof AppDeviceServerImpi){
			if (wifiEnable) {
				wifiManager.setWifiEnabled(wifiEnable);
			}
			if (networkEnable) {
				NetWorkUtil.setMobileData(mContext, networkEnable);
			}
			if(btEnable){
				mAdapter.enable();
			}
		}
		unregisterReceiver(screenReceiver);
		// The reset runs on the handler two seconds after the activity is gone, so screenOff stays
		// true briefly after this screen closes.
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				screenOff = false;
				LogUtil.showMsg(TAG+" onDestroy-------------set screenOff");
			}
		}, 2000);
		super.onDestroy();
	}
	
}
