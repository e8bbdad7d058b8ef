/*
 * Upgrades the firmware of several devices one after another over the long socket connection,
 * showing a ready, progress, or result panel. The device list arrives as a serialized
 * LongSocketUpdateInfo in the launching intent. Pressing the upgrade button sends the command for
 * the device at updateDeviceIndex. Progress frames arrive through updatingCB and are parsed into
 * handler messages. The handler advances to the next device when the current one reports
 * completion, or switches to the error panel. After success, a reboot dialog is shown and
 * dismissing it leaves through back().
 */
package com.drarono.eonreston.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.LongSocketUpdateInfo;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.guide.NoxRebootDialog;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.renledex.socket.ByteUtils;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;

/**
 * 长包多个设备升级
 */
public class SocketUpdateActivity extends BaseActivity{
	public static final String SOCKETUPDATEINFO = "LongSocketUpdateInfo";
	public static final String NoxRebootDialogExit = "NoxRebootDialogExit";
	private static final String TAG = SocketUpdateActivity.class.getSimpleName();
	/**
	 * Screen states accepted by initUpdate: ready to upgrade, in progress, failed, succeeded.
	 */
	public static final byte CodeReadUpdate=1,CodeUpdating=2,CodeUpdateResult_Err=3,CodeUpdateResult_Success=4;
	private ImageView back;
	private TextView tv_title;
	private LongSocketUpdateInfo bean;
	private View updateInfo,updateing,result;
	private Button updateInfo_upgrede,result_ok;
	private ProgressBar updating_progress;
	private TextView updating_msg,result_msg;
	byte resultCode;
	/**
	 * Index into bean.getList() of the device being upgraded. It only moves forward, one step per
	 * completed device.
	 */
	private byte updateDeviceIndex=0;
	/**
	 * Label of the device the last accepted upgrade command targeted. Completion is only accepted
	 * from frames carrying this same label.
	 */
	private String currentLabel;

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// arg1 is the progress, arg2 the device state (1 means done, 2 means failed), and
				// obj the device label.
				case 2:// 更新进度
					setProgressText(msg.arg1, msg.obj==null?"":msg.obj.toString());
					if (msg.arg2 == 1&&msg.obj!=null&&currentLabel!=null&&currentLabel.equals(msg.obj.toString())) {
						// With three devices, completion at index 2 ends in success; at index 0 or
						// 1 the index is incremented and the next device's command is sent.
						if (updateDeviceIndex == bean.getList().size()-1) {
							initUpdate(CodeUpdateResult_Success);
						} else {
							updateDeviceIndex++;
							updateFireware();
						}
					} else if (msg.arg2 == 2) {
						initUpdate(CodeUpdateResult_Err);
					}
					break;
				case 4:
					// Reached 1000 ms after success. Dismissing the dialog runs back().
					NoxRebootDialog noxRebootDialog = new NoxRebootDialog(SocketUpdateActivity.this);
					noxRebootDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							back();
						}
					});
					noxRebootDialog.show();
					break;
			}
		}
	};

	private SocketCallBack updatingCB = new SocketCallBack() {

		@Override
		public void callBack(FrameBean bean) {
			// A message type of -1 is posted as a failure (arg2 2) with no label.
			if(bean.getMsgType()==-1){
				handler.obtainMessage(2, 0, 2).sendToTarget();
			}else{
				// Payload layout: 2-byte update type, 14-byte version text, 2-byte device state,
				// 1-byte state, then 1-byte progress, read at offsets 0, 2, 16, 18 and 19.
				byte[] data = bean.getMsgContent();
				int index=0;
				short updateType = ByteUtils.byte2short(data, index);
				index+=2;
				String version = new String(data, index, 14);
				index+=14;
				short deviceState = ByteUtils.byte2short(data, index);
				index+=2;
				byte state = data[index];
				index++;
				final byte complateProgress = (data[index]);
				index++;
				String str = getDeviceLabel(deviceState);
				SleepLog.e(getClass(),"收到升级信息："+complateProgress+",state:"+state);
				// Handed to the handler so the views are only updated from its message loop.
				handler.obtainMessage(2, complateProgress, state,str).sendToTarget();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.acitivty_socket_update);
		this.bean = (LongSocketUpdateInfo) getIntent().getExtras().getSerializable(SOCKETUPDATEINFO);
		// Called before findView, so the list is in its final order before any index into it is
		// used.
		bean.rankList();
		findView();
		LogUtil.showMsg(TAG+" onCreate-----------");
	}

	@Override
	protected void findView() {
		super.findView();
		updateInfo=findViewById(R.id.layout_updateinfo);
		updateing=findViewById(R.id.layout_updateprogress);
		result=findViewById(R.id.ll_result);
		back = (ImageView) findViewById(R.id.iv_back);
		back.setVisibility(View.GONE);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.SocketUpdate_title, ""));
		updateInfo_upgrede = (Button) findViewById(R.id.btn_upgrede);
		updateInfo_upgrede.setOnClickListener(this);
		updating_msg = (TextView) findViewById(R.id.tv_msg);
		updating_progress = (ProgressBar) findViewById(R.id.progress);
		result_msg = (TextView) findViewById(R.id.tv_updateResult);
		result_ok = (Button) findViewById(R.id.btn_result_ok);
		result_ok.setOnClickListener(this);
		initUpdate(CodeReadUpdate);
		// Registered only after the ready panel is shown, so progress frames never arrive before
		// the views exist.
		server.setUpdatingCB(updatingCB);
	}

	private void setProgressText(int progress,String label){
		String pro = getString(R.string.upgrade_dev_tips,progress);
		// Finds the first and last spaces in the progress text, the range given the field color
		// span.
		int  sIdx = pro.indexOf(" "),eIdx = pro.lastIndexOf(" ");
		SpannableString span = new SpannableString(pro);
		span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.userinfo_field)),sIdx+1,eIdx,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		updating_msg.setText(new StringBuilder(String.valueOf(label))
				.append(span).toString());
		updating_progress.setProgress(progress);
	}

	/**
	 * 切换界面
	 * */
	private void initUpdate(byte code) {
		// Once a final success or failure is recorded, a request for the opposite final state is
		// only logged and the screen stays as it is.
		if(resultCode==CodeUpdateResult_Success&&code==CodeUpdateResult_Err)
			LogCustom.e(TAG,"---initUpdate-----resultCode==CodeUpdateResult_Success&&code==CodeUpdateResult_Err");
		else if(resultCode==CodeUpdateResult_Err&&code==CodeUpdateResult_Success)
			LogCustom.e(TAG,"---initUpdate-----resultCode==CodeUpdateResult_Err&&code==CodeUpdateResult_Success");
		else {
			this.resultCode = code;
			switch (code) {
				case CodeReadUpdate:
					updateInfo.setVisibility(View.VISIBLE);
					updateing.setVisibility(View.GONE);
					result.setVisibility(View.GONE);
					break;
				case CodeUpdating:
					// The title counts from 1, e.g. index 1 of 3 devices gives "(2/3)".
					tv_title.setText(getString(R.string.SocketUpdate_title, ("(" + (updateDeviceIndex + 1) + "/" + bean.getList().size()) + ")"));
					updateInfo.setVisibility(View.GONE);
					updateing.setVisibility(View.VISIBLE);
					result.setVisibility(View.GONE);
					break;
				case CodeUpdateResult_Err:
					updateInfo.setVisibility(View.GONE);
					updateing.setVisibility(View.GONE);
					result.setVisibility(View.VISIBLE);
					tv_title.setText(getString(R.string.dev_upgrade_fail));
					result_msg.setText(R.string.SocketUpdate_ErrContent);
					break;
				case CodeUpdateResult_Success:
					tv_title.setText(getString(R.string.SocketUpdate_title, ""));
					updateInfo.setVisibility(View.GONE);
					// Success reuses the progress panel with a success message rather than the
					// result panel.
					updateing.setVisibility(View.VISIBLE);
					result.setVisibility(View.GONE);
					updating_msg.setText(R.string.dev_upgrade_success);
					handler.sendEmptyMessageDelayed(4, 1000);
					break;
				default:
					break;
			}
		}
	}

	public void back(){
		SleepLog.e(getClass(),"back:***********************");
		if(ActivityUtil.changeActivityIsAlive(this)) {
			if(server!=null) {
				// Cleared so that frames arriving after leaving no longer drive this screen's
				// handler.
				server.setUpdatingCB(null);// 返回时取消升级进度回调
			}
			Intent intent;
			String from = getIntent().getStringExtra("from");
			LogUtil.showMsg(TAG+" back from:"+from+"--------------");
			// Only the createAccount and myDevice entry points continue to
			// SetSleepHelperModelActivity. Every caller exits this screen.
			if ("createAccount".equals(from) || "myDevice".equals(from)) {
				intent = new Intent(mContext, SetSleepHelperModelActivity.class);
				intent.putExtra("from", from);
				startActivity4I(intent);
			}
			exit();
		}
	}

	@Override
	protected void onSleepClick(View v) {
		super.onSleepClick(v);
		switch (v.getId()) {
		case R.id.btn_upgrede:// 马上升级
			updateFireware();
			break;
		case R.id.btn_result_ok:
			back();
			break;
		}
	}


	private void updateFireware(){
		initUpdate(CodeUpdating);
		// Targets the device at updateDeviceIndex. A non-zero send result is posted as a failure
		// with an empty label.
		server.updateFireware(bean.getList().get(updateDeviceIndex), new SleepCallBack() {
			@Override
			public void sleepCallBack(int result, Object obj) {
				SleepLog.e(getClass(), "发送更新设备的指令结果：" + result);
				if (result != 0) {
					handler.obtainMessage(2, 0, 2,"").sendToTarget();
				}else{
					// Remembered only after the send succeeds, so completion frames for another
					// device type are not counted.
					currentLabel = getDeviceLabel(bean.getList().get(updateDeviceIndex).getDeviceState());
				}
			}
		});
	}

	private String getDeviceLabel(short deviceState){
		String str = null;
		// State 1 and 2 map to the two device labels. Any other value gives null, which never
		// matches currentLabel.
		switch(deviceState){
			case 1:
				str = getString(R.string.Label_RestOn);
				break;
			case 2:
				str = getString(R.string.Label_Nox);
				break;
		}
		return str;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed, so the screen can only be left from the result OK button
			// or the reboot dialog.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
