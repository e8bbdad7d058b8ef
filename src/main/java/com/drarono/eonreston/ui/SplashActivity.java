/*
 * Shows a pulsing logo and, 2.1 seconds later, sends the user to the auto-login page if saved
 * credentials allow it, or to the manual login page otherwise. At the same time it starts an
 * asynchronous update check. If that check finds a newer app version, it cancels the delayed task
 * and opens the upgrade page instead, tagged "login2" or "login1" so the upgrade page knows where
 * to return. Both paths read the same "login" preferences and share `handler` and `animTask`, so
 * only one navigation happens. It also starts crash-log upload, trace-log upload and a last-month
 * summary fetch, without waiting for any of them.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.exception.CrashHandler;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.help.LoginHelper;
import com.drarono.eonreston.utils.CheckUpdateUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.TraceLog;

/**=============================Description==============================<br>
 * 启动闪屏页<br>
 */
public class SplashActivity extends BaseActivity {
	private ImageView logo_img;//应用LOGO图片
	/**
	 * Created on the UI thread, so `animTask` runs there; the update callback and `onDestroy` use
	 * the same handler to cancel it.
	 */
	private Handler handler = new Handler();//主线程
	private SharedPreferences loginPref;//用户登录信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		LogUtil.logTemp(TAG+" onCreate---------");
		// Must be read before `animTask` or `checkUpdateCB` can run, because both read account,
		// password and autoLogin from it.
		loginPref = getSharedPreferences("login", Context.MODE_PRIVATE);
		
		logo_img = (ImageView) findViewById(R.id.logo_img);
		// Fades from 0.1 to 1.0 alpha over 1000 ms, then reverses, forever; one fade-in and
		// fade-out cycle takes 2000 ms, so the 2100 ms navigation delay lets about one full cycle
		// play.
		AlphaAnimation mHideAnimation = new AlphaAnimation(0.1f, 1.0f);
	    mHideAnimation.setRepeatMode(Animation.REVERSE);
	    mHideAnimation.setRepeatCount(Animation.INFINITE);
	    mHideAnimation.setDuration(1000);
		logo_img.startAnimation(mHideAnimation);
		handler.postDelayed(animTask, 2100);
		
		// Runs alongside the delayed task; whichever acts first decides the next page, and the
		// callback removes `animTask` when it wins.
		CheckUpdateUtil.checkUpdateAsync(checkUpdateCB);
		
		// 检查并上传未发送的异常日志
		CrashHandler.checkAndSendErrLog(SplashActivity.this);

		
		//自定义异常日志发送
		TraceLog log = new TraceLog();
		log.UpTranceLog();
		
		//获取月度汇总数据
		SummaryDao summDao = new SummaryDao();
		summDao.getLastMonthData(0);
	}
	

	// 更新检查结果回调
	private SleepCallBack checkUpdateCB = new SleepCallBack() {	
		@Override
		public void sleepCallBack(int result, Object obj) {
			// A nonzero result, or a splash already finishing, leaves routing to `animTask`; when
			// no newer version is found nothing happens here either.
			if (result != 0 || isFinishing()) {
				return;
			}
			
			//如果有新版本，直接跳转到更新页面并显示更新提示信息
			if(GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode) {
				// Cancelled first so the splash does not also open a login page once 2.1 s have
				// passed.
				handler.removeCallbacks(animTask);
				
				boolean autoLogin = loginPref.getBoolean("autoLogin", true);
		        String account = loginPref.getString("account", "");
		        String password = loginPref.getString("password", "");
		        
		        LogUtil.logTemp(TAG+" checkUpdate auto:"+autoLogin+",account:"+account);
		        // Same auto-login test as `animTask`: both strings non-empty and autoLogin true,
		        // with autoLogin defaulting to true when it was never stored.
		        if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password) && autoLogin) {//自动登录
		        	LoginHelper.loginOffLine();
					LoginHelper.initDeviceServer();//初始化设备服务
					// The "login2" tag makes the upgrade page go to the main page when it is left,
					// which is why offline login and device-service setup happen before leaving
					// here.
					go2UpgradeFromLogin2();
		        } else {
					Intent intent = new Intent(mContext,UpgradeActivity.class);
		    		intent.putExtra("from", "login1");
		    		startActivity(intent);
		    		exit();
			    }
			}
		}
	};
	
	
	//延时任务
	private Runnable animTask = new Runnable() {
		@Override
		public void run() {
			boolean autoLogin = loginPref.getBoolean("autoLogin", true);
            String account = loginPref.getString("account", "");
            String password = loginPref.getString("password", "");
            LogUtil.logTemp(TAG+" animTask auto:"+autoLogin+",account:"+account);
            if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password) && autoLogin) {//自动登录
            	startActivity(Login2Activity.class);
            } else {//非自动登录
                Intent intent = new Intent(mContext,Login1Activity.class);
                intent.putExtra("from", "splash");
                startActivity4I(intent);
            }
			exit();
		}
	};
	

	@Override
	protected void onDestroy() {
		// Removes the pending navigation so it cannot start a login page after this activity is
		// gone.
		handler.removeCallbacks(animTask);
		super.onDestroy();
	}

	//------------------------------------------------------------------------------------------
	/**
	 * 跳转到更新页
	 */
	private void go2UpgradeFromLogin2() {
		Intent intent = new Intent(mContext,UpgradeActivity.class);
		intent.putExtra("from", "login2");
		startActivity(intent);
		exit();
	}
}
