/*
 * Shows the Nox installation guide and forwards the user to Wi-Fi setup. onCreate wires the views
 * in the order find, listen, fill. Clicks come back through onSleepClick: the back arrow closes
 * the screen, and Next starts ConfigureLuna1Activity carrying this screen's extras.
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
 * The guide for installing a Nox, the first step of adding one (the Nox counterpart of
 * AddBleDeviceActivity, on the same layout); Next leads to its Wi-Fi setup,
 * ConfigureLuna1Activity, with the extras this screen got.
 */
public class AddNoxActivity extends BaseActivity {
	private TextView tvTips;
	private ImageView ivPic;
	private Button btnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addluna);

		// findView must run first, because initListener and initUI use the fields it fills and
		// would throw a NullPointerException without them.
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		// ivLeft and tvTitle are not declared here; they come from BaseActivity.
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
		// The layout is shared, so the title, tips and picture set here are what make it the Nox
		// version.
		tvTitle.setText(R.string.add_luna);
		tvTips.setText(R.string.add_luna_tips);
		ivPic.setImageResource(R.drawable.pic_luna);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnNext) {
			Intent intent = new Intent(mContext, ConfigureLuna1Activity.class);
			// ConfigureLuna1Activity adds to these extras, so a bundle is always passed on.
			Bundle extras = getIntent().getExtras();
			intent.putExtras(extras == null ? new Bundle() : extras);
			startActivity4I(intent);
		}
	}
}
