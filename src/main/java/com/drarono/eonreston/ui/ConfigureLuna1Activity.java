/*
 * Screen in the configuration flow that offers two ways onward: a manual-setting screen or a Wi-Fi
 * password screen. onCreate must call findView before initListener and initUI, because those two
 * use the views findView looks up. Both buttons read the phone's current Wi-Fi connection. If the
 * network name starts with a fixed prefix, they stop and show a tip. Otherwise they forward the
 * extras this activity received to the next screen.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;

public class ConfigureLuna1Activity extends BaseActivity {
	
	private Button btnHandSetting;
	private Button btnConfigure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configureluna1);
		
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView)findViewById(R.id.iv_left);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		btnHandSetting = (Button) findViewById(R.id.hand_setting);
		btnConfigure = (Button)findViewById(R.id.next);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnHandSetting.setOnClickListener(this);
		btnConfigure.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.configure_luna);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnHandSetting) {
			WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			
			// getSSID() returns the name wrapped in double quotes, so the quotes are stripped
			// before the prefix test. A null SSID leaves ssid empty, which fails the prefix test,
			// so the flow goes on.
			String ssid = "";
			if (null != wifiInfo.getSSID()) {
				ssid = wifiInfo.getSSID().replace("\"", "");
			}
			if (ssid.startsWith("Pelrerex Nox")) {
				DialogUtil.showTips(mContext, R.string.tips_connect_family_wifi);
			} else {
				Intent intent = new Intent(mContext, HandSettingActivity.class);
				// The extras this activity received are reused. An extra "ssid" is added, holding
				// getSSID() exactly as returned, quotes included.
				Bundle bundle = getIntent().getExtras();
				bundle.putString("ssid", wifiInfo.getSSID());
				intent.putExtras(bundle);
				startActivity4I(intent);
			}
		} else if (v == btnConfigure) {
			// Unlike the manual route, this route first requires an active Wi-Fi connection;
			// without one it shows wifi_not_connected.
			if (NetWorkUtil.isWifiConnected(mContext)) {
				WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				
				String ssid = "";
				if (null != wifiInfo.getSSID()) {
					ssid = wifiInfo.getSSID().replace("\"", "");
				}
				if (ssid.startsWith("Pelrerex Nox")) {
					DialogUtil.showTips(mContext, R.string.tips_connect_family_wifi);
				} else {
					Intent intent = new Intent(mContext, SetWiFiPwdActivity.class);
					intent.putExtras(getIntent().getExtras());
					startActivity4I(intent);
				}
			} else {
				DialogUtil.showTips(mContext, R.string.wifi_not_connected);
			}
		}
	}
	
}
