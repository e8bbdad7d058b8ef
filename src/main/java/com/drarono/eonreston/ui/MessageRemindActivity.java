/*
 * Shows notification settings with five switches, where the new-message switch acts as a master
 * over the sleep advice and system notice switches. Turning the master on shows the body layout
 * and switches both children on, and turning it off hides the body. When a child is switched off
 * while the other child is already off, the master is switched off too. The vibrate and voice
 * switches share the listener, but no branch handles them.
 */
package com.drarono.eonreston.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.view.SlipButton;

/**
 * 通知提醒界面
 */
public class MessageRemindActivity extends BaseActivity {
	
	private SlipButton sbNewMsg;
	private SlipButton sbSleepAdvice;
	private SlipButton sbSysNotice;
	private SlipButton sbVibrate;
	private SlipButton sbVoice;
	
	/**
	 * Container shown or hidden along with the master switch.
	 */
	private View layoutBody;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messageremind);
		
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		
		sbNewMsg = (SlipButton) findViewById(R.id.receive_new_msg);
		sbSleepAdvice = (SlipButton) findViewById(R.id.sleep_advise);
		sbSysNotice = (SlipButton) findViewById(R.id.sys_notice);
		sbVibrate = (SlipButton) findViewById(R.id.vibrate);
		sbVoice = (SlipButton) findViewById(R.id.voice);
		
		layoutBody = findViewById(R.id.layout_body);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		sbNewMsg.SetOnChangedListener(onCheckChangedListener);
		sbSleepAdvice.SetOnChangedListener(onCheckChangedListener);
		sbSysNotice.SetOnChangedListener(onCheckChangedListener);
		sbVibrate.SetOnChangedListener(onCheckChangedListener);
		sbVoice.SetOnChangedListener(onCheckChangedListener);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.message_remind);
	}

	@Override
	public void onSleepClick(View v) {
		if(v == ivLeft){
			exit();
		}
	}
	
	private SlipButton.OnCheckChangedListener onCheckChangedListener = new SlipButton.OnCheckChangedListener() {
		
		@Override
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {
			// Checking the master also checks both children, so the body never opens with both of
			// them off.
			if(slipButton == sbNewMsg){
				if(checkState){
					layoutBody.setVisibility(View.VISIBLE);
					sbSleepAdvice.setChecked(true);
					sbSysNotice.setChecked(true);
				}else{
					layoutBody.setVisibility(View.GONE);
				}
			}else if(slipButton == sbSleepAdvice){
				// Example: system notice is already off and sleep advice is now switched off, so
				// both are off and sbNewMsg is set false.
				if ((!checkState) && (!sbSysNotice.isChecked())) {
					sbNewMsg.setChecked(false);
				}
			}else if(slipButton == sbSysNotice){
				if ((!checkState) && (!sbSleepAdvice.isChecked())) {
					sbNewMsg.setChecked(false);
				}
			}
			
		}
	};
}
