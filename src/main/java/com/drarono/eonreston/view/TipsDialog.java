/*
 * Shows a modal message dialog whose title and text come from setInfo. setInfo must be called
 * before the dialog is first shown, because onCreate reads the values then. The OK button closes
 * the dialog and then calls any listener given to setOKListener.
 */
package com.drarono.eonreston.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.drarono.eonreston.R;

public class TipsDialog extends Dialog {
	
	private int titleRes,msgRes;
	private String msg;
	private TextView tvTitle,tvMsg;
	private View.OnClickListener okListener;

	public TipsDialog(Context context) {
		super(context, R.style.myDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_tips);
		setCanceledOnTouchOutside(false);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.4f;
		getWindow().setAttributes(lp);
		
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvMsg = (TextView) findViewById(R.id.tv_msg);
		
		// A title id of 0 hides the title view.
		if(titleRes == 0){
			tvTitle.setVisibility(View.GONE);
		}else {
			tvTitle.setText(titleRes);
		}
		
		String message;
		// A nonzero message id wins over the string, since setInfo(int, String) leaves msgRes as
		// it was.
		if(msgRes == 0){
			message = msg;
		}else {
			message = getContext().getString(msgRes);
		}
		tvMsg.setText(message);
		
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss is called before okListener runs.
				dismiss();
				if(okListener != null){
					okListener.onClick(v);
				}
			}
		});
	}

	public void setInfo(int title,int msg) {
		this.titleRes = title;
		this.msgRes = msg;
	}
	
	public void setInfo(int title,String msg) {
		this.titleRes = title;
		this.msg = msg;
	}

	public void setOKListener(View.OnClickListener l) {
		this.okListener = l;
	}
}
