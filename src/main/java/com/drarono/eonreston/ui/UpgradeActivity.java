/*
 * Shows release notes for either the app or the Reston device, chosen by the "type" extra, then
 * runs `UpgradeTask` to download the package to external storage. For the app it then opens the
 * installer; for the device it streams the file over Bluetooth in 1024-byte chunks. Background
 * progress and failures reach the UI through `onProgressUpdate`, which calls `setProgressText` or
 * swaps in the retry, OK and cancel buttons. `versionInfo` holds the same object as
 * `GlobalInfo.appVerInfo` or `GlobalInfo.bleVerInfo`, and identity comparisons against those
 * globals choose every branch. `goBack` routes by the "from" extra and refuses to leave while the
 * task has not finished.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.VersionInfo;
import com.drarono.eonreston.bluetooth.BleHelper;
import com.drarono.eonreston.bluetooth.DataPacket;
import com.drarono.eonreston.ui.help.UploadDeviceVersionTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.ExternalStorageUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**===========================Description================================<br>
 * 版本更新页面，包含app更新和Reston设备更新<br>
 */
public class UpgradeActivity extends BaseActivity {
	/**
	 * Assigned by reference in `initUI`; the later `==` checks against the two globals rely on
	 * that.
	 */
	private VersionInfo versionInfo;//版本信息（APP或Reston）
	
	private View updateInfoLayout,updateProgressLayout;//更新信息布局，更新上传文件布局
	//更新信息布局子控件------start--------
	private TextView tvUpdateInfo;//更新提示TextView
	private Button btnStartUpgrade,btnIgnore;//升级、忽略
	//更新上传文件布局子控件------start--------
	private TextView tvMsg;//更新信息提示语
	private ProgressBar proBar;//更新进度
	private Button btnRetry,btnFeedback;//重试、反馈
	/**
	 * While non-null and not FINISHED, `goBack` shows a tip instead of leaving.
	 */
	private UpgradeTask upgradeTask;//文件更新任务
	
    private BleHelper bleHelper;//蓝牙处理类
	
	/**
	 * Matched in `goBack` against "login1", "login2", "createAccount", "setMainAccount",
	 * "myDevice" and "monitor"; any other value, including null, just exits.
	 */
	private String from;//源页面标识
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		
		//更新信息布局子控件------start--------
		updateInfoLayout = findViewById(R.id.layout_updateinfo);
		updateProgressLayout = findViewById(R.id.layout_updateprogress);
		tvUpdateInfo = (TextView) findViewById(R.id.tv_updateinfo);
		//更新上传文件布局子空间------start--------
		tvMsg = (TextView) findViewById(R.id.tv_msg);
		proBar = (ProgressBar) findViewById(R.id.progress);
		btnStartUpgrade = (Button) findViewById(R.id.btn_upgrede);
		btnIgnore = (Button) findViewById(R.id.btn_ignore);
		btnRetry = (Button) findViewById(R.id.btn_retry);
		btnFeedback = (Button) findViewById(R.id.btn_feedback);
		// Lets long release notes scroll inside the TextView.
		tvUpdateInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnStartUpgrade.setOnClickListener(this);
		btnIgnore.setOnClickListener(this);
		btnRetry.setOnClickListener(this);
		btnFeedback.setOnClickListener(this);
	}
	
	@Override
	protected void initUI() {
		from = getIntent().getStringExtra("from");
		short type = getIntent().getShortExtra("type", (short) -1);
		bleHelper = BleHelper.getInstance(UpgradeActivity.this);
		String title = null;
		// A missing extra gives -1, so anything other than 1, 3, 5 or 7 selects the app update.
		if(type != 1 && type != 3 && type != 5 && type != 7) {//非设备类型时为APP更新
			versionInfo = GlobalInfo.appVerInfo;
			title = getString(R.string.upgrade_app_title,versionInfo.newVerName);
		} else {
			versionInfo = GlobalInfo.bleVerInfo;
			title = getString(R.string.upgrade_dev_title,versionInfo.newVerName);
		}
		LogUtil.showMsg(TAG+" initUI from:"+from+",type:"+type);
		
		//更新提示信息设置
		String msg = versionInfo.updateInfo;
		tvTitle.setText(title);
		//解析更新提示信息
		if(!TextUtils.isEmpty(msg) && msg.indexOf("[") != -1 && msg.indexOf("]") != -1) {
			try {
				String tmp = "";
				JSONArray jaMsg = new JSONArray(msg);
				int size = jaMsg.length();
				for(int i=0; i<size; i++) {
					tmp += jaMsg.optString(i)+"\n";
				}
				msg = tmp;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		tvUpdateInfo.setText(msg);
		
		LogUtil.showMsg(TAG+" versionInfo:"+versionInfo);
		// With updateType 2 the user cannot dismiss the page; in `goBack` the "login2" and
		// "createAccount" routes also do nothing in that case.
		if(versionInfo.updateType == 2) {
			ivLeft.setVisibility(View.GONE);
			btnIgnore.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSleepClick(View v) {
		if(v == ivLeft) {//返回键
			goBack();
		} else if(v == btnStartUpgrade) {//开始更新
			if(!ExternalStorageUtil.isSDCardAvailable()){//外部存储不可能用
				Toast.makeText(mContext, R.string.cant_download_upgrade_package, 0).show();
			} else if(ExternalStorageUtil.getSDCardFreeSize() < 20*1024*1024) {//可用空间少于20M
				Toast.makeText(mContext, R.string.sdcard_free_space_not_enough, 0).show();
			} else {
				upgradeTask = new UpgradeTask();
				upgradeTask.execute();
			}
		} else if(v == btnIgnore) {//忽略
			goBack();
		} else if(v == btnRetry) {//重试
			// This button is both "retry" and "ok": `onPreExecute` sets the retry label, and a
			// successful device upgrade switches it to ok, so the label text picks the action.
			String btnText = btnRetry.getText().toString();
			if(btnText.equals(getString(R.string.retry))) {
				if(!ExternalStorageUtil.isSDCardAvailable()){//外部存储不可能用
					Toast.makeText(mContext, R.string.cant_download_upgrade_package, 0).show();
				} else if(ExternalStorageUtil.getSDCardFreeSize() < 20*1024*1024) {//可用空间少于20M
					Toast.makeText(mContext, R.string.sdcard_free_space_not_enough, 0).show();
				} else {
					String title = null;
					if(versionInfo == GlobalInfo.bleVerInfo)
						title = getString(R.string.upgrade_dev_title,versionInfo.newVerName);
					else
						title = getString(R.string.upgrade_app_title,versionInfo.newVerName);
					
					tvTitle.setText(title);
					// Resets the percentage text to 0 before the new task starts.
					setProgressText(UpgradeTask.PROGRESS_UPGRADE, 0);
					upgradeTask = new UpgradeTask();
					upgradeTask.execute();
				}
			} else {//ok
				LogUtil.showMsg(TAG+" upgrade reston ok-----------");
				goBack();
			}
		} else if(v == btnFeedback) {//反馈
			goBack();
		}
	}

	
	//------------------------------------------------------------------------------------------
	/**
	 * 返回
	 */
	private void goBack() {
		
		LogCustom.w(TAG, "-----goBack----");
		LogCustom.w(TAG, "-----goBack--0--from: " +from);
		// A task that is PENDING or RUNNING counts as upgrading, so the back key, ignore and
		// feedback are all blocked until it finishes.
		if(upgradeTask != null && upgradeTask.getStatus() != AsyncTask.Status.FINISHED) {//更新中，不允许退出
			DialogUtil.showTips(mContext, R.string.upgrading_not_exit);
		} else {
			LogCustom.w(TAG, "-----goBack--1--from: " +from);
			if("login1".equals(from)) {//1代码源页面为登录页
				Intent intent = new Intent(mContext,Login1Activity.class);
				intent.putExtra("from", "upgrade");
				startActivity4I(intent);
				exit();
			} else if("login2".equals(from)) {//2设置源页面为自动登录页
				// A successful download sets updateType to 0, so after success this route proceeds
				// even for a forced update.
				if(versionInfo.updateType != 2) go2Main();
			} else if("createAccount".equals(from)) {//源页面为注册页面
				if(versionInfo.updateType != 2) go2SetAutoStart();
			} else if("setMainAccount".equals(from)) {
				if (NetWorkUtil.isNetworkConnected(this)) {
					startActivity(DownHistoryActivity.class);
				}else {
					startActivity(MainActivity.class);
				}
				// Removed through the screen manager instead of `exit()`.
				SleepApplication.getScreenManager().popActivity(this);
			} else if("myDevice".equals(from)) {
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tabIndex", (byte)2);
				startActivity4I(intent);
			} else if("monitor".equals(from)) {
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tabIndex", (byte)4);
				startActivity4I(intent);
				exit();
			}else {
				exit();
			}
		}
	}
	
	
	/**
	 * Picks the app or device format string and colours the text between the first and last space.
	 * For example, in "a 45 b", sIdx = 1 and eIdx = 4, so the span covers "45".
	 */
	private void setProgressText(int type,int progress) {
		String pro = null;
		if(versionInfo == GlobalInfo.appVerInfo) {
			if(type == UpgradeTask.PROGRESS_UPGRADE) {
				pro = getString(R.string.download_upgrade_package,progress);
			}
		} else if(versionInfo == GlobalInfo.bleVerInfo) {
			if(type == UpgradeTask.PROGRESS_UPGRADE) {
				pro = getString(R.string.upgrade_dev_tips,progress);
			} 
		}
		int sIdx = pro.indexOf(" ");
		int eIdx = pro.lastIndexOf(" ");
		SpannableString span = new SpannableString(pro);
		span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.userinfo_field)), sIdx+1, eIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvMsg.setText(span);
		proBar.setProgress(progress);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes through the same checks as the on-screen back button and is
		// always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	//------------------------------------------------------------------------------------------
	/**
	 * 跳转到主页
	 */
	private void go2Main() {
		startActivity(MainActivity.class);
		exit();
	}
	
	/**
	 * 跳转到设置自动启动页面
	 */
	private void go2SetAutoStart() {
		Intent intent = new Intent(mContext,SetAutoStartActivity.class);
		// Passes every incoming extra on to the next page.
		intent.putExtras(getIntent().getExtras());
		startActivity4I(intent);
		exit();
	}
	
	
	/**===========================Description================================<br>
	 * 升级文件下载及设备升级任务<br>
	 */
	private final class UpgradeTask extends AsyncTask<Void, Integer,Void> {
		/**
		 * Published alone; `onProgressUpdate` reads only values[0] for it.
		 */
		static final int UPGRADE_FAIL = -1;//更新失败
		/**
		 * Published with a percentage as the second value; a value of 100 is treated as
		 * completion.
		 */
		final static int PROGRESS_UPGRADE = 1;//下载进度
		/**
		 * Kept after the download so the completion handler can hand it to the package installer.
		 */
		private File tmpFile;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateInfoLayout.setVisibility(View.GONE);
			updateProgressLayout.setVisibility(View.VISIBLE);
			proBar.setVisibility(View.VISIBLE);
			proBar.setProgress(0);
			btnRetry.setVisibility(View.GONE);
			btnFeedback.setVisibility(View.GONE);
			btnRetry.setText(R.string.retry);
			
			// Cleared again only on failure or at 100% for the device flow.
			if(versionInfo == GlobalInfo.bleVerInfo) GlobalInfo.RESTON_UPGRADING = true;//Reston升级中
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				publishProgress(PROGRESS_UPGRADE,0);
				HttpURLConnection conn = HttpUtil.getConnection(versionInfo.fileUrl);
				// A connection or read that stalls for 3 seconds throws IOException, which is
				// reported as a failure.
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(3000);
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
					InputStream is = conn.getInputStream();
					int fileSize = conn.getContentLength();
					LogUtil.showMsg(TAG+" download file size:"+fileSize);
					File dir = new File(Environment.getExternalStorageDirectory()+"/reston/");
					if(!dir.exists()) dir.mkdirs();
					
					// Uses the URL's last path segment as the file name, so ".../x/app.apk" gives
					// "app.apk"; a URL with no slash falls back to "tmp.dat".
					String filename = "tmp.dat";
					int idx = versionInfo.fileUrl.lastIndexOf("/");
					if(idx != -1) filename = versionInfo.fileUrl.substring(idx+1);
					tmpFile = new File(dir, filename);
					if(tmpFile.exists()) tmpFile.delete();
					FileOutputStream fos = new FileOutputStream(tmpFile);
					// A fiftieth of the size, clamped to 1024–102400 bytes: 2,000,000 gives
					// 40,000, 10,000,000 gives 102,400, and an unknown length (-1) gives 1024.
					int bufSize = fileSize/50;
					if(bufSize > 100*1024) bufSize = 100*1024;
					if(bufSize <= 0) bufSize = 1024;
					byte[] buffer = new byte[bufSize];
		            int len = -1;
		            int total = 0;
		            while((len = is.read(buffer)) != -1){
		            	fos.write(buffer, 0, len);
		            	total += len;
		            	// Only the app download reports progress per read; it sleeps 30 ms per
		            	// read when the file exceeds 50 buffers (for example 10,000,000 / 102,400
		            	// = 97) and 40 ms otherwise.
		            	if(versionInfo == GlobalInfo.appVerInfo){
		            		publishProgress(PROGRESS_UPGRADE,(int)((float)total/fileSize*100));
		            		if(fileSize/bufSize > 50) {
		            			SystemClock.sleep(30);
		            		} else {
		            			SystemClock.sleep(40);
		            		}
		            	}
		            }
		            fos.flush();fos.close();is.close();
		            LogUtil.showMsg(TAG+" write file total:"+total);
		            
		            // Fewer bytes than Content-Length counts as a broken download.
		            if(total < fileSize) {
		            	publishProgress(UPGRADE_FAIL);
		            } else if(versionInfo == GlobalInfo.bleVerInfo){//Reston升级
		            	// The first two characters of deviceId become the two bytes of the
		            	// current-version header.
		            	String deviceIdString = GlobalInfo.userInfo.bleDevice.deviceId.substring(0, 2);
						DataPacket.Version ver = new DataPacket.Version((byte)deviceIdString.charAt(0), (byte)deviceIdString.charAt(1));
						// Needs a value like "1.5" that splits into exactly two numeric parts
						// (major 1, minor 5); anything else fails.
						String[] devVerAry = String.valueOf(versionInfo.newVerCode).trim().split("\\.");
						if(devVerAry != null && devVerAry.length == 2) {
							int major = Integer.valueOf(devVerAry[0]),minor = Integer.valueOf(devVerAry[1]);
							// Sends old version, new version, file size and the two CRCs, each CRC
							// cast to its low 32 bits.
							DataPacket.UpdateSummary updateSummary = new DataPacket.UpdateSummary(ver, new DataPacket.Version((byte)(major&0xFF), (byte)(minor&0xFF)), fileSize, (int)(versionInfo.crcDes&~0L), (int)(versionInfo.crcBin&~0L));
							// Chunks are sent only if the summary is accepted.
							if(bleHelper.sendUpdateSummary(updateSummary, 1000, 4)) {
								int startIndex = 0;//起始位置
								int length;//文件总长度
								int remain = length = (int)tmpFile.length();//剩余长度
								LogUtil.showMsg(TAG+" sendUpdateSummary length:"+length);
								InputStream in = new FileInputStream(tmpFile);
								// Sends chunks of up to 1024 bytes, each with its start offset.
								// For example, 2500 bytes go as 1024 at 0, 1024 at 1024 and 452 at
								// 2048, giving progress 40, 81 and 100. Only the final chunk uses
								// 6000 instead of 3000 as the second argument.
								while(remain > 0){
									//buffer
									byte[] buff = new byte[remain > 1024 ? 1024 : remain];
									in.read(buff);
									DataPacket.UpdateDetail updateDetail = new DataPacket.UpdateDetail(startIndex, (short)(buff.length&0xFFFF), buff);
									
									if(bleHelper.sendUpdateDetail(updateDetail, remain > 1024 ? 3000 : 6000, 5)) {
										startIndex += buff.length;
										remain -= buff.length;
										int progress = (int)((float)(length-remain)/length*100);
										if(progress == 100) SystemClock.sleep(6000);//进度100%时休眠6秒再更新界面
										publishProgress(PROGRESS_UPGRADE,progress);
									} else {
										// Stopping leaves remain above zero, which reports failure
										// below.
										break;
									}
								}
								in.close();
								if(remain > 0)  publishProgress(UPGRADE_FAIL);
								LogUtil.showMsg(TAG+" sendUpdateDetail remain:"+remain);
							} else {
								publishProgress(UPGRADE_FAIL);
							}
		            	} else {
		            		publishProgress(UPGRADE_FAIL);
		            	}
		            }
				} else {
					publishProgress(UPGRADE_FAIL);
				}
			} catch (IOException e) {
				e.printStackTrace();
				publishProgress(UPGRADE_FAIL);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Drops updates that arrive after the activity has started finishing.
			if(isFinishing() || isDestroyed()) return;
			int type = values[0];
			if(type == UPGRADE_FAIL) {//更新失败
				if(versionInfo == GlobalInfo.bleVerInfo) {//如果为Reston更新
					GlobalInfo.RESTON_UPGRADING = false;
					tvTitle.setText(R.string.dev_upgrade_fail);
					tvMsg.setText(R.string.dev_upgrade_fail1);
					proBar.setVisibility(View.GONE);
					btnRetry.setVisibility(View.VISIBLE);
					btnFeedback.setVisibility(View.VISIBLE);
					btnFeedback.setText(R.string.cancel);
				} else {
					tvTitle.setText(R.string.app_upgrade_fail);
					tvMsg.setText(R.string.package_download_fail);
					proBar.setVisibility(View.GONE);
					btnRetry.setVisibility(View.VISIBLE);
					btnFeedback.setVisibility(View.GONE);
				}
			} else if(type == PROGRESS_UPGRADE) {
				setProgressText(type, values[1]);
				
				if(values[1] == 100) {//更新完成
					// Resetting updateType lets `goBack` leave on the "login2" and "createAccount"
					// routes after a forced update.
					versionInfo.updateType = 0;
					if(versionInfo == GlobalInfo.bleVerInfo){//如果是设备更新
						GlobalInfo.RESTON_UPGRADING = false;
						tvMsg.setText(R.string.dev_upgrade_success);
						btnRetry.setVisibility(View.VISIBLE);
						btnRetry.setText(R.string.ok);
						btnFeedback.setVisibility(View.GONE);
						// Updates the globals so the rest of the app sees the new device version
						// without asking the device again.
						GlobalInfo.bleVerInfo.curVerCode = versionInfo.newVerCode;
						GlobalInfo.bleVerInfo.curVerName = versionInfo.newVerName;
						GlobalInfo.userInfo.bleDevice.versionCode = versionInfo.newVerCode;
						//上传设备版本到服务器
						HashMap<String, String> args = new HashMap<>();
						args.put("deviceType", String.valueOf(GlobalInfo.userInfo.bleDevice.getDeviceType()));
						args.put("deviceId", GlobalInfo.userInfo.bleDevice.deviceId);
						args.put("deviceVersion", String.valueOf(GlobalInfo.bleVerInfo.curVerName));
						new UploadDeviceVersionTask(args).execute();
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Opens the downloaded package through a file Uri, then closes every
						// activity tracked by the screen manager.
						intent.setDataAndType(Uri.fromFile(tmpFile), "application/vnd.android.package-archive");
						startActivity(intent);
						SleepApplication.getScreenManager().popAllActivity();
					}
				}
			}
		}
	}
}
