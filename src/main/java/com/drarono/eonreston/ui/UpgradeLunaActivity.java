/*
 * Plays an upgrade progress sequence. A background thread steps from 1 to 100 and posts each step
 * to a main-thread Handler, which moves the circular progress bar, counts the time label down and
 * sets the end-state buttons. At step 68 the thread stores a random boolean in the shared result
 * field. A false value stops the loop, and the Handler shows the failure state, where btnDone
 * starts a fresh run.
 */
package com.drarono.eonreston.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.view.CircleProgressBar;

import java.util.Random;

public class UpgradeLunaActivity extends BaseActivity{
	private ImageView ivProgressIcon;
	private CircleProgressBar circleProgressBar;
	private Button btnDone;
	private Button btnDont;
	private TextView tvSleepTips;
	private TextView tvProgressTips;
	private View layoutTips;
	private View layoutBtns;
	private boolean result;
	private int costTime = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_upgradeluna); 
        
        findView();
        initListener();
        initUI();  
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivProgressIcon = (ImageView) findViewById(R.id.iv_progress_icon); 
		circleProgressBar = (CircleProgressBar)findViewById(R.id.circle_progressbar);
		tvProgressTips = (TextView) findViewById(R.id.tv_progress_tips); 
		layoutTips = findViewById(R.id.layout_tips);
		layoutBtns = findViewById(R.id.layout_btns);
		tvSleepTips = (TextView) findViewById(R.id.tv_sleep_tip);
		btnDone = (Button) findViewById(R.id.btn_done);
		btnDont = (Button) findViewById(R.id.btn_dont);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnDone.setOnClickListener(this);
		btnDont.setOnClickListener(this);
	}

	@Override
	public void initUI() {
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        tvTitle.setText(R.string.upgrade_luna);
        
        tvProgressTips.setText(getString(R.string.upgrade_firmware_progress_tips, costTime));
        
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new UpgradeTask().start();
			}
		}, 100);
	}
	
	/**
	 * Built as a field initializer, so handleMessage runs on the main thread that creates the
	 * activity, where the views may be changed.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				int progress = msg.arg1;
				circleProgressBar.setProgress(progress);
				// Reads the result field as it is when the message is handled, not a value sent
				// with the message.
				if(!result){
					tvProgressTips.setText(R.string.upgrade_luna_fail);
			        layoutTips.setVisibility(View.GONE);
			        layoutBtns.setVisibility(View.VISIBLE);
			        
					btnDone.setText(R.string.retry);
					ivProgressIcon.setImageResource(R.drawable.icon_red);
				}else{
					if(progress%3 == 0){
						// With costTime 10 and progress 51, 10 * 0.49 = 4.9 is truncated to 4; the
						// label changes only on multiples of 3.
						int time = (int)(costTime*(1 - progress/100f));
						tvProgressTips.setText(getString(R.string.upgrade_firmware_progress_tips, time));
					}
					if(progress == 100){
						tvProgressTips.setText(R.string.upgrade_luna_success);
				        layoutTips.setVisibility(View.GONE);
				        layoutBtns.setVisibility(View.VISIBLE);
						btnDont.setVisibility(View.VISIBLE);
						btnDone.setText(R.string.bind_reston);
						btnDont.setText(R.string.dont);
					}
				}
				break;

			default:
				break;
			}
		}
	};
	
	private class UpgradeTask extends Thread{
		@Override
		public void run() {
			int i = 0;
			// Reset first so that a retry gets a new draw at step 68.
			result = true;
			while (result && i < 100) {
				i+=1;
				// On false the loop exits after posting this step, so a failed run ends at 68.
				if(i == 68){
					Random random = new Random();
					result = random.nextBoolean();
				}
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.arg1 = i;
				handler.sendMessage(msg);
				// Sleeps 0 to 79 ms per step, so a full run of 100 steps lasts under 8 seconds.
				SystemClock.sleep(new Random().nextInt(80));
			}
		}
	}

	@Override
	public void onSleepClick(View v) {
		if(v == ivLeft){
			exit();
		}else if(v == btnDone){
			// Restarts only after a failed run, and switches the icon back from red first.
			if(!result){
				ivProgressIcon.setImageResource(R.drawable.icon_color);
				new UpgradeTask().start();
			}
		}
	}
}
