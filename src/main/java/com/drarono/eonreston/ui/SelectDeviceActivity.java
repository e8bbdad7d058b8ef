/*
 * Device picker reached either from a "myDevice" entry or during account setup. The "from" extra
 * chooses between the back arrow and the no-device button, and decides whether existing bindings
 * are checked. Picking the pillow or RestOn opens AddBleDeviceActivity with a deviceType short;
 * picking Nox opens AddNoxActivity; both pass on the incoming extras. From "myDevice", an existing
 * BLE binding only shows a tip, while an existing Nox offers an unbind through UnBindTask.
 * UnBindTask posts to the unbind endpoint, clears the matching field in GlobalInfo.userInfo and
 * then reopens an add screen.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.ui.help.LoginHelper;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.TipsDialog;
import com.drarono.eonreston.view.YesNoDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectDeviceActivity extends BaseActivity {
	private View layoutPillow, layoutRestOn, layoutNox;
	private Button btnNoDevice;
	/**
	 * Value of the "from" extra, read in initUI; "myDevice" and "createAccount" change behaviour,
	 * and any other value is treated as the setup flow.
	 */
	private String from;

	private Animation transAnim1, transAnim2, transAnim3;
	TextView tv_explain_select_device ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectdevice);
		
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tv_explain_select_device = (TextView)findViewById(R.id.tv_explain_select_device);
		btnNoDevice = (Button) findViewById(R.id.btn_try);
		layoutPillow = findViewById(R.id.layout_item1);
		layoutNox = findViewById(R.id.layout_item2);
		layoutRestOn = findViewById(R.id.layout_item3);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		layoutPillow.setOnClickListener(this);
		layoutNox.setOnClickListener(this);
		layoutRestOn.setOnClickListener(this);
		btnNoDevice.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		from = getIntent().getStringExtra("from");
		
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.select_your_device);
		
		// Each animation starts 1.2 times the view's own width to the right and slides back to its
		// place over 800 ms.
		transAnim1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
				1.2f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f);
		transAnim1.setDuration(800);
		transAnim2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
				1.2f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f);
		transAnim2.setDuration(800);
		transAnim3 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
				1.2f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f);
		transAnim3.setDuration(800);

		// Opened from "myDevice": the back arrow is available and skipping is not. Otherwise no
		// back arrow is shown, so the user must pick a device or press the no-device button.
		if ("myDevice".equals(from)) {
			tv_explain_select_device.setText("");
			ivLeft.setVisibility(View.VISIBLE);
			btnNoDevice.setVisibility(View.GONE);
		} else {
			tv_explain_select_device.setText(R.string.tv_explain_select_device2);
			ivLeft.setVisibility(View.GONE);
			btnNoDevice.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnNoDevice) {
			// Skipping still sets up the device server before MainActivity opens, and this screen
			// is then closed.
			LoginHelper.initDeviceServer();
			startActivity(MainActivity.class);
			exit();
		} else if (v == layoutPillow || v == layoutRestOn) {
			// device types: 3 = pillow, 1 = RestOn, 2 = Nox
			short deviceType;
			if (v == layoutPillow) {
				deviceType = 3;
			} else {
				deviceType = 1;
			}
			if ("myDevice".equals(from)) {
				// A user has a single BLE slot, so an existing bleDevice blocks adding either the
				// pillow or a RestOn and only shows a tip.
				if (GlobalInfo.userInfo.bleDevice != null) {
					showTips();
				} else {
					go2AddBleDevice(deviceType);
				}
			} else {
				go2AddBleDevice(deviceType);
			}
		} else if (v == layoutNox) {
			if ("myDevice".equals(from)) {
				if (GlobalInfo.userInfo.nox != null) {
					unbindNox();
				} else {
					go2AddLuna();
				}
			} else {
				go2AddLuna();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true swallows the back key during account creation, so this step cannot be
		// left without a choice.
		if (keyCode == KeyEvent.KEYCODE_BACK && "createAccount".equals(from)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void showTips() {
		TipsDialog warnDialog = new TipsDialog(mContext);
		warnDialog.setInfo(R.string.tips_already_bind_ble_title, R.string.tips_already_bind_ble_msg);
		warnDialog.show();
	}
	
	private void unbindNox() {
		final YesNoDialog warnDialog = new YesNoDialog(mContext);
		// The message names the currently bound Nox by its deviceId.
		String msg = getString(R.string.rebind_luna_tips, GlobalInfo.userInfo.nox.deviceId);
		warnDialog.setInfo(R.string.already_bind_luna, msg);
		warnDialog.setBtnLabel(R.string.unbind, R.string.not_unbind);
		warnDialog.setOnYesBtnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				warnDialog.dismiss();
				// Type 2 tells UnBindTask to unbind the Nox.
				new UnBindTask(mContext, (short) 2).execute();
			}
		});
		warnDialog.show();
	}

	private void go2AddBleDevice(short deviceType) {
		Intent intent = new Intent(mContext, AddBleDeviceActivity.class);
		// The caller's extras, including "from", are passed on with deviceType added, so the next
		// screen knows both the entry point and the chosen type.
		Bundle bundle = getIntent().getExtras();
		bundle.putShort("deviceType", deviceType);
		intent.putExtras(bundle);
		startActivity4I(intent);
	}
	
	private void go2AddLuna() {
		Intent intent = new Intent(mContext, AddNoxActivity.class);
		intent.putExtras(getIntent().getExtras());
		startActivity4I(intent);
	}

	/**
	 * Unbinds the device of the given type on the server, then, on success, opens the matching add
	 * screen.
	 */
	class UnBindTask extends BaseTask<Void, Void, Boolean> {

		LoadingDialog loadingDialog;
		String errMsg;
		short deviceType;

		UnBindTask(Context ctx, short deviceType) {
			super(ctx);
			this.deviceType = deviceType;
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("deviceType", String.valueOf(deviceType));
				// Type 2 takes its id from userInfo.nox; every other type takes it from
				// userInfo.bleDevice.
				if (deviceType == 2) {
					args.put("deviceId", GlobalInfo.userInfo.nox.deviceId);
				} else {
					args.put("deviceId", GlobalInfo.userInfo.bleDevice.deviceId);
				}
				String res = HttpUtil.sendPost(WebUrlConfig.URL_UNBIND_DEVICE, args);
				LogUtil.showMsg(TAG + " unbind res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						// The local binding is cleared only after the server reports status 0, so
						// a failed call leaves GlobalInfo unchanged.
						if (deviceType == 2) {
							GlobalInfo.userInfo.nox = null;
						} else {
							GlobalInfo.userInfo.bleDevice = null;
						}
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
			loadingDialog.dismiss();
			// On success the add flow opens: type 2 goes to AddNoxActivity, type 1 goes to
			// AddBleDeviceActivity with code 3, and any other type goes to it with code 1.
			if (result) {
				DialogUtil.showTips(mContext, R.string.unbind_success);
				if (deviceType == 2) {
					go2AddLuna();
				} else if (deviceType == 1) {
					go2AddBleDevice((short) 3);
				} else {
					go2AddBleDevice((short) 1);
				}
			} else {
				// As in the search flow, the server's message is preferred and unbind_fail is the
				// fallback.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.unbind_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}

}
