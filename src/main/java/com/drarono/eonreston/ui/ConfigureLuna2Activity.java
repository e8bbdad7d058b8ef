/*
 * Configures a device's Wi-Fi from this screen, then either waits for the device to come online
 * (when `from` is "NoxDetail") or checks and records its binding with the server. The intent's
 * "type" picks the mode. In "oneKey" mode a smart-config sender broadcasts the password while a
 * UDP listener waits for a reply, with a scan of the local subnet as the fallback. In any other
 * mode the phone opens TCP to the current DHCP gateway and sends one 127-byte settings frame.
 * Worker threads and tasks report only through `handler` messages, while `progressTask` animates
 * the ring until a success or failure step removes it.
 */
package com.drarono.eonreston.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.LongSocketUpdateInfo;
import com.drarono.eonreston.bean.Nox;
import com.drarono.eonreston.bluetooth.CRC;
import com.drarono.eonreston.config.SleepConfig;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.server.impl.OnlyNoxServer;
import com.drarono.eonreston.ui.help.ClockHelper;
import com.drarono.eonreston.ui.help.LoginHelper;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.view.CircleProgressBar;
import com.drarono.eonreston.view.TipsDialog;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.winnermicro.smartconfig.ConfigType;
import com.winnermicro.smartconfig.ISmartConfig;
import com.winnermicro.smartconfig.OneShotException;
import com.winnermicro.smartconfig.SmartConfigFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureLuna2Activity extends BaseActivity {
	
	/**
	 * TCP port for every device exchange here; the UDP listener binds PORT+1, that is 65534.
	 */
	public static final int PORT = 65533;
	/**
	 * Message codes dispatched by `handler`; failure codes end in `initFailView`, the others drive
	 * the next step of the flow.
	 */
	private static final int MSG_NETWORK_NOT_SUPPORT = -1;
	private static final int MSG_CONFIGURE_SUCCESS = 0;
	private static final int MSG_CONFIGURE_FAIL = -2;
	private static final int MSG_TIMEOUT = 1;
	private static final int MSG_CONNECT_SERVER_FAIL = 2;
	private static final int MSG_DEVICE_BINDED = 3;
	private static final int MSG_ADD_NOTIFY_LISTENER_FAIL = 4;
	private static final int MSG_WAITING_ONLINE_TIMEOUT = 5;
	private static final int MSG_DEVICE_ONLINE = 6;
	private static final int MSG_SCAN_SERVER_IP_SUCCESS = 7;
	private static final int MSG_SCAN_SERVER_IP_FAIL = 8;
	private static final int MSG_CHANGE_WIFI_FAIL = 9;
	
	/**
	 * "NoxDetail" means only the Wi-Fi is changed (wait online, then return); any other value
	 * continues into the bind check and `BindTask`.
	 */
	private String from;
	/**
	 * Only the exact value "oneKey" selects smart-config; null or anything else means manual mode.
	 */
	private String type;
	private ImageView ivProgressIcon;
	private CircleProgressBar circleProgressBar;
	private TextView tvProgressTitle;
	private TextView tvProgressMsg;
	private TextView tvHandSetting;
	private Button btnRetry;    
	
	private WifiManager wifiManager;
	private ISmartConfig smartConfig;
	private SmartConfigFactory configFactory;
	private ConfigureTask configureTask;
	/**
	 * Loop flags shared by the `ConfigureTask` thread, the `UdpDataReceiver` thread and handler
	 * callbacks; clearing one ends the matching loop on its next check.
	 */
	private boolean sendWiFiPwdTaskRun = false;
	private boolean udpDataReceiverTaskRun = false;
	private String ssid;
	private String wifiPwd;
	/**
	 * Milliseconds between progress ticks and between smart-config sends; `onPreExecute` sets it
	 * to 600 in both modes.
	 */
	private int delay_time = 0;
	/**
	 * The manual-mode settings below come only from the intent and are packed into the 120-byte
	 * payload in `doInBackground`.
	 */
	private int safeWay;
	private int ipType;
	private String staticIp;
	private String subNetMask;
	private String gateWay;
	private String firstDNS;
	/**
	 * Held only while the UDP receive loop runs.
	 */
	private WifiManager.MulticastLock wifiLock;
	/**
	 * Filled only by a successful `getDeviceId`; `CheckBindTask`, `BindTask` and
	 * `waitLightOnLineTask` read `deviceId` from it, so they must run after that.
	 */
	private Nox luna;
	
	private SharedPreferences loginPref ;
	/**
	 * Created on the thread that builds the activity, so every case below runs there and may touch
	 * views, while the socket work stays on other threads.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CONFIGURE_SUCCESS:// wifi配置成功
				LogUtil.showMsg(TAG + " hander success--------------from:" + from + ",oneKey:" + isOneKeySetting());
				// In manual mode the phone is moved off the network it used to reach the device
				// and onto `ssid`, then the next step is delayed.
				if (!isOneKeySetting()) {
					if (!"NoxDetail".equals(from)) {
						tvProgressMsg.setText(R.string.tips_change_wifi);
					}
					WifiInfo info = wifiManager.getConnectionInfo();
					WifiConfiguration wifiConfiguration = getWifiConfiguration(ssid);
					// -2 stands for "no connection info"; only ids of 0 or more are disabled.
					int curNetId = info == null ? -2 : info.getNetworkId();
					LogUtil.showMsg(TAG + " handler success config:" + (wifiConfiguration == null) + ",ssid:" + ssid + ",curNetId:" + curNetId);
					// A saved configuration with the same quote-stripped SSID is reused; otherwise
					// a new one is built with `createWifiInfo(ssid, wifiPwd, 1)`.
					if (wifiConfiguration != null) {// 1、该配置的网络之前已经存在
						if (curNetId >= 0) {
							wifiManager.disableNetwork(curNetId);
						}
						wifiManager.enableNetwork(wifiConfiguration.networkId, true);
					} else {// 2、该配置的网络在本地不存在
						WifiConfiguration wifiConfig = HandSettingActivity.createWifiInfo(ssid, wifiPwd, 1);
						int networkId = wifiManager.addNetwork(wifiConfig);
						LogUtil.showMsg(TAG + " handler new wifiConfig networkId:" + networkId);
						// `addNetwork` returns -1 on failure; nothing is enabled then, and
						// `checkBindTask` still runs 10 s later and shows the failure if the phone
						// is offline.
						if (networkId != -1) {
							if (curNetId >= 0) {
								wifiManager.disableNetwork(curNetId);
							}
							wifiManager.enableNetwork(networkId, true);
						}
					}
					handler.postDelayed(checkBindTask, 10000);//等待手机10秒连接到局域网
					return;
				}
				// In oneKey mode the phone never left its network, so the next step starts at
				// once.
				if ("NoxDetail".equals(from)) {//从配置wifi进来
					new Thread(waitLightOnLineTask).start();
				} else {
					CheckBindTask checkBindTask = new CheckBindTask(mContext);
					checkBindTask.execute();
				}
				break;
			case MSG_TIMEOUT:
				String serverIP = (String) msg.obj;
				TipsDialog tipsDialog = new TipsDialog(mContext);
				tipsDialog.setInfo(0, "SocketTimeout,IP:" + serverIP);
				tipsDialog.show();
				break;
			case MSG_CONNECT_SERVER_FAIL:
				initFailView(R.string.bind_fail,R.string.tips_checkbind_err,false);
				break;
			case MSG_DEVICE_BINDED:
				initFailView(R.string.bind_fail,R.string.tips_device_binded,true);
				break;
			// Surfaced to the user as the same failure as a server connection error.
			case MSG_ADD_NOTIFY_LISTENER_FAIL:
				sendEmptyMessage(MSG_CONNECT_SERVER_FAIL);
				break;
			// Fired 40 s after `attendDeviceNetWork` succeeds unless `deviceOnLineListener`
			// removes it first.
			case MSG_WAITING_ONLINE_TIMEOUT:
				handler.removeCallbacks(progressTask);
				sendEmptyMessage(MSG_CONFIGURE_FAIL);
				break;
			case MSG_DEVICE_ONLINE:
				if ("NoxDetail".equals(from)) {
					 // 进度条设置为最大
	                circleProgressBar.setProgress(circleProgressBar.getMax());
					tvProgressTitle.setText(R.string.wifi_configure_success);
					tvProgressMsg.setText(null);
					SleepApplication.getScreenManager().uploadWifiName(ssid.replace("\"", ""));
					DialogUtil.showTips(mContext, R.string.change_wifi_success, 1500, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							goBack();
						}
					});
				} else {
					//设备在线，去绑定
					BindTask bindTask = new BindTask(mContext);
					bindTask.execute();
				}
				break;
			// `testServer` disabled the crash handler for its scan and this re-enables it;
			// `configNox` does socket I/O, so it runs on a new thread rather than here.
			case MSG_SCAN_SERVER_IP_SUCCESS:
				SleepApplication.getScreenManager().setCrashHandlerEnable(true);
				final String ip = (String) msg.obj;
				new Thread(){
					@Override
					public void run() {
						configNox(ip);
					}
				}.start();
				break;
			case MSG_SCAN_SERVER_IP_FAIL:
				SleepApplication.getScreenManager().setCrashHandlerEnable(true);
				handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
				break;
			case MSG_CHANGE_WIFI_FAIL:
				LogUtil.showMsg(TAG + " handler change wifi fail------------");
				sendEmptyMessage(MSG_CONFIGURE_FAIL);
				break;
			case MSG_CONFIGURE_FAIL:
				LogUtil.showMsg(TAG + " handler config fail------------");
				initFailView(R.string.wifi_configure_fail_title, R.string.wifi_configure_fail_msg,false);
				break;
			case MSG_NETWORK_NOT_SUPPORT:
				initFailView(R.string.wifi_configure_fail_title, R.string.not_support_this_network,false);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs on the main thread 10 s after the network switch and continues the same way as the
	 * oneKey branch when the phone has a connection.
	 */
	private Runnable checkBindTask = new Runnable() {
		@Override
		public void run() {
			LogUtil.showMsg(TAG + " checkBindTask------------isConnect:" + NetWorkUtil.isNetworkConnected(mContext));
			if (NetWorkUtil.isNetworkConnected(mContext)) {
				if ("NoxDetail".equals(from)) {
					new Thread(waitLightOnLineTask).start();
				} else {
					CheckBindTask checkBindTask = new CheckBindTask(mContext);
					checkBindTask.execute();
				}
			} else {
				// The progress ring is stopped before the failure view so it cannot keep advancing
				// behind it.
				handler.removeCallbacks(progressTask);
				String msg = getString(R.string.tips_phone_connect_wifi_fail, ssid);
				String title = "";
				if ("NoxDetail".equals(from)) {//从配置wifi进来
					title = getString(R.string.change_wifi_fail);
				} else {
					title = getString(R.string.bind_fail);
				}
				initFailView(title,msg,false);
			}
		}
	};
	
	/**
	 * Increment per tick of `progressTask`; reset to 1 in `onPreExecute`.
	 */
	private int progressStep = 1;
	
	/**
	 * Advances only while progress < max - 1, so the ring stops one short of full until a success
	 * sets it to max. Example: with a max of 100 and a 600 ms delay it reaches 99 after 99 ticks,
	 * about 59.4 s.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			int progress = circleProgressBar.getProgress();
			if (progress < circleProgressBar.getMax() - 1) {
				progress = progress + progressStep;
				circleProgressBar.setProgress(progress);
				handler.postDelayed(this, delay_time);
			}
		}
	};
	
	/**
	 * Posted by `testServer` with a 30 s delay; removed when a probe succeeds or the last probe
	 * fails.
	 */
	private Runnable testServerTimeoutTask = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(progressTask);
			handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
		}
	};
	
	/**
	 * Set by `waitLightOnLineTask` and handed to the screen manager by `BindTask` on success.
	 */
	private LightAndRODeviceServer dServer;
	
	/**
	 * Runs on a new thread or, from `CheckBindTask`, on the handler's thread. The current device
	 * server is reused only if it is a `LightAndRODeviceServer`; otherwise it is closed and
	 * replaced.
	 */
	private Runnable waitLightOnLineTask = new Runnable() {
		@Override
		public void run() {
			LogUtil.showMsg(TAG + " waitLightOnLineTask------------");
			DeviceServer deviceServer =  SleepApplication.getScreenManager().getDeviceServer();
			if (deviceServer == null || !(deviceServer instanceof LightAndRODeviceServer)) {
				if (deviceServer != null) {
					deviceServer.closeServer();
				}
				if (GlobalInfo.userInfo.bleDevice != null) {
					deviceServer = new LightAndRODeviceServer();
				} else {
					deviceServer = new OnlyNoxServer();
				}
			}
			dServer = (LightAndRODeviceServer) deviceServer;
			LogUtil.showMsg(TAG + " waitLightOnLineTask dServer:" + dServer);
			dServer.ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, luna.deviceId, new SleepCallBack() {
				
				@Override
				public void sleepCallBack(int res, Object obj) {
					LogUtil.showMsg(TAG + " ConnAndLogin res:" + res + ",obj:" + obj + ",from:" + from);
					// 0 means the login succeeded; any other result stops the progress and picks
					// the failure code by `from`.
					if (res == 0) {
						// Reset before the listener is added so the first online notification is
						// acted on.
						receiveDeviceStatus = false;
						dServer.addDeviceOnLine(deviceOnLineListener);
						// Only when this subscription succeeds is the 40 s online timeout armed.
						dServer.attendDeviceNetWork(luna.deviceId, (short) 2, new SleepCallBack() {
							@Override
							public void sleepCallBack(int res, Object obj) {
								LogUtil.showMsg(TAG + " attendDeviceNetWork res:" + res + " ,obj:" + obj);
								if (res != 0) {
									handler.removeCallbacks(progressTask);
									if ("NoxDetail".equals(from)) {//从配置wifi进来
										handler.sendEmptyMessage(MSG_CHANGE_WIFI_FAIL);
									} else {
										handler.sendEmptyMessage(MSG_ADD_NOTIFY_LISTENER_FAIL);
									}
								} else {
									handler.sendEmptyMessageDelayed(MSG_WAITING_ONLINE_TIMEOUT, 40 * 1000);
								}
							}
						});
					} else {
						handler.removeCallbacks(progressTask);
						if ("NoxDetail".equals(from)) {//从配置wifi进来
							handler.sendEmptyMessage(MSG_CHANGE_WIFI_FAIL);
						} else {
							handler.sendEmptyMessage(MSG_CONNECT_SERVER_FAIL);
						}
					}
				}
			});
		}
	};
	
	private boolean receiveDeviceStatus = false;
	/**
	 * Reads the status byte at offset 16 (14 + 2) of the frame content; a value of 1 means online.
	 * `receiveDeviceStatus` makes only the first such frame count, and that frame unregisters the
	 * listener and cancels the timeout.
	 */
	private SocketCallBack deviceOnLineListener = new SocketCallBack() {
		@Override
		public void callBack(FrameBean bean) {
			byte lineStatus = -1;
			if (bean != null) {
				int index = 14;
				index += 2;
				lineStatus = bean.getMsgContent()[index];
				if (lineStatus == 1) {
					if (!receiveDeviceStatus) {//收到在线通知
						receiveDeviceStatus = true;
						dServer.removeDeviceOnLine(this);
						handler.removeMessages(MSG_WAITING_ONLINE_TIMEOUT);
						handler.sendEmptyMessage(MSG_DEVICE_ONLINE);
					}
				}
			}
			LogUtil.showMsg(TAG + " deviceOnLine bean:" + (bean == null) + ",lineStatus:" + lineStatus);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCustom.w(TAG, "ConfigureLuna2Activity   onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configureluna2);
		// Views must be found before `initUI`, because `initUI` starts `ConfigureTask`, whose
		// `onPreExecute` writes to them.
		findView();
		initListener();
		initUI();
	}
	
	@Override
	public void findView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivProgressIcon = (ImageView) findViewById(R.id.iv_progress_icon);
		circleProgressBar = (CircleProgressBar) findViewById(R.id.circle_progressbar);
		tvProgressTitle = (TextView) findViewById(R.id.tv_progress_title);
		tvProgressMsg = (TextView) findViewById(R.id.tv_progress_msg);
		tvHandSetting = (TextView) findViewById(R.id.tv_hand_setting);
		btnRetry = (Button) findViewById(R.id.btn_retry);
	}

	@Override
	public void initListener() {
		btnRetry.setOnClickListener(this);
		tvHandSetting.setOnClickListener(this);
	}
	
	@Override
	public void initUI() {
		// Every field `ConfigureTask` reads is set here, before the task is started at the end.
		Intent intent = getIntent();
		from = intent.getStringExtra("from");
		type = intent.getStringExtra("type");
		ssid = intent.getStringExtra("ssid");
		wifiPwd = intent.getStringExtra("wifiPwd");
		LogCustom.w(TAG, "ConfigureLuna2Activity   initUI:   ssid: "+ssid);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		loginPref = getSharedPreferences("login", Context.MODE_PRIVATE) ;
		tvTitle.setText(R.string.configure_wifi);
		// OneKey mode needs the multicast lock and a UDP smart-config instance; manual mode needs
		// the network settings, with defaults of 1 for safeWay and 0 (DHCP) for ipType.
		if (isOneKeySetting()) {
			wifiLock = wifiManager.createMulticastLock("UDPwifi");
			configFactory = new SmartConfigFactory();
			smartConfig = configFactory.createSmartConfig(ConfigType.UDP,mContext);
		} else {
			safeWay = intent.getIntExtra("safeWay", 1);
			ipType = intent.getIntExtra("ipType",0);//0 dhcp 1 静态ip
			staticIp = intent.getStringExtra("ip");
			subNetMask = intent.getStringExtra("subNetMask");
			gateWay = intent.getStringExtra("gateWay");
			firstDNS = intent.getStringExtra("firstDNS");
		}
		LogUtil.showMsg(TAG + " initUI oneKey:" + isOneKeySetting() + ",ipType:" + ipType);
		
		// The "wifi" tag makes retry reopen `ConfigureLuna1Activity` instead of the setup screens.
		if ("NoxDetail".equals(from)) {
			btnRetry.setTag("wifi");
		}
		
		configureTask = new ConfigureTask();
		configureTask.execute();
	}
	
	private boolean isOneKeySetting() {
		return "oneKey".equals(type);
	}
	
	/**
	 * 测试服务器，使用wifi IP地址局域网扫描方式
	 * @return void
	 */
	private void testServer() {
		// Takes the phone's IPv4 address, keeps the first three octets and opens one thread per
		// host .2 to .255, except its own, each trying TCP to PORT with a 10 s timeout.
		final long t1 = System.currentTimeMillis();
		handler.postDelayed(testServerTimeoutTask,30000);
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		String ip = StringUtil.int2IP(wifiinfo.getIpAddress());
		LogUtil.showMsg(TAG + " testServer ip:" + ip);
		final int idx = ip.lastIndexOf(".");
		final String prefix = ip.substring(0, idx + 1);
		final int tmp = Integer.valueOf(ip.substring(idx + 1));
		// Starts at 1 and each failed probe increments it; the 253rd failure reads 253 and reports
		// failure. A success sets it to -100, so later failures can no longer reach 253. If the
		// phone's own host number is outside 2–255, 254 probes run and failure is reported at the
		// 253rd.
		final AtomicInteger count = new AtomicInteger(1);
		// Disabled while the probe threads run; the scan-success and scan-fail handler cases turn
		// it back on.
		SleepApplication.getScreenManager().setCrashHandlerEnable(false);
		for (int i = 2; i < 256; ++i) {
			if (i == tmp) {
				continue;
			}
			final int j = i;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String serverIP = null;
					try {
						serverIP = prefix + j;
						Socket socket = new Socket();
						socket.connect(new InetSocketAddress(serverIP, PORT), 10000);
						int c = count.getAndSet(-100);
						long t2 = System.currentTimeMillis();
						LogUtil.showMsg(TAG + " testServer ok c:" + c + ",serverIP:" + serverIP + ",cost:" + (t2 - t1));
						handler.removeCallbacks(testServerTimeoutTask);
						handler.sendMessage(handler.obtainMessage(MSG_SCAN_SERVER_IP_SUCCESS,serverIP));
					} catch (IOException e) {
						e.printStackTrace();
						int c = count.getAndIncrement();
						if (c >= 253) {
							handler.removeCallbacks(testServerTimeoutTask);
							long t2 = System.currentTimeMillis();
							LogUtil.showMsg(TAG + " testServer over:" + c + ",cost:" + (t2 - t1));
							handler.removeCallbacks(progressTask);
							handler.sendMessage(handler.obtainMessage(MSG_SCAN_SERVER_IP_FAIL, serverIP));
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Compares with double quotes stripped on both sides, since saved SSIDs may carry them; the
	 * first match wins, and null is returned when the list is null, empty or has no match.
	 */
	private WifiConfiguration getWifiConfiguration(String ssid) {
		List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
		int size = existingConfigs == null ? 0 : existingConfigs.size();
		if (size > 0) {
			for (WifiConfiguration existingConfig : existingConfigs) {
				if (existingConfig.SSID.replace("\"", "").equals(ssid.replace("\"", ""))) {
					return existingConfig;
				}
			}
		}
		return null;
	}
	
	/**
	 * The Boolean result is always false; outcomes reach the UI only through `handler` messages.
	 */
	private class ConfigureTask extends AsyncTask<Void, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tvProgressTitle.setText(R.string.wifi_configuring_title);
			tvProgressMsg.setText(R.string.wifi_configuring_msg);
			ivProgressIcon.setImageResource(R.drawable.icon_color);
			progressStep = 1;
			circleProgressBar.setProgress(0);
			if (isOneKeySetting()) {
				delay_time = 600;
				// Both flags are set before the receiver thread starts so that its loop does not
				// exit at once.
				udpDataReceiverTaskRun = true;
				sendWiFiPwdTaskRun = true;//20秒后不再发送WIFI密码
				new Thread(new UdpDataReceiver()).start();
			} else {
				delay_time = 600;
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Manual mode: one TCP session to the gateway first reads the device id, then sends
			// the full settings frame.
			if (!isOneKeySetting()) {
				handler.post(progressTask);
				Socket socket = null;
				try {
					// The DHCP gateway address, converted from its int form, is the host contacted
					// on PORT.
					String ip = StringUtil.int2IP(wifiManager.getDhcpInfo().gateway);
					socket = new Socket(ip, PORT);
					// A read that blocks longer than 10 s throws, and the catch below reports it
					// as a configuration failure.
					socket.setSoTimeout(10 * 1000);
					OutputStream os = socket.getOutputStream();
					InputStream is = socket.getInputStream();
					if (getDeviceId(os, is)) {
						// Frame layout: six header bytes, with byte 3 holding 127 - 6 = 121, then
						// the 120-byte payload at offsets 6–125, then a CRC at 126.
						byte[] sendData = new byte[127];
						sendData[0] = (byte) 0xAC;
						sendData[1] = (byte) 0x98;
						sendData[2] = (byte) 0x01;
						sendData[3] = (byte) (sendData.length - 6);
						sendData[4] = 0;// 主包号
						sendData[5] = 1;// 子包号
						byte[] wifiInfo = new byte[120];
						//wifi SSID（32byte）
						String tmpSSID = ssid.replace("\"", "");
						// Payload offsets: SSID from 0 (32 bytes), security at 33, password from
						// 34 (64 bytes), IP mode at 99, then IP, mask, gateway and DNS at 100,
						// 104, 108 and 112. A copy past the 120-byte buffer throws and ends as a
						// failure.
						System.arraycopy(tmpSSID.getBytes(), 0, wifiInfo, 0, tmpSSID.getBytes().length);
						//wifi 安全方式（1byte） 0 open 1 wpa 2 wep
						wifiInfo[33] = (byte) safeWay;
						//wifi 安全密码(64 byte)
						System.arraycopy(wifiPwd.getBytes(), 0, wifiInfo, 34, wifiPwd.getBytes().length);
						//ip 分配方式（1byte） 0 dhcp 1 静态ip
						wifiInfo[99] = (byte) ipType;
						//ip（4byte）
						byte[] ips = StringUtil.ip2ByteArray1(staticIp);
						System.arraycopy(ips, 0, wifiInfo, 100, 4);
						//子网掩码（4byte）
						byte[] subnetMasks = StringUtil.ip2ByteArray1(subNetMask);
						System.arraycopy(subnetMasks, 0, wifiInfo, 104, 4);
						//网关（4byte）
						byte[] gateWays = StringUtil.ip2ByteArray1(gateWay);
						System.arraycopy(gateWays, 0, wifiInfo, 108, 4);
						//首选 DNS（4byte）
						byte[] dnss = StringUtil.ip2ByteArray1(firstDNS);
						System.arraycopy(dnss, 0, wifiInfo, 112, 4);
						System.arraycopy(wifiInfo, 0, sendData, 6, wifiInfo.length);
						// `CRC.CRC8` is called with 0 and the first 126 bytes, and its result
						// fills the last byte.
						sendData[126] = CRC.CRC8((byte) 0, sendData, sendData.length - 1);
						os.write(sendData);
						os.flush();
						byte[] receive = new byte[20];
						// A single read decides the outcome: only a reply of exactly 7 bytes
						// counts as success, and the content is not checked.
						int len = is.read(receive);
						LogUtil.showMsg(TAG + " socket-----ap------len:" + len + ",receiveData:" + Arrays.toString(receive));
						if (len == 7) {// 返回成功
							handler.sendEmptyMessage(MSG_CONFIGURE_SUCCESS);
						} else {
							handler.removeCallbacks(progressTask);
							handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);// 配置失败
						}
					} else {
						handler.removeCallbacks(progressTask);
						handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);// 连不上
					}
					is.close();
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
					handler.removeCallbacks(progressTask);
					handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);// 连不上
					LogUtil.showMsg(TAG + " socket conn err-------------e:" + e.getMessage());
				}finally{
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
				}
				return false;
			}
			// Clears the send flag after 20 s, ending the broadcast loop.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(sendWiFiPwdTaskRun){
						sendWiFiPwdTaskRun = false;
					}
				}
			}, 20000);
			handler.post(progressTask);
			try {
				// `progressTask` never pushes progress to max, so this loop ends through the send
				// flag (cleared by the timer or the UDP receiver) or through the break.
				while(sendWiFiPwdTaskRun && circleProgressBar.getProgress() < circleProgressBar.getMax()){
					boolean res = smartConfig.startConfig(wifiPwd);
					LogUtil.showMsg(TAG + " config do----------res:" + res + ",udpReceiver:" + udpDataReceiverTaskRun);
					// A false result while the receiver is still running stops both the receiver
					// and the progress.
					if (!res && udpDataReceiverTaskRun) {//只配置一次
						udpDataReceiverTaskRun = false;
						handler.removeCallbacks(progressTask);
						break;
					}
					SystemClock.sleep(delay_time);
				}
			} catch (OneShotException e) {
				LogUtil.showMsg(TAG + " OneShotException--------e:" + e.getMessage());
				handler.removeCallbacks(progressTask);
				handler.sendEmptyMessage(MSG_NETWORK_NOT_SUPPORT);
			} finally {
				// Also ends the receive loop, so when no reply came `UdpDataReceiver` moves on to
				// `testServer`.
				udpDataReceiverTaskRun = false;
				smartConfig.stopConfig();//停止配置
			}
			return false;
		}
	}
	/**
	 * 获取deviceid
	 * @param os
	 * @param is
	 * @return
	 * @throws SocketException
	 * @throws IOException
	 */
	private boolean getDeviceId(OutputStream os, InputStream is)
			throws SocketException, IOException {
		// Sends a 7-byte request and reads once into a 100-byte buffer. Only a 37-byte reply is
		// accepted, and I/O errors propagate to the caller.
		boolean res = true;
		LogUtil.showMsg(TAG + " socket----configNox---------1");
		byte[] sendData = new byte[7];
		sendData[0] = (byte) 0xAC;
		sendData[1] = (byte) 0x98;
		sendData[2] = 0x01;
		// The length byte is the frame size minus the 6 header bytes: 1 here and 2 for the 8-byte
		// frame below.
		sendData[3] = (byte) (sendData.length - 6);
		sendData[5] = 0x02;
		sendData[6] = (byte) 0xA3;
		os.write(sendData);
		os.flush();
		byte[] receive = new byte[100];
		int len = is.read(receive);
		LogUtil.showMsg(TAG + " socket-----configNox-----2---len:" + len);
		if (len != 37) {
			res = false;
		} else {
		    luna = new Nox();
		    // The id is taken from bytes 6–19 and the name from bytes 20–33, each trimmed of
		    // padding.
		    luna.deviceId = new String(receive, 6, 14).trim();
		    luna.deviceName = new String(receive, 20, 14).trim();
		    LogUtil.showMsg(TAG + " socket----configNox---------deviceId:" + luna.deviceId + ",name:" + luna.deviceName);
		    // The follow-up frame is written without waiting for any reply.
		    byte[] sendData2 = new byte[8];
		    sendData2[0] = (byte) 0xAC;
		    sendData2[1] = (byte) 0x98;
		    sendData2[2] = 0x03;
		    sendData2[3] = (byte) (sendData2.length - 6);
		    sendData2[5] = 0x04;
		    sendData2[7] = (byte) 0xEC;
		    os.write(sendData2);
		    os.flush();
		}
		return res;
	}
	
	/**
	 * Used in oneKey mode once a device address is known; it only reads the device id over TCP,
	 * and success then goes through `MSG_CONFIGURE_SUCCESS`.
	 */
	private void configNox(String server_ip) {
		Socket socket = null;
		try {
			socket = new Socket(server_ip, PORT);
			socket.setSoTimeout(10 * 1000);
			OutputStream os = socket.getOutputStream();
			InputStream is = socket.getInputStream();
			LogUtil.showMsg(TAG + " configNox ------------0");
			if (getDeviceId(os, is)) {
				handler.sendEmptyMessage(MSG_CONFIGURE_SUCCESS);
			} else {// 失败
				handler.removeCallbacks(progressTask);
				handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
			}
			is.close();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			handler.removeCallbacks(progressTask);
			handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
		} finally{
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Listens for any UDP reply to the smart-config broadcast, then contacts the sender or falls
	 * back to the subnet scan.
	 */
	class UdpDataReceiver implements Runnable {
		private String address = null;
		@Override
		public void run() {
			DatagramSocket datagramSocket = null;
			try {
				byte[] message = new byte[100];
				datagramSocket = new DatagramSocket(PORT+1);
				datagramSocket.setBroadcast(true);
				// The 1 s timeout returns control to the loop every second so that a cleared flag
				// is noticed.
				datagramSocket.setSoTimeout(1000);
				DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
				wifiLock.acquire();
				while (udpDataReceiverTaskRun) {
					try {
						datagramSocket.receive(datagramPacket);
						address = datagramPacket.getAddress().getHostAddress();
						LogUtil.showMsg("UdpDataReceiver address:" + address);
						// Senders ending in ".1" do not stop the loop, but `address` still keeps
						// them, so if only such packets arrive `configNox` targets that sender.
						if (!TextUtils.isEmpty(address)) {
							if (!address.endsWith(".1")) {
								udpDataReceiverTaskRun = false;
								sendWiFiPwdTaskRun = false;
								break;
							}
						}
					} catch (IOException e) {
						LogUtil.showMsg("UdpDataReceiver exception e:" + e.getMessage());
					}
				}
				wifiLock.release();
			} catch (IOException e) {
				LogUtil.showMsg("socet config err---------:" + e.getMessage());
				e.printStackTrace();
				handler.removeCallbacks(progressTask);
				handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);// 配置失败
			}finally{
				if (datagramSocket != null) {
					datagramSocket.close();
					datagramSocket.disconnect();
				}
			}
			LogUtil.showMsg(TAG + " socket-------------address:" + address);
			if (!TextUtils.isEmpty(address)) {
				// Waits 3 s before opening TCP to the device that replied.
				SystemClock.sleep(3 * 1000);
				configNox(address);
			} else {
				testServer();
			}
		}
	}
	
	/**
	 * Posts deviceType 2 with the device id and name. On status 0 it refreshes the cached device
	 * list; on any other status it keeps the server's "msg" for the failure view.
	 */
	class BindTask extends BaseTask<Void, Void, Boolean> {
		private String errMsg;
		BindTask(Context context) {
			super(context);
		}
		@Override
		protected void onPreExe() {
			tvProgressMsg.setText(R.string.binding);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Map<String, String> args = new HashMap<String, String>();
				args.put("deviceType", String.valueOf(2));
				args.put("deviceId", luna.deviceId);
				args.put("deviceName", luna.deviceName);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_BIND_DEVICE, args);
				LogUtil.showMsg(TAG + " bind res:" + res);
				LogCustom.w(TAG, " bind res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					int status = json.optInt("status");
					if (status == 0) {
						SleepApplication.getScreenManager().uploadWifiName(ssid.replace("\"", ""));
						String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
						LogUtil.showMsg(TAG + " deviceRes:" + deviceRes);
						LogCustom.w(TAG, " deviceRes:" + deviceRes);//获取设备列表,下次直接使用本地数据
						if (deviceRes != null) {
							JSONObject json1 = new JSONObject(deviceRes);
							int status1 = json1.optInt("status");
							if (status1 == 0) {
								JSONArray jsonArr = json1.optJSONArray("data");
								String deviceInfo = "";
								if (jsonArr != null) {
									deviceInfo = jsonArr.toString();
								}
								// Stores an empty string when the response has no "data" array,
								// and the parser receives the same value.
								loginPref.edit().putString("deviceInfo", deviceInfo).commit();
								JsonParser.parseDeviceInfo(deviceInfo);
							}
						}
						LogUtil.showMsg(TAG + " bind ok from:" + from + ",reston:" + (GlobalInfo.userInfo.bleDevice == null));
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
			// On success the progress is forced full, `dServer` becomes the app-wide device
			// server, and the alarm is cancelled before the next screen is chosen.
			super.onPostExecute(result);
			if (result) {
				handler.removeCallbacks(progressTask);
				circleProgressBar.setProgress(circleProgressBar.getMax());
				tvProgressTitle.setText(R.string.bind_success);
				tvProgressMsg.setText(R.string.connecting);
				SleepApplication.getScreenManager().setDeviceServer(dServer);
				ClockHelper.cancelAlarm(mContext);  
				LogUtil.showMsg(TAG + " bind ok from:" + from + ",lunaV:" + GlobalInfo.noxVerInfo);
				// Only these entry points check for newer firmware; every other `from` value goes
				// straight to the next screen through `socketHandler`.
				if ("createAccount".equals(from) || "myDevice".equals(from)) {//创建账号或我的设备进来
					if (GlobalInfo.noxVerInfo.newVerCode > GlobalInfo.userInfo.nox.versionCode) {
						 LongSocketUpdateInfo updateInfo = new LongSocketUpdateInfo();
						 // The version is scaled by 100 and cast to short; for example, a
						 // newVerCode of 3 becomes 300.
						 LongSocketUpdateInfo.DeviceAndVersion deviceAndVersion =  new LongSocketUpdateInfo.DeviceAndVersion((short) 2,(short)(GlobalInfo.noxVerInfo.newVerCode *100.0F));
						 updateInfo.addDevices(deviceAndVersion);
						 Intent intent = new Intent(mContext, SocketUpdateActivity.class);
						 intent.putExtra("from", from);
						 intent.putExtra("LongSocketUpdateInfo", updateInfo);
					     startActivity4I(intent);
						 exit();
					} else {
						socketHandler.sendEmptyMessage(0);
					}
				} else {//其它
					socketHandler.sendEmptyMessage(0);
				}
			} else {
				handler.removeCallbacks(progressTask);
				initFailView(getString(R.string.bind_fail),errMsg,false);
			}
		}
	}
	
	/**
	 * Result codes: 1 already bound, 0 not bound (the online wait is started), -1 empty response
	 * or exception.
	 */
	class CheckBindTask extends BaseTask<Void, Void, Integer>{
		
		public CheckBindTask(Context context) {
			super(context);
		}
		
		@Override
		public void onCancel() {
			super.onCancel();
			handler.removeCallbacks(progressTask);
			handler.sendEmptyMessage(MSG_CONNECT_SERVER_FAIL);
		}
		
		@Override
		protected void onPreExe() {
			tvProgressMsg.setText(R.string.check_bind);
		}
		
		@Override
		protected Integer doInBackground(Void... ps) {
			Map<String, String> args = new HashMap<String, String>();
			args.put("deviceType", String.valueOf(2));
			args.put("deviceId", luna.deviceId);
			args.put("deviceName", luna.deviceName);
			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_CHECK_BIND, args);
				LogUtil.showMsg(TAG + " checkbind res:" + res);
				if (!TextUtils.isEmpty(res)) {
					// A bound device stops the flow with the "OK" failure view, whose button
					// returns to `goBack`.
					if (JsonParser.parseBooleanRes(res)) {//已经绑定
						handler.removeCallbacks(progressTask);
						handler.sendEmptyMessage(MSG_DEVICE_BINDED);
						return 1;
					}
					//未被绑定
					handler.post(waitLightOnLineTask);
					return 0;
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return -1;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only -1 is handled here, because results 1 and 0 already sent their messages from
			// the background thread.
			if (result == -1) {
				handler.removeCallbacks(progressTask);
				handler.sendEmptyMessage(MSG_CONNECT_SERVER_FAIL);
			}
		}
	}
	
	/**
	 * 
	 * @param titleRes stringId
	 * @param msgRes stringId
	 * @return void
	 */
	private void initFailView(int titleRes,int msgRes,boolean isDeviceBindedErr){
		// A resource id of 0 leaves that text null, which clears the view.
		String title = null;
		String msg = null;
		if (titleRes != 0) {
			title = getString(titleRes);
		}
		if (msgRes != 0) {
			msg = getString(msgRes);
		}
		initFailView(title, msg,isDeviceBindedErr);
	}
	
	private void initFailView(String title,String msg,boolean isDeviceBindedErr){
		tvProgressTitle.setText(title);
		tvProgressMsg.setText(msg);
		ivProgressIcon.setImageResource(R.drawable.icon_red);
		btnRetry.setVisibility(View.VISIBLE);
		// The "OK" label marks the already-bound case, and `onSleepClick` recognises it by
		// comparing the button text.
		btnRetry.setText(isDeviceBindedErr ? R.string.ok : R.string.retry);
		// The manual-setting link appears only in oneKey mode and never for an already-bound
		// device.
		if (isOneKeySetting() && !isDeviceBindedErr) {
			tvHandSetting.setVisibility(View.VISIBLE);
			tvHandSetting.getPaint().setFlags(8);//下划线
			tvHandSetting.getPaint().setAntiAlias(true);//去掉锯齿
		} else {
			tvHandSetting.setVisibility(View.GONE);
		}
	}

	/**
	 * Codes 0 (sent by `BindTask`) and 256 both open `SetSleepHelperModelActivity` with this
	 * screen's extras and then close this one.
	 */
	private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(false) {
		@Override
		public void handleMessage(android.os.Message msg2) {
			super.handleMessage(msg2);
			switch (msg2.what) {
			case 0:
			case 256:
				Intent intent = new Intent(mContext, SetSleepHelperModelActivity.class);
				intent.putExtras(getIntent().getExtras());
				startActivity4I(intent);
				exit();
				break;
			}
		};

		@Override
		public Activity getActivity() {
			return ConfigureLuna2Activity.this;
		}
	};
	
	@Override
	public void onSleepClick(View v) {
		if (v == btnRetry) {
			// Retry routing: "OK" goes back; the "wifi" tag reopens Wi-Fi setup; otherwise oneKey
			// returns to `AddNoxActivity` and manual mode to `HandSettingActivity`.
			if (getString(R.string.ok).equals(btnRetry.getText())) {
				goBack();
			} else {
				Object tag = btnRetry.getTag();
				if (tag != null && "wifi".equals(tag)) {//NoxDectial  OnlyNoxSetting   重新配置wifi
					Intent intent = new Intent(mContext,ConfigureLuna1Activity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("from", "NoxDetail");
					startActivity4I(intent);
					exit();
				} else {
					if (isOneKeySetting()) {
						Intent intent = new Intent(mContext,AddNoxActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtras(getIntent().getExtras());
						startActivity4I(intent);
						exit();
					} else {
						Intent intent = new Intent(mContext,HandSettingActivity.class);//手动设置一直都是上一个页面进来的
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtras(getIntent().getExtras());
						startActivity4I(intent);
						exit();
					}
				}
			}
		} else if (v == tvHandSetting) {
			// The same extras are passed on with type "hand", and this screen stays open
			// underneath.
			Intent intent = new Intent(mContext,HandSettingActivity.class);
			Bundle bundle = getIntent().getExtras();
			bundle.putString("type", "hand");
			intent.putExtras(bundle);
			startActivity4I(intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through `goBack`, so it is refused while configuration is still running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void goBack(){
		// Leaving is blocked until `ConfigureTask` reaches FINISHED; socket or scan threads it
		// started may still be running afterwards.
		if(configureTask != null && configureTask.getStatus() != AsyncTask.Status.FINISHED){
			DialogUtil.showTips(mContext,R.string.config_wifi_not_exit);
		}else{
			// The device server is re-initialised before leaving, by any route.
			LoginHelper.initDeviceServer();
			 
			if ("NoxDetail".equals(from)) {//配置wifi进来
				Intent intent = new Intent(mContext,NoxDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity4I(intent);
				exit();
			} else if ("createAccount".equals(from)) {//创建账号进来
				startActivity(MainActivity.class);
				exit();
			} else if ("myDevice".equals(from)) {//我的设备
				Intent intent2 = new Intent(this, MainActivity.class);
				intent2.putExtra("tabIndex", (byte) 2);
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent2);
				exit();
			} else {
			   exit();
			}
		}
	}
}
