/*
 * Guides the user through joining a Nox's own Wi-Fi by hand and checks the result before moving
 * on. The Wi-Fi settings button opens the system Wi-Fi screen. Next reads the network the phone is
 * on now. Only if its name begins with the Nox prefix does it start InputWiFiPwdActivity, with the
 * incoming extras plus a guaranteed "ssid" entry; otherwise a tip says the Nox network was not
 * joined. createWifiInfo builds a WifiConfiguration from a name, a password and a security type.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.LogUtil;

/**
 * Manual Wi-Fi setup of a Nox: the user puts the Nox into its access-point mode and joins its
 * network ("Pelrerex Nox..."); once the phone is on it, the home network's password is asked
 * (InputWiFiPwdActivity) and ConfigureLuna2Activity sends it to the Nox through its gateway
 * address. The extras (with "ssid", the home network) are passed on.
 */
public class HandSettingActivity extends BaseActivity {
	/** The network a Nox opens in its setup mode starts with this name. */
	private static final String NOX_SSID_PREFIX = "Pelrerex Nox";

	private TextView tvTips;
	private ImageView ivPic;
	private Button btnWifiSettings;
	private Button btnNext;

	/**
	 * A configuration for joining the network ssid (quotes in it are stripped and put back as
	 * Android wants them). type is the Nox's security byte: 0 open, 1 WPA/WPA2-PSK, 2 WEP; an
	 * empty password means an open network.
	 */
	public static WifiConfiguration createWifiInfo(String ssid, String password, int type) {
		// ssid must not be null, since replace is called on it. Example: "\"Home\"" and plain
		// "Home" both become "\"Home\"".
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid.replace("\"", "") + "\"";
		// Type 0, a null password or an empty one all give an open network, whatever the type
		// says.
		if (type == 0 || password == null || password.length() == 0) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == 2) {
			// WEP: the quoted key goes in slot 0, which Android reads as an ASCII key, and both
			// open and shared authentication are allowed.
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else {
			// Every type other than 0 and 2, not only 1, lands here: a quoted pre-shared key for
			// WPA and WPA2 (RSN).
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		}
		return config;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hand_setting);

		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		ivPic = (ImageView) findViewById(R.id.iv_pic);
		btnWifiSettings = (Button) findViewById(R.id.btn_wifi_settings);
		btnNext = (Button) findViewById(R.id.btn_next);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnWifiSettings.setOnClickListener(this);
		btnNext.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.hand_setting);
		tvTips.setText(R.string.tips_hand_setting);
		ivPic.setImageResource(R.drawable.hand_configuration_nox);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnWifiSettings) {
			// Leaves for the system Wi-Fi list; when the user comes back, Next checks the network
			// again.
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		} else if (v == btnNext) {
			WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			// Android reports the name wrapped in quotes, so they are stripped before comparing;
			// missing connection info gives "", which fails the check below.
			String current = wifiInfo == null || wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID().replace("\"", "");
			LogUtil.showMsg(TAG + " next current:" + current + ",ssid:" + getIntent().getStringExtra("ssid"));
			// Case-sensitive prefix test, e.g. "Pelrerex Nox-12" passes while "pelrerex nox" does
			// not.
			if (current.startsWith(NOX_SSID_PREFIX)) {
				Intent intent = new Intent(mContext, InputWiFiPwdActivity.class);
				Bundle extras = getIntent().getExtras();
				if (extras == null) {
					extras = new Bundle();
				}
				// InputWiFiPwdActivity shows the home network and needs it set.
				if (extras.getString("ssid") == null) {
					extras.putString("ssid", "");
				}
				intent.putExtras(extras);
				startActivity4I(intent);
			} else {
				DialogUtil.showTips(mContext, R.string.connect_nox_wifi_fail);
			}
		}
	}
}
