/*
 * Collects a Wi-Fi password and optional advanced settings (security type, DHCP or static
 * addressing) for the SSID passed in the "ssid" extra, then forwards them to
 * ConfigureLuna2Activity. Tapping the SSID row opens WifiListActivity for a result that can
 * replace both ssid and safeWayIdx. safeWayIdx and ipTypeIdx are shared state: they index the
 * safe_way and ip_type string arrays and change through PopupOptionDialog choices. On OK, static
 * addresses are validated first, and the values are then added to the incoming extras bundle.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NoxAddressDialog;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.view.PopupOptionDialog;

import java.net.InetAddress;

public class InputWiFiPwdActivity extends BaseActivity {
	
	/**
	 * Must match the request code checked in onActivityResult, or the picked network is ignored.
	 */
	private static final int REQCODE_SELECT_WIFI=100;
	/**
	 * The security constants double as indexes into the safe_way array; of these, the shown code
	 * reads only NONE and WPA_WPA2_PSK.
	 */
	public static final int NONE = 0;
	public static final int WEP = 1;
	public static final int WPA_WPA2_PSK=1;
	public static final int EAP_8021x=1;
	public static final int WAPI_PSK=1;
	public static final int WAPI_CERT=1;
	/**
	 * Indexes into the ip_type array; only STATIC shows and validates the four address fields.
	 */
	public static final int DHCP = 0;
	public static final int STATIC =1;
	
	private TextView tvSsid;
	private CheckBox cbType;
	private EditText etPwd;
	private View ssidLayout;
	private Button btnOK;
	private View advancedLayout,safeItem,ipItem;
	private TextView tvSafeWay,tvIpType;
	private EditText etIp,etSubNetMask,etGateWay,etFirstDNS;
	
	private int safeWayIdx=WPA_WPA2_PSK;
	private int ipTypeIdx=DHCP;
	
	private String ssid;
	private String[] ipType,safeWay;

	public static int inetAddress2Int(InetAddress inetAddr)
			throws IllegalArgumentException {
		int result = 0;
		byte[] addr = inetAddr.getAddress();

		// A 16-byte IPv6 address cannot fit in an int, so it is rejected.
		if (addr.length != 4) {
			throw new IllegalArgumentException("Not an IPv4 address");
		}

		// Packs the address bytes with the first octet in the lowest byte
		result = ((addr[3] & 0xff) << 24) | ((addr[2] & 0xff) << 16)
				| ((addr[1] & 0xff) << 8) | (addr[0] & 0xff);
		return result;
	}
	
	/**
	 * The checkbox label names the mode a tap would switch to, not the mode now shown.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			
			if(buttonView==cbType){
				
				if(isChecked){
					cbType.setText(R.string.simple_setting);
					advancedLayout.setVisibility(View.VISIBLE);
				}else{
					cbType.setText(R.string.advanced_setting);
					advancedLayout.setVisibility(View.GONE);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intput_wifipwd);
		// findView must run first because initListener and initUI dereference the views it
		// assigns.
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft=(ImageView)findViewById(R.id.iv_left);
		tvTitle=(TextView)findViewById(R.id.tv_title);
		etPwd=(EditText)findViewById(R.id.et_pwd);
		cbType=(CheckBox)findViewById(R.id.cb_setting_type);
		ssidLayout=findViewById(R.id.ssid);
		
		advancedLayout=findViewById(R.id.layout_advanced_setting);
		safeItem=findViewById(R.id.v_safe_way);
		ipItem=findViewById(R.id.v_ip_setting);
		
		tvSsid=(TextView)findViewById(R.id.tv_ssid);
		tvSafeWay=(TextView)findViewById(R.id.tv_safe_way);
		tvIpType=(TextView)findViewById(R.id.tv_ip_type);
		etIp=(EditText)findViewById(R.id.et_ip);
		etSubNetMask=(EditText)findViewById(R.id.et_subnetmask);
		etGateWay=(EditText)findViewById(R.id.et_gateway);
		etFirstDNS=(EditText)findViewById(R.id.et_first_dns);
		btnOK=(Button)findViewById(R.id.btn_ok);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		tvTitle.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		ssidLayout.setOnClickListener(this);
		safeItem.setOnClickListener(this);
		ipItem.setOnClickListener(this);
		cbType.setOnCheckedChangeListener(checkChangedListener);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.input_wifi_password);
		safeWay=getResources().getStringArray(R.array.safe_way);
		ipType=getResources().getStringArray(R.array.ip_type);
		// Requires the "ssid" extra; without it, the replace call below throws. Quotes are removed
		// only for display, and ssid keeps them when forwarded.
		ssid=getIntent().getStringExtra("ssid");
		tvSsid.setText(ssid.replace("\"", ""));
		// HideReturnsTransformationMethod shows the password as plain text.
		etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		tvSafeWay.setText(safeWay[safeWayIdx]);
		tvIpType.setText(ipType[ipTypeIdx]);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled picks change nothing. If the result has no safeWayIdx, the current index is
		// kept.
		if(requestCode==REQCODE_SELECT_WIFI&&resultCode==RESULT_OK){
			ssid=data.getStringExtra("ssid");
			safeWayIdx=data.getIntExtra("safeWayIdx", safeWayIdx);
			tvSsid.setText(ssid);
			tvSafeWay.setText(safeWay[safeWayIdx]);
		}
	
	}
	/**
	 * Never reset, so after the tenth title tap every further tap opens another dialog.
	 */
	private int titleClickCount=0;
	@Override
	public void onSleepClick(View v) {
		if(v==ivLeft){
			exit();
		}else if(v==tvTitle){
			// Tapping the title ten times opens the address dialog
			titleClickCount++;
			if(titleClickCount>=10){
				NoxAddressDialog nad=new NoxAddressDialog(this);
				nad.show();
			}
		}else if(v==ssidLayout){
			startActivity4Result(WifiListActivity.class, REQCODE_SELECT_WIFI);
		}else if(v==btnOK){
			String password=etPwd.getText().toString();
			String ip=null,subNetMask=null,gateWay=null,firstDNS=null;
			// An empty password overrides any chosen security type with NONE in the forwarded
			// bundle.
			if(TextUtils.isEmpty(password)){
				safeWayIdx=NONE;
			}
			// In DHCP mode the four address strings stay null and are forwarded as null.
			if(ipTypeIdx==STATIC){
				
				ip=etIp.getText().toString();
				
				// The IP is mandatory in static mode. Mask, gateway and DNS are optional, but each
				// is checked when non-empty, and the first failure shows a tip and aborts.
				if(!StringUtil.checkIP(ip)){
					DialogUtil.showTips(mContext, R.string.static_ip_err);
					return;
				}
				
				subNetMask=etSubNetMask.getText().toString();
				if(!TextUtils.isEmpty(subNetMask)){
					if(!StringUtil.checkIP(subNetMask)){
						DialogUtil.showTips(mContext, R.string.dns_address_err);
						return;
					}
				}
				
				gateWay=etGateWay.getText().toString();

				if(!TextUtils.isEmpty(gateWay)){
					if(!StringUtil.checkIP(gateWay)){
						DialogUtil.showTips(mContext, R.string.gateway_address_err);
						return;
					}
				}
				
				firstDNS=etFirstDNS.getText().toString();
				
				if(!TextUtils.isEmpty(firstDNS)){
					if(!StringUtil.checkIP(firstDNS)){
						DialogUtil.showTips(mContext, R.string.tips_first_dns_err);
						return;
					}

				}
			} 
			LogUtil.showMsg(TAG+" onClick ipTypeIdx:"+ipTypeIdx);
			// Reuses the caller's extras, so anything it passed travels on to
			// ConfigureLuna2Activity alongside these keys.
			Bundle bundle=getIntent().getExtras();
			bundle.putString("type", "handSetting");
			
			bundle.putString("ssid", ssid);
			bundle.putString("wifiPwd", password);
			bundle.putInt("safeWay", safeWayIdx);
			bundle.putInt("ipType", ipTypeIdx);
			bundle.putString("ip", ip);
			bundle.putString("subNetMask", subNetMask);
			bundle.putString("gateWay", gateWay);
			bundle.putString("firstDNS", firstDNS);
			Intent intent=new Intent(mContext, ConfigureLuna2Activity.class);
			intent.putExtras(bundle);
			startActivity4I(intent);
			// Closes this screen so Back from the configuration screen does not return here.
			exit();
		}else if(v==safeItem){
			
			PopupOptionDialog pod=new PopupOptionDialog(mContext);
			pod.setMenuItems(safeWay);
			pod.setOnItemClickListener(new PopupOptionDialog.OnItemClickListener() {
				
				@Override
				public void onItemClick(PopupOptionDialog dialog, int position) {
					// Re-picking the current entry does nothing. Picking NONE clears the password.
					if(safeWayIdx!=position){
						safeWayIdx=position;
						tvSafeWay.setText(safeWay[safeWayIdx]);
						if(safeWayIdx==NONE){
							etPwd.setText(null);
						}
					}
				}
			});
			pod.show();
		}else if(v==ipItem){
			
			PopupOptionDialog pod=new PopupOptionDialog(mContext);
			pod.setMenuItems(ipType);
			pod.setOnItemClickListener(new PopupOptionDialog.OnItemClickListener() {
				
				@Override
				public void onItemClick(PopupOptionDialog dialog, int position) {
					// Switching to STATIC shows empty fields and focuses the IP. Switching back
					// hides them but keeps their text, which OK ignores while ipTypeIdx is DHCP.
					if(ipTypeIdx!=position){
						ipTypeIdx=position;
						tvIpType.setText(ipType[ipTypeIdx]);
						
						if(ipTypeIdx==STATIC){
							etIp.setVisibility(View.VISIBLE);
							etSubNetMask.setVisibility(View.VISIBLE);
							etGateWay.setVisibility(View.VISIBLE);
							etFirstDNS.setVisibility(View.VISIBLE);
							
							etIp.setText(null);
							etSubNetMask.setText(null);
							etGateWay.setText(null);
							etFirstDNS.setText(null);
							
							etIp.requestFocus();
							etIp.setSelection(etIp.length());
						}else{
							etIp.setVisibility(View.GONE);
							etSubNetMask.setVisibility(View.GONE);
							etGateWay.setVisibility(View.GONE);
							etFirstDNS.setVisibility(View.GONE);
						}
					}
				}
			});
			pod.show();
		}
	}
}
