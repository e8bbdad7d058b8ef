/*
 * Shows a reboot notice that is not full-screen, with a looping frame animation. The Back key and
 * outside touches cannot close it. Its single button stays disabled for 20 seconds and then
 * becomes the only way out; tapping it stops the animation and dismisses.
 */
package com.drarono.eonreston.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.drarono.eonreston.R;

public class NoxRebootDialog extends Dialog {

	private AnimationDrawable animationDrawable;
	private ImageView iv_pic;
	private Button btn_known;
	/**
	 * Delay in milliseconds; 20000 equals 20 seconds.
	 */
	private int waitTime = 20000;   //按钮20秒内不能点击
	
	private NoxRebootDialog(Context context, int theme) {
		super(context, theme);
	}

	public NoxRebootDialog(Context context) {
		this(context, R.style.Dialog_NotFullScreen);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_nox_reboot);
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		iv_pic = (ImageView) findViewById(R.id.iv_pic);
		btn_known = (Button) findViewById(R.id.btn_known);

		iv_pic.setVisibility(View.VISIBLE);
		iv_pic.setImageResource(R.drawable.anim_reboot);
		// The cast holds only while anim_reboot is an animation-list drawable; any other drawable
		// type throws ClassCastException here.
		animationDrawable = (AnimationDrawable) iv_pic.getDrawable();
		animationDrawable.start();
		
		btn_known.setOnClickListener(clickListener);
		btn_known.setEnabled(false);    //按钮一开始不能点击
		
		// The Handler is tied to the looper of the thread that runs onCreate, so re-enabling the
		// button happens on that same UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				btn_known.setEnabled(true);
			}
		}, waitTime);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_known:
				// The animation is stopped before dismissal so it does not keep running on a
				// hidden view.
				animationDrawable.stop();
				dismiss();
				break;
			default:
				break;
			}
		}
	};
}
