/*
 * Shows the install guide for a Bluetooth device, choosing the title, tips text and picture from
 * the "deviceType" extra, and opens SearchBleDeviceActivity when Next is pressed. onCreate runs
 * findView, initListener and initUI in that order, because the later two use the views found
 * first.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;

/**
 * 添加蓝牙设备的引导界面
 */
public class AddBleDeviceActivity extends BaseActivity {
	private TextView tvTips;
	private ImageView ivPic;
	private Button btnNext;
	
	private short deviceType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addluna);
		
		findView();
		initListener();
		initUI();
	}
	
	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		ivPic = (ImageView) findViewById(R.id.iv_pic);
		btnNext = (Button) findViewById(R.id.btn_next);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnNext.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		
		// A missing extra reads as -1. Only 1 and 3 have content set here; any other value leaves
		// the layout's own text and picture.
		deviceType = getIntent().getShortExtra("deviceType", (short) -1);
		if(deviceType == 1) {
			tvTitle.setText(getString(R.string.install_device_, getString(R.string.reston)));
			tvTips.setText(R.string.install_reston_tips);
			ivPic.setImageResource(R.drawable.pic_reston2);
		} else
		if(deviceType == 3) {
			tvTitle.setText(getString(R.string.install_device_, getString(R.string.pillow)));
			tvTips.setText(R.string.tips_install_pillow);
			ivPic.setImageResource(R.drawable.install_pillow);
		}
	}
	
	@Override
	public void onSleepClick(View v) {
		if(v == ivLeft) {
			exit();
		} else
		if(v == btnNext) {
			go2SeachBleDevice();
		}
	}
	
	/**
	 * 進入設備搜索界面
	 */
	private void go2SeachBleDevice() {
		Intent intent = new Intent(mContext, SearchBleDeviceActivity.class);
		// All incoming extras, including deviceType, are copied onward so the search screen sees
		// the same device type.
		intent.putExtras(getIntent().getExtras());
		startActivity4I(intent);
	}
}
