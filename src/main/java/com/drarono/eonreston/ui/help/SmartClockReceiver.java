/*
 * Handles smart-clock alarm broadcasts only when SleepUtil.isBindNox reports no bound device;
 * otherwise it does nothing. Actions starting with "clock_connect_" go to SleepHelperService with
 * the same action and extras, to reconnect Bluetooth. Any other action opens AlarmActivity with
 * the SmartClock carried in the "clock" extra.
 */
package com.drarono.eonreston.ui.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.bluetooth.BleHelper;
import com.drarono.eonreston.server.impl.AppDeviceServerImpi;
import com.drarono.eonreston.ui.AlarmActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;

public class SmartClockReceiver extends BroadcastReceiver {
	private static final String TAG = SmartClockReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent data) {
		String action = data.getAction();
		SmartClock clock = (SmartClock) data.getSerializableExtra("clock");
		boolean bindNox = SleepUtil.isBindNox();
		LogCustom.i(TAG, "**************** action:" + action + ",clock:" + clock + ",bindNox:" + bindNox);
		if (!bindNox) {
			if(action.startsWith("clock_connect_")){
				// 重连蓝牙
				if(!SleepUtil.isAppRunning(context)){
					LogUtil.showMsg(TAG + " clock_connect------------app kill");
					return;
				}

				if(!BleHelper.getInstance(context).isBluetoothOpen()){
					LogUtil.showMsg(TAG + " clock_connect------------bt not open");
					return;
				}
				AppDeviceServerImpi appDeviceServerImpi = (AppDeviceServerImpi) SleepApplication.getScreenManager().getDeviceServer();
				boolean isConnected = appDeviceServerImpi instanceof AppDeviceServerImpi;
				Intent in = new Intent(context,SleepHelperService.class);
				in.setAction(action);
				// All extras are copied so the service sees the same data as this broadcast,
				// including the clock.
				in.putExtras(data.getExtras());
				context.startService(in);

			}else{
				// 启动报警界面
				Intent alarmIntent = new Intent(context, AlarmActivity.class);
				// NEW_TASK lets the alarm screen start from a receiver; CLEAR_TOP drops any
				// activities above an existing AlarmActivity.
				alarmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				alarmIntent.putExtra("clock", clock);
				context.startActivity(alarmIntent);
			}
		}		
	}

}
