/*
 * Base class for the app's screens. It registers each activity with SleepApplication's screen
 * manager and looks up the shared DeviceServer on create and again on every resume. When none
 * exists and igoneRom is set, it sends the user to the splash screen. Subclasses fill the
 * findView, initListener and initUI hooks, handle clicks in onSleepClick, and leave through exit,
 * which pops the activity from the screen manager with a slide-back animation.
 */
package com.drarono.eonreston.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.ui.help.RamRecallUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.utils.TraceLog;

public class BaseActivity extends Activity implements View.OnClickListener {
	protected final String TAG = getClass().getSimpleName(); 
	private boolean igoneRom = false; 
	public void igoneRom(boolean igoneRom) {
		this.igoneRom = igoneRom; 
	}

	public void start2SplashAcitivty(boolean needFinishCurrentActivty) {
		// Logs trace code 2004 with the current time before jumping. When needFinishCurrentActivty
		// is false, this activity is not finished.
		TraceLog.ThreadRemarkAction(
				(short) 2004,
				TimeUtill.getCurrentTimeInt());
		RamRecallUtil.jump2SplashActivity(this);
		if (needFinishCurrentActivty) {
			finish();
		}
	}
	
	public void initDeviceServer() {
		server=SleepApplication.getScreenManager().getDeviceServer();
		if(server==null && igoneRom){
			RamRecallUtil.jump2SplashActivity(this); 
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Must run before setContentView. Subclasses set their layout after super.onCreate
		// returns, so the no-title feature is applied in time.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SleepApplication.getScreenManager().pushActivity(this);
		mContext = this;
		initDeviceServer(); 
	}

	/**
	 * 初始化getXXByID;
	 */
	protected void findView() {
	}

	/**
	 * 给控件添加监听；
	 */
	protected void initListener() {
	}

	/**
	 * 初始化UI;
	 */
	protected void initUI() {
	}

	protected DeviceServer server;
	protected Context mContext;
	protected ImageView ivLeft, ivRight;
	protected TextView tvTitle;

	@Override
	public final void onClick(View v) {
		v.setClickable(false);
		onSleepClick(v);
		v.setClickable(true);
	}
	
	protected void onSleepClick(View v) {
	}

	protected void startActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity4I(intent);
	}

	protected void startActivity4I(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	protected void startActivity4Result(Class<?> cls, int requestCode) {
		Intent intent = new Intent(this, cls);
		startActivity4Result(intent, requestCode);
	}

	protected void startActivity4Result(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	protected void exit() {
		SleepApplication.getScreenManager().popActivity();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	/**
	 * Same steps as exit.
	 */
	protected void exit2() {
		SleepApplication.getScreenManager().popActivity();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	/**
	 * 重写的返回键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initDeviceServer();
	}
}
