/*
 * Shows the SSID of the currently connected Wi-Fi network and collects its password for the next
 * device configuration step. The connection info is read once in initUI and reused when OK is
 * tapped. OK proceeds only while Wi-Fi is connected. It then passes the incoming extras to
 * ConfigureLuna2Activity with a "oneKey" type, the SSID and the typed password. The back icon
 * simply closes the screen.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;

public class SetWiFiPwdActivity extends BaseActivity {
    private TextView tvSSID;
    private EditText etPwd;
    private Button btnOK;
    private WifiManager wifiMgr;
    private WifiInfo wifiInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setwifipwd);

        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvSSID = (TextView) findViewById(R.id.tv_ssid);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        btnOK = (Button) findViewById(R.id.ok);
    }

    @Override
    public void initListener() {
        ivLeft.setOnClickListener(this);
        btnOK.setOnClickListener(this);
    }

    @Override
    public void initUI() {
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        tvTitle.setText(R.string.configure_wifi);
        wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // This snapshot is taken once, so the SSID sent later is the one connected when the screen
        // opened.
        wifiInfo = wifiMgr.getConnectionInfo();
        String ssid = null;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        LogUtil.showMsg(TAG + " initUI ssid:" + ssid + ",wifiInfo:" + wifiInfo);
        if (!TextUtils.isEmpty(ssid)) {
            // Android reports the SSID wrapped in double quotes when it can be decoded as UTF-8,
            // so the quotes are stripped for display only.
            ssid = ssid.replace("\"", "");
        }
        tvSSID.setText(ssid);
        // This transformation method shows the password as plain text instead of hiding it.
        etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

    }

    @Override
    public void onSleepClick(View v){
        if(v==ivLeft){
            exit();
        }else if(v==btnOK){
            // Without a Wi-Fi connection only a tip is shown and nothing is passed on.
            if(NetWorkUtil.isWifiConnected(mContext)){
                LogUtil.showMsg(TAG+" onClick ssid:"+wifiInfo.getSSID());
                Intent intent = new Intent(mContext,ConfigureLuna2Activity.class);
                Bundle bundle = getIntent().getExtras();
                bundle.putString("type","oneKey");
                // The SSID is read again from the saved WifiInfo, so it keeps any quotes that were
                // stripped for display.
                bundle.putString("ssid",wifiInfo.getSSID());
                bundle.putString("wifiPwd",etPwd.getText().toString());
                intent.putExtras(bundle);
                startActivity4I(intent);
            }else{
                DialogUtil.showTips(mContext,R.string.wifi_not_connected);
            }
        }
    }
}
