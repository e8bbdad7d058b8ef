/*
 * Registration screen. It checks the entered email and passwords on the device, posts them to the
 * registration URL, and on success fills the shared user record and moves on to the profile
 * screen. A second button posts the same field's text as a phone number to an activation URL. When
 * the server answers status 0, that button disables itself and a 30-second countdown starts. The
 * countdown runs on a plain thread that posts each remaining second to the handler field, which
 * updates the button text on the main thread. Both network calls do their HTTP work in
 * doInBackground of BaseTask subclasses and apply results in onPostExecute.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.utils.TimeFormatTask;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.utils.UpLoadTimeZone;
import com.drarono.eonreston.view.LoadingDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends BaseActivity {

	private EditText etAccount;
	private EditText etPwd;
	private EditText etConfirmPwd;
	private Button btnCheckCode;
	private CheckBox cbAgree;
	private TextView tvAgree;
	private Button btnCreate;

	/**
	 * MSG_TIME is the only message code the handler reacts to. TIME is the countdown start, in
	 * seconds.
	 */
	private final static int MSG_TIME = 0;
	private final static int TIME = 30;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createaccount);

		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		etAccount = (EditText) findViewById(R.id.et_account);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		etConfirmPwd = (EditText)findViewById(R.id.et_confirmpwd);
		btnCheckCode = (Button) findViewById(R.id.btn_checkcode);
		cbAgree = (CheckBox) findViewById(R.id.cb_agree);
		tvAgree = (TextView) findViewById(R.id.tv_agree);
		btnCreate = (Button) findViewById(R.id.btn_create);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnCheckCode.setOnClickListener(this);
		btnCreate.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.create_account);

		String msg = getString(R.string.agree_clause);
		// Only the part of the clause from the tag text to its end is underlined, coloured and
		// made clickable. This relies on agree_clause containing agree_clause_tag, since indexOf
		// gives -1 otherwise.
		int startIndex = msg.indexOf(getString(R.string.agree_clause_tag));
		SpannableString ss = new SpannableString(msg);
		// 设置下划线文字
		ss.setSpan(new UnderlineSpan(), startIndex, msg.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// 设置文字的单击事件
		ss.setSpan(new Clickable(), startIndex, msg.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.white_50)), startIndex, msg.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvAgree.setText(ss);
		// 设置可点击的事件
		tvAgree.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnCheckCode) {
			String phoneNum = etAccount.getText().toString().trim();
			// The account field is validated as a phone number here, but as an email address when
			// creating the account.
			if (StringUtil.validatePhoneNumber(phoneNum)) {
				new GetCheckCodeTask(mContext).execute(phoneNum);
			} else {
				DialogUtil.showTips(mContext, R.string.phone_number_error);
			}
		} else if (v == btnCreate) {
			String account = etAccount.getText().toString().trim();
			String pwd = etPwd.getText().toString().trim();
			String confirmPwd = etConfirmPwd.getText().toString().trim();
			HashMap<String, String> params = new HashMap<String, String>();
			// Checks stop at the first failure and show one tip, in this order: empty account,
			// email format, empty password, fewer than 6 characters, StringUtil.checkPwd, empty
			// confirmation, mismatch, unticked licence box. Passwords are trimmed first, so "abc12
			// " counts 5 characters and fails the length check.
			if (TextUtils.isEmpty(account)) {
				DialogUtil.showTips(mContext, R.string.email_empty);
			} else {
				if (StringUtil.validateEmail(account)) {
					if (TextUtils.isEmpty(pwd)) {
						DialogUtil.showTips(mContext, R.string.pwd_empty);
					} else {
						if (pwd.length() < 6) {
							DialogUtil.showTips(mContext, R.string.pwd_less_6);
						} else {
							if (StringUtil.checkPwd(pwd)) {
								if (TextUtils.isEmpty(confirmPwd)) {
									DialogUtil.showTips(mContext, R.string.confirm_pwd_empty);
								} else {
									if (pwd.equals(confirmPwd)) {
										if (cbAgree.isChecked()) {
											params.put("username", account);
											// Registration sends type "1"; the check-code request
											// sends type "2" with the same "username" key.
											params.put("type", "1");
											params.put("password", pwd);
											params.put("password2", confirmPwd);
											new CreateAccountTask(mContext, params).execute();
										} else {
											DialogUtil.showTips(mContext, R.string.not_agree_license);
										}
									} else {
										DialogUtil.showTips(mContext, R.string.two_pwd_diff);
									}
								}
							} else {
								DialogUtil.showTips(mContext, R.string.pwd_err);
							}
						}
					}
				} else {
					DialogUtil.showTips(mContext, R.string.email_address_error);
				}
			}
		}
	}

	/**
	 * Span over the licence part of the clause. A tap lays a transparent background span over the
	 * same range, reapplies the text and opens UserLicenseAgreementActivity. Its onClick(View)
	 * also serves as ClickableSpan's abstract onClick.
	 */
	class Clickable extends ClickableSpan implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String msg = getString(R.string.agree_clause);
			int startIndex = msg.indexOf(getString(R.string.agree_clause_tag));
			SpannableString ss = (SpannableString) tvAgree.getText();
			ss.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), startIndex, msg.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvAgree.setText(ss);
			startActivity(UserLicenseAgreementActivity.class);
		}

	}
	
	/**
	 * Counts from TIME down to 0, posting each value as arg1 and sleeping one second after each
	 * post. That makes 31 messages: arg1 30 shows "-30s" and arg1 0 restores the button.
	 */
	class TimeTask extends Thread {
		int time = TIME;
		@Override
		public void run() {
			while(time >= 0) {
				Message msg = handler.obtainMessage(MSG_TIME, time, 0);
				handler.sendMessage(msg);
				SystemClock.sleep(1000);
				time--;
			}
		}
	}
	
	class GetCheckCodeTask extends BaseTask<String, Integer, Boolean> {

		public GetCheckCodeTask(Context context) {
			super(context);
		}
		
		@Override
		protected void onPreExe() {
			
		}

		@Override
		protected Boolean doInBackground(String... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("username", params[0]);
			args.put("type", "2");
			String res;
			try {
				res = HttpUtil.sendPost(WebUrlConfig.URL_ACTIVATE, args);
				LogUtil.showMsg(TAG + " activate res:" + res);
				if (null != res) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						return true;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the button stays disabled until the countdown's final 0 message
			// re-enables it.
			if (result) {
				btnCheckCode.setEnabled(false);
				new TimeTask().start();
			} else {
				DialogUtil.showTips(mContext, R.string.get_checkcode_fail);
			}
		}
	}
	
	class CreateAccountTask extends BaseTask<Void, Void, Boolean> {
		
		HashMap<String, String> args;
		String errMsg;
		LoadingDialog loadingDialog; 

		/**
		 * args arrives from onSleepClick after every field check has passed.
		 */
		CreateAccountTask(Context context, HashMap<String, String> args) {
			super(context);
			this.args = args;
		}
		
		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String res;
			try {
				HttpUtil.clearCookie();
				res = HttpUtil.sendPost(WebUrlConfig.URL_REGIST, args);
				LogUtil.showMsg(TAG + " regist res:" + res);
				if (null != res) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						// On status 0, the "data" object fills the shared GlobalInfo.userInfo. The
						// stored password is the trimmed confirmation text, which onSleepClick
						// already checked equals the password. Any other status keeps the server's
						// "msg" for display.
						json = json.optJSONObject("data");
						GlobalInfo.userInfo.userId = json.optInt("userId");
						GlobalInfo.userInfo.email = json.optString("email");
						GlobalInfo.userInfo.nickname = json.optString("nickname");
						GlobalInfo.userInfo.gender = json.optInt("gender");
						GlobalInfo.userInfo.height = json.optInt("height");
						GlobalInfo.userInfo.weight = json.optInt("weight");
						GlobalInfo.userInfo.birthday = json.optString("birthday");
						GlobalInfo.userInfo.mobile = json.optString("mobile");
						GlobalInfo.userInfo.picUrl = json.optString("avatar");
						GlobalInfo.userInfo.password = etConfirmPwd.getText().toString().trim();
						return true;
					} else {
						errMsg = json.optString("msg");
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The waiting dialog from onPreExe is dismissed whether the request succeeded or
			// failed.
			loadingDialog.dismiss();
			if (result) {
				//上传时区
				UpLoadTimeZone upLoadTime = new UpLoadTimeZone();
				upLoadTime.uploadTimeZone();
				//时间格式
				boolean bool = TimeUtill.HourIs24();
				int formatHour; 
				if (bool) {
					formatHour = 24;
				} else {
					formatHour = 12;
				}
				new TimeFormatTask(formatHour).start();
				// UserInfoActivity opens only once the success tip is dismissed, with "from" set
				// to "createAccount". This screen then exits.
				DialogUtil.showTips(mContext, R.string.create_account_success, 1500, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Intent intent = new Intent(mContext, UserInfoActivity.class);
						intent.putExtra("from", "createAccount");
						startActivity4I(intent);
						exit();
					}
				});
			} else {
				// When there is no server message, for example after a network exception, the
				// generic create_account_fail text is shown.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.create_account_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}

	/**
	 * Built as a field while the activity is constructed on the main thread, so the countdown
	 * thread's messages are handled there. That is where the button can safely be changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case MSG_TIME:
				// arg1 0 re-enables the button and restores its fetch text. Any other value shows
				// as "-Ns", so 12 shows "-12s".
				int time = msg.arg1;
				if (time == 0) {
					btnCheckCode.setEnabled(true);
					btnCheckCode.setText(R.string.fetch);
				} else {
					btnCheckCode.setText("-" + time + "s");
				}
				break;
			}
		}
	};
}
