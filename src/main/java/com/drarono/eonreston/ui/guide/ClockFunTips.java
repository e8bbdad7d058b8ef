/*
 * Shows a full-screen tip about the smart clock that the Back key and outside touches cannot
 * close. Both of its controls share one listener, and each one clears "clockFunTips" in the
 * "guide" preferences. The set button also opens EditClockActivity in add mode, using the Context
 * kept by the public constructor.
 */
package com.drarono.eonreston.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.ui.EditClockActivity;

public class ClockFunTips extends Dialog {

	private ImageView ivClose;
	private Button btnSet;
	
	private SharedPreferences mSetting;
	/**
	 * Kept because the click listener needs a Context to build and start the Intent, and that
	 * Intent outlives the dialog.
	 */
	private Context context;

	private ClockFunTips(Context context, int theme) {
		super(context, theme);
	}

	public ClockFunTips(Context context) {
		this(context, R.style.Dialog_FullScreen);
		this.context = context;
		mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_fun_clock);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		((TextView)findViewById(R.id.tv_title)).setText(R.string.fun_smart_clock_title);
		
		ivClose = (ImageView) findViewById(R.id.iv_close);
		btnSet= (Button) findViewById(R.id.btn_setclock);
		
		ivClose.setVisibility(View.VISIBLE);
		ivClose.setImageResource(R.drawable.iv_close_bg);
		
		ivClose.setOnClickListener(clickListener);
		btnSet.setOnClickListener(clickListener);
	}

	/**
	 * This is a field initializer, so it exists before onCreate runs. Comparing v by identity
	 * works because ivClose and btnSet are the exact view objects looked up in onCreate.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == ivClose) {
				dismiss();
				mSetting.edit().putBoolean("clockFunTips", false).commit();
			} else if (v == btnSet) {
				dismiss();
				mSetting.edit().putBoolean("clockFunTips", false).commit();
				Intent intent = new Intent(context, EditClockActivity.class);
				// The target activity reads the "action" extra as the string "add".
				intent.putExtra("action", "add");
				context.startActivity(intent);
			}
		}
	};

}
