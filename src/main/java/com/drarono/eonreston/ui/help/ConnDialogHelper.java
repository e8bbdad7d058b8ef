/*
 * Shows a connection dialog whose retry and report buttons both call the caller's listener. The
 * dialog cannot be dismissed by touching outside it. A result code picks its state: 66 shows text
 * and progress and disables both buttons; 65 marks getting up as allowed, fires the report
 * button's click and closes the dialog; any other code re-enables the buttons. connCb can be
 * called from any thread and forwards its result code through a Handler, which has no explicit
 * Looper and so must be created on a thread that has one.
 */
package com.drarono.eonreston.ui.help;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.server.SleepCallBack;

public class ConnDialogHelper {
	private Dialog dialog;
	private TextView content, connTxt;
	private Button retry, createReport;
	private View progressBar;
	private View.OnClickListener onClickListener;
	private boolean canGetup = false;
	
	public boolean isCanGetUp() {
		return canGetup;
	}

	public void setCanGetUp(boolean canGetUp) {
		this.canGetup = canGetUp;
	}

	public boolean dialogIsShowing(){
		// dialog is assigned in the constructor before anything else can call this.
		return dialog.isShowing();
	}
	
	public ConnDialogHelper(Context context, View.OnClickListener onClickListener,byte connResult){
		this.onClickListener = onClickListener;
		dialog  = new Dialog(context, R.style.myDialog);
		View dialogView = LayoutInflater.from(context).inflate(R.layout.dialg_conn_nox, null);
		content = (TextView) dialogView.findViewById(R.id.tv_content_begin);
		connTxt = (TextView)dialogView.findViewById(R.id.tv_conning);
		progressBar = (View)dialogView.findViewById(R.id.progress_conn);
		retry = (Button) dialogView.findViewById(R.id.btn_retry);
		retry.setOnClickListener(onClickListener);
		createReport = (Button)dialogView.findViewById(R.id.btn_createReport);
		createReport.setOnClickListener(onClickListener);
		// 65 is remapped before the first ConnResult, so a new dialog never closes itself at once.
		// For example, 65 becomes 67, which falls through to ConnReady.
		if(connResult == 65)
			connResult = 67;
		ConnResult(connResult);
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	public void ConnReady(){
		content.setVisibility(View.VISIBLE);
		connTxt.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		retry.setEnabled(true);
		createReport.setEnabled(true);
	}
	
	public void ConnIng(){
		content.setVisibility(View.GONE);
		connTxt.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		retry.setEnabled(false);
		createReport.setEnabled(false);
	}
	
	public void cancalDialog(){
		if(dialog != null){
			dialog.cancel();
		}
	}
	
	
	/**
	 * 处理连接结果
	 * 
	 */
	public void ConnResult(byte connResult) {

		if (connResult == 65) {
			setCanGetUp(true);
        	// Passes the createReport button as if it had been clicked, so the listener can tell
        	// this case apart by the view it receives.
        	onClickListener.onClick(createReport);
			cancalDialog();// 可以起床
		} else {
			if (connResult == 66) {
				ConnIng();
			} else {
				ConnReady();
			}
		}
	}

	public SleepCallBack connCb = new SleepCallBack() {
		
		@Override
		public void sleepCallBack(int result, Object obj) {
			
			// Only the result code is passed on, as arg1; the object argument is dropped.
			handler.obtainMessage(0, result,0).sendToTarget();
		}
	};

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes that arrive after the dialog has been closed are ignored.
			if(dialog!=null && dialog.isShowing()){
				int code = msg.arg1;
				if(code==66){
					ConnIng();	
				}else if(code==65){
					ConnResult((byte)65);//结果仍然由Dialog处理
				}else{
					ConnReady();
				}
			}
		};
	};
}
