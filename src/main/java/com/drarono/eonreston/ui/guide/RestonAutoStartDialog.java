/*
 * Decides when to prompt the user to turn on device auto-start, and shows that prompt. A counter
 * of home-screen start-sleep taps, a saved last-click time and a "restonAutoStart" flag are all
 * kept in the "guide" preferences. The dialog appears after the sixth counted tap, or again more
 * than 30 days after its last button click. It never appears once the set button was used or the
 * connected device already reports auto-start enabled. These checks run only when the current
 * device server is not null and is neither OnlyNoxServer nor AppDeviceServerImpi.
 */
package com.drarono.eonreston.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.server.impl.AppDeviceServerImpi;
import com.drarono.eonreston.server.impl.OnlyNoxServer;
import com.drarono.eonreston.ui.AutoStartActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.TimeUtill;

import java.util.Calendar;

public class RestonAutoStartDialog extends Dialog {
	
	private static final String TAG = RestonAutoStartDialog.class.getSimpleName();
	private ImageView ivClose;
	private Button btnSet;
	
	private SharedPreferences mSetting;
	private Context context;

	private RestonAutoStartDialog(Context context, int theme) {
		super(context, theme);
	}

	public RestonAutoStartDialog(Context context) {
		this(context, R.style.Dialog_NotFullScreen);
		this.context = context;
		mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_reston_auto_start);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		((TextView)findViewById(R.id.tv_title)).setText(R.string.reston_auto_start_title);
		
		ivClose = (ImageView) findViewById(R.id.iv_close);
		btnSet= (Button) findViewById(R.id.btn_setclock);
		
		ivClose.setVisibility(View.VISIBLE);
		ivClose.setImageResource(R.drawable.iv_close_bg);
		
		ivClose.setOnClickListener(clickListener);
		btnSet.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Runs for either control before branching, so any button click restarts the 30-day
			// interval measured in isShowRestonAutoStartDialog.
			saveLastTime(context);
			if(v == ivClose) {
				dismiss();
				// Leaving the flag false keeps the dialog eligible to reappear once 30 days have
				// passed.
				mSetting.edit().putBoolean("restonAutoStart", false).commit();
			} else if (v == btnSet) {
				dismiss();
				// Setting true blocks every later prompt, because isShowRestonAutoStartDialog
				// requires this flag to be false.
				mSetting.edit().putBoolean("restonAutoStart", true).commit();
				Intent intent = new Intent(context, AutoStartActivity.class);
				context.startActivity(intent);
			}
		}
	};
	
	
	//===============================
	
	/**
	 * 累加首页开始睡眠的点击数量
	 * @param context
	 */
	public static void addClickStartSleepNum(Context context) {
		// Applies the same device-server filter as isShowRestonAutoStartDialog, so taps only count
		// on the devices that can see the prompt.
		if(SleepApplication.getScreenManager().getDeviceServer() != null
				&& !(SleepApplication.getScreenManager().getDeviceServer() instanceof OnlyNoxServer)
				&& !(SleepApplication.getScreenManager().getDeviceServer() instanceof AppDeviceServerImpi)) {
			SharedPreferences mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
			int num = mSetting.getInt("ClickStartSleepNum", 0);
			LogCustom.w(TAG, "addClickStartSleepNum  count: "+num);
			// Increments only while the count is 5 or less, so it stops at 6. For example, 5
			// becomes 6 and 6 stays 6, which keeps the "== 6" check true on every later call.
			if (num <= 5) {
				mSetting.edit().putInt("ClickStartSleepNum",num+1).commit();
			}
		}
	}

	/**
	 * 获取首页开始睡眠的数量
	 * @param context
	 * @return  最多为6，表示需要显示弹出窗
	 */
	private static int getClickStartSleepNum(Context context) {
		SharedPreferences mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
		return mSetting.getInt("ClickStartSleepNum", 0);
	}
	
	public static void isShowRestonAutoStartDialog(Context context) {
		//仅在设备服务存在且不是OnlyNoxServer、AppDeviceServerImpi时判断
		if(SleepApplication.getScreenManager().getDeviceServer() != null
			&& !(SleepApplication.getScreenManager().getDeviceServer() instanceof OnlyNoxServer)
			&& !(SleepApplication.getScreenManager().getDeviceServer() instanceof AppDeviceServerImpi)) {
			
			LogCustom.e(TAG, "***isShowRestonAutoStartDialog001****  ");
			SharedPreferences mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
			if(!isRestonAutoStart() && !mSetting.getBoolean("restonAutoStart", false)) {  //未设置自启动，且没有点击过设置按钮
				long lastTime = mSetting.getLong("lastTime", 0);
				LogCustom.e(TAG, "***isShowRestonAutoStartDialog002****lastTime  :"+lastTime);
				// Comes from the same TimeUtill call as saveLastTime, so the period compares two
				// values from the same time source.
				Calendar calendar = TimeUtill.getCalendar(-100.0F);
				if(lastTime == 0){    //从没点击过弹窗按钮，则看点击数量是否为第6次
					//不足6次不显示
					if (getClickStartSleepNum(context) == 6) {
  						// Only this first-show path stores the dialog in GlobalInfo, which is the
  						// instance dismissRestonAutoStartDialog can reach.
  						GlobalInfo.restonAutoStartDialog = new RestonAutoStartDialog(context);
						GlobalInfo.restonAutoStartDialog.show();
					}
				} else {
					//时差间隔
					long period = calendar.getTimeInMillis()-lastTime;
					LogCustom.e(TAG, "***isShowRestonAutoStartDialog003****calendar.getTimeInMillis()  :"+calendar.getTimeInMillis());
					LogCustom.e(TAG, "***isShowRestonAutoStartDialog004****period  :"+period);
					// 30 days is 2,592,000,000 ms, more than the int maximum of 2,147,483,647. The
					// L suffix makes the product a long so it does not overflow.
					if(period > 30L*24*60*60*1000) {//30天
						LogCustom.e(TAG, "***isShowRestonAutoStartDialog005****period  :"+period);
						RestonAutoStartDialog dialog = new RestonAutoStartDialog(context);
						dialog.show();
					}
				}
			}
		}
	}
	
	/**
	 * 强制隐藏 Dialog
	 */
	public static void dismissRestonAutoStartDialog() {
		// Acts only on the instance held in GlobalInfo.restonAutoStartDialog. The null and
		// isShowing checks make this a no-op when nothing is shown.
		if(GlobalInfo.restonAutoStartDialog != null && GlobalInfo.restonAutoStartDialog.isShowing()) {
			GlobalInfo.restonAutoStartDialog.dismiss();
		}
	}
	
	/**
	 * 保存点击弹窗按钮的时间
	 */
	private void saveLastTime(Context context) {
		SharedPreferences mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
		Calendar calendar = TimeUtill.getCalendar(-100.0F);
		// This value is the lastTime read by isShowRestonAutoStartDialog. A non-zero value moves
		// it from the tap-count rule to the 30-day rule.
		mSetting.edit().putLong("lastTime",calendar.getTimeInMillis()).commit();
	}
	
	/**
	 * 如果连接的设备自启动已经设置了，则不显示此Dialog
	 * 返回true：设备已经设置了自启动，反之没有设置
	 */
	private static boolean isRestonAutoStart() {
		// Reads the device held in GlobalInfo.userInfo. A missing device, or an enable value other
		// than 1, counts as not set.
		if(GlobalInfo.userInfo.bleDevice != null && GlobalInfo.userInfo.bleDevice.autoStart.enable  == 1) {
			return true;
		}
		return false;
	}
}
