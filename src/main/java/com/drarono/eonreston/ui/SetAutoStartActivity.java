/*
 * Asks the user to turn on auto start for the bound device, with wording chosen by device type 1
 * or 3. "Set now" opens AutoStartActivity with every extra of this screen passed on, and "later
 * on" shows a BindResultDialog built from the device type and the "from" extra.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.ui.help.BindResultDialog;
import com.drarono.eonreston.utils.GlobalInfo;

public class SetAutoStartActivity extends BaseActivity {
	private TextView		tvTips;
	private ImageView		ivPic;
	private Button			btnSetAutoStart;
	private TextView		tvLaterOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_sleephelper_model);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		ivPic = (ImageView) findViewById(R.id.iv_pic);
		btnSetAutoStart = (Button) findViewById(R.id.set_now);
		tvLaterOn = (TextView) findViewById(R.id.tv_later_on);
	}

	@Override
	public void initListener() {
		btnSetAutoStart.setOnClickListener(this);
		tvLaterOn.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		tvTitle.setText(R.string.title_set_auto_start);
		// Device types other than 1 and 3 leave the tips text as set in the layout.
		if (GlobalInfo.userInfo.bleDevice.getDeviceType() == 1) {
			tvTips.setText(getString(R.string.tips_set_device_autostart_, getString(R.string.reston), getString(R.string.reston)));
		} else if (GlobalInfo.userInfo.bleDevice.getDeviceType() == 3) {
			tvTips.setText(getString(R.string.tips_set_device_autostart_, getString(R.string.pillow), getString(R.string.pillow)));
		}
		ivPic.setImageResource(R.drawable.set_automatically);
		btnSetAutoStart.setText(R.string.set_now);
		// Underlines the "later on" text so that it looks like a link, with anti-aliasing for
		// smooth glyphs.
		tvLaterOn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvLaterOn.getPaint().setAntiAlias(true);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == btnSetAutoStart) {
			Intent intent = new Intent(mContext, AutoStartActivity.class);
			intent.putExtras(getIntent().getExtras());
			startActivity4I(intent);
		} else if (v == tvLaterOn) {
			// Needs the extras bundle to be non-null, since its "from" entry is read directly.
			BindResultDialog dialog = new BindResultDialog(mContext, GlobalInfo.userInfo.bleDevice.getDeviceType(), getIntent().getExtras().getString("from"));
			dialog.show();
		}
	}
}
