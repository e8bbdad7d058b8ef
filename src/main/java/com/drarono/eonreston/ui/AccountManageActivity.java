/*
 * Shows account settings: the bound email (or a not-bound label) and an entry to the password
 * change screen. initUI also gets a social SDK controller and registers a Weixin handler built
 * from the app id resource. BindTask posts the arguments it is given to the platform-binding URL.
 * On status 0 it appends a platform entry with code 100 to the logged-in user's platform list.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.SlipButton;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManageActivity extends BaseActivity {

	private View vEmail;
	private View vChangePwd;
	private TextView tvEmail;

	private LoadingDialog loadingDialog;

	private String openid;
	private UMSocialService mController;
	private String uid;

	private SlipButton.OnCheckChangedListener onCheckChangedListener = new SlipButton.OnCheckChangedListener() {

		@Override
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_accountmanage);

		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		vEmail = findViewById(R.id.email);
		vChangePwd = findViewById(R.id.changepwd);
		tvEmail = (TextView) findViewById(R.id.tv_email);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		vEmail.setOnClickListener(this);
		vChangePwd.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		mController = UMServiceFactory.getUMSocialService("com.umeng.login");
		String appId = getString(R.string.weixin_appid);
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		// The handler is built from the app id in resources plus an app secret, and addToSocialSDK
		// registers it with the SDK.
		UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
		wxHandler.addToSocialSDK();
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.account_manage);
		// TextUtils.isEmpty treats null and "" alike, so either shows the not-bound label.
		if (!TextUtils.isEmpty(GlobalInfo.userInfo.email)) {
			tvEmail.setText(GlobalInfo.userInfo.email);
		} else {
			tvEmail.setText(R.string.not_bind);
		}
	}

	@Override
	public void onSleepClick(View v) {
		// The base class sees the click first. Then the back icon closes the screen, the email row
		// does nothing, and the password row opens ChangePwdActivity.
		super.onSleepClick(v);
		if (v == ivLeft) {
			exit();
		} else if (v == vEmail) {

		} else if (v == vChangePwd) {
			startActivity(ChangePwdActivity.class);
		}
	}

	class BindTask extends BaseTask<Void, Void, Boolean> {
		/**
		 * Request parameters supplied by the caller and posted as they are.
		 */
		private Map<String, String> args;

		public BindTask(Context context, Map<String, String> args) {
			super(context);
			this.args = args;
		}

		@Override
		protected void onPreExe() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_BIND_PLATFORM_ACCOUNT, args);
				LogUtil.showMsg(TAG + " bind account res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					// Only status 0 counts. The new entry carries platform code 100 and nothing
					// else, and it is added on the background thread.
					if (json.optInt("status") == 0) {
						UserInfo.ThirdPlatform platform = new UserInfo.ThirdPlatform();
						platform.platform = 100;
						GlobalInfo.userInfo.platforms.add(platform);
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
			// A null response, non-zero status, or URL, I/O or JSON error all end here with false.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
		}
	}
}
