/*
 * Shows the welcome screen for a signed-out user. It first clears every screen left open and then
 * registers itself through super.onCreate. Its two buttons start CreateAccountActivity or
 * Login2Activity. The "from" extra is only written to the log here, and there is no initUI step
 * because the layout already carries all its text.
 */
package com.drarono.eonreston.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.LogUtil;

/**
 * The welcome screen for a user who is not logged in: what the app does, and the two ways on,
 * "I'm new" (create an account) and "Login". Started with the extra "from" (splash, upgrade,
 * setting, alarm, sleepRemind); it is the bottom of the screen stack, so the screens left from a
 * session (after logging out, or when a notification opens it) are closed. Back leaves the app.
 */
public class Login1Activity extends BaseActivity {
	private Button btnNew;
	private Button btnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Before super.onCreate pushes this screen: closes every screen still open.
		SleepApplication.getScreenManager().popAllActivity();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login1);
		LogUtil.showMsg(TAG + " onCreate from:" + getIntent().getStringExtra("from"));

		findView();
		initListener();
	}

	@Override
	public void findView() {
		btnNew = (Button) findViewById(R.id.btn_new);
		btnLogin = (Button) findViewById(R.id.btn_login);
	}

	@Override
	public void initListener() {
		btnNew.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == btnNew) {
			startActivity(CreateAccountActivity.class);
		} else if (v == btnLogin) {
			startActivity(Login2Activity.class);
		}
	}
}
