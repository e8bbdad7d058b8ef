/*
 * Runs the same upgrade progress flow as the Luna upgrade screen and reuses its layout. A
 * background thread posts steps 1 to 100 to a main-thread Handler, which updates the circular
 * progress bar and a countdown label. A random draw at step 68 decides failure, after which
 * btnDone offers a retry. At 100 the tips area is shown and the button row is hidden, and only
 * btnDone is looked up here.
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

public class UpgradeRestOnActivity extends BaseActivity{
	private ImageView ivProgressIcon;
	private CircleProgressBar circleProgressBar;
	private Button btnDone;
	private TextView tvSleepTips;
	private TextView tvProgressTips;
	private View layoutTips;
	private View layoutBtns;
	private boolean result;
	/**
	 * Starting value, in seconds, of the countdown label.
	 */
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
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnDone.setOnClickListener(this);
	}

	@Override
	public void initUI() {
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        tvTitle.setText(R.string.upgrade_reston);
        
        tvProgressTips.setText(getString(R.string.upgrade_firmware_progress_tips, costTime));
        
        // The first run begins 100 ms later from the Handler's queue rather than inside initUI.
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new UpgradeTask().start();
			}
		}, 100);
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				int progress = msg.arg1;
				circleProgressBar.setProgress(progress);
				// Failure is decided from the shared field, not from anything carried in the
				// message.
				if(!result){
					tvProgressTips.setText(R.string.upgrade_reston_fail);
			        layoutTips.setVisibility(View.GONE);
			        layoutBtns.setVisibility(View.VISIBLE);
			        
					btnDone.setText(R.string.retry);
					ivProgressIcon.setImageResource(R.drawable.icon_red);
				}else{
					if(progress%3 == 0){
						// Progress 51 gives (int)(10 * 0.49) = 4; the label is updated every third
						// step.
						int time = (int)(costTime*(1 - progress/100f));
						tvProgressTips.setText(getString(R.string.upgrade_firmware_progress_tips, time));
					}
					if(progress == 100){
						tvProgressTips.setText(R.string.bind_reston_success);
						layoutTips.setVisibility(View.VISIBLE);
				        layoutBtns.setVisibility(View.GONE);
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
			// Set true at each start so a retry draws again at step 68; a false draw ends the loop
			// after posting that step.
			result = true;
			while (result && i < 100) {
				i+=1;
				if(i == 68){
					Random random = new Random();
					result = random.nextBoolean();
				}
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.arg1 = i;
				handler.sendMessage(msg);
				// A random 0 to 79 ms pause per step keeps a full run under 8 seconds.
				SystemClock.sleep(new Random().nextInt(80));
			}
		}
	}

	@Override
	public void onSleepClick(View v) {
		if(v == ivLeft){
			exit();
		}else if(v == btnDone){
			// Only a failed run can be retried; the icon is reset from red before the new thread
			// starts.
			if(!result){
				ivProgressIcon.setImageResource(R.drawable.icon_color);
				new UpgradeTask().start();
			}
		}
	}
}
