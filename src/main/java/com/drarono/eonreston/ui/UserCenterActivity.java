/*
 * Shows a user summary with the nickname from GlobalInfo.userInfo, three counter values and
 * tappable entries. The nickname and counters are rewritten on every resume. Tapping the avatar
 * opens UserInfoActivity, and the back icon pops this screen through the application's screen
 * manager.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bitmaputil.RoundedBitmapDisplayer;
import com.drarono.eonreston.utils.GlobalInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class UserCenterActivity extends BaseActivity {
	private ImageView ivAvatar;
	private TextView tvSleepPoint;
	private TextView tvSleepMoney;
	private TextView tvBadge;
	private TextView tvName;
	private TextView tvPersonalRecord;
	private TextView tvSleepPlan;
    private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usercenter);

		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
		tvName = (TextView) findViewById(R.id.tv_name);
		
		tvSleepPoint = (TextView) findViewById(R.id.tv_sleeppoint);
		tvSleepMoney = (TextView) findViewById(R.id.tv_sleepmoney);
		tvBadge = (TextView) findViewById(R.id.tv_badge);
		tvPersonalRecord = (TextView) findViewById(R.id.personal_record);
		tvSleepPlan = (TextView) findViewById(R.id.sleep_plan);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		ivAvatar.setOnClickListener(this);
		tvPersonalRecord.setOnClickListener(this);
		tvSleepPlan.setOnClickListener(this);
	}

	/**
	 * Builds image options in which the placeholder, empty-URI and failure images are all
	 * default_icon, results are cached in memory and on disc, and RoundedBitmapDisplayer draws the
	 * bitmap.
	 */
	@Override
	protected void initUI() {
        //加载头像
        options = new DisplayImageOptions.Builder()
    		.showStubImage(R.drawable.default_icon)
    		.showImageForEmptyUri(R.drawable.default_icon)
    		.showImageOnFail(R.drawable.default_icon)
    		.cacheInMemory(true)
    		.cacheOnDisc(true)
    		.displayer(new RoundedBitmapDisplayer(false))
    		.build();
        
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        tvTitle.setText(R.string.usercenter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on each resume, so a nickname changed while another screen was on top appears on
		// return.
		tvName.setText(GlobalInfo.userInfo.nickname);
		
		// Set to fixed literals on every resume.
		tvSleepPoint.setText("2613");
		tvSleepMoney.setText("1222");
		tvBadge.setText("13");
	}

	@Override
	public void onSleepClick(View v) {
		if(v == ivLeft){
			// Back pops this activity from the screen manager and applies the push_right_in and
			// push_left_out animations.
			SleepApplication.getScreenManager().popActivity();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}else if(v == ivAvatar){
			Intent intent = new Intent(mContext, UserInfoActivity.class);
			intent.putExtra("from", "userInfo");
			startActivity4I(intent);
		}else if(v == tvPersonalRecord){
			
		}else if(v == tvSleepPlan){
			
		}
	}
}
